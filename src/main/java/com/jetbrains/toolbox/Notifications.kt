/*
 * Logs each message and also shows it as a system notification through the tray, as an error or
 * info. Both methods are open, so a subclass can replace them.
 */
package com.jetbrains.toolbox

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import org.tinylog.kotlin.Logger

/** The system notifications, sent through the tray icon. */
open class Notifications(private val trayState: TrayState) {
    open fun showErrorMessage(message: String) {
        Logger.error(message)
        trayState.sendNotification(Notification("Toolbox App", message, Notification.Type.Error))
    }

    open fun showInfoMessage(message: String) {
        Logger.info(message)
        trayState.sendNotification(Notification("Toolbox App", message, Notification.Type.Info))
    }
}
