/*
 * Locates the account service's OAuth endpoints for JetBrains account sign-in, and reads the
 * claims of an id token. The service base URL is read from the current settings on every access,
 * with trailing slashes trimmed, so a settings change applies the next time a URL is read and
 * nothing needs rebuilding. fetchOAuthUrls asks the service for its URL set over the network, and
 * fallbackUrls builds the same four URLs from the base by fixed paths; nothing here switches from
 * one to the other.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.manager.DownloadManager
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded from the service's oauth-urls document; all four fields have no default, so a reply
 * missing any one of them fails to decode, while extra fields are ignored by jsonx.
 */
@Serializable
data class JBAAuthUrls(val authUrl: String, val tokenUrl: String, val redirectUri: String, val manualRedirectUri: String)

/** Where the account service is: the settings' accountServiceUrl, which also serves its URL set. */
class JetBrainsAccountConfig(
    progressManager: ProgressManager,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager,
) {
    val oAuthClientId = "toolbox-app"

    private val serviceUrl get() = settingsManager.settings.value.accountServiceUrl.trimEnd('/')

    val fallbackUrls
        get() = JBAAuthUrls("$serviceUrl/oauth2/auth", "$serviceUrl/oauth2/token", "jetbrains://toolbox/jba/auth", "$serviceUrl/oauth2/manual")

    /**
     * The blocking fetch runs on the IO dispatcher; a network error or a reply that doesn't decode
     * is thrown to the caller.
     */
    suspend fun fetchOAuthUrls(): JBAAuthUrls = withContext(Dispatchers.IO) {
        jsonx.decodeFromString(downloadManager.fetchText("$serviceUrl/api/toolbox/oauth-urls"))
    }
}

/** The claims of an id token. */
@Serializable
data class OIDCToken(
    val sub: String,
    @SerialName("account_id") val accountId: String? = null,
    @SerialName("name") val fullName: String? = null,
    val email: String? = null,
    @SerialName("linked_emails") val linkedEmails: List<String>? = null,
    @SerialName("jba_login") val jbaLogin: String? = null,
    @SerialName("user_id") val accountUid: String = sub,
)

/** Reads the claims from the id token's payload (a JWT's second, base64url part). */
fun parseOIDCToken(token: JetBrainsAccountSecureToken): OIDCToken =
    jsonx.decodeFromString(String(Base64.getUrlDecoder().decode(token.idToken.split('.')[1]), Charsets.UTF_8))
