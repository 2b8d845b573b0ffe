/*
 * Layout helpers. Item stacks a title row above its content, spaced by the chosen ItemSize.
 * HorizontalZebra lays its children in a vertically centred row with a fixed gap between them.
 */
package compose.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import jewel.u

/** The space between an item's title and its content. */
enum class ItemSize(val spacing: Dp) { M(1.u) }

/** A titled block: the title row ends with [trailing], the content goes below it. */
@Composable
fun Item(
    size: ItemSize,
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(),
    trailing: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    // The padding is applied after the caller's modifier, so a background or size set there also
    // covers the padding. With M, the title row and the content are 8 dp apart.
    Column(modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(size.spacing)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            title()
            // trailing runs in the same RowScope as the title, so it can use weight, for example
            // through HorizontalExpanded, to push itself to the row's end.
            trailing()
        }
        content()
    }
}

/**
 * spacing is placed between each pair of neighbouring children, with none at the ends.
 */
@Composable
fun HorizontalZebra(spacing: Dp, content: @Composable RowScope.() -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.CenterVertically, content = content)
}
