package com.jetbrains.toolbox.accounts.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The token endpoint's answer. */
@Serializable
data class OAuth2Response(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("id_token") val idToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("refresh_expires_in") val refreshExpiresIn: Long? = null,
)
