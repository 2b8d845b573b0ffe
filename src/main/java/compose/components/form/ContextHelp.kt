/*
 * Shows a help popup next to an anchor. The popup opens when the pointer hovers the anchor and
 * closes when it leaves. Three overloads stack on each other. The first keeps its own open state
 * and passes it to the overload that takes `expanded` from the caller. The icon overload uses the
 * help icon as the anchor. `TextWithContextHelp` places that icon inline after a text string.
 * Hover edges start coroutine jobs that call the open or dismiss callbacks. Hovering the popup
 * itself keeps it open, and a click cancels whatever open or close is still pending.
 */
package compose.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import compose.components.decorations.hoverable
import compose.components.decorations.keyboardActions

import jewel.Icon
import jewel.u
import jewel.icons.icon.ContextHelp

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import unnamed.SECONDARY_TEXT_COLOR

@Composable
fun ContextHelp(
    modifier: Modifier = Modifier,
    helpContent: @Composable () -> Unit,
    anchor: @Composable () -> Unit,
) {
    // The state is remembered per call site, so each instance opens and closes on its own. Callers
    // that need to control the popup from outside should use the overload that takes `expanded`.
    var expanded by remember { mutableStateOf(false) }

    ContextHelp(
        expanded,
        onOpenRequest = { expanded = true },
        onDismissRequest = { expanded = false },
        tooltip = helpContent,
        modifier = modifier,
        anchor = anchor,
    )
}

/**
 * The image size stays private and is used only as a default here, while `ContextHelpSize` is
 * public so other layouts can size the icon's box to match.
 */
private val ContextHelpImageSize = 2.u
val ContextHelpSize = 3.u

/**
 * Puts the help icon in as the anchor and passes `imageSize`, `boxSize` and `tint` through to
 * `Icon`; with the default `Dp.Unspecified`, the box size is left for `Icon` to decide.
 */
@Composable
fun ContextHelp(
    contentDescription: String,
    modifier: Modifier = Modifier,
    imageSize: Dp = ContextHelpImageSize,
    boxSize: Dp = Dp.Unspecified,
    tint: Color = SECONDARY_TEXT_COLOR.current,
    helpContent: @Composable () -> Unit
) {
    ContextHelp(
        modifier,
        helpContent,
    ) {
        Icon(
            jewel.icons.Icon.ContextHelp,
            contentDescription,
            imageSize,
            boxSize,
            tint = tint,
        )
    }
}

/**
 * The caller owns `expanded` and must change it inside `onOpenRequest` and `onDismissRequest`;
 * otherwise hover and dismiss events fire but the popup never changes.
 */
@Composable
fun ContextHelp(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.5.u),
    tooltipStyle: TextStyle = MaterialTheme.typography.body2,
    onClick: (() -> Unit)? = null,
    anchor: @Composable () -> Unit,
) {
    // openingJob holds the pending open and closingJob the pending close. Each hover edge cancels
    // the opposite job, so the last edge within 400 ms decides the outcome. Both are remembered, so
    // a recomposition keeps a pending job cancellable.
    var openingJob: Job? by remember { mutableStateOf(null) }
    var closingJob: Job? by remember { mutableStateOf(null) }

    val scope = rememberCoroutineScope()

    Box(modifier) {
        // Hovering the anchor opens the popup, leaving it closes it, each after a short delay
        fun Modifier.onOpenMod() = hoverable(
            onEnter = {
                closingJob?.cancel()
                openingJob = scope.launch { delayOnOpenRequest(onOpenRequest) }
            },
            onExit = {
                openingJob?.cancel()
                closingJob = scope.launch { delayOnDismissRequest(onDismissRequest) }
            },
        )

        // With no `onClick` the anchor only reacts to hover; with one, it also gets a hand cursor,
        // an unbounded ripple and the button role.
        Box(if (onClick == null) {
            Modifier.onOpenMod()
        } else {
            // This is remembered at its position inside the branch, so switching `onClick` between
            // null and non-null creates a new interaction source.
            val source = remember { MutableInteractionSource() }
            Modifier.onOpenMod()
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    source,
                    ripple(bounded = false, radius = 1.5.u),
                    role = Role.Button,
                    onClick = {
                        closingJob?.cancel()
                        openingJob?.cancel()

                        onClick()
                    }
                )
        }) { anchor() }

        // A click outside the popup dismisses it through `onDismissRequest`, and Escape reaches
        // the same callback through `keyboardActions`; the width is capped at 308 dp.
        DropdownMenu(
            expanded,
            onDismissRequest,
            modifier = Modifier
                .padding(horizontal = 1.u)
                .widthIn(max = 308.dp)
                .keyboardActions(onEscape = onDismissRequest),
            offset = offset,
        ) {
            // Entering the popup cancels any pending close and opens at once, without a delay, so
            // moving the pointer from the anchor into the popup keeps it visible; leaving the
            // popup schedules the close again.
            Box(
                Modifier.hoverable(
                    onEnter = {
                        closingJob?.cancel()
                        onOpenRequest()
                    },
                    onExit = {
                        closingJob?.cancel()
                        closingJob = scope.launch { delayOnDismissRequest(onDismissRequest) }
                    },
                )
            ) {
                // The tooltip gets its own text style and full-opacity surface color, so it does
                // not take on the dimmed secondary color around the anchor.
                CompositionLocalProvider(
                    LocalTextStyle provides tooltipStyle,
                    LocalContentColor provides MaterialTheme.colors.onSurface,
                    LocalContentAlpha provides ContentAlpha.high,
                ) { tooltip() }
            }
        }
    }
}

@Composable
fun TextWithContextHelp(
    text: String,
    helpIconDescription: String,
    modifier: Modifier = Modifier,
    helpContent: @Composable () -> Unit,
) {
    // The id `"help"` must match the key in `inlineContent`; if it does not, the icon is not
    // drawn.
    val annotatedText = buildAnnotatedString {
        append(text)
        appendInlineContent("help")
    }

    // The map is rebuilt whenever the description or the `helpContent` lambda changes identity, so
    // passing a new lambda on every recomposition rebuilds it each time.
    val inlineContent = remember(helpIconDescription, helpContent) {
        // The placeholder is `ContextHelpImageSize` plus one `u` wide, which leaves room for the
        // leading `Spacer`, and `ContextHelpImageSize` tall; each dp number is reused unchanged as
        // an sp value.
        mutableStateMapOf(
            "help" to InlineTextContent(
                Placeholder(
                    (ContextHelpImageSize + 1.u).value.sp,
                    (ContextHelpImageSize).value.sp,
                    PlaceholderVerticalAlign.TextCenter,
                )
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Spacer(Modifier.width(1.u))
                    // The icon is given a `ContextHelpSize` box and is centered against the text
                    // line through the placeholder's `TextCenter` alignment.
                    ContextHelp(
                        contentDescription = helpIconDescription,
                        boxSize = ContextHelpSize,
                    ) { helpContent() }
                }
            }
        )
    }

    Text(text = annotatedText, modifier = modifier, inlineContent = inlineContent)
}
