/*
 * Shared building blocks for the wizard screens: padding sizes on the 8 dp unit grid, links, text
 * with inline links, a row filler, a loading row, buttons, a header and release-notes text. Link
 * and TaggedText take their colours from the theme's primary colour. Link opens its url through
 * the OS integration it reads from localOsIntegration.
 */
package compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.demo.localOsIntegration
import jewel.u

/**
 * On the 8 dp grid, 5.u is 40 dp of side padding and 4.u is 32 dp of top padding.
 */
val defaultWizardHorizontalPadding: Dp = 5.u
val defaultWizardTopPadding: Dp = 4.u

/** A link: runs [onClick], or opens [url]; an [external] one is marked with an arrow. */
@Composable
fun Link(
    text: String,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    url: String? = null,
    external: Boolean = false,
) {
    // Read here during composition, because the click lambda runs later, outside composition, and
    // cannot read the local itself.
    val os = localOsIntegration.current
    // The arrow is appended to the label text itself. A disabled link is drawn in onSurface at
    // 0.38 alpha, and clickable(false) ignores clicks. When onClick is given, invoke returns Unit,
    // which is not null, so the elvis never reaches url. With neither onClick nor url, a click
    // does nothing.
    Text(
        if (external) "$text ↗" else text,
        color = if (enabled) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface.copy(alpha = 0.38f),
        modifier = Modifier.clickable(enabled) { onClick?.invoke() ?: url?.let { os.openUrl(it) } },
    )
}

/** Text in which each `[url]address|label[/url]` shows as a link labelled label that calls [onLinkClick] with address. */
@Composable
fun TaggedText(taggedText: String, onLinkClick: (String) -> Unit) {
    // Every link in the text shares this single underlined, primary-colour style.
    val linkStyle = TextLinkStyles(SpanStyle(MaterialTheme.colors.primary, textDecoration = TextDecoration.Underline))
    // Consumes taggedText one tag at a time. For example, "a [url]x|y[/url] b" appends "a ", then
    // a link labelled y that reports address x, then " b".
    val text = buildAnnotatedString {
        var rest = taggedText
        while ("[url]" in rest && "[/url]" in rest) {
            append(rest.substringBefore("[url]"))
            val tag = rest.substringAfter("[url]").substringBefore("[/url]")
            // With no '|' in the tag, substringBefore and substringAfter both return the whole
            // tag, so the address also serves as the label.
            val address = tag.substringBefore('|')
            withLink(LinkAnnotation.Clickable(address, linkStyle) { onLinkClick(address) }) { append(tag.substringAfter('|')) }
            // rest drops everything up to and including the closing marker, so the loop ends once
            // either marker no longer appears.
            rest = rest.substringAfter("[/url]")
        }
        // Adds the text after the last tag unchanged, or the whole string when it holds no tags.
        append(rest)
    }
    Text(text)
}

/** Takes the free width of a row. */
@Composable
fun RowScope.HorizontalExpanded() {
    // weight(1f) gives this spacer all the width that the row's unweighted children leave free.
    Spacer(Modifier.weight(1f))
}

/**
 * A 16 dp spinner with a 2 dp stroke sits 8 dp before the text, with both centred vertically.
 */
@Composable
fun Loader(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(1.u), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(2.u), strokeWidth = 0.25.u)
        Text(text)
    }
}

/**
 * primary picks a filled Button; otherwise an outlined one is shown. Both show text and call
 * onClick.
 */
@Composable
fun WizardButton(text: String, onClick: () -> Unit, primary: Boolean = true) {
    if (primary) Button(onClick) { Text(text) } else OutlinedButton(onClick) { Text(text) }
}

/**
 * Header text in the theme's h5 style.
 */
@Composable
fun WizardHeader(text: String) {
    Text(text, style = MaterialTheme.typography.h5)
}

/** A build's What's New text. */
@Composable
fun WhatsNew(text: String) {
    Text(text)
}
