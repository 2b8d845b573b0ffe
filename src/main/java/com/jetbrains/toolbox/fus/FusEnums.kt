/*
 * Groups three enumerations for usage statistics: notification kinds, account kinds and login
 * methods.
 */
package com.jetbrains.toolbox.fus

object FusEnums {
    enum class NotificationType {
        CLOSE_IDES_PROMPT, COMPATIBILITY_ISSUES_NOTIFICATION, EDIT_PROXY_SETTINGS_PROMPT,
        UNINSTALL_FEEDBACK_PROMPT, UNTRUSTED_CERTIFICATE_PROMPT, PROGRESS_ERROR_PROMPT
    }

    enum class Account { JBA, ENTERPRISE, SPACE }

    enum class LoginMethod { BROWSER, TOKEN }
}
