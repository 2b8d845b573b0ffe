/*
 * Footer row for installing or updating a tool. It shows a right-aligned button while there is no
 * progress value, and a progress bar across the row once there is one. The first ToolInstallFooter
 * finds that value by matching the tool and build in the application manager's state flow. The bar
 * therefore appears while the matching local entry reports progress, and the button returns when
 * it stops. The second form never shows progress; it only hands its id to the caller.
 */
package compose.views.tools.available.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemote
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.viewmodel.DistributionId
import compose.components.HorizontalExpanded
import compose.components.WizardButton
import jewel.u
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** Installs [feedItem] of [tool] through the application manager, showing the progress while it installs. */
@Composable
fun ToolInstallFooter(
    tool: ApplicationManagerModelRemote,
    feedItem: ApplicationManagerModelRemoteFeedItem,
    isUpdate: Boolean,
    onInstall: () -> Unit,
) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes this footer on each new model, so the bar follows the install as
    // it runs.
    val model by applicationManager.state.collectAsState()
    // Null when no local entry matches this build, or when the matching entry has no progress.
    val progress = model.matchLocalEntry(tool, feedItem.build)?.progress
    // The button label is picked by isUpdate and then translated through i18n.
    InstallFooter(progress, if (isUpdate) i18n.tr("Update") else i18n.tr("Install")) {
        // onInstall runs first and synchronously, before the install coroutine starts.
        onInstall()
        scope.launch {
            try {
                // A failure is logged with the item's name and build and is not rethrown, so the
                // coroutine ends quietly. The footer changes only if the model changes.
                applicationManager.install(feedItem)
            } catch (e: Exception) {
                Logger.error(e, "Couldn't install ${feedItem.name} ${feedItem.build}")
            }
        }
    }
}

/**
 * The id passed in as installFooter is handed back to install on click. Progress is null, so this
 * form always shows the button.
 */
@Composable
fun ToolInstallFooter(installFooter: DistributionId, install: (id: DistributionId) -> Unit) {
    InstallFooter(null, LocalI18n.current.tr("Install")) { install(installFooter) }
}

@Composable
private fun InstallFooter(progress: Float?, buttonText: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(2.u)) {
        if (progress != null) {
            // LinearProgressIndicator without a value is indeterminate, so the numeric progress
            // only decides whether the bar shows, not how full it is. The bar takes all the free
            // width.
            LinearProgressIndicator(Modifier.weight(1f))
        } else {
            // The spacer pushes the button to the row's right edge.
            HorizontalExpanded()
            WizardButton(buttonText, onClick)
        }
    }
}
