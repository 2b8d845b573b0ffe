package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.demo.ToolboxUi

import kotlin.UninitializedPropertyAccessException
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellationException

import navigation.Screen

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

/**
 * previousState is a shared Ref, so whoever else holds it sees the last handled state between
 * calls.
 */
class WindowStateHandler(
  private var previousState: Ref.ObjectRef<UIModalState>,
  private val ui: ToolboxUi,
  private val trayIcon: TrayIcon,
) {
  suspend fun handle(state: UIModalState) {
    Logger.info("Global UI state change ${previousState.element} -> $state")

    try {

      if (state == UIModalState.Normal) {
        // Go back only when leaving a modal state; a repeated Normal leaves navigation untouched.
        if (previousState.element != UIModalState.Normal)
          ui.navigator.back(true)
      } else if (state is UIModalState.LicenseAgreement) {
        ui.navigator.navigate(Screen.LicenseAgreement(state.toolAndItem))
      } else if (state is UIModalState.FeedItem) {
        val screen = Screen.ProposeInstall(state.feedItem)
        // The navigator may not be set up yet; the window is still shown at the tray location below
        try {
          ui.navigator.navigate(screen)
        } catch (e: UninitializedPropertyAccessException) {  }

        trayIcon.withLocation { ui.toggleWindowVisibility(it, screen, true) }
      } else if (state is UIModalState.Progress) {
        ui.navigator.navigate(Screen.ModalAction(state.message))
      } else if (state is UIModalState.CandidateEnterpriseConfig) {
        val screen = Screen.ProposeEnterpriseConfig(state.config)
        // As for FeedItem, a navigator that isn't set up yet must not stop the window from
        // opening.
        try {
          ui.navigator.navigate(screen)
        } catch (e: UninitializedPropertyAccessException) { }

        trayIcon.withLocation { ui.toggleWindowVisibility(it, screen, true) }
      } else if (state is UIModalState.UpdateTo2_0) {
        val screen = Screen.UpdateTo2_0
        try {
          ui.navigator.navigate(screen)
        } catch (e: UninitializedPropertyAccessException) { }
        trayIcon.withLocation { ui.toggleWindowVisibility(it, screen, true) }
      }
      // The state is recorded only once handled, so a later Normal never goes back from a screen
      // that was not shown.
      previousState.element = state
    } catch (e: CancellationException) {
      throw e
    } catch (t: Exception) {
      Logger.error(t, "Failed to switch window state")
    }
  }

}
