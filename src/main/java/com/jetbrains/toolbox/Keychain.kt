package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import kotlinx.serialization.encodeToString

/** Secrets by space and key, kept in [file] under the app's data folder in place of the OS credential store. */
class Keychain(private val file: File) {
    @Synchronized
    fun get(space: String, key: String): String? = read()["$space/$key"]

    /** Stores [value], or removes the secret when it is null. */
    @Synchronized
    fun set(space: String, key: String, value: String?) {
        val secrets = read().toMutableMap()
        if (value == null) secrets.remove("$space/$key") else secrets["$space/$key"] = value
        file.parentFile.mkdirs()
        file.writeText(jsonx.encodeToString(secrets))
    }

    private fun read(): Map<String, String> = if (file.exists()) jsonx.decodeFromString(file.readText()) else emptyMap()
}
