/*
 * Shows release notes for one tool version above an install footer, and hides the footer once that
 * version is installed and no install is running. The first overload finds the remote tool by
 * application type in the collected application manager state and gets progress from the matching
 * local entry. It also reports install clicks to the statistics manager and can add a banner after
 * the notes. The second overload reads progress and install status from a prepared view state and
 * passes the install callback through.
 */
package compose.views.tools.available

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.ToolVersionViewState
import components.layout.View
import compose.components.AppCodeSunsetBanner
import compose.components.WhatsNew
import compose.components.isAppCode
import compose.views.tools.available.components.ToolInstallFooter
import jewel.unit

@Composable
fun WhatsNew(toolVersion: ApplicationManagerModelRemoteFeedItem, applicationId: ApplicationType) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val modelState by applicationManager.state.collectAsState()
    // first throws NoSuchElementException if no remote entry has this application type.
    val tool = modelState.remote.first {
        it.feedItem.applicationType == applicationId
    }
    val installingTool = modelState.matchLocalEntry(tool, toolVersion.build)
    // Null when no local entry matches this build, meaning nothing is installing.
    val percentage = installingTool?.progress
    val isInstalled = tool.installedBuilds.contains(toolVersion.build)
    
    // Recomputed only when the progress, the number of installed builds or the shown build changes
    val alreadyInstalled by remember(percentage, tool.installedBuilds.size, toolVersion.build) {
        // Example: progress 0.4 keeps the footer visible even if the build is listed as installed.
        mutableStateOf(percentage == null && isInstalled)
    }
    
    with(toolVersion) {
        View(
            bottomBar = {
                ToolInstallFooter(
                    tool,
                    this,
                    false,
                    onInstall = { statisticsManager.onInstallClicked(toolVersion) }
                )
            },
            canShowFooter = !alreadyInstalled
        ) {
            // A local copy lets the nullable property be smart-cast after the null check.
            val whatsNew = whatsNew
            if (whatsNew != null) {
                WhatsNew(whatsNew)
                // The label makes the check target toolVersion rather than any receiver of the
                // content lambda.
                if (this@with.isAppCode()) {
                    Spacer(modifier = Modifier.height(2.5.unit))
                    AppCodeSunsetBanner()
                }
            }
        }
    }
}

@Composable
fun WhatsNew(toolVersion: ToolVersionViewState, install: (id: DistributionId) -> Unit) {
    val percentage = toolVersion.progress
    val isInstalled = toolVersion.isInstalled
    
    // The footer shows while progress is non-null or the version is not installed.
    val alreadyInstalled by remember(percentage, isInstalled) {
        mutableStateOf(percentage == null && isInstalled)
    }
    
    with(toolVersion) {
        View(
            bottomBar = { ToolInstallFooter(installFooter, install) },
            canShowFooter = !alreadyInstalled
        ) {
            val whatsNew = whatsNew
            if (whatsNew != null) {
                WhatsNew(whatsNew)
            }
        }
    }
}
