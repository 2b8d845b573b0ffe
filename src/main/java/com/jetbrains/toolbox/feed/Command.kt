package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/** A tool's kind as the feed names it, such as "AppCode". */
typealias ApplicationType = String

/** A command that a feed item runs after it is installed; an empty executable runs the tool itself. */
@Serializable
data class Command(
    val executable: String = "",
    val arguments: List<String> = emptyList(),
    val additionalEnvironmentVariables: Map<String, String> = emptyMap(),
)
