package compose.components.dragAndDrop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** The dragged item's position in window coordinates. */
class DragInfo {
    var draggableOffset by mutableStateOf(Offset.Zero)
}
