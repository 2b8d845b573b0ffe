/*
 * Shows the confirmation screen shown before updating the app to version 2.0, with an icon, a
 * warning text and either Update/Cancel buttons or a progress loader. The update manager's status
 * flow is collected as Compose state, so every status change recomposes the screen and picks which
 * bottom control is visible. Vertical gaps are scaled by the window's height, while horizontal
 * sizes, fonts and the icon keep fixed sizes.
 */
package compose.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalUpdateManager
import components.layout.ViewTopSpacer
import compose.components.Loader
import compose.components.WizardButton
import compose.components.WizardHeader
import compose.components.defaultWizardHorizontalPadding
import compose.components.defaultWizardTopPadding
import compose.components.decorations.FastFadeInOut
import compose.components.layout.HorizontalZebra
import jewel.unit
import kotlinx.coroutines.launch

@Composable
fun UpdateTo2_0() {
    val window = LocalApplicationWindow.current
    val updateManager = LocalUpdateManager.current
    val i18n = LocalI18n.current

    // Its updateRunning flag drives the bottom area: true shows the loader, false shows the
    // buttons.
    val selfUpdates by updateManager.status.collectAsState()
    // Vertical spacing is scaled by the window height relative to a 700 px reference height
    val verticalRatio = remember { (window.window?.size?.height ?: 700) / 700f }
    // Because both values are remembered without keys, the ratio is taken once from the window
    // height at first composition, and later resizes do not rescale spacing. For example, a 1050
    // px window gives 1050 / 700 = 1.5, so 40 becomes 60 dp; with no window or size the fallback
    // 700 gives a ratio of 1.
    val withVerticalRatio = remember { { height: Int -> height * verticalRatio } }

    Column(Modifier.fillMaxSize()) {
        ViewTopSpacer(MaterialTheme.colors.background)

        // The top padding truncates defaultWizardTopPadding to whole units before scaling, and the
        // bottom padding scales 5.unit the same way.
        Column(
            Modifier
                .padding(start = defaultWizardHorizontalPadding, end = defaultWizardHorizontalPadding, top = withVerticalRatio(defaultWizardTopPadding.value.toInt()).dp, bottom = withVerticalRatio(5.unit.value.toInt()).dp)
                .fillMaxSize()
        ) {
            // weight(1f) lets this column take all height left inside the padded column.
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(withVerticalRatio(40).dp))

                Image(
                    painterResource("toolbox.svg"),
                    contentDescription = i18n.tr("{{appName}} icon", "appName" to "Toolbox App"),
                    modifier = Modifier.size(152.dp)
                )
                Spacer(Modifier.height(withVerticalRatio(60).dp))

                WizardHeader(i18n.tr("You're About to Update to Version 2.0"))

                Spacer(Modifier.height(withVerticalRatio(20).dp))

                Text(
                    i18n.tr("Toolbox App 2.0 introduces significant changes to how your tools are managed and stored. " +
                            "Because of this, the new version will migrate your tools on launch. " +
                            "This can take several minutes depending on how many tools you have."),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )
                Spacer(Modifier.height(withVerticalRatio(12).dp))
                Text(
                    i18n.tr("This action cannot be undone."),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )

                // This weighted spacer absorbs the free height, which pushes the loader/button box
                // to the bottom of the screen.
                Spacer(Modifier.weight(1f))

                // The Box stacks both faded children at its centre, and its minimum height keeps
                // the bottom area from collapsing while they swap.
                Box(
                    modifier = Modifier.heightIn(min = 4.unit),
                    contentAlignment = Alignment.Center
                ) {
                    // The two conditions are opposites, so only one of the loader and the buttons
                    // is targeted as visible at any time.
                    FastFadeInOut(selfUpdates.updateRunning) {
                        Loader(i18n.tr("Updating…"))
                    }
                    FastFadeInOut(!selfUpdates.updateRunning) {
                        HorizontalZebra(20.dp) {
                            // The update runs in a coroutine launched from updateManager, so the
                            // click handler returns at once, and the status flow then switches
                            // this area to the loader.
                            WizardButton(i18n.tr("Update"), { updateManager.launch { updateManager.update(false) } })
                            WizardButton(i18n.tr("Cancel"), { updateManager.cancelUpdateTo2_0() }, primary = false)
                        }
                    }
                }
            }
        }
    }
}
