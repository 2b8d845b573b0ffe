package com.jetbrains.toolbox.demo

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.TrayState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.AutoUpdateManager
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.interop.cef.AuthEventCollectionBlock
import com.jetbrains.toolbox.interop.cef.WindowStateHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.SnackbarManagerImpl
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

/** Starts the app; jetbrains:// links among [args] go to the app that already runs, if one does. */
fun main(args: Array<String>) {
    // The home directory is the toolbox.home system property when it is set, else a fixed folder
    // under the user's home; the port, settings, keychain and accounts files all live in it.
    val homeDir = File(System.getProperty("toolbox.home") ?: "${System.getProperty("user.home")}/.local/share/toolbox-app")
    val portFile = homeDir.resolve("instance.port")
    val links = args.filter { it.startsWith("jetbrains://") }
    // Returns before any manager is built when a running instance took the links; with no links
    // this still connects, and the running instance reads the empty connection as a request to
    // show its window.
    if (handOver(portFile, links)) return

    val uiGlobalState = UIGlobalState()
    val i18n = I18nManager()
    val settingsManager = SettingsManager(homeDir.resolve("settings.json"))
    val downloadManager = DownloadManager()
    val statisticsManager = StatisticsManager()
    val progressManager = ProgressManager(uiGlobalState)
    val modelHolder = ApplicationManagerModelHolder()
    val applicationManager = ApplicationManagerImpl(modelHolder, downloadManager, homeDir)
    val updateManager = UpdateManagerImpl(downloadManager, uiGlobalState, homeDir)
    val trayState = TrayState()
    val notifications = Notifications(trayState)
    val osIntegration = OSIntegrationManagerImpl()
    val keychain = Keychain(homeDir.resolve("keychain.json"))
    val clientProvider = ClientProvider()
    val snackbarManager = SnackbarManagerImpl(i18n)
    // handleLink offers a link to these providers in this order and stops at the first whose
    // handleUri returns true.
    val accountManager = AccountManagerImpl(
        listOf(
            JetBrainsAccountProviderImpl(
                settingsManager, IntellijPreferenceManager(), notifications, statisticsManager, clientProvider, keychain,
                downloadManager, osIntegration, progressManager, Clock.System, i18n,
            ),
            ToolboxEnterpriseAccountProviderImpl(keychain, downloadManager, osIntegration, statisticsManager, Clock.System, notifications, clientProvider, i18n),
            SpaceAccountProviderImpl(keychain, downloadManager, osIntegration, statisticsManager, Clock.System, notifications, clientProvider, i18n),
        ),
        homeDir.resolve("accounts.json"),
    )
    accountManager.loadAccounts()
    AutoUpdateManager(updateManager, settingsManager, applicationManager, progressManager, ApplicationPendingActions(), modelHolder, i18n) { true }

    val ui = ToolboxUi(uiGlobalState)
    val trayIcon = TrayIcon()
    // The Main dispatcher runs these coroutines on the UI thread; with a SupervisorJob a child
    // that fails does not cancel the other launched coroutines.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // A link with path /install opens the tool named by its tool= query parameter; any other link
    // is offered to the providers.
    suspend fun handleLink(link: String) {
        val uri = URI(link)
        if (uri.path == "/install") {
            // Takes the first tool= pair and everything after its first '=': a query of
            // tool=AppCode&x=1 gives AppCode; with no such pair tool is null and no feed item can
            // match.
            val tool = uri.query.orEmpty().split('&').firstOrNull { it.startsWith("tool=") }?.substringAfter('=')
            // Reads the application manager's current state, so the lookup only finds tools once
            // the feed has been refreshed below; that is why startup links are handled after the
            // refresh.
            val remote = applicationManager.state.value.remote.firstOrNull { it.feedItem.applicationType == tool }
            if (remote != null) uiGlobalState.modalState.value = UIModalState.FeedItem(remote.feedItem) else Logger.warn("No $tool in the feed")
        } else if (accountManager.providers.none { it.handleUri(uri) }) {
            Logger.warn("Nothing handles $link")
        }
    }

    scope.launch {
        AuthEventCollectionBlock(accountManager, uiGlobalState, snackbarManager, i18n, notifications, osIntegration).run()
    }
    scope.launch {
        // The handler starts from a Normal modal state held in a mutable reference, then receives
        // each modal state in the order it is collected.
        val windowStateHandler = WindowStateHandler(Ref.ObjectRef<UIModalState>().apply { element = UIModalState.Normal }, ui, trayIcon)
        uiGlobalState.modalState.collect { windowStateHandler.handle(it) }
    }
    scope.launch {
        try {
            // The feed URL is read from the settings at this moment; the blocking fetch runs on IO
            // while the two refreshes run back on Main.
            val feed = withContext(Dispatchers.IO) { downloadManager.fetchFeed(settingsManager.settings.value.feedUrl) }
            // Update and application state both come from the same feed; when reading it fails
            // neither is refreshed, the error is logged and startup goes on.
            updateManager.refresh(feed)
            applicationManager.refresh(feed)
        } catch (e: Exception) {
            Logger.error(e, "Couldn't read the feed")
        }
        // Runs after the feed attempt whether or not it succeeded, and before any link is handled,
        // so links meet accounts that have had their refresh.
        accountManager.providers.forEach { it.refreshIfNeeded() }
        // Startup links are handled one at a time, each finishing before the next starts.
        links.forEach { handleLink(it) }
        // Listening starts last, so handed-over links are accepted only after the feed, accounts
        // and startup links are done; the listener thread launches each one on the Main scope, and
        // null just shows the window.
        listenForLinks(portFile) { link -> scope.launch { if (link == null) uiGlobalState.showWindow() else handleLink(link) } }
    }
    uiGlobalState.showWindow()

    application {
        // The window's visibility follows windowShown, so hiding and showing set that flow rather
        // than creating or disposing the window.
        val windowShown by uiGlobalState.windowShown.collectAsState()
        with(trayIcon) {
            Show(trayState) {
                Item(i18n.tr("Open"), onClick = uiGlobalState::showWindow)
                // initiateLogin is called when the tray item is clicked, and the URL it returns is
                // opened through the OS integration.
                Item(i18n.tr("Sign in")) { osIntegration.openUrl(accountManager.jba.initiateLogin()) }
                Item(i18n.tr("Sign out")) {
                    // Does nothing while no account is active; logout is a suspending call, so it
                    // is launched on the Main scope.
                    accountManager.jba.activeAccount.value?.let { scope.launch { accountManager.jba.logout(it.id) } }
                }
                Item(i18n.tr("Quit"), onClick = ::exitApplication)
            }
        }
        // Closing the window only hides it and resets the modal state to Normal; the application
        // keeps running in the tray until Quit is chosen.
        Window(
            onCloseRequest = {
                uiGlobalState.windowShown.value = false
                uiGlobalState.modalState.value = UIModalState.Normal
            },
            state = ui.windowState,
            visible = windowShown,
            title = "Toolbox App",
        ) {
            // Gives ToolboxUi the AWT window behind this Compose window, set again on every
            // composition of this block.
            ui.window = window
            MaterialTheme {
                // The locals throw when read without a provider, so any screen that reads one has
                // to be composed inside this block.
                CompositionLocalProvider(
                    LocalApplicationWindow provides ui,
                    LocalI18n provides i18n,
                    LocalUpdateManager provides updateManager,
                    LocalApplicationManager provides applicationManager,
                    LocalStatisticsManager provides statisticsManager,
                    localOsIntegration provides osIntegration,
                    LocalSnackbarManager provides snackbarManager,
                ) { ui.Content(snackbarManager, i18n) }
            }
        }
    }
}

/** Gives [links] to the app that already runs, if one listens on the port in [portFile]. */
private fun handOver(portFile: File, links: List<String>): Boolean = try {
    // The port file holds a decimal port number; a missing file, a bad number or a refused
    // connection throws and is taken to mean no instance runs.
    Socket(InetAddress.getLoopbackAddress(), portFile.readText().trim().toInt()).use { socket ->
        socket.getOutputStream().bufferedWriter().use { out -> links.forEach { out.write(it + "\n") } }
    }
    true
} catch (e: Exception) {
    false
}

/** Takes the links that later starts hand over: each one to [onLink], or null for a start with none. */
private fun listenForLinks(portFile: File, onLink: (String?) -> Unit) {
    // Port 0 lets the system pick a free port, with a backlog of 50, bound to the loopback address
    // only.
    val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    portFile.parentFile.mkdirs()
    // Overwrites any port an earlier instance left, so later starts connect to this one.
    portFile.writeText(server.localPort.toString())
    // A daemon thread, so the endless accept loop never keeps the JVM alive on its own.
    thread(isDaemon = true, name = "links") {
        while (true) {
            // Reads until the sender closes its side; handOver closes after writing, so one
            // connection carries all of one start's links.
            val lines = server.accept().use { it.getInputStream().bufferedReader().readLines() }
            // An empty connection comes from a start with no links and means show the window;
            // otherwise each line is a link.
            if (lines.isEmpty()) onLink(null) else lines.forEach(onLink)
        }
    }
}
