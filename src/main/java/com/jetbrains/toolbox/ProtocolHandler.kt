package com.jetbrains.toolbox

import java.net.URI

/** Takes the jetbrains:// links given to the app; true when the link was this handler's. */
interface ProtocolHandler {
    suspend fun handleUri(uri: URI): Boolean
}
