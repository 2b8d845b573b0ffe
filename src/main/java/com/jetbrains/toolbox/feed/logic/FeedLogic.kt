package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.Command

/** The arguments with every placeholder key of [replacements] replaced by its value. */
fun Command.getArguments(replacements: Map<String, String>): List<String> =
    arguments.map { argument -> replacements.entries.fold(argument) { result, (key, value) -> result.replace(key, value) } }

fun getPresentableFullNameAndVersion(feedItem: ApplicationManagerModelRemoteFeedItem): String =
    "${feedItem.name} ${feedItem.version}"

/** Compares dotted versions or builds part by part, numbers as numbers: 223.10 is newer than 223.9. */
fun compareVersions(a: String, b: String): Int {
    val left = a.split('.', '-')
    val right = b.split('.', '-')
    for (i in 0 until maxOf(left.size, right.size)) {
        val x = left.getOrElse(i) { "0" }
        val y = right.getOrElse(i) { "0" }
        val result = x.toIntOrNull()?.let { n -> y.toIntOrNull()?.let { n.compareTo(it) } } ?: x.compareTo(y)
        if (result != 0) return result
    }
    return 0
}
