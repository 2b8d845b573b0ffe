/*
 * The closed set of screens a Navigator can stack. Each data class carries what its screen shows,
 * so two screens built with equal arguments are equal.
 */
package navigation

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemote
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem

sealed class Screen {
    /** The first screen: the components list. */
    data object Components : Screen()
    /**
     * Holds the tool and its feed item together as a single Pair.
     */
    data class LicenseAgreement(val toolAndItem: Pair<ApplicationManagerModelRemote, ApplicationManagerModelRemoteFeedItem>) : Screen()
    data class ProposeInstall(val feedItem: ApplicationManagerModelRemoteFeedItem) : Screen()
    data class ModalAction(val message: String) : Screen()
    data class ProposeEnterpriseConfig(val config: String) : Screen()
    data object UpdateTo2_0 : Screen()
}
