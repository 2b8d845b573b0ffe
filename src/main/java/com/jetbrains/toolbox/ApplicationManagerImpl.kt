/*
 * Installs tool builds from the feed, keeps a model of what the feed offers and what is installed,
 * and starts installed launchers. install downloads a build's file into apps/<type>/<build>, marks
 * it executable, runs the build's commands in a temporary folder, then records the build in
 * installed.json. update installs the new build before it deletes the old folder. Every change to
 * the feed, the installed list or the progress map is followed by emitModel, which rebuilds the
 * whole model from these three and writes it into the holder's state flow.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocal
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemote
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolboxFeed
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.logic.compareVersions
import com.jetbrains.toolbox.manager.DownloadManager
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import org.tinylog.kotlin.Logger

/** An installed build and the folder that holds its file. */
data class LocalFeedItem(val feedItem: ApplicationManagerModelRemoteFeedItem, val applicationDir: File) {
    /** The build's file, which is the tool's own launcher. */
    val launcher: File get() = applicationDir.resolve(feedItem.url.substringAfterLast('/'))
}

/** Starts an installed tool's launcher. */
class LaunchTask(private val item: LocalFeedItem) {
    /**
     * Launches the process without waiting for it or keeping a handle to it. Only a failure to
     * start is reported, through the callback; nothing watches what the tool does after it starts.
     */
    fun start(
        args: List<String>,
        muteStdOut: Boolean,
        muteStdErr: Boolean,
        additionalEnvironmentVariables: MutableMap<String, String>,
        onStartErrorCallback: (String) -> Unit,
    ) {
        // The launcher path comes first, then args, and the process runs in the build's folder, so
        // paths relative to that folder resolve there.
        val builder = ProcessBuilder(listOf(item.launcher.path) + args).directory(item.applicationDir)
            .redirectOutput(if (muteStdOut) ProcessBuilder.Redirect.DISCARD else ProcessBuilder.Redirect.INHERIT)
            .redirectError(if (muteStdErr) ProcessBuilder.Redirect.DISCARD else ProcessBuilder.Redirect.INHERIT)
        // The extra variables are added over the copy of this process's environment that
        // ProcessBuilder starts with, and they replace any variable of the same name.
        builder.environment().putAll(additionalEnvironmentVariables)
        try {
            builder.start()
        } catch (e: IOException) {
            // An IOException message can be null, so the fallback names the launcher file.
            onStartErrorCallback(e.message ?: "Cannot start ${item.launcher}")
        }
    }
}

/**
 * Installs the feed's tool builds under [homeDir]/apps, one folder a build, and keeps the model of
 * what the feed offers and what is installed.
 */
class ApplicationManagerImpl(
    private val modelHolder: ApplicationManagerModelHolder,
    private val downloadManager: DownloadManager,
    private val homeDir: File,
) {
    /**
     * The installed list is read from this file at construction and written back by saveInstalled.
     */
    private val installedFile = homeDir.resolve("installed.json")
    private var feed = ToolboxFeed(Build.version, "")
    private var installed: List<ApplicationManagerModelRemoteFeedItem> =
        if (installedFile.exists()) jsonx.decodeFromString(installedFile.readText()) else emptyList()
    /**
     * Builds being installed, mapped to a fraction done. install puts 0 in at its start and
     * removes the entry in its finally, so an entry lives only while an install runs.
     */
    private val progress = ConcurrentHashMap<ApplicationManagerModelRemoteFeedItem, Float>()

    val state: StateFlow<ApplicationManagerModel> get() = modelHolder.model

    /** The installed tools themselves. */
    val locals = Locals()

    class Locals {
        // Only wraps the item; nothing starts until start is called on the returned task.
        fun run(item: LocalFeedItem) = LaunchTask(item)
    }

    init {
        // Publishes a model at once, so the holder shows the builds from installed.json before any
        // feed arrives.
        emitModel()
    }

    /**
     * A new feed changes the remote list and which local builds get an update offer, so the model
     * is rebuilt.
     */
    fun refresh(feed: ToolboxFeed) {
        this.feed = feed
        emitModel()
    }

    /**
     * The caller supplies the temp path; home is this manager's own folder.
     */
    fun mapHomeAndTemp(temp: String): Map<String, String> = mapOf("%HOME%" to homeDir.path, "%TEMP%" to temp)

    /**
     * Each build gets its own folder, so builds of one tool sit side by side: type X build 2.1
     * goes to homeDir/apps/X/2.1.
     */
    private fun localItem(feedItem: ApplicationManagerModelRemoteFeedItem) =
        LocalFeedItem(feedItem, homeDir.resolve("apps").resolve(feedItem.applicationType).resolve(feedItem.build))

    /** Downloads the build's file into its folder, then runs the build's commands; one failing command fails the install. */
    suspend fun install(feedItem: ApplicationManagerModelRemoteFeedItem): LocalFeedItem = withContext(Dispatchers.IO) {
        val item = localItem(feedItem)
        // Registering progress first makes the build appear in the local list while it downloads,
        // before it is in installed.
        setProgress(feedItem, 0f)
        try {
            downloadManager.download(feedItem.url, item.launcher)
            item.launcher.setExecutable(true)
            val temp = Files.createTempDirectory("toolbox-install").toFile()
            try {
                coroutineScope {
                    // Commands run one at a time in feed order inside one coroutineScope. A
                    // failure or cancel from any of them propagates out and skips saveInstalled.
                    feedItem.commands.forEach { ExecuteCommandTask(this@ApplicationManagerImpl, temp, it, item, this).invoke() }
                }
            } finally {
                // The temporary folder is removed whether the commands succeed or fail.
                temp.deleteRecursively()
            }
            // Filtering out an equal item first keeps each build in the list once, even on a
            // reinstall.
            saveInstalled(installed.filter { it != feedItem } + feedItem)
            Logger.info("Installed ${feedItem.name} ${feedItem.build}")
        } catch (e: Throwable) {
            // a failed install of a build that is already in place leaves that build as it was
            if (feedItem !in installed) item.applicationDir.deleteRecursively()
            // Rethrown so that a caller such as update stops before it removes the old build.
            throw e
        } finally {
            // Progress is cleared on success and failure alike. The new model then shows the build
            // as installed, or drops it.
            progress.remove(feedItem)
            emitModel()
        }
        item
    }

    /** Installs [newItem] and, once it is in place, removes the build that [entry] held. */
    suspend fun update(entry: ApplicationManagerModelLocal, newItem: ApplicationManagerModelRemoteFeedItem) {
        // If install throws, the old build's folder and its record are left untouched.
        install(newItem)
        entry.localItem.applicationDir.deleteRecursively()
        // Only the entry's own build leaves the list; the item that install just added stays.
        saveInstalled(installed.filter { it != entry.localItem.feedItem })
        emitModel()
    }

    private fun setProgress(feedItem: ApplicationManagerModelRemoteFeedItem, value: Float) {
        progress[feedItem] = value
        emitModel()
    }

    private fun saveInstalled(items: List<ApplicationManagerModelRemoteFeedItem>) {
        // The field is set before the file is written, so a model built from now on sees the new
        // list.
        installed = items
        homeDir.mkdirs()
        installedFile.writeText(jsonx.encodeToString(items))
    }

    /**
     * Synchronized so that only one model is built and published at a time, each from the current
     * feed, installed list and progress.
     */
    @Synchronized
    private fun emitModel() {
        // associateBy keeps the last feed tool of each applicationType, and that tool is the
        // update candidate.
        val newest = feed.tools.associateBy { it.applicationType }
        // The local entries are the installed builds, followed by builds installing for the first
        // time; a reinstall is not listed twice.
        val local = (installed + progress.keys.filter { it !in installed }).map { item ->
            val update = newest[item.applicationType]?.takeIf { compareVersions(it.build, item.build) > 0 }
            ApplicationManagerModelLocal(localItem(item), progress[item], update)
        }
        val remote = feed.tools.map { tool ->
            ApplicationManagerModelRemote(tool, installed.filter { it.applicationType == tool.applicationType }.map { it.build })
        }
        modelHolder.model.value = ApplicationManagerModel(local, remote)
    }
}
