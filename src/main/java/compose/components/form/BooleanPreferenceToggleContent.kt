/*
 * Composable content that draws a Toggle checked by value and styled with toggleModifier, handing
 * each new checked state unchanged to onChange.
 */
package compose.components.form

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.Toggle

private class BooleanPreferenceToggleContent(
    private val value: Boolean,
    private val onChange: (Boolean) -> Unit,
    private val toggleModifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        Toggle(
            checked = value,
            onCheckedChange = onChange,
            modifier = toggleModifier,
        )
    }
}
