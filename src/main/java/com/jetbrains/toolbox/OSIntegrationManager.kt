/*
 * Opening a URL starts the desktop handler without waiting for it, and a failure to start is only
 * logged as a warning, never thrown to the caller.
 */
package com.jetbrains.toolbox

import java.io.IOException
import org.tinylog.kotlin.Logger

interface OSIntegrationManager {
    fun openUrl(url: String)
}

/** Opens URLs with the desktop's own handler (xdg-open). */
open class OSIntegrationManagerImpl : OSIntegrationManager {
    override fun openUrl(url: String) {
        Logger.info("Opening $url")
        try {
            ProcessBuilder("xdg-open", url).start()
        } catch (e: IOException) {
            Logger.warn(e, "Cannot open $url")
        }
    }
}
