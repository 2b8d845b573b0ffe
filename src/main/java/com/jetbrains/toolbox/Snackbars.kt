/*
 * Data types for in-app snackbars and certificate prompts: what a snackbar shows and offers, how
 * it ended, and how long it stays up.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums

data class SnackbarInfo(
    val title: String,
    val body: String,
    val primaryActionText: String? = null,
    val secondaryActionText: String? = null,
    val showXButton: Boolean = false,
    val autoDismissTimeout: InAppNotificationDuration = InAppNotificationDuration.Long,
    val notificationType: FusEnums.NotificationType? = null,
    val contextualText: String,
)

/**
 * How a snackbar ended: through one of its two actions, or dismissed.
 */
enum class SnackbarResult { PrimaryAction, SecondaryAction, Dismissed }

/** How long a snackbar stays before it dismisses itself; null never does. */
enum class InAppNotificationDuration(val millis: Long?) { Short(4_000), Long(10_000), Indefinite(null) }

/**
 * The certificate details put before the user when they are asked to trust it.
 */
data class CertificateTrustRequest(val subject: String, val issuer: String, val validTo: String, val sha256fingerprint: String)
