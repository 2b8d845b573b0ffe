package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocal
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import org.tinylog.kotlin.Logger

/** Updates one installed tool to [newUpdate], showing [message] while it runs; the install emits the model again. */
internal suspend fun doAutoUpdateItem(
    message: String,
    item: LocalFeedItem,
    manager: AutoUpdateManager,
    localEntry: ApplicationManagerModelLocal,
    newUpdate: ApplicationManagerModelRemoteFeedItem,
) {
    val tool = item.feedItem.applicationType
    if (!manager.pendingActions.start(tool)) return
    try {
        // a pass that saw an older model may come after this tool's update is done
        if (localEntry !in manager.modelHolder.model.value.localEntries) return
        manager.progressManager.withProgress(message) {
            manager.applicationManager.update(localEntry, newUpdate)
        }
    } catch (e: Exception) {
        Logger.error(e, "Auto-update of $message failed")
    } finally {
        manager.pendingActions.finish(tool)
    }
}
