/*
 * Builds the SnackbarInfo values for every prompt the app can show and uses one suspend call to
 * display them. An implementation supplies i18n and showSnackbar. Each default method only
 * assembles a SnackbarInfo, with its user-facing strings passed through i18n.tr and its {{name}}
 * placeholders filled from key-value pairs, and shows nothing itself. To display one, the caller
 * passes the value to showSnackbar and suspends until a SnackbarResult comes back. The
 * contextualText values are plain English strings that never go through i18n.tr and often embed
 * the raw arguments.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.CertificateTrustRequest
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import name.kropp.kotlinx.gettext.I18n

interface SnackbarManager {
    val i18n: I18n

    /**
     * Suspends until the user responds or the snackbar closes, and the answer arrives as the
     * returned SnackbarResult.
     */
    suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult

    /**
     * Offers two actions: proceeding once the IDEs are closed, or cancelling.
     */
    fun closeIDEs(): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Proceed with Changing Install Location"),
            body = i18n.tr("You need to close the open IDEs before you can change the installation location."),
            primaryActionText = i18n.tr("I've closed IDEs and want to proceed"),
            secondaryActionText = i18n.tr("Cancel"),
            contextualText = "close ides",
            notificationType = FusEnums.NotificationType.CLOSE_IDES_PROMPT
        )
    }

    /**
     * Joins all compatibility issues with newlines into the single {{issueList}} placeholder, so
     * ["a","b"] fills it as two lines, and an empty list leaves that line blank.
     */
    fun incompatibleUpdate(version: String, compatibilityIssues: List<String>): SnackbarInfo {
        return SnackbarInfo(
            notificationType = FusEnums.NotificationType.COMPATIBILITY_ISSUES_NOTIFICATION,
            title = i18n.tr("Update Error"),
            body = i18n.tr(
                "{{appName}} {{versionNumber}} is available, but incompatible:\n{{issueList}}",
                "appName" to "Toolbox App", "versionNumber" to version,
                "issueList" to compatibilityIssues.joinToString("\n")
            ),
            primaryActionText = i18n.tr("OK"),
            contextualText = "incompatible update error"
        )
    }

    /**
     * Sets a Short auto-dismiss, and the tool name fills the translated body and appears as-is in
     * contextualText.
     */
    fun toolLogsNotFound(toolName: String): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Log Files Not Found"),
            body = i18n.tr("Failed to locate the log files for {{appName}}", "appName" to toolName),
            primaryActionText = i18n.tr("OK"),
            autoDismissTimeout = InAppNotificationDuration.Short,
            contextualText = "log files for ${toolName} not found"
        )
    }

    fun statisticsWasSent(): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Statistics"),
            body = i18n.tr("Statistics successfully submitted"),
            primaryActionText = i18n.tr("OK"),
            contextualText = "statistics was sent"
        )
    }

    /**
     * Uses an Indefinite timeout and an update action, where the variant below has only OK, so a
     * caller picks one based on whether an update is available.
     */
    fun enterpriseMinimumSupportedVersion(organization: String, version: String): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Update Required"),
            body = i18n.tr(
                "{{appName}} is managed by {{organization}}. The minimum supported version on server is {{version}}.",
                "appName" to "Toolbox App", "organization" to organization, "version" to version
            ),
            primaryActionText = i18n.tr("Update {{appName}}", "appName" to "Toolbox App"),
            secondaryActionText = i18n.tr("Cancel"),
            autoDismissTimeout = InAppNotificationDuration.Indefinite,
            contextualText = "minimum supported version for ${organization} is ${version} (update available)"
        )
    }

    /**
     * Has the same body text as enterpriseMinimumSupportedVersion, but only an OK action, and its
     * contextualText is marked "no update available".
     */
    fun enterpriseMinimumSupportedVersionNoUpdate(organization: String, version: String): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Update Required"),
            body = i18n.tr(
                "{{appName}} is managed by {{organization}}. The minimum supported version on server is {{version}}.",
                "appName" to "Toolbox App", "organization" to organization, "version" to version
            ),
            primaryActionText = i18n.tr("OK"),
            autoDismissTimeout = InAppNotificationDuration.Indefinite,
            contextualText = "minimum supported version for ${organization} is ${version} (no update available)"
        )
    }

    /**
     * Both branches use untranslated literal strings. With textOnly the title is empty and no
     * action text is passed, and otherwise fixed OK and Cancel actions are added.
     */
    fun test(body: String, textOnly: Boolean): SnackbarInfo {
        return if (textOnly) SnackbarInfo(
            title = "",
            body = body,
            contextualText = "test (text-only)"
        ) else SnackbarInfo(
            title = "Snackbar Title",
            body = body,
            primaryActionText = "OK",
            secondaryActionText = "Cancel",
            contextualText = "test"
        )
    }

    /**
     * Shows the message with an empty title, no actions and a Short timeout, and the message also
     * goes into contextualText.
     */
    fun inAppNotification(message: String): SnackbarInfo {
        return SnackbarInfo(
            title = "",
            body = message,
            autoDismissTimeout = InAppNotificationDuration.Short,
            contextualText = "${message} (in-app)"
        )
    }

    /**
     * Turns on showXButton, and its primary action disables the proxy while the secondary one
     * opens the settings.
     */
    fun editProxySettings(proxyUrl: String): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Edit Proxy Settings"),
            body = i18n.tr(
                "The proxy server {{proxyAddress}} requires authentication. Enter your credentials to allow {{appName}} to connect through it.",
                "proxyAddress" to proxyUrl, "appName" to "Toolbox App"
            ),
            primaryActionText = i18n.tr("Disable proxy"),
            secondaryActionText = i18n.tr("Change settings…"),
            showXButton = true,
            notificationType = FusEnums.NotificationType.EDIT_PROXY_SETTINGS_PROMPT,
            contextualText = "edit proxy ${proxyUrl} settings"
        )
    }

    /**
     * The tool name fills both the title and the body placeholders, and a Long timeout is set.
     */
    fun uninstallFeedback(toolName: String): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("{{appName}} Is Uninstalling", "appName" to toolName),
            body = i18n.tr("Tell us about your experience to help improve {{appName}}", "appName" to toolName),
            primaryActionText = i18n.tr("Provide feedback…"),
            secondaryActionText = i18n.tr("No, thanks"),
            autoDismissTimeout = InAppNotificationDuration.Long,
            notificationType = FusEnums.NotificationType.UNINSTALL_FEEDBACK_PROMPT,
            contextualText = ("${toolName} is uninstalling")
        )
    }

    /**
     * Fills the multi-line raw-string template with four fields from the request, and the
     * fingerprint is repeated in contextualText.
     */
    fun untrustedCertificate(certInfo: CertificateTrustRequest): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Untrusted Certificate"),
            body = i18n.tr(
                """This certificate is not trusted. If you understand the risks, click Accept to trust and import this certificate.
Issued to: {{subjectName}}
Issued by: {{issuerName}}
Valid until: {{date}}
SHA256 Fingerprint: {{sha256Fingerprint}}""",
                "subjectName" to certInfo.subject,
                "issuerName" to certInfo.issuer,
                "date" to certInfo.validTo,
                "sha256Fingerprint" to certInfo.sha256fingerprint
            ),
            primaryActionText = i18n.tr("Accept"),
            secondaryActionText = i18n.tr("Reject"),
            notificationType = FusEnums.NotificationType.UNTRUSTED_CERTIFICATE_PROMPT,
            contextualText = "untrusted certificate (fingerprint ${certInfo.sha256fingerprint})"
        )
    }

    /**
     * Passes the error text as the body without translation, so it is shown exactly as the caller
     * gives it.
     */
    fun updateError(error: String): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Update Error"),
            body = error,
            primaryActionText = i18n.tr("Try again"),
            secondaryActionText = i18n.tr("Cancel"),
            notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
            autoDismissTimeout = InAppNotificationDuration.Long,
            contextualText = "'${error}' update error"
        )
    }

    /**
     * Fills the email into the body and also puts it verbatim into contextualText.
     */
    fun accountsRemoved(email: String): SnackbarInfo {
        return SnackbarInfo(
            title = i18n.tr("Multiple Accounts Are No Longer Supported"),
            body = i18n.tr(
                "Your current account is {{email}}. You have been logged out of all other accounts.",
                "email" to email
            ),
            primaryActionText = i18n.tr("OK"),
            secondaryActionText = i18n.tr("Learn more…"),
            contextualText = "removed all JBA except ${email}"
        )
    }
}
