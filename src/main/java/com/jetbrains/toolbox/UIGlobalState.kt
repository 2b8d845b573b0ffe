/*
 * Holds app-wide UI state as state flows: which modal screen is up, at most one at a time, and
 * whether the main window is shown.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemote
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Normal means no modal is up. ProgressManager shows Progress only while the state is Normal.
 */
sealed class UIModalState {
    data object Normal : UIModalState()
    data class LicenseAgreement(val toolAndItem: Pair<ApplicationManagerModelRemote, ApplicationManagerModelRemoteFeedItem>) : UIModalState()
    data class FeedItem(val feedItem: ApplicationManagerModelRemoteFeedItem) : UIModalState()
    data class Progress(val message: String) : UIModalState()
    data class CandidateEnterpriseConfig(val config: String) : UIModalState()
    data object UpdateTo2_0 : UIModalState()
}

class UIGlobalState {
    val modalState = MutableStateFlow<UIModalState>(UIModalState.Normal)
    val windowShown = MutableStateFlow(false)

    /**
     * Only ever sets the flag to true; nothing here hides the window.
     */
    fun showWindow() {
        windowShown.value = true
    }
}
