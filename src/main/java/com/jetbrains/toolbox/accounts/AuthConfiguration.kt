package com.jetbrains.toolbox.accounts

import java.net.http.HttpClient

/** How one sign-in goes; the defaults stand for a sign-in that no login started, such as an IDE token. */
data class AuthConfiguration(
    val authParams: Map<String, String> = emptyMap(),
    val tokenParams: Map<String, String> = emptyMap(),
    val authUrl: String = "",
    val redirectUri: String = "",
    val tokenUrl: String = "",
    val manualMode: Boolean = false,
    val remoteAuthUrl: String = "",
)

data class RefreshConfiguration(
    val refreshUrl: String,
    val refreshOptions: Map<String, String>,
    val extraHeaders: Map<String, String>?,
    val refreshContentType: ContentType,
) {
    enum class ContentType(val mimeType: String) { FORM_URL_ENCODED("application/x-www-form-urlencoded") }
}

class ClientProvider {
    val client: HttpClient = HttpClient.newHttpClient()
}
