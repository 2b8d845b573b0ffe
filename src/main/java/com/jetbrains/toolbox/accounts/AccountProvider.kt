/*
 * Defines an account source that publishes its accounts and authentication state as coroutine
 * flows and hands out secure tokens by account id. Each provider is also a protocol handler and a
 * coroutine scope.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AccountProvider<A : Account, SAT : SecureAccountToken> : ProtocolHandler, CoroutineScope {

    val id: String
    fun providerName(): String = "Toolbox: $id"
    val displayName: String
    val accounts: StateFlow<List<A>>
    /**
     * Reads only the current snapshot of accounts and returns null when no id matches.
     */
    fun getAccount(id: String): A? = accounts.value.firstOrNull { it.id == id }

    val authEvent: SharedFlow<AuthEvent>

    /**
     * Declared to throw when a fresh login is required or the network is unreachable.
     */
    @Throws(LoginRequiredException::class, NetworkConnectivityException::class)
    suspend fun getToken(id: String): SAT?

    suspend fun refreshIfNeeded()
    suspend fun logout(id: String)

    fun tryLoadAccounts(accounts: List<Account>)

    val authState: StateFlow<String>
    fun cancelLogin()

}
