/*
 * Hands onOpenRequest to delayOnOpenRequest, and the scope receiver is not used.
 */
package compose.components.form

import kotlinx.coroutines.CoroutineScope

@Suppress("UnusedReceiverParameter")
private suspend fun CoroutineScope.delayOpenRequest(onOpenRequest: () -> Unit) {
    delayOnOpenRequest(onOpenRequest)
}
