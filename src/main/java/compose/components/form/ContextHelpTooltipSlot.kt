/*
 * Composable slot that draws the given tooltip content where it is placed.
 */
package compose.components.form

import androidx.compose.runtime.Composable

private class ContextHelpTooltipSlot(
    private val tooltip: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        tooltip()
    }
}
