package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

interface AccountManager {
    val providers: List<AccountProvider<out Account, out SecureAccountToken>>
}

/** Holds the providers, and keeps their accounts in [file]; the tokens are in the Keychain. */
class AccountManagerImpl(
    override val providers: List<AccountProvider<out Account, out SecureAccountToken>>,
    private val file: File,
) : AccountManager {
    val authEvent: Flow<AuthEvent> = providers.map { it.authEvent }.merge()

    /** Hands the stored accounts to every provider, then stores the accounts on each change. */
    fun loadAccounts() {
        val stored = if (file.exists()) jsonx.decodeFromString<List<Account>>(file.readText()) else emptyList()
        providers.forEach { it.tryLoadAccounts(stored) }
        CoroutineScope(Dispatchers.IO).launch {
            combine(providers.map { it.accounts }) { lists -> lists.flatMap { it } }.collect { accounts ->
                file.parentFile.mkdirs()
                file.writeText(jsonx.encodeToString<List<Account>>(accounts))
            }
        }
    }
}
