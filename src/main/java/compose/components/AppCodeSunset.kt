/*
 * Builds the Compose UI that tells users a particular application type is no longer sold, in three
 * presentations. isAppCode matches feed items by their applicationType string. The message and the
 * banner both wrap the shared title and description in an Item of size M, while the context help
 * rebuilds the same text with plain Text and Link. Link clicks in the description open through the
 * OS integration read from the composition local.
 */
package compose.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.demo.localOsIntegration
import compose.components.form.ContextHelp
import compose.components.layout.Item
import compose.components.layout.ItemSize
import jewel.unit
import unnamed.DIVIDER_COLOR

/**
 * Exact, case-sensitive string comparison, so any other spelling of the type returns false.
 */
internal fun ApplicationManagerModelRemoteFeedItem.isAppCode(): Boolean =
    applicationType == "AppCode"

@Composable
internal fun AppCodeSunsetMessageTitle() {
    // Overrides the ambient text style only inside this block, so the Text below inherits
    // subtitle2 at semi-bold weight.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.subtitle2.copy(
            fontWeight = FontWeight.SemiBold
        )
    ) {
        Text("AppCode is no longer available")
    }
}

@Composable
internal fun AppCodeSunsetMessageDescription() {
    // Read here during composition, because a composition local cannot be read from inside the
    // non-composable click lambda.
    val os: OSIntegrationManager = localOsIntegration.current
    Column {
        TaggedText(
            taggedText = "AppCode is no longer available as a commercial product as of December" +
                    " 14, 2022. [url]https://blog.vendor.example/appcode/2022/12/appcode-2022-3-release-and-end-of-sales-and-" +
                    "support/|Learn more[/url]",
            onLinkClick = { os.openUrl(it) }
        )
        Spacer(Modifier.height(0.5.unit))
    }
}

@Composable
fun AppCodeSunsetMessage(
    modifier: Modifier = Modifier
) {
    // Zero padding and no border, so this version has no frame of its own, unlike the banner.
    Item(
        ItemSize.M,
        { AppCodeSunsetMessageTitle() },
        modifier,
        PaddingValues(0.dp)
    ) { AppCodeSunsetMessageDescription() }
}

@Composable
fun AppCodeSunsetBanner(
    modifier: Modifier = Modifier
) {
    // Same title and description as the message, plus a one-dp divider-coloured border, padding of
    // 1.5 units horizontally and 1 unit vertically, and a horizontally expanded extra slot.
    Item(
        ItemSize.M,
        { AppCodeSunsetMessageTitle() },
        modifier
            .border(width = 1.dp, color = DIVIDER_COLOR.current()),
        PaddingValues(
            horizontal = 1.5.unit,
            vertical = 1.unit
        ),
        {
            HorizontalExpanded()
        }
    ) { AppCodeSunsetMessageDescription() }
}

@Composable
fun AppCodeSunsetContextHelp(
    modifier: Modifier = Modifier
) {
    // The title here is plain Text, so it lacks the semi-bold style of the shared title.
    ContextHelp(
        modifier,
        {
            Text(
                text = "AppCode is no longer " +
                        "available as a commercial product as of December 14, 2022."
            )

            // No TaggedText is used here, so the link is a separate Link with the same target as
            // the description's link.
            Link(
                text = "Learn more",
                url = "https://blog.vendor.example/appcode/2022/12/appcode-2022-3-release-and-end-of-sales-and-support/"
            )
        },
        { Text("AppCode is no longer available") }
    )
}
