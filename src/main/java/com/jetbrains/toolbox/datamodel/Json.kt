package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.json.Json

/** The app's Json: tolerant of fields it doesn't know, and writes defaults so files show every setting. */
val jsonx = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
