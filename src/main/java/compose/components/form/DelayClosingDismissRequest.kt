/*
 * Hands onDismissRequest to delayOnDismissRequest, and the scope receiver is not used.
 */
package compose.components.form

import kotlinx.coroutines.CoroutineScope

@Suppress("UnusedReceiverParameter")
internal suspend fun CoroutineScope.delayClosingDismissRequest(onDismissRequest: () -> Unit) {
    delayOnDismissRequest(onDismissRequest)
}
