/*
 * Shows snackbars one at a time and reports how each was closed. showSnackbar holds a mutex for
 * the whole time its snackbar is up, so concurrent callers wait their turn; it publishes the
 * snackbar to a state flow, then waits for a button press via act or for the timeout. Host
 * collects that flow and draws the card, and its buttons call act, which completes the waiting
 * call. The snackbar is cleared in every case, including cancellation, before the lock passes to
 * the next caller.
 */
package compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.util.mapState
import compose.components.HorizontalExpanded
import jewel.u
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import name.kropp.kotlinx.gettext.I18n

/** Shows snackbars in the window one at a time; [Host] draws the one up. */
class SnackbarManagerImpl(override val i18n: I18n) : SnackbarManager {
    /**
     * Pairs the info with a one-shot result; act completes it, and any later completion has no
     * effect.
     */
    private class Shown(val info: SnackbarInfo, val result: CompletableDeferred<SnackbarResult> = CompletableDeferred())

    /**
     * Serves as the queue: each caller holds the lock while its snackbar is up, and waiting
     * callers get it in turn.
     */
    private val queue = Mutex()
    private val _current = MutableStateFlow<Shown?>(null)
    /**
     * Exposes only the info, so outside code can reach the result only through act.
     */
    val current: StateFlow<SnackbarInfo?> = _current.mapState { it?.info }

    override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult = queue.withLock {
        val shown = Shown(info)
        _current.value = shown
        try {
            // With no timeout the call waits until act is called; with one, reaching it gives
            // Dismissed, so a 5000 ms timeout with no click returns Dismissed after 5 s.
            val timeout = info.autoDismissTimeout.millis
            (if (timeout == null) shown.result.await() else withTimeoutOrNull(timeout) { shown.result.await() })
                ?: SnackbarResult.Dismissed
        } finally {
            // Cleared in finally, so a cancelled caller doesn't leave its snackbar up.
            _current.value = null
        }
    }

    /** What the user did with the snackbar that is up. */
    fun act(result: SnackbarResult) {
        // Does nothing while no snackbar is up, so a click after the timeout has cleared it
        // completes nothing.
        _current.value?.result?.complete(result)
    }

    @Composable
    fun Host(modifier: Modifier = Modifier) {
        val shown by _current.collectAsState()
        // Draws nothing while no snackbar is up.
        val current = shown ?: return
        val info = current.info
        Card(modifier.padding(2.u).widthIn(max = 480.dp), elevation = 6.dp) {
            Column(Modifier.padding(2.u), verticalArrangement = Arrangement.spacedBy(1.u)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (info.title.isNotEmpty()) Text(info.title, style = MaterialTheme.typography.subtitle1)
                    HorizontalExpanded()
                    // The X reports Dismissed, the same result a timeout gives; the action buttons
                    // report their own results.
                    if (info.showXButton) TextButton({ act(SnackbarResult.Dismissed) }) { Text("✕") }
                }
                Text(info.body)
                Row(horizontalArrangement = Arrangement.spacedBy(1.u)) {
                    info.primaryActionText?.let { TextButton({ act(SnackbarResult.PrimaryAction) }) { Text(it) } }
                    info.secondaryActionText?.let { TextButton({ act(SnackbarResult.SecondaryAction) }) { Text(it) } }
                }
            }
        }
    }
}
