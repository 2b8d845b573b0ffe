/*
 * Organization providers share one implementation. Each account is created from the OIDC id
 * token's subject and records its token URL, which later refresh requests reuse. A refresh merges
 * the new token into the old one and leaves the account unchanged. The display name is also the
 * Keychain space that holds the tokens. The two concrete classes differ in provider id, display
 * name, statistics type and interface.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.oauth.jba.parseOIDCToken
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.datetime.Clock
import name.kropp.kotlinx.gettext.I18n

/**
 * Both interfaces narrow AccountProvider to organization accounts and the same token type; the two
 * names tell the providers apart by type.
 */
interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount, JetBrainsAccountSecureToken>

interface SpaceAccountProvider : AccountProvider<ToolboxEnterpriseAccount, JetBrainsAccountSecureToken>

/** An organization's OAuth provider: its accounts are named by the id token's subject. */
abstract class OrganizationAccountProviderImpl(
    providerId: String,
    name: String,
    fusAccountType: FusEnums.Account,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager,
    clock: Clock,
    notifications: Notifications,
    clientProvider: ClientProvider,
    i18n: I18n,
) : AccountProviderImpl<ToolboxEnterpriseAccount, JetBrainsAccountSecureToken>(
    name, name, providerId, JetBrainsAccountSecureToken.serializer(), keychain, downloadManager, osIntegrationManager,
    fusAccountType, statisticsManager, clock, notifications, clientProvider, i18n,
) {
    /**
     * A refresh posts grant_type=refresh_token to the account's own token URL with no extra
     * headers; getToken adds the refresh token itself.
     */
    override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount) = RefreshConfiguration(
        account.tokenUrl, mapOf("grant_type" to "refresh_token"), null, RefreshConfiguration.ContentType.FORM_URL_ENCODED
    )

    /**
     * Keeps the earlier refresh and id tokens when the answer leaves them out.
     */
    override fun updateToken(previousToken: JetBrainsAccountSecureToken, newToken: OAuth2Token) = previousToken.updateFrom(newToken)

    /**
     * These accounts record no refresh timestamps, so both account hooks return the account as it
     * is.
     */
    override fun updateAccountTimestamp(account: ToolboxEnterpriseAccount, lastRefreshedAt: Long, refreshExpiresIn: Long?) = account

    override suspend fun updateAccountFromToken(account: ToolboxEnterpriseAccount, token: JetBrainsAccountSecureToken) = account

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = JetBrainsAccountSecureToken(token)
        // The account id is the id token's subject, and the provider id is this provider's, so
        // tryCast claims the account later. The token URL is kept for refreshes.
        add(ToolboxEnterpriseAccount(parseOIDCToken(secureToken).sub, id, authConfig.tokenUrl), secureToken, authConfig)
    }

    /**
     * Only organization accounts with this provider's id are claimed, so the two providers never
     * take each other's stored accounts.
     */
    override fun tryCast(account: Account) = (account as? ToolboxEnterpriseAccount)?.takeIf { it.providerId == id }

    override fun tryLoadAccounts(accounts: List<Account>) {
        // Loading goes through updateAccount, so a stored account whose id is already loaded
        // replaces it instead of adding a copy.
        accounts.mapNotNull(::tryCast).forEach { account -> updateAccount(account.id) { account } }
    }
}

/**
 * The enterprise provider id, display name and statistics type, which also make the Keychain space
 * its tokens go in.
 */
class ToolboxEnterpriseAccountProviderImpl(
    keychain: Keychain, downloadManager: DownloadManager, osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager, clock: Clock, notifications: Notifications, clientProvider: ClientProvider, i18n: I18n,
) : OrganizationAccountProviderImpl(
    "enterprise", "Toolbox Enterprise", FusEnums.Account.ENTERPRISE, keychain, downloadManager, osIntegrationManager,
    statisticsManager, clock, notifications, clientProvider, i18n,
), ToolboxEnterpriseAccountProvider

/**
 * The same setup for Space, with its own id, name and statistics type, so its tokens and accounts
 * stay apart from the enterprise provider's.
 */
class SpaceAccountProviderImpl(
    keychain: Keychain, downloadManager: DownloadManager, osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager, clock: Clock, notifications: Notifications, clientProvider: ClientProvider, i18n: I18n,
) : OrganizationAccountProviderImpl(
    "space", "Space", FusEnums.Account.SPACE, keychain, downloadManager, osIntegrationManager,
    statisticsManager, clock, notifications, clientProvider, i18n,
), SpaceAccountProvider
