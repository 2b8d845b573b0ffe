package compose.views

import androidx.compose.runtime.MutableState

// Writes each new text value into the captured name state.
internal fun nameStateHandler(nameState: MutableState<String>): (String) -> Unit = {
  nameState.value = it
}
