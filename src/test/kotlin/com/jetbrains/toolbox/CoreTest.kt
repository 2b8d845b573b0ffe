/*
 * Integration tests for installing, auto-updating, self-updating and running commands, using real
 * temporary folders and shell scripts as tool builds. CoreFixture writes each build as a script
 * that appends its arguments to launches.log in its own folder. It also writes a feed JSON, which
 * the download manager fetches from a file URI. The tests then watch the model holder's flow,
 * files under home, and those logs, with timeouts, because installs, updates and launches finish
 * in the background. cleanUp restores Build.version and deletes both folders after each test.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolboxFeed
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.DownloadManager
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** A home folder, and a feed folder whose build files are launchers that log how they were started. */
class CoreFixture {
    /**
     * Each fixture gets fresh temporary folders, so tests never see one another's files.
     */
    val home: File = Files.createTempDirectory("toolbox-home").toFile()
    val feedDir: File = Files.createTempDirectory("toolbox-feed").toFile()
    /**
     * Every manager the fixture builds shares this global state, download manager and model
     * holder, so a change made through one is seen by the others.
     */
    val uiGlobalState = UIGlobalState()
    val downloadManager = DownloadManager()
    val modelHolder = ApplicationManagerModelHolder()
    /**
     * Settings are stored under home, so deleting home in cleanUp removes them too.
     */
    val settingsManager = SettingsManager(home.resolve("settings.json"))
    val updateManager = UpdateManagerImpl(downloadManager, uiGlobalState, home)

    /**
     * Writes the build as type-build.sh, for example "<type>-1.0.sh", in feedDir. The script
     * appends its arguments as one line to launches.log beside itself, so an installed copy logs
     * into its own folder. The returned item points at the script by file URI and carries the
     * given commands. type fills the first two constructor arguments, "v" followed by build fills
     * the third, and the build also appears in the What's New text.
     */
    fun tool(build: String, vararg commands: Command, type: String = "AppCode"): ApplicationManagerModelRemoteFeedItem {
        val file = feedDir.resolve("$type-$build.sh")
        file.writeText("#!/bin/sh\necho \"\$*\" >> \"\$(dirname \"\$0\")/launches.log\"\n")
        return ApplicationManagerModelRemoteFeedItem(type, type, "v$build", build, "What's new in $build", file.toURI().toString(), commands.toList())
    }

    /**
     * Writes a small app file named app-version, then feed.json naming that version and file and
     * listing tools. It returns the feed as fetchFeed parses it from the file's URI.
     */
    fun feed(version: String, vararg tools: ApplicationManagerModelRemoteFeedItem): ToolboxFeed {
        feedDir.resolve("app-$version").writeText("app $version")
        val feedFile = feedDir.resolve("feed.json")
        feedFile.writeText(com.jetbrains.toolbox.datamodel.jsonx.encodeToString(ToolboxFeed.serializer(), ToolboxFeed(version, "app-$version", tools.toList())))
        return downloadManager.fetchFeed(feedFile.toURI().toString())
    }

    /**
     * Each call builds a new application manager over the shared holder, download manager and
     * home.
     */
    fun applicationManager() = ApplicationManagerImpl(modelHolder, downloadManager, home)

    /**
     * The last argument is a lambda that always returns true.
     */
    fun autoUpdateManager(applicationManager: ApplicationManagerImpl) = AutoUpdateManager(
        updateManager, settingsManager, applicationManager, ProgressManager(uiGlobalState), ApplicationPendingActions(),
        modelHolder, I18nManager(),
    ) { true }
}

class CoreTest {
    private val f = CoreFixture()

    /** What the launcher in [dir] logged; the tool's own launcher runs on while the command returns. */
    private suspend fun waitForLog(dir: File): String {
        // Polls every 20 ms for up to 10 s until the log ends with a newline, meaning a whole line
        // has been written. withTimeout throws if that never happens.
        val log = dir.resolve("launches.log")
        withTimeout(10_000) { while (!log.exists() || !log.readText().endsWith("\n")) delay(20) }
        return log.readText()
    }

    @AfterTest
    fun cleanUp() {
        // Tests change Build.version, so it is set back to 1.28.1 here, the value each test starts
        // from.
        Build.version = "1.28.1"
        f.home.deleteRecursively()
        f.feedDir.deleteRecursively()
    }

    @Test
    fun `an auto-update pass updates an installed tool to the newer feed build and runs its command`() = runBlocking {
        // Build 1.0 is installed from a feed at the current app version. Creating the auto-update
        // manager is the only step taken before the newer feed arrives; no explicit update call
        // follows.
        val applicationManager = f.applicationManager()
        val old = f.tool("1.0")
        applicationManager.refresh(f.feed(Build.version, old))
        applicationManager.install(old)
        f.autoUpdateManager(applicationManager)

        // The newer build carries a command whose arguments include %TEMP%. The log check below
        // expects that placeholder to be expanded to an absolute path starting with "/".
        val new = f.tool("2.0", Command(arguments = listOf("--post-install", "%TEMP%")))
        applicationManager.refresh(f.feed(Build.version, new))

        // Waits up to 20 s for a model whose only local entry is build 2.0. A list of exactly 2.0
        // means 1.0 was replaced rather than kept alongside it.
        val model = withTimeout(20_000) {
            f.modelHolder.model.first { m -> m.localEntries.map { it.localItem.feedItem.build } == listOf("2.0") }
        }
        val entry = model.localEntries.single()
        assertFalse(entry.hasAutoUpdate())
        // The command ran through the new build's launcher, with %TEMP% expanded.
        assertTrue(waitForLog(entry.localItem.applicationDir).startsWith("--post-install /"))
        // The old build's folder, apps/<type>/1.0 under home, is gone.
        assertFalse(f.home.resolve("apps/AppCode/1.0").exists())
        assertEquals(listOf("2.0"), model.remote.single().installedBuilds)
    }

    @Test
    fun `the self-update is taken when the setting is on, and skipped for 2_x and for a snapshot`() {
        val applicationManager = f.applicationManager()
        val autoUpdateManager = f.autoUpdateManager(applicationManager)
        // Refreshes the update manager with a feed of the given version and runs one auto-update
        // pass on the current model. It then reports whether updates/app-version appears, checking
        // up to 50 times at 20 ms intervals.
        fun selfUpdateFor(version: String): Boolean {
            f.updateManager.refresh(f.feed(version))
            autoUpdateManager.doAutoUpdate(f.modelHolder.model.value)
            val file = f.home.resolve("updates/app-$version")
            // the update runs in the background: a taken branch has the file within a second
            repeat(50) { if (file.exists()) return true else Thread.sleep(20) }
            return false
        }
        // 1.29.0 is newer than 1.28.1 with the setting on, so the update is taken.
        assertTrue(selfUpdateFor("1.29.0"))
        // A 2.x feed is not downloaded; instead the modal state is set to ask about moving to 2.0.
        assertFalse(selfUpdateFor("2.0.1"))
        assertEquals(UIModalState.UpdateTo2_0, f.uiGlobalState.modalState.value)
        // With a snapshot app version, even the newer 1.30.0 is not taken.
        Build.version = "1.28.1-SNAPSHOT"
        assertFalse(selfUpdateFor("1.30.0"))
        Build.version = "1.28.1"
        // Turning off automatic install blocks 1.31.0, even though the version is no longer a
        // snapshot.
        f.settingsManager.settings.value = Settings(update = UpdateSettings(installAutomatically = false))
        assertFalse(selfUpdateFor("1.31.0"))
    }

    @Test
    fun `a command's stderr line fails the task through onError`() {
        val applicationManager = f.applicationManager()
        // The item is built directly rather than installed, because only the command's output
        // matters here.
        val item = LocalFeedItem(f.tool("1.0"), f.home)
        val job = Job()
        var failure: Throwable? = null
        // The job's completion cause is captured, and the assertion right after invoke expects it
        // to be set already.
        job.invokeOnCompletion { failure = it }
        // Prints "out" to stdout and then "broken" to stderr. Only the stderr line is expected as
        // the failure message.
        val command = Command("/bin/sh", listOf("-c", "echo out; echo broken >&2"))
        ExecuteCommandTask(applicationManager, f.feedDir, command, item, CoroutineScope(job)).invoke()
        assertEquals("broken", failure?.message)
    }

    @Test
    fun `a command without an executable starts the tool's launcher with the expanded arguments`() = runBlocking {
        val applicationManager = f.applicationManager()
        // This time the build is installed, so the item's application folder holds the launcher
        // script.
        val item = applicationManager.install(f.tool("1.0"))
        // An empty executable starts the tool's own launcher. The assertion expects %HOME% to
        // become the home folder and %TEMP% to become the feed folder passed to the task, giving
        // "--open <home>/x <feedDir>".
        val command = Command("", listOf("--open", "%HOME%/x", "%TEMP%"))
        ExecuteCommandTask(applicationManager, f.feedDir, command, item, CoroutineScope(Job())).invoke()
        assertEquals("--open ${f.home.path}/x ${f.feedDir.path}\n", waitForLog(item.applicationDir))
    }
}
