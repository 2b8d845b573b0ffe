/*
 * Sealed hierarchy of events that each carry the provider and account involved, for a login, a
 * logout or the removal of extra accounts. Only a login also carries its configuration.
 */
package com.jetbrains.toolbox.accounts

/**
 * Events for the account authentication flow
 */
sealed class AuthEvent(
  val provider: AccountProvider<out Account, out SecureAccountToken>,
  val account: Account
) {

  class LoggedIn(
    provider: AccountProvider<out Account, out SecureAccountToken>,
    account: Account,
    val config: AuthConfiguration
  ) : AuthEvent(provider, account)

  class LoggedOut(
    provider: AccountProvider<out Account, out SecureAccountToken>,
    account: Account
  ) : AuthEvent(provider, account)

  /**
   * Unlike the other events, accepts only JetBrains provider and account types.
   */
  class ExtraAccountsRemoved(provider: JetBrainsAccountProvider, account: JetBrainsAccount) : AuthEvent(provider, account)

}
