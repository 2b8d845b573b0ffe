/*
 * Implements sign-in, token storage and refresh for account providers, and leaves the token and
 * account shapes to subclasses through abstract hooks. initiateLogin records the pending
 * configuration and a random state, then returns the authorize URL. handleUri matches the redirect
 * to that configuration and state, trades the code for tokens and passes them to the subclass's
 * handle; the organization providers' handle calls add. Tokens live in the Keychain under
 * ownerSpace and the account id, and accounts live in a state flow. Sign-ins and sign-outs are
 * also emitted as events.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

/**
 * The shared base of the account providers: OAuth sign-in through the browser and the redirect
 * link, the accounts with their tokens in the Keychain, token refresh and sign-out.
 */
abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
    name: String,
    private val ownerSpace: String,
    ownerId: String,
    private val serializer: KSerializer<SAT>,
    private val keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    private val fusAccountType: FusEnums.Account,
    private val statisticsManager: StatisticsManager,
    protected val clock: Clock,
    private val notifications: Notifications,
    private val clientProvider: ClientProvider,
    protected val i18n: I18n,
) : AccountProvider<A, SAT> {
    /** Where the provider's own jobs run; tests put virtual time here. */
    override var coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
        internal set
    override val id = ownerId
    override val displayName = name

    private val _accounts = MutableStateFlow<List<A>>(emptyList())
    override val accounts: StateFlow<List<A>> = _accounts

    /**
     * The extra buffer lets emit go on without waiting for slow collectors while up to 16 events
     * are queued. With no replay, an event emitted while nobody collects is lost.
     */
    protected val _authEvent = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 16)
    override val authEvent: SharedFlow<AuthEvent> = _authEvent

    /** The state parameter of the sign-in under way, empty when there is none. */
    private val _authState = MutableStateFlow("")
    override val authState: StateFlow<String> = _authState
    /**
     * The configuration of the sign-in under way. Null before any login and after a cancel, and
     * then handleUri turns down every link.
     */
    private var pendingLogin: AuthConfiguration? = null

    /**
     * The hooks below decide how a refresh request is made, how a refresh answer merges into the
     * stored token, how the account changes after a refresh, how new tokens become an account, and
     * which stored accounts this provider claims.
     */
    abstract fun createRefreshConfiguration(account: A): RefreshConfiguration
    abstract fun updateToken(previousToken: SAT, newToken: OAuth2Token): SAT
    abstract fun updateAccountTimestamp(account: A, lastRefreshedAt: Long, refreshExpiresIn: Long?): A
    abstract suspend fun updateAccountFromToken(account: A, token: SAT): A
    abstract suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration)
    abstract fun tryCast(account: Account): A?

    /** Starts a sign-in: returns the URL to open in the browser, whose redirect link comes back to [handleUri]. */
    fun initiateLogin(authConfig: AuthConfiguration): String {
        // A fresh random state for each sign-in. A new login replaces the previous state, and
        // handleUri refuses a redirect that carries any other state.
        val state = UUID.randomUUID().toString()
        pendingLogin = authConfig
        _authState.value = state
        // authParams come encoded already (the scope is joined with %20)
        val params = authConfig.authParams.map { "${it.key}=${it.value}" } +
            "redirect_uri=${encode(authConfig.redirectUri)}" + "state=$state"
        // The result is authUrl, then ?, then the params joined by &: authParams first, then
        // redirect_uri, with state last.
        return authConfig.authUrl + "?" + params.joinToString("&")
    }

    override suspend fun handleUri(uri: URI): Boolean {
        val config = pendingLogin ?: return false
        // A prefix match, so the redirect URI still matches with a query string after it.
        if (!uri.toString().startsWith(config.redirectUri)) return false
        // Parts without = are dropped. Keys stay raw and values are URL-decoded, and a repeated
        // key keeps its last value.
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        // Returning false here leaves the pending sign-in in place, so the matching redirect can
        // still arrive.
        if (query["state"] != _authState.value) return false
        return try {
            // An error answer carries no code. Its error value becomes the exception message, and
            // the catch below turns it into a notification.
            val code = query["code"] ?: throw LoginRequiredException(query["error"] ?: "No code in $uri")
            // The token request carries the same redirect URI that the authorize URL sent.
            val response = requestToken(
                config.tokenUrl,
                config.tokenParams + ("code" to code) + ("redirect_uri" to config.redirectUri),
                null,
                RefreshConfiguration.ContentType.FORM_URL_ENCODED,
            )
            handle(response.toToken(), config)
            statisticsManager.logger.log(Fus.Counters.Account.login, fusAccountType, FusEnums.LoginMethod.BROWSER)
            true
        } catch (e: Exception) {
            Logger.error(e, "Sign-in to $displayName failed")
            notifications.showErrorMessage(i18n.tr("Couldn't sign in to {{account}}", "account" to displayName))
            // Any failure ends the sign-in, so a repeat of the same link is then turned down.
            cancelLogin()
            false
        }
    }

    /** Signs in with tokens got elsewhere, under the sign-in under way if there is one. */
    suspend fun handle(response: OAuth2Response): Boolean {
        // Falls back to a default AuthConfiguration when no sign-in is under way. Failures from
        // handle propagate instead of returning false.
        handle(response.toToken(), pendingLogin ?: AuthConfiguration())
        return true
    }

    suspend fun add(account: A, token: SAT, authConfig: AuthConfiguration) {
        // The token is stored before the account appears in the flow, so anyone who sees the
        // account can find its token.
        storeToken(account.id, token)
        updateAccount(account.id) { account }
        _authEvent.emit(AuthEvent.LoggedIn(this, account, authConfig))
    }

    /** Replaces the account with [id] by [transform] of it, or adds [transform] of null. */
    fun updateAccount(id: String, transform: (A?) -> A) {
        // MutableStateFlow.update retries when the list changes at the same time, so transform may
        // run more than once.
        _accounts.update { list ->
            val old = list.firstOrNull { it.id == id }
            // Existing accounts keep their place, and a new one is appended at the end.
            if (old == null) list + transform(null) else list.map { if (it.id == id) transform(it) else it }
        }
    }

    override suspend fun getToken(id: String): SAT? = getToken(id, false)

    /** The account's token, refreshed first when it expires within a minute or [forceRefresh] is set. */
    suspend fun getToken(id: String, forceRefresh: Boolean): SAT {
        val account = getAccount(id) ?: throw LoginRequiredException("No account $id")
        // The token is SAT's JSON form in the Keychain. A missing account or token both mean a new
        // sign-in is needed.
        val token = keychain.get(ownerSpace, id)?.let { jsonx.decodeFromString(serializer, it) }
            ?: throw LoginRequiredException("No token for $id")
        val now = clock.now().epochSeconds
        // A token without expiry counts as never expiring. Example: with expiresAt 1000 and now
        // 930, 1000 > 990, so it is returned as it is; at now 950, 1000 > 1010 fails and it is
        // refreshed.
        if (!forceRefresh && (token.expiresAt ?: Long.MAX_VALUE) > now + 60) return token
        val config = createRefreshConfiguration(account)
        val refreshToken = token.refreshToken ?: throw LoginRequiredException("No refresh token for $id")
        val newToken = requestToken(
            config.refreshUrl,
            config.refreshOptions + ("refresh_token" to refreshToken),
            config.extraHeaders,
            config.refreshContentType,
        ).toToken()
        // updateToken lets the subclass keep parts that the refresh answer left out.
        val updatedToken = updateToken(token, newToken)
        // Stored before the account hooks run, so a later failure in them still keeps the new
        // token.
        storeToken(id, updatedToken)
        // The account first takes the refresh time and the refresh lifetime, then whatever the new
        // token implies.
        val updated = updateAccountFromToken(updateAccountTimestamp(account, now, newToken.refreshExpiresIn), updatedToken)
        updateAccount(id) { updated }
        return updatedToken
    }

    override suspend fun refreshIfNeeded() {
        // Each account is tried in turn; a failure is only logged and does not stop the rest.
        accounts.value.forEach {
            try {
                getToken(it.id)
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't refresh the token of ${it.id}")
            }
        }
    }

    /** Drops the account's token, and the account with a LoggedOut event when it is loaded. */
    override suspend fun logout(id: String) {
        // The token is removed even when no account with this id is loaded.
        keychain.set(ownerSpace, id, null)
        val account = getAccount(id) ?: return
        _accounts.update { list -> list.filter { it.id != id } }
        _authEvent.emit(AuthEvent.LoggedOut(this, account))
    }

    override fun cancelLogin() {
        // Clearing both makes handleUri turn down any later redirect of the abandoned sign-in.
        pendingLogin = null
        _authState.value = ""
    }

    private fun storeToken(id: String, token: SAT) = keychain.set(ownerSpace, id, jsonx.encodeToString(serializer, token))

    /**
     * expiresIn is in relative seconds and becomes an absolute epoch second: expiresIn 3600 at now
     * 1000 gives 4600. refreshExpiresIn is passed on unchanged.
     */
    private fun OAuth2Response.toToken() = OAuth2Token(
        accessToken, refreshToken, idToken, expiresIn?.let { clock.now().epochSeconds + it }, refreshExpiresIn
    )

    /** Posts [params] to a token endpoint: a refused request needs a new sign-in, an unreachable service is a network fault. */
    private suspend fun requestToken(
        url: String,
        params: Map<String, String>,
        headers: Map<String, String>?,
        contentType: RefreshConfiguration.ContentType,
    ): OAuth2Response = withContext(Dispatchers.IO) {
        // Extra headers are added after Content-Type. The body is form-encoded, with each key and
        // value URL-encoded.
        val request = HttpRequest.newBuilder(URI(url))
            .header("Content-Type", contentType.mimeType)
            .apply { headers?.forEach { (name, value) -> header(name, value) } }
            .POST(HttpRequest.BodyPublishers.ofString(params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }))
            .build()
        val response = try {
            clientProvider.client.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            // Only transport failures become NetworkConnectivityException, so callers can tell
            // them apart from refused requests.
            throw NetworkConnectivityException(e)
        }
        // Any status other than 200 counts as a refusal that needs a new sign-in, and the body
        // goes into the message.
        if (response.statusCode() != 200) throw LoginRequiredException("$url answered ${response.statusCode()}: ${response.body()}")
        // A body that does not decode as an OAuth2Response throws from here.
        jsonx.decodeFromString(response.body())
    }

    /**
     * UTF-8 form encoding, which turns spaces into +.
     */
    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}
