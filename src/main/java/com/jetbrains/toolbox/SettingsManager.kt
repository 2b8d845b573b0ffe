package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSettings(val installAutomatically: Boolean = true)

@Serializable
data class Settings(
    val update: UpdateSettings = UpdateSettings(),
    val jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
    /** Where the feed of the app's and the tools' builds is read. */
    val feedUrl: String = "https://download.jetbrains.com/toolbox/feed.json",
    /** The account service that signs in to JetBrains Account. */
    val accountServiceUrl: String = "https://account.jetbrains.com",
)

/** Settings kept as JSON in [file]; every change is written back. */
class SettingsManager(private val file: File) {
    val settings = MutableStateFlow(if (file.exists()) jsonx.decodeFromString<Settings>(file.readText()) else Settings())

    init {
        CoroutineScope(Dispatchers.IO).launch {
            settings.collect {
                file.parentFile.mkdirs()
                file.writeText(jsonx.encodeToString(Settings.serializer(), it))
            }
        }
    }
}
