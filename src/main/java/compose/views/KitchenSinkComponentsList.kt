/*
 * Wraps ComponentsList in a stored composable lambda that callers can pass around as a value.
 */
package compose.views

import androidx.compose.runtime.Composable

val kitchenSinkComponentsList: @Composable (() -> Unit) = @Composable {
  ComponentsList()
}
