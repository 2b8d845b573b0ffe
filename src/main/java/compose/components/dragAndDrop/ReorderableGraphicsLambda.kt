/*
 * Gives a dragged item its floating look on a graphics layer: 80% alpha, a shadow, 85% scale and
 * rotation from rotationAngleDelegate around the given transform origin. It shifts the item by the
 * drag offset minus its own stored position.
 */
package compose.components.dragAndDrop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

private class ReorderableGraphicsLambda(
    private val state: DragInfo,
    private val transformFractionX: Float,
    private val transformFractionY: Float,
    private val currentOffsetDelegate: MutableState<Offset>,
    private val rotationAngleDelegate: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        with(graphicsLayer) {
            alpha = .8f
            shadowElevation = 6f
            // For example, draggableOffset.x 200 and stored x 180 give translationX 20.
            translationX = state.draggableOffset.x - currentOffsetDelegate.value.x
            translationY = state.draggableOffset.y - currentOffsetDelegate.value.y
            transformOrigin = TransformOrigin(transformFractionX, transformFractionY)
            rotationZ = rotationAngleDelegate.value
            scaleX = .85f
            scaleY = .85f
        }
    }
}
