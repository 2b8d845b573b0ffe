/*
 * Compose UI tests for desktop widgets and views. Each test renders through show, which wraps the
 * content in the composition locals those views read, built from CoreFixture. Several tests turn
 * off mainClock.autoAdvance, so a delay inside a widget only passes when the test advances the
 * clock. That lets them assert the state just before and just after a delay runs out. The update
 * test puts a named pipe where the build file should be, so the update stays running until the
 * test writes to the pipe.
 */
package compose

import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.CoreFixture
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import com.jetbrains.toolbox.demo.ToolboxUi
import com.jetbrains.toolbox.demo.localOsIntegration
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.TaggedText
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import compose.components.form.ContextHelp
import compose.views.UpdateTo2_0
import compose.views.tools.available.WhatsNew
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class UiTest {
    private val f = CoreFixture()
    private val i18n = I18nManager()

    @AfterTest
    fun cleanUp() {
        // Deletes the home and feed folders that the tests write, including the update output and
        // the pipe.
        f.home.deleteRecursively()
        f.feedDir.deleteRecursively()
    }

    /**
     * Each call builds a new ToolboxUi over the shared uiGlobalState. applicationManager defaults
     * to a new one from the fixture; the what's new test passes its own so that its earlier
     * install is seen.
     */
    private fun ComposeUiTest.show(applicationManager: ApplicationManagerImpl? = null, content: @androidx.compose.runtime.Composable () -> Unit) =
        setContent {
            CompositionLocalProvider(
                LocalApplicationWindow provides ToolboxUi(f.uiGlobalState),
                LocalI18n provides i18n,
                LocalUpdateManager provides f.updateManager,
                LocalApplicationManager provides (applicationManager ?: f.applicationManager()),
                LocalStatisticsManager provides StatisticsManager(),
                localOsIntegration provides com.jetbrains.toolbox.OSIntegrationManagerImpl(),
                content = content,
            )
        }

    @Test
    fun `context help opens 400 ms after the pointer enters and closes 400 ms after it leaves, across recompositions`() = runComposeUiTest {
        // With autoAdvance off, frames and delays only pass through the advanceTimeBy calls below.
        mainClock.autoAdvance = false
        val expanded = mutableStateOf(false)
        val style = mutableStateOf(TextStyle())
        show {
            // The test holds expanded itself; ContextHelp only asks to change it through the two
            // callbacks.
            ContextHelp(expanded.value, { expanded.value = true }, { expanded.value = false }, { Text("Help text") }, tooltipStyle = style.value) {
                Text("Anchor", Modifier.testTag("anchor"))
            }
        }
        onNodeWithTag("anchor").performMouseInput { enter(center) }
        // At 350 ms after entering, which is short of 400, the help must still be absent. At 450
        // ms it must be shown.
        mainClock.advanceTimeBy(350)
        onNodeWithText("Help text").assertDoesNotExist()
        mainClock.advanceTimeBy(100)
        onNodeWithText("Help text").assertExists()
        // The pointer exits at x = -50, to the left of the anchor.
        onNodeWithTag("anchor").performMouseInput { exit(topLeft.copy(x = -50f)) }
        // Closing follows the same 400 ms rule: still expanded 350 ms after leaving, closed at 450
        // ms.
        mainClock.advanceTimeBy(350)
        assertTrue(expanded.value)
        mainClock.advanceTimeBy(100)
        assertFalse(expanded.value)

        onNodeWithTag("anchor").performMouseInput { enter(center) }
        mainClock.advanceTimeBy(50)
        // A style change 50 ms after entering forces a recomposition while the open delay is
        // pending.
        style.value = TextStyle(fontSize = 20.sp)
        mainClock.advanceTimeBy(50)
        onNodeWithTag("anchor").performMouseInput { exit(topLeft.copy(x = -50f)) }
        // The pointer left 100 ms after entering. At 450 ms after entering, expanded must still be
        // false, so the pending open must not survive the recomposition and the exit.
        mainClock.advanceTimeBy(350)
        assertFalse(expanded.value)
    }

    @Test
    fun `a tagged text link gives its address`() = runComposeUiTest {
        val clicked = mutableListOf<String>()
        // The markup is [url]address|label[/url]: the label is shown, and clicking it passes the
        // address.
        show { TaggedText("[url]https://example.com/a|Learn more[/url]") { clicked += it } }
        onNodeWithText("Learn more").performClick()
        assertEquals(listOf("https://example.com/a"), clicked)
    }

    @Test
    fun `update to 2_0 updates with a loader while it runs, and cancels`() = runComposeUiTest {
        val fifo = f.feedDir.resolve("app-2.0.0")
        f.updateManager.refresh(f.feed("2.0.0"))
        // Swaps the build file for a FIFO made by mkfifo. Reading it blocks until something is
        // written, which keeps the update running. This needs mkfifo on the PATH.
        fifo.delete()
        ProcessBuilder("mkfifo", fifo.path).start().waitFor()
        show { UpdateTo2_0() }
        // Cancel is checked first and is expected to set the modal state to Normal.
        onNodeWithText("Cancel").performClick()
        assertEquals(UIModalState.Normal, f.uiGlobalState.modalState.value)

        onNodeWithText("Update").performClick()
        // waitUntil waits up to 10,000 ms for the status flag while the update is blocked on the
        // pipe.
        waitUntil(timeoutMillis = 10_000) { f.updateManager.status.value.updateRunning }
        onNodeWithText("Updating…").assertExists()
        // Writing to the pipe unblocks the reader, so the update can finish and write
        // updates/app-2.0.0 under home.
        fifo.writeText("app 2.0.0")
        waitUntil(timeoutMillis = 10_000) { !f.updateManager.status.value.updateRunning }
        assertTrue(f.home.resolve("updates/app-2.0.0").exists())
    }

    @Test
    fun `what's new shows the text, no footer once installed, and the AppCode notice for AppCode only`() = runComposeUiTest {
        val appCode = f.tool("1.0")
        // appCode uses the fixture's default type, and idea is given IDEA-U, so only the first
        // should show the AppCode notice.
        val idea = f.tool("2.0", type = "IDEA-U")
        val applicationManager = f.applicationManager()
        applicationManager.refresh(f.feed("1.28.1", appCode, idea))
        // appCode is installed before it is shown, so no Install footer is expected for it.
        runBlocking { applicationManager.install(appCode) }
        val toolVersion = mutableStateOf(appCode)
        show(applicationManager) { WhatsNew(toolVersion.value, toolVersion.value.applicationType) }
        onNodeWithText("What's new in 1.0").assertExists()
        onNodeWithText("AppCode is no longer available").assertExists()
        onNodeWithText("Install").assertDoesNotExist()
        // Recomposes the same WhatsNew with idea, which is not installed.
        toolVersion.value = idea
        onNodeWithText("What's new in 2.0").assertExists()
        onNodeWithText("AppCode is no longer available").assertDoesNotExist()
        onNodeWithText("Install").assertExists()
    }

    @Test
    fun `a snackbar gives the action clicked, and dismissal when a short one times out`() = runComposeUiTest {
        val snackbars = SnackbarManagerImpl(i18n)
        val results = mutableListOf<SnackbarResult>()
        mainClock.autoAdvance = false
        show {
            snackbars.Host()
            // The two showSnackbar calls run one after the other: the second is shown only after
            // the first returns a result.
            LaunchedEffect(Unit) {
                results += snackbars.showSnackbar(snackbars.test("Body", textOnly = false))
                results += snackbars.showSnackbar(snackbars.inAppNotification("Signed in"))
            }
        }
        // One frame lets the first snackbar compose before its button is clicked.
        mainClock.advanceTimeByFrame()
        // Cancel is expected to return SecondaryAction.
        onNodeWithText("Cancel").performClick()
        mainClock.advanceTimeBy(1_000)
        onNodeWithText("Signed in").assertExists()
        // Gives the short snackbar up to 8,000 ms to time out and return Dismissed.
        waitUntil(timeoutMillis = 8_000) { results.size == 2 }
        assertEquals(listOf(SnackbarResult.SecondaryAction, SnackbarResult.Dismissed), results)
        // One more frame lets the host drop the dismissed snackbar.
        mainClock.advanceTimeByFrame()
        onNodeWithText("Signed in").assertDoesNotExist()
    }
}
