/*
 * Records usage events as text: each event is the counter id followed by its values, joined with
 * spaces, appended to an in-memory list and written to the log.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import org.tinylog.kotlin.Logger

/** Records usage events in the app's log and in memory; there is no statistics server. */
class StatisticsManager {
    val logger = EventLogger()

    class EventLogger {
        val events = mutableListOf<String>()

        fun log(counter: Fus.Counter, vararg values: Any) {
            val event = (listOf(counter.id) + values).joinToString(" ")
            // Appends while holding the list's own lock, so calls from several threads don't
            // interleave their changes.
            synchronized(events) { events += event }
            Logger.info("FUS $event")
        }
    }

    fun onInstallClicked(toolVersion: ApplicationManagerModelRemoteFeedItem) {
        // For an AppCode build 223.1 this records "tool.install.clicked AppCode 223.1".
        logger.log(Fus.Counters.Tool.installClicked, toolVersion.applicationType, toolVersion.build)
    }
}
