package compose.views

import androidx.compose.runtime.Composable

/**
 * Takes no receiver or parameters and renders only the components list.
 */
val kitchenSinkLambda1: @Composable (() -> Unit) = @Composable {
  ComponentsList()
}
