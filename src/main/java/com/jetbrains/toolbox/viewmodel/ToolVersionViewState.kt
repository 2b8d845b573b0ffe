package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.feed.ApplicationType

/** One build of one tool. */
data class DistributionId(val applicationType: ApplicationType, val build: String)

/** What a tool version's screen shows: its What's New, and whether it is installed or installing. */
data class ToolVersionViewState(
    val installFooter: DistributionId,
    val whatsNew: String?,
    val progress: Float?,
    val isInstalled: Boolean,
)
