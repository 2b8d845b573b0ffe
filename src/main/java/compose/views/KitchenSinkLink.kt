/*
 * Stores a row-scoped composable lambda that shows a Link with an empty onClick and no other
 * options set.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

val kitchenSinkLink:
    @Composable RowScope.() -> Unit = @Composable {
  Link("Link", onClick = {})
}
