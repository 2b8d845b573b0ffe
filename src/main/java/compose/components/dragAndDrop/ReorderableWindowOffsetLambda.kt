/*
 * Stores the layout's origin, converted to window coordinates, in currentOffsetDelegate, replacing
 * the earlier value on each call.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

private class ReorderableWindowOffsetLambda(
    private val currentOffsetDelegate: MutableState<Offset>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        currentOffsetDelegate.value = it.localToWindow(Offset.Zero)
    }
}
