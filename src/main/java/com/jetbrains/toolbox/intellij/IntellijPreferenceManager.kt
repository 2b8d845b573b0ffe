package com.jetbrains.toolbox.intellij

import java.util.prefs.Preferences

/** Shares the signed-in user with the IDEs through the user's Java preferences. */
class IntellijPreferenceManager(private val prefs: Preferences = Preferences.userRoot().node("jetbrains/toolbox/ide-auth")) {
    fun setIntelliJUserId(userId: String, jwtToken: String) {
        prefs.put("userId", userId)
        prefs.put("idToken", jwtToken)
        prefs.flush()
    }

    fun removeIntelliJUserId() {
        prefs.remove("userId")
        prefs.remove("idToken")
        prefs.flush()
    }
}
