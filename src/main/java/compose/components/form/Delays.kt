package compose.components.form

import kotlinx.coroutines.delay

/** How long the pointer has to stay, or stay away, before a popup opens or closes. */
private const val HOVER_DELAY_MS = 400L

suspend fun delayOnOpenRequest(onOpenRequest: () -> Unit) {
    delay(HOVER_DELAY_MS)
    onOpenRequest()
}

suspend fun delayOnDismissRequest(onDismissRequest: () -> Unit) {
    delay(HOVER_DELAY_MS)
    onDismissRequest()
}
