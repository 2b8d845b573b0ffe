/*
 * Toggle action that passes onChange the opposite of the value captured at construction.
 */
package compose.components.form

private class BooleanPreferenceTextToggleAction(
    private val onChange: (Boolean) -> Unit,
    private val value: Boolean,
) : () -> Unit {
    override fun invoke() {
        onChange(!value)
    }
}
