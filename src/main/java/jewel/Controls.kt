/*
 * Thin wrappers over the material controls: a switch, a plain text label, and an icon drawn at a
 * fixed size and optionally centred in a larger box.
 */
package jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp

@Composable
fun Toggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    Switch(checked, onCheckedChange, modifier)
}

@Composable
fun Label(text: String) {
    Text(text)
}

/** An icon of [size], centred in a box of [boxSize] when that is given. */
@Composable
fun Icon(image: Painter, contentDescription: String, size: Dp, boxSize: Dp = Dp.Unspecified, tint: Color) {
    // With boxSize unspecified, the box just wraps the icon. Otherwise the icon is centred in the
    // box: for example, a 16 dp icon in a 24 dp box gets 4 dp on each side.
    Box(if (boxSize == Dp.Unspecified) Modifier else Modifier.size(boxSize), contentAlignment = Alignment.Center) {
        androidx.compose.material.Icon(image, contentDescription, Modifier.size(size), tint)
    }
}
