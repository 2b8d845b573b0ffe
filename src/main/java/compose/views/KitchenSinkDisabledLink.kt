/*
 * Stores a row-scoped composable lambda that shows a Link given enabled = false and an empty
 * onClick handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

val kitchenSinkDisabledLink:
    @Composable RowScope.() -> Unit = @Composable {
  Link("Link disabled", onClick = {}, enabled = false)
}
