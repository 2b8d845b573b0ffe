/*
 * Manages the JetBrains Account login on top of AccountProviderImpl and keeps a single account. It
 * turns an OAuth2 token into a JetBrainsAccount by parsing the OIDC claims. The token comes either
 * from the browser code flow set up in initiateLogin or from a base64 IDE token. The active
 * account is the first entry of the shared accounts list. Logging in or loading saved accounts
 * logs out any other account, and the IntelliJ user id in preferences follows the active account.
 * The OAuth endpoints come from a refreshing value that starts from fallback URLs.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.RefreshingValue.Companion.refreshing
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.util.mapState

import java.util.Base64

import kotlin.text.Charsets

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

/**
 * The parent gets fixed display, keychain owner and id strings. By default jbaConfig is built from
 * the progress, settings and download managers passed in here.
 */
class JetBrainsAccountProviderImpl(
    private val settingsManager: SettingsManager,
    private val intellijPreferenceManager: IntellijPreferenceManager,
    private val notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    clientProvider: ClientProvider,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    progressManager: ProgressManager,
    clock: Clock,
    i18n: I18n,
    private val jbaConfig: JetBrainsAccountConfig = JetBrainsAccountConfig(
        progressManager,
        settingsManager,
        downloadManager
    )
) :
    AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
        name = "JetBrains Account",
        ownerSpace = "JetBrains Account",
        ownerId = "jba",
        serializer = JetBrainsAccountSecureToken.serializer(),
        keychain = keychain,
        downloadManager = downloadManager,
        osIntegrationManager = osIntegrationManager,
        fusAccountType = FusEnums.Account.JBA,
        statisticsManager = statisticsManager,
        clock = clock,
        notifications = notifications,
        clientProvider = clientProvider,
        i18n = i18n,
    ), JetBrainsAccountProvider {

    /**
     * This is seeded with jbaConfig.fallbackUrls and refreshed through fetchOAuthUrls. Each member
     * below reads it at call time, so a login and a later refresh can see different endpoints.
     */
    private val urls: JBAAuthUrls by refreshing(jbaConfig.fallbackUrls) { jbaConfig.fetchOAuthUrls() }

    /**
     * This is null while the accounts list is empty. handle and tryLoadAccounts rely on position:
     * whichever account is first counts as active.
     */
    override val activeAccount: StateFlow<JetBrainsAccount?> = accounts.mapState { it.firstOrNull() }

    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration {
        return RefreshConfiguration(
            refreshUrl = urls.tokenUrl,
            refreshOptions = mapOf(
                "grant_type" to "refresh_token",
                "redirect_uri" to sequenceOf(
                    "jetbrains://",
                    "toolbox",
                    "/jba",
                    "/auth"
                ).joinToString(""),
                "client_id" to jbaConfig.oAuthClientId
            ),
            extraHeaders = null,
            refreshContentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED
        )
    }

    override fun updateToken(
        previousToken: JetBrainsAccountSecureToken,
        newToken: OAuth2Token
    ): JetBrainsAccountSecureToken {
        // Merging the fresh OAuth2 token into the stored secure token is left entirely to
        // updateFrom.
        return previousToken.updateFrom(newToken)
    }

    override fun updateAccountTimestamp(
        account: JetBrainsAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?
    ): JetBrainsAccount {
        // Only the two refresh fields change; every other profile field is carried over from the
        // stored account.
        return account.copy(
            lastRefreshedAt = lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn
        )
    }

    override suspend fun updateAccountFromToken(
        account: JetBrainsAccount,
        token: JetBrainsAccountSecureToken
    ): JetBrainsAccount {
        // Claims missing from the new token keep the stored value. For example, a refreshed token
        // without an email claim leaves account.email as it was.
        val parsedToken = parseOIDCToken(token)
        return account.copy(
            firstName = parsedToken.fullName ?: account.firstName,
            email = parsedToken.email ?: account.email,
            linkedEmails = parsedToken.linkedEmails ?: account.linkedEmails
        )
    }

    /**
     * Builds the account straight from the token claims. The id falls back to sub when no account
     * id claim is present, and the email also falls back to sub. lastRefreshedAt is the current
     * epoch second.
     */
    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = JetBrainsAccountSecureToken(token)
        val parsedToken = parseOIDCToken(secureToken)
        val account = JetBrainsAccount(
            id = parsedToken.accountId ?: parsedToken.sub,
            firstName = parsedToken.fullName ?: "",
            avatarUrl = "",
            jbaLogin = parsedToken.jbaLogin,
            email = parsedToken.email ?: parsedToken.sub,
            linkedEmails = parsedToken.linkedEmails ?: emptyList(),
            lastRefreshedAt = clock.now().epochSeconds,
            refreshExpiresIn = token.refreshExpiresIn
        )

        // Logging out first leaves the new account as the only one, and so the first one. That
        // logout also removes the IntelliJ user id, which is why it is set again after add.
        activeAccount.value?.id?.let {
            logout(it)
        }

        // add the new account together with its token
        add(
            account = account,
            token = secureToken,
            authConfig = authConfig
        )

        // The token is parsed again here for accountUid. The id token is stored beside it as the
        // JWT.
        intellijPreferenceManager.setIntelliJUserId(
            userId = parseOIDCToken(secureToken).accountUid,
            jwtToken = secureToken.idToken
        )

        // The login attempt is closed only after the account and preferences are written.
        cancelLogin()
    }

    /**
     * An IDE token is base64 text that must decode to UTF-8 JSON for an OAuth2Response. Any decode
     * or parse error logs, shows a translated error, cancels the login and returns false without
     * calling handle.
     */
    override suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        val response = try {
            jsonx.decodeFromString<OAuth2Response>(
                String(
                    Base64.getDecoder().decode(ideToken),
                    Charsets.UTF_8
                )
            )
        } catch (ex: Exception) {
            Logger.error("Malformed IDE authorization token", ex)
            notifications.showErrorMessage(i18n.tr("Malformed IDE authorization token"))
            cancelLogin()
            return false
        }

        // Any failure inside `handle` is logged, cancels the login and is reported as false; a
        // cancellation goes on to the caller. The login counter is logged only on success.
        return try {
            // This is the response-taking overload of handle, which returns whether the login
            // succeeded.
            handle(response).also { success ->
                if (success) {
                    statisticsManager.logger.log(
                        Fus.Counters.Account.login,
                        FusEnums.Account.JBA,
                        FusEnums.LoginMethod.TOKEN
                    )
                }
            }
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // failed login.
            throw ex
        } catch (ex: Throwable) {
            Logger.error(ex, "Couldn't handle IDE authorization token")
            cancelLogin()
            false
        }
    }

    /**
     * The scopes are joined with "%20", an already URL-encoded space, giving
     * "offline_access%20openid%20r_assets%20r_ide_auth". manual picks the manual redirect URI and
     * sets manualMode. The returned string comes from the parent's initiateLogin.
     */
    override fun initiateLogin(manual: Boolean): String {
        return initiateLogin(
            authConfig = AuthConfiguration(
                authParams = mapOf(
                    "client_id" to jbaConfig.oAuthClientId,
                    "response_type" to "code",
                    "scope" to sequenceOf(
                        "offline_access",
                        "openid",
                        "r_assets",
                        "r_ide_auth"
                    ).joinToString("%20"),
                ),
                tokenParams = mapOf(
                    "grant_type" to "authorization_code",
                    "client_id" to jbaConfig.oAuthClientId
                ),
                authUrl = urls.authUrl,
                redirectUri = if (manual) urls.manualRedirectUri else urls.redirectUri,
                tokenUrl = urls.tokenUrl,
                manualMode = manual,
                remoteAuthUrl = urls.authUrl
            )
        )
    }

    override suspend fun logout(id: String) {
        // super runs first. The IntelliJ user id is then removed whichever account id was logged
        // out.
        super.logout(id)
        intellijPreferenceManager.removeIntelliJUserId()
    }

    override fun tryCast(account: Account): JetBrainsAccount? {
        // Returns null for accounts of other providers, so mapNotNull below drops them.
        return account as? JetBrainsAccount
    }

    /**
     * Picks the account whose id matches the saved active id, or else the first one. For example,
     * with accounts [A, B] and B saved, B becomes active and A is scheduled for logout. An empty
     * list does nothing beyond resetting the settings.
     */
    override fun tryLoadAccounts(accounts: List<Account>) {
        val jbAccounts = accounts.mapNotNull(::tryCast)

        val activeAccount =
            jbAccounts.firstOrNull { it.id == settingsManager.settings.value.jba.active }
                ?: jbAccounts.firstOrNull()

        // The stored JBA settings are reset to defaults, so the saved active id has to be read
        // before this line.
        settingsManager.settings.update { it.copy(jba = JetBrainsAccountSettings()) }

        if (activeAccount != null) {
            // The identity lambda stores the chosen account unchanged through updateAccount.
            updateAccount(activeAccount.id) { activeAccount }
        }

        val otherAccounts = jbAccounts.filter { it != activeAccount }

        // only the active account is kept, the others are logged out after a delay
        if (otherAccounts.isNotEmpty() && activeAccount != null) {
            // Runs in this provider's coroutine scope. After a 10000 ms wait it emits
            // ExtraAccountsRemoved for the kept account, then logs out each other account.
            launch {
                delay(10000)

                _authEvent.emit(AuthEvent.ExtraAccountsRemoved(this@JetBrainsAccountProviderImpl, activeAccount))

                otherAccounts.forEach {
                    logout(it.id)
                }

                // Each logout above removed the IntelliJ user id. It is restored from the active
                // account's token, fetched with true, and a failure only logs a warning.
                try {
                    getToken(activeAccount.id, true).also {
                        intellijPreferenceManager.setIntelliJUserId(
                            userId = parseOIDCToken(it).accountUid,
                            jwtToken = it.idToken
                        )
                    }
                } catch (ex: Exception) {
                    Logger.warn(ex, "Couldn't set IntelliJ preferences")
                }
            }
        }
    }
}
