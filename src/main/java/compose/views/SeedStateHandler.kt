package compose.views

import androidx.compose.runtime.MutableState

// Writes each new text value into the captured seed state.
internal fun seedStateHandler(seedState: MutableState<String>): (String) -> Unit = {
  seedState.value = it
}
