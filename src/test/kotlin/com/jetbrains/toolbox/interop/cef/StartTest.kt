/*
 * Tests how modal UI states and account events reach the window. A WindowStateHandler is given
 * UIModalState values and checked against uiGlobalState.windowShown and the navigator's current
 * screen. An AuthEventCollectionBlock is run as a coroutine and checked through the snackbars and
 * notifications that follow sign-in, sign-out and account loading. The handler and the block share
 * one UIGlobalState, so a window shown by either one shows up in the same flag.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.AccountsFixture
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.demo.ToolboxUi
import com.jetbrains.toolbox.i18n.I18nManager
import compose.SnackbarManagerImpl
import compose.navigation.Navigator
import kotlin.jvm.internal.Ref
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import navigation.Screen
import unnamed.TrayIcon

class StartTest {
    private val uiGlobalState = UIGlobalState()
    private val ui = ToolboxUi(uiGlobalState)
    /**
     * The handler's modal-state reference starts at Normal, and it shares ui so the tests can read
     * ui.navigator after each handle call.
     */
    private val handler = WindowStateHandler(Ref.ObjectRef<UIModalState>().apply { element = UIModalState.Normal }, ui, TrayIcon())
    private val f = AccountsFixture()
    private val snackbars = SnackbarManagerImpl(I18nManager())
    /**
     * The block is wired to the same snackbars and UIGlobalState the assertions read, and to the
     * AccountsFixture's account manager, notifications and OS integration.
     */
    private val block = AuthEventCollectionBlock(f.accountManager, uiGlobalState, snackbars, I18nManager(), f.notifications, f.osIntegration)

    @AfterTest
    fun cleanUp() = f.close()

    @Test
    fun `modal states open the window before the navigator is set up`() = runBlocking {
        // The assertion does not use any of the item's field values.
        val item = ApplicationManagerModelRemoteFeedItem("AppCode", "AppCode", "1", "1", null, "file:///a")
        // Each state is handled while ui.navigator is still unassigned in this test.
        for (state in listOf(UIModalState.FeedItem(item), UIModalState.CandidateEnterpriseConfig("c"), UIModalState.UpdateTo2_0)) {
            // The flag is reset on every round, so a true left by an earlier state cannot pass the
            // check for the next one.
            uiGlobalState.windowShown.value = false
            handler.handle(state)
            assertTrue(uiGlobalState.windowShown.value, "$state")
        }
    }

    @Test
    fun `modal states navigate, and Normal goes back only after a modal state that was shown`() = runBlocking {
        handler.handle(UIModalState.Progress("Installing"))
        ui.navigator = Navigator(Screen.Components)
        ui.navigator.navigate(Screen.UpdateTo2_0)
        // The Progress above was handled before the navigator existed. The expectation is that
        // this Normal takes no back step, so UpdateTo2_0 stays current.
        handler.handle(UIModalState.Normal)
        assertEquals(Screen.UpdateTo2_0, ui.navigator.current)
        // Now that a navigator exists, Progress is expected to push ModalAction with its text. The
        // following Normal is expected to leave Components current, not UpdateTo2_0.
        handler.handle(UIModalState.Progress("Installing"))
        assertEquals(Screen.ModalAction("Installing"), ui.navigator.current)
        handler.handle(UIModalState.Normal)
        assertEquals(Screen.Components, ui.navigator.current)
    }

    @Test
    fun `a sign-in shows the window and a snackbar, unless it is a manual enterprise one`() = runBlocking {
        // Under runBlocking this coroutine only runs when the test body suspends, first at the
        // snackbar wait below.
        val job = launch { block.run() }
        val token = JetBrainsAccountSecureToken(OAuth2Token("a", null, "", null, null))
        // A manual-mode enterprise sign-in is expected to raise no snackbar, so the first non-null
        // one must come from the browser sign-in.
        f.enterprise.add(ToolboxEnterpriseAccount("org", "enterprise", ""), token, AuthConfiguration(manualMode = true))
        f.browserSignIn("alice")
        val info = snackbars.current.first { it != null }!!
        assertEquals("Successfully logged in to JetBrains Account", info.body)
        assertTrue(uiGlobalState.windowShown.value)
        snackbars.act(SnackbarResult.Dismissed)

        f.jba.logout("alice")
        // Polls every 10 ms, which yields to the block. There is no timeout, so a missing
        // notification hangs the test.
        while (f.infos.isEmpty()) kotlinx.coroutines.delay(10)
        assertEquals(listOf("Successfully logged out from JetBrains Account"), f.infos)
        // Without this cancel, runBlocking would wait forever for the launched child.
        job.cancel()
    }

    @Test
    fun `removed extra accounts offer the help page`() = runTest {
        // The block runs on the test scheduler, so its delays only pass as virtual time is
        // advanced.
        val job = launch(StandardTestDispatcher(testScheduler)) { block.run() }
        val account = JetBrainsAccount("erin", "", "", null, "erin@example.com", emptyList(), 0, null)
        // The account manager's coroutines use the same scheduler; SupervisorJob keeps one failing
        // child from cancelling its siblings.
        f.jba.coroutineContext = SupervisorJob() + StandardTestDispatcher(testScheduler)
        // The two accounts differ only in id.
        f.jba.tryLoadAccounts(listOf(account, account.copy(id = "other")))
        // Advances virtual time to 1 ms past 10,000 ms before the snackbar text is checked.
        testScheduler.advanceTimeBy(10_001)
        assertEquals("Your current account is erin@example.com. You have been logged out of all other accounts.", snackbars.current.value?.body)
        // The secondary action is expected to open exactly one sales.jetbrains.com page, clear the
        // snackbar and leave the window hidden.
        snackbars.act(SnackbarResult.SecondaryAction)
        testScheduler.advanceUntilIdle()
        assertTrue(f.opened.single().startsWith("https://sales.jetbrains.com/"))
        assertNull(snackbars.current.value)
        assertFalse(uiGlobalState.windowShown.value)
        job.cancel()
    }
}
