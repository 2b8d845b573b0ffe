package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

interface JetBrainsAccountProvider :
  AccountProvider<JetBrainsAccount, JetBrainsAccountSecureToken>
{
  suspend fun tryHandleIDEToken(uri: String): Boolean
  val activeAccount: StateFlow<JetBrainsAccount?>
  /**
   * Login is non-interactive unless the caller passes true.
   */
  fun initiateLogin(isInteractive: Boolean = false): String

}
