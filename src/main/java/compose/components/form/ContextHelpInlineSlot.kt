/*
 * Composable slot that draws the given help content where it is placed.
 */
package compose.components.form

import androidx.compose.runtime.Composable

private class ContextHelpInlineSlot(
    private val helpContent: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        helpContent()
    }
}
