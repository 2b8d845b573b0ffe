/*
 * Holds the app window's state and draws its content. The composition locals carry the managers
 * that main provides around the window, and each one throws when read with no provider.
 * toggleWindowVisibility may run before Content has been composed, so a screen asked for then is
 * stored and navigated to when Content creates the navigator. Content picks the composable for the
 * navigator's current screen and draws the snackbar host over it at the bottom.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.SnackbarManagerImpl
import compose.components.Loader
import compose.navigation.Navigator
import compose.views.UpdateTo2_0
import compose.views.kitchenSinkComponentsList
import compose.views.tools.available.WhatsNew
import java.awt.GraphicsEnvironment
import java.awt.Point
import jewel.u
import name.kropp.kotlinx.gettext.I18n
import navigation.Screen

/**
 * Static locals: changing a provided value recomposes everything under its provider, which suits
 * objects that main provides once.
 */
val LocalApplicationWindow = staticCompositionLocalOf<ToolboxUi> { error("No application window") }
val LocalI18n = staticCompositionLocalOf<I18n> { error("No I18n") }
val LocalUpdateManager = staticCompositionLocalOf<UpdateManagerImpl> { error("No update manager") }
val LocalApplicationManager = staticCompositionLocalOf<ApplicationManagerImpl> { error("No application manager") }
val LocalStatisticsManager = staticCompositionLocalOf<StatisticsManager> { error("No statistics manager") }
val localOsIntegration = staticCompositionLocalOf<OSIntegrationManager> { error("No OS integration") }
val LocalSnackbarManager = staticCompositionLocalOf<SnackbarManagerImpl> { error("No snackbar manager") }

/** The app's window: its state, and the navigator that its content sets up. */
class ToolboxUi(private val uiGlobalState: UIGlobalState) {
    /**
     * Set by Content on first composition; reading it before then throws, which is why
     * toggleWindowVisibility checks isInitialized.
     */
    lateinit var navigator: Navigator
    var window: ComposeWindow? = null
    /**
     * The window opens at 480 by 700 dp; the position clamp below subtracts this size.
     */
    val windowState = WindowState(size = DpSize(480.dp, 700.dp))
    /**
     * Holds a requested screen only until Content creates the navigator.
     */
    private var firstScreen: Screen? = null

    /** Shows or hides the window at [location]; a screen asked for before the content starts is shown when it does. */
    fun toggleWindowVisibility(location: Point?, screen: Screen, show: Boolean) {
        // The screen is stored only while no navigator exists; once one does, this method does not
        // use the screen.
        if (!::navigator.isInitialized) firstScreen = screen
        location?.let {
            // the window opens at the location, moved in where it would leave the screen
            val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
            // Moves the window left so its right edge stays in the usable bounds: with bounds from
            // x 0 and width 1920 and a width of 480, a location at x 1800 gives x 1440.
            val x = minOf(it.x, bounds.x + bounds.width - windowState.size.width.value.toInt())
            val y = minOf(it.y, bounds.y + bounds.height - windowState.size.height.value.toInt())
            // Only the right and bottom edges are kept in; a location left of or above the bounds
            // is used as it is.
            windowState.position = WindowPosition(x.dp, y.dp)
        }
        uiGlobalState.windowShown.value = show
    }

    @Composable
    fun Content(snackbarManager: SnackbarManagerImpl, i18n: I18n) {
        // remember builds the navigator once, going to a stored first screen if there is one; each
        // recomposition assigns that same instance again.
        navigator = remember { Navigator(Screen.Components).also { nav -> firstScreen?.let { nav.navigate(it) } } }
        Box(Modifier.fillMaxSize()) {
            when (val screen = navigator.current) {
                Screen.Components -> kitchenSinkComponentsList()
                Screen.UpdateTo2_0 -> UpdateTo2_0()
                is Screen.ProposeInstall -> WhatsNew(screen.feedItem, screen.feedItem.applicationType)
                is Screen.ModalAction -> Box(Modifier.fillMaxSize(), Alignment.Center) { Loader(screen.message) }
                is Screen.LicenseAgreement -> Title(i18n.tr("License Agreement"))
                is Screen.ProposeEnterpriseConfig -> Title(i18n.tr("Enterprise Configuration"))
            }
            // Drawn after the screen in the Box, so the snackbar sits above it, aligned to the
            // bottom center.
            snackbarManager.Host(Modifier.align(Alignment.BottomCenter))
        }
    }

    @Composable
    private fun Title(text: String) {
        Text(text, Modifier.padding(2.u), style = MaterialTheme.typography.h5)
    }
}
