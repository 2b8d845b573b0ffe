/*
 * Tests for signing in, loading stored accounts and refreshing tokens, run against a local account
 * server with a clock the test can move. AccountsFixture wires the jba, enterprise and space
 * providers to one keychain, one settings store and one account manager, all over temporary files.
 * It records errors, infos and opened URLs in lists instead of showing them. Browser sign-in goes
 * through a real HTTP redirect: initiateLogin gives a URL, the server answers with a redirect, and
 * its Location header is handed back to the provider. After every test, close stops the server and
 * removes the preference node and the home folder.
 */
package com.jetbrains.toolbox.accounts

import androidx.compose.ui.window.TrayState
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import standin.StandInServer

/** The accounts as the app joins them, against the stand-in service, with a clock the test sets. */
class AccountsFixture {
    val home: File = Files.createTempDirectory("toolbox-accounts").toFile()
    /**
     * The server keeps its data in home and starts as soon as the fixture is built; its url goes
     * into the settings below.
     */
    val server = StandInServer(0, home).apply { start() }
    val errors = mutableListOf<String>()
    val infos = mutableListOf<String>()
    val opened = mutableListOf<String>()
    /**
     * A var, so a test can move time forward; the clock returns its current value on every call.
     */
    var now = Instant.fromEpochSeconds(1_700_000_000)
    val clock = object : Clock {
        override fun now() = now
    }
    /**
     * A preference node unique to this run, named through nanoTime, so separate runs don't share
     * the stored user id. close removes it.
     */
    val prefs: Preferences = Preferences.userRoot().node("toolbox-test-${System.nanoTime()}")
    /**
     * Messages are appended to errors and infos instead of being shown, so tests can assert on
     * them.
     */
    val notifications = object : Notifications(TrayState()) {
        override fun showErrorMessage(message: String) { errors += message }
        override fun showInfoMessage(message: String) { infos += message }
    }
    val osIntegration = object : OSIntegrationManagerImpl() {
        // URLs are recorded in opened rather than sent to a browser.
        override fun openUrl(url: String) { opened += url }
    }
    /**
     * Points the account service at the local server. This runs before the providers below are
     * constructed, so they all read that URL.
     */
    val settingsManager = SettingsManager(home.resolve("settings.json")).apply {
        settings.value = settings.value.copy(accountServiceUrl = server.url)
    }
    /**
     * A single keychain file shared by all three providers and read directly by the tests.
     */
    val keychain = Keychain(home.resolve("keychain.json"))
    private val downloadManager = DownloadManager()
    private val statistics = StatisticsManager()
    private val clientProvider = ClientProvider()
    private val i18n = I18nManager()
    /**
     * This provider receives the fixture clock, which the refresh test moves forward.
     */
    val jba = JetBrainsAccountProviderImpl(
        settingsManager, IntellijPreferenceManager(prefs), notifications, statistics, clientProvider, keychain,
        downloadManager, osIntegration, ProgressManager(UIGlobalState()), clock, i18n,
    )
    val enterprise = ToolboxEnterpriseAccountProviderImpl(keychain, downloadManager, osIntegration, statistics, clock, notifications, clientProvider, i18n)
    /**
     * The account manager gets the three providers in this order and stores accounts in
     * accounts.json under home.
     */
    val accountManager = AccountManagerImpl(
        listOf(jba, enterprise, SpaceAccountProviderImpl(keychain, downloadManager, osIntegration, statistics, clock, notifications, clientProvider, i18n)),
        home.resolve("accounts.json"),
    )

    /** Signs in through the browser: the sign-in URL is followed to its redirect link, which the provider handles. */
    suspend fun browserSignIn(login: String): Boolean {
        // The tests expect the signed-in account to be the user named in login_hint.
        val request = HttpRequest.newBuilder(URI(jba.initiateLogin() + "&login_hint=$login")).build()
        // HttpClient does not follow redirects by default, so the Location header of the server's
        // redirect stays readable. The body is discarded.
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding())
        // get() throws if the response has no Location header.
        return jba.handleUri(URI(response.headers().firstValue("Location").get()))
    }

    fun close() {
        server.stop()
        prefs.removeNode()
        home.deleteRecursively()
    }
}

/** An IDE token: base64 of the token endpoint's JSON, with an unsigned id token of [claims]. */
fun ideToken(claims: String, refreshToken: String): String {
    // URL-safe base64 without padding, as token segments use. The header segment encodes {}, and
    // the signature segment is left empty, so the token ends with a dot.
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val idToken = encoder.encodeToString("{}".toByteArray()) + "." + encoder.encodeToString(claims.toByteArray()) + "."
    // The token endpoint's JSON: access token "a", the given refresh token, the id token, and a
    // 3600 s expiry.
    val json = """{"access_token":"a","refresh_token":"$refreshToken","id_token":"$idToken","expires_in":3600}"""
    // The outer layer uses standard base64, unlike the URL-safe id token inside it.
    return Base64.getEncoder().encodeToString(json.toByteArray())
}

class AccountsTest {
    private val f = AccountsFixture()

    @AfterTest
    fun cleanUp() = f.close()

    @Test
    fun `a browser sign-in makes the account from the id token and sets the IDE user id`() = runBlocking {
        // Started UNDISPATCHED so it is already collecting authEvent when the sign-in emits. A
        // later start could miss the LoggedIn event.
        val event = async(start = CoroutineStart.UNDISPATCHED) { f.accountManager.authEvent.first { it is AuthEvent.LoggedIn } }
        assertTrue(f.browserSignIn("alice"))
        // The id and email come from the sign-in, the preferences gain the user id uid-alice, and
        // authState is left empty.
        val account = f.jba.activeAccount.value!!
        assertEquals("alice", account.id)
        assertEquals("alice@example.com", account.email)
        assertEquals("uid-alice", f.prefs.get("userId", null))
        assertEquals(account, event.await().account)
        assertEquals("", f.jba.authState.value)
    }

    @Test
    fun `an IDE token signs in, and a malformed one returns false with the error shown and the login cancelled`() = runBlocking {
        // A well-formed token with sub and email claims signs bob in.
        assertTrue(f.jba.tryHandleIDEToken(ideToken("""{"sub":"bob","email":"bob@example.com"}""", "r")))
        assertEquals("bob@example.com", f.jba.activeAccount.value?.email)
        // A string that is not base64 returns false, shows one error message, and leaves bob as
        // the active account.
        assertFalse(f.jba.tryHandleIDEToken("not base64 at all"))
        assertEquals(listOf("Malformed IDE authorization token"), f.errors)
        assertEquals("bob", f.jba.activeAccount.value?.id)
        // initiateLogin(false) starts a pending login. A token whose claims are empty then fails,
        // and authState is left empty.
        f.jba.initiateLogin(false)
        assertFalse(f.jba.tryHandleIDEToken(ideToken("{}", "r")))
        assertEquals("", f.jba.authState.value)
    }

    @Test
    fun `stored accounts load with the active one kept and the others logged out 10 s later`() = runTest {
        // Two stored accounts; only the id and email matter here.
        val stored = listOf("carol", "dave").map { JetBrainsAccount(it, "", "", null, "$it@example.com", emptyList(), 0, null) }
        f.home.resolve("accounts.json").writeText(jsonx.encodeToString<List<Account>>(stored))
        // Only carol has a keychain entry, so her later removal can be observed.
        f.keychain.set("JetBrains Account", "carol", "{}")
        // dave is marked active before the accounts load.
        f.settingsManager.settings.update { it.copy(jba = JetBrainsAccountSettings(active = "dave")) }
        // The provider's delayed work runs on the test scheduler, so advanceTimeBy controls it.
        // SupervisorJob keeps one failing child from cancelling the others.
        f.jba.coroutineContext = SupervisorJob() + StandardTestDispatcher(testScheduler)
        // Collects the first auth event, subscribing before loadAccounts runs.
        val event = async(start = CoroutineStart.UNDISPATCHED) { f.jba.authEvent.first() }

        // After loading, only dave is kept and the active setting is cleared.
        f.accountManager.loadAccounts()
        assertEquals(listOf("dave"), f.jba.accounts.value.map { it.id })
        assertNull(f.settingsManager.settings.value.jba.active)
        // At 9 999 ms carol's entry is still in the keychain. Another 2 ms passes the 10 s mark,
        // and the removal runs.
        testScheduler.advanceTimeBy(9_999)
        assertEquals("{}", f.keychain.get("JetBrains Account", "carol"))
        testScheduler.advanceTimeBy(2)
        // The first event is ExtraAccountsRemoved, and it carries dave, the account that was kept.
        assertIs<AuthEvent.ExtraAccountsRemoved>(event.await())
        assertEquals("dave", event.await().account.id)
        assertNull(f.keychain.get("JetBrains Account", "carol"))
    }

    @Test
    fun `a refresh updates the account and token, and a refused refresh needs a new sign-in`() = runBlocking<Unit> {
        f.browserSignIn("erin")
        val before = f.jba.getToken("erin")!!
        // The clock moves an hour ahead, after which the next getToken is expected to return a new
        // access token.
        f.now = f.now.plus(3600.seconds)
        val refreshed = f.jba.getToken("erin")!!
        assertNotEquals(before.accessToken, refreshed.accessToken)
        // lastRefreshedAt holds the clock's epoch seconds at the moment of the refresh.
        assertEquals(f.now.epochSeconds, f.jba.getAccount("erin")!!.lastRefreshedAt)
        // A second call at the same clock time returns the stored token unchanged.
        assertEquals(refreshed, f.jba.getToken("erin"))

        // frank is signed in with a refresh token the server does not accept. getToken called with
        // true is then expected to fail with LoginRequiredException.
        f.jba.tryHandleIDEToken(ideToken("""{"sub":"frank"}""", "never-given"))
        assertIs<LoginRequiredException>(runCatching { f.jba.getToken("frank", true) }.exceptionOrNull())
    }

    @Test
    fun `the account manager finds each provider`() {
        // The manager's typed properties pick each provider out of the list the fixture passed in.
        assertIs<JetBrainsAccountProviderImpl>(f.accountManager.jba)
        assertIs<ToolboxEnterpriseAccountProviderImpl>(f.accountManager.enterprise)
        assertIs<SpaceAccountProviderImpl>(f.accountManager.space)
    }
}
