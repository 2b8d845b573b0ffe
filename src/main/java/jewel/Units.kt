package jewel

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The layout grid: one unit is 8 dp. */
val Int.u: Dp get() = (this * 8).dp
val Double.u: Dp get() = (this * 8).dp
val Int.unit: Dp get() = u
val Double.unit: Dp get() = u
