/*
 * Stores a row-scoped composable lambda that shows a Label with the fixed text Label.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Label

val kitchenSinkLabel:
    @Composable RowScope.() -> Unit = @Composable {
  Label("Label")
}
