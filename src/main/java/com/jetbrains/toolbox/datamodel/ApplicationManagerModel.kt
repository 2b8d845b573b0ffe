package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.Command
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.Serializable

/** One build of a tool as the feed offers it; [url] points at the build's file. */
@Serializable
data class ApplicationManagerModelRemoteFeedItem(
    val applicationType: ApplicationType,
    val name: String,
    val version: String,
    val build: String,
    val whatsNew: String? = null,
    val url: String,
    val commands: List<Command> = emptyList(),
)

/** The feed: the app's own newest version and file, and the newest build of each tool. */
@Serializable
data class ToolboxFeed(
    val version: String,
    val url: String,
    val tools: List<ApplicationManagerModelRemoteFeedItem> = emptyList(),
)

/** A tool of the feed, with the builds of it that are installed. */
data class ApplicationManagerModelRemote(
    val feedItem: ApplicationManagerModelRemoteFeedItem,
    val installedBuilds: List<String>,
)

/** An installed (or installing, while [progress] is set) build, with the newer feed build when there is one. */
data class ApplicationManagerModelLocal(
    val localItem: LocalFeedItem,
    val progress: Float? = null,
    val update: ApplicationManagerModelRemoteFeedItem? = null,
) {
    fun hasAutoUpdate(): Boolean = progress == null && update != null

    fun getDefaultUpdateItem(): ApplicationManagerModelRemoteFeedItem? = update
}

data class ApplicationManagerModel(
    val localEntries: List<ApplicationManagerModelLocal> = emptyList(),
    val remote: List<ApplicationManagerModelRemote> = emptyList(),
) {
    fun matchLocalEntry(remote: ApplicationManagerModelRemote, build: String): ApplicationManagerModelLocal? =
        localEntries.firstOrNull {
            it.localItem.feedItem.applicationType == remote.feedItem.applicationType && it.localItem.feedItem.build == build
        }
}

class ApplicationManagerModelHolder {
    val model = MutableStateFlow(ApplicationManagerModel())
}
