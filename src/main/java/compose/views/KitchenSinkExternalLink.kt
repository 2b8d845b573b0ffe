/*
 * Stores a row-scoped composable lambda that shows a Link given a fixed url and external set to
 * true.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import compose.components.Link

val kitchenSinkExternalLink:
    @Composable RowScope.() -> Unit = @Composable {
  Link("Link external", url = "https://jetbrains.com/", external = true)
}
