package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

interface JetBrainsAccountProvider :
  AccountProvider<JetBrainsAccount, JetBrainsAccountSecureToken>
{
  suspend fun tryHandleIDEToken(ideToken: String): Boolean
  val activeAccount: StateFlow<JetBrainsAccount?>
  /**
   * Login uses the automatic redirect unless the caller passes true for the manual one.
   */
  fun initiateLogin(manual: Boolean = false): String

}
