package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ToolboxFeed
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import java.net.URI

/** Reads documents and files from http(s) and file URLs. */
class DownloadManager {
    fun fetchText(url: String): String = URI(url).toURL().openStream().use { it.readBytes().decodeToString() }

    /** The feed, with its file URLs resolved against the feed's own URL. */
    fun fetchFeed(url: String): ToolboxFeed {
        val feed = jsonx.decodeFromString<ToolboxFeed>(fetchText(url))
        val base = URI(url)
        return feed.copy(
            url = base.resolve(feed.url).toString(),
            tools = feed.tools.map { it.copy(url = base.resolve(it.url).toString()) },
        )
    }

    /** Downloads into a part file first, so an interrupted download leaves no [target]. */
    fun download(url: String, target: File) {
        target.parentFile.mkdirs()
        val part = File(target.path + ".part")
        URI(url).toURL().openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
        check(part.renameTo(target)) { "Cannot move $part to $target" }
    }
}
