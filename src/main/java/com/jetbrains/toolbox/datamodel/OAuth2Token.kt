package com.jetbrains.toolbox.datamodel

/** Tokens from the account service; [expiresAt] in epoch seconds. */
data class OAuth2Token(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?,
    val expiresAt: Long?,
    val refreshExpiresIn: Long?,
)
