/*
 * Provides the context-help icon as two extension properties on Icon. Both load the same SVG
 * resource through painterResource during composition.
 */
package jewel.icons.icon

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import jewel.icons.Icon

val Icon.ContextHelp: Painter
    @Composable get() = painterResource("icons/contextHelp.svg")

/** The same image as ContextHelp. */
val Icon.contextHelp: Painter
    @JvmName("getContextHelpImage") @Composable get() = Icon.ContextHelp
