package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.TrayState
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point

/** The app's icon in the system tray. */
class TrayIcon {
    /** Calls [block] with where the tray icon is: Compose's tray can't tell, so where the pointer is (null with no screen). */
    fun withLocation(block: (Point?) -> Unit) {
        block(if (GraphicsEnvironment.isHeadless()) null else MouseInfo.getPointerInfo()?.location)
    }

    @Composable
    fun ApplicationScope.Show(state: TrayState, menu: @Composable MenuScope.() -> Unit) {
        Tray(painterResource("toolbox.svg"), state, tooltip = "Toolbox App", menu = menu)
    }
}
