package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A signed-in account of any provider; the stored accounts are a list of these. */
@Serializable
sealed interface Account {
    val id: String
}

/** The tokens of an account, kept in the Keychain; [expiresAt] in epoch seconds. */
interface SecureAccountToken {
    val accessToken: String
    val refreshToken: String?
    val expiresAt: Long?
}

@Serializable
@SerialName("jba")
data class JetBrainsAccount(
    override val id: String,
    val firstName: String,
    val avatarUrl: String,
    val jbaLogin: String?,
    val email: String?,
    val linkedEmails: List<String>,
    val lastRefreshedAt: Long,
    val refreshExpiresIn: Long?,
) : Account

/** An organization's account (Toolbox Enterprise or Space); [providerId] names its provider. */
@Serializable
@SerialName("organization")
data class ToolboxEnterpriseAccount(override val id: String, val providerId: String, val tokenUrl: String) : Account

@Serializable
data class JetBrainsAccountSecureToken(
    override val accessToken: String,
    override val refreshToken: String?,
    val idToken: String,
    override val expiresAt: Long?,
) : SecureAccountToken {
    constructor(token: OAuth2Token) : this(token.accessToken, token.refreshToken, token.idToken.orEmpty(), token.expiresAt)

    /** A refresh answer may leave out the refresh and id tokens: the earlier ones stay. */
    fun updateFrom(token: OAuth2Token) = JetBrainsAccountSecureToken(
        token.accessToken,
        token.refreshToken ?: refreshToken,
        token.idToken ?: idToken,
        token.expiresAt,
    )
}

/** No token, or the service refused to refresh it: the user has to sign in again. */
class LoginRequiredException(message: String) : Exception(message)

class NetworkConnectivityException(cause: Throwable) : Exception(cause.message, cause)
