/*
 * Lays out a screen as a full-size column: a fixed-height spacer at the top, a scrolling content
 * area that takes the remaining height, and an optional footer. Because the content column has
 * weight 1, the footer keeps its own height and stays at the bottom while the content scrolls.
 */
package components.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import jewel.u

/** A screen: the scrolling [content], with [bottomBar] under it while [canShowFooter]. */
@Composable
fun View(bottomBar: @Composable () -> Unit, canShowFooter: Boolean, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ViewTopSpacer(Color.Transparent)
        // The padding comes after verticalScroll, so it applies inside the scrolling area.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 2.u), content = content)
        if (canShowFooter) bottomBar()
    }
}

@Composable
fun ViewTopSpacer(color: Color) {
    Spacer(Modifier.fillMaxWidth().height(2.u).background(color))
}
