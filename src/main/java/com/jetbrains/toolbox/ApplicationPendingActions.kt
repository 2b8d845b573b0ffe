package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import java.util.concurrent.ConcurrentHashMap

/** The tools that have an action running, so that a second one for the same tool waits its turn. */
class ApplicationPendingActions {
    private val pending = ConcurrentHashMap.newKeySet<ApplicationType>()

    fun start(tool: ApplicationType): Boolean = pending.add(tool)

    fun finish(tool: ApplicationType) {
        pending.remove(tool)
    }
}
