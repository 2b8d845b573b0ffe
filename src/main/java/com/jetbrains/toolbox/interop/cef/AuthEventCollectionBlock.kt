/*
 * Turns account authentication events into feedback for the user. run() collects the account
 * manager's auth event flow and, for each event kind, logs it and then shows a snackbar or a
 * notification, or opens a help page. A login also brings the window forward, except for an
 * enterprise account whose config is in manual mode.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.i18n.I18nManager

import compose.SnackbarManagerImpl

import org.tinylog.kotlin.Logger

class AuthEventCollectionBlock(
  private val accountManager: AccountManagerImpl,
  private val uiGlobalState: UIGlobalState,
  private val snackbarManager: SnackbarManagerImpl,
  private val i18n: I18nManager,
  private val notifications: Notifications,
  private val osIntegrationManager: OSIntegrationManagerImpl,
) {
  suspend fun run() {
    // Events are handled one at a time, in the order they arrive.
    accountManager.authEvent.collect { authEvent ->
      when (authEvent) {
        is AuthEvent.LoggedIn -> {
          Logger.info("Successfully logged in to ${authEvent.provider.displayName} / ${authEvent.account.id}")

          // return@collect skips only this event: no window and no snackbar are shown, and
          // collection continues.
          if (authEvent.account is ToolboxEnterpriseAccount && authEvent.config.manualMode) return@collect

          uiGlobalState.showWindow()

          val info = snackbarManager.inAppNotification(i18n.tr("Successfully logged in to {{account}}", "account" to authEvent.provider.displayName))
          snackbarManager.showSnackbar(info)
        }

        is AuthEvent.LoggedOut -> {
          Logger.info("Logged out from ${authEvent.provider.displayName} / ${authEvent.account.id}")

          notifications.showInfoMessage(i18n.tr("Successfully logged out from {{account}}", "account" to authEvent.provider.displayName))
        }

        is AuthEvent.ExtraAccountsRemoved -> {
          Logger.info("Logged out from all accounts for ${authEvent.provider.displayName} except ${authEvent.account.id}")
          // For a JetBrainsAccount the email is shown, falling back to its id when the email is
          // null.
          val accountId = when (val account = authEvent.account) {
            is JetBrainsAccount -> account.email ?: account.id
            else -> account.id
          }

          val info = snackbarManager.accountsRemoved(accountId)
          val result = snackbarManager.showSnackbar(info)
          // Only the secondary action opens the help page; any other snackbar result does nothing.
          if (result == SnackbarResult.SecondaryAction) {
            osIntegrationManager.openUrl(i18n.tr("https://sales.jetbrains.com/hc/en-gb/articles/7654171906706-Linking-multiple-email-addresses-to-your-JetBrains-Account"))
          }
        }
      }
    }
  }
}
