/*
 * Modifier helpers and an animation wrapper: hover callbacks built from raw pointer events, an
 * Escape-key handler, and a 150 ms fade that shows or hides content.
 */
package compose.components.decorations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/** Calls [onEnter] when the pointer comes over the element and [onExit] when it leaves. */
fun Modifier.hoverable(onEnter: () -> Unit, onExit: () -> Unit): Modifier = composed {
    // The pointerInput block is keyed on Unit, so it starts once. rememberUpdatedState lets it
    // still call the newest callbacks after a recomposition passes in new lambdas.
    val enter by rememberUpdatedState(onEnter)
    val exit by rememberUpdatedState(onExit)
    pointerInput(Unit) {
        awaitPointerEventScope {
            // Loops for as long as the modifier is attached. Other event types, such as Move or
            // Press, fall through the when and are ignored.
            while (true) {
                when (awaitPointerEvent().type) {
                    PointerEventType.Enter -> enter()
                    PointerEventType.Exit -> exit()
                }
            }
        }
    }
}

/**
 * Returns true, which consumes the event, only for an Escape key-down. Key-up and every other key
 * return false, so they pass on to other handlers.
 */
fun Modifier.keyboardActions(onEscape: () -> Unit): Modifier = onKeyEvent {
    (it.type == KeyEventType.KeyDown && it.key == Key.Escape).also { escape -> if (escape) onEscape() }
}

@Composable
fun FastFadeInOut(visible: Boolean, content: @Composable () -> Unit) {
    // Fading in and fading out each take 150 ms.
    AnimatedVisibility(visible, enter = fadeIn(tween(150)), exit = fadeOut(tween(150))) { content() }
}
