/*
 * Colours derived from the theme, read during composition. The divider colour is onSurface at 12%
 * alpha, and the secondary text colour is onSurface at medium content alpha.
 */
package unnamed

import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A function, so callers write current() here but current on SECONDARY_TEXT_COLOR.
 */
object DIVIDER_COLOR {
    @Composable
    fun current(): Color = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
}

object SECONDARY_TEXT_COLOR {
    val current: Color
        @Composable get() = MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.medium)
}
