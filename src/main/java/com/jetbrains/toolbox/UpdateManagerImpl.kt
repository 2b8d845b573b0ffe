/*
 * Tracks the newest app version that the feed offers and downloads its file into homeDir/updates.
 * refresh must come before update, which returns early when it has no feed. update also returns
 * early when there is no newer version, when the file is already there, or when a download is
 * running. The status is published as a state flow, so watchers see the offered version and
 * whether a download runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolboxFeed
import com.jetbrains.toolbox.feed.logic.compareVersions
import com.jetbrains.toolbox.manager.DownloadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/** [version] is the newest version of the app that the feed offers. */
data class UpdateStatus(val version: String, val updateRunning: Boolean)

/** The app's own updates: the feed's newest version is downloaded into [homeDir]/updates. */
class UpdateManagerImpl(
    private val downloadManager: DownloadManager,
    private val uiGlobalState: UIGlobalState,
    private val homeDir: File,
) : CoroutineScope {
    /**
     * SupervisorJob, so one failed child does not cancel the scope's other work.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.IO

    private var feed: ToolboxFeed? = null
    /**
     * Starts at the running version, so hasUpdate is false until a feed offers a newer one.
     */
    private val _status = MutableStateFlow(UpdateStatus(Build.version, false))
    val status: StateFlow<UpdateStatus> = _status

    fun refresh(feed: ToolboxFeed) {
        this.feed = feed
        _status.update { it.copy(version = feed.version) }
        // 2.x changes how tools are stored: the user decides on the update-to-2.0 screen
        if (hasUpdate() && feed.version.startsWith("2.")) uiGlobalState.modalState.value = UIModalState.UpdateTo2_0
    }

    /**
     * A positive compareVersions means the feed's version is newer than the running build.
     */
    fun hasUpdate(): Boolean = compareVersions(status.value.version, Build.version) > 0

    suspend fun update(shouldAutoUpdate: Boolean) {
        val feed = feed ?: return
        val target = homeDir.resolve("updates").resolve(feed.url.substringAfterLast('/'))
        // A file already in updates counts as done, so a download is not repeated.
        if (!hasUpdate() || target.exists() || _status.value.updateRunning) return
        _status.update { it.copy(updateRunning = true) }
        try {
            withContext(Dispatchers.IO) { downloadManager.download(feed.url, target) }
            Logger.info("Downloaded ${feed.version} to $target (${if (shouldAutoUpdate) "automatic" else "asked for"})")
        } finally {
            // Cleared in finally, so a failed download does not block later updates.
            _status.update { it.copy(updateRunning = false) }
        }
    }

    fun cancelUpdateTo2_0() {
        uiGlobalState.modalState.value = UIModalState.Normal
    }
}
