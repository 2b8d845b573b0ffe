/*
 * A scrollable showcase screen that renders the shared components once each: label and link
 * variants, two text fields, snackbar buttons, context-help variants and the sunset messages. The
 * snackbar buttons read the Name field's text at click time and show it. No other part of this
 * screen reads the Seed field's value.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import compose.components.AppCodeSunsetBanner
import compose.components.AppCodeSunsetContextHelp
import compose.components.AppCodeSunsetMessage
import compose.components.WizardButton
import compose.components.form.ContextHelp
import compose.components.form.TextWithContextHelp
import jewel.u
import kotlinx.coroutines.launch

/** The app's components, each as it shows and reacts. */
@Composable
fun ComponentsList() {
    // Read during composition; the button lambdas capture it and use it inside the coroutines they
    // launch.
    val snackbarManager = LocalSnackbarManager.current
    // This scope is tied to this composable, so snackbar coroutines that are still running are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps the typed text across recompositions; both fields start empty.
    val nameState = remember { mutableStateOf("") }
    val seedState = remember { mutableStateOf("") }

    // Scrolling is applied before padding, so the 16 dp padding scrolls along with the content.
    // Rows are 12 dp apart.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(2.u), verticalArrangement = Arrangement.spacedBy(1.5.u)) {
        Row(horizontalArrangement = Arrangement.spacedBy(2.u)) {
            kitchenSinkLabel()
            kitchenSinkLink()
            kitchenSinkDisabledLink()
            kitchenSinkExternalLink()
        }
        TextField(nameState.value, nameStateHandler(nameState), label = { Text("Name") })
        TextField(seedState.value, seedStateHandler(seedState), label = { Text("Seed") })
        Row(horizontalArrangement = Arrangement.spacedBy(1.u)) {
            // showSnackbar is a suspend call, so each click launches a coroutine. Both buttons
            // pass nameState.value as it stands at the moment of the click, and they differ only
            // in textOnly.
            WizardButton("Show snackbar", { scope.launch { snackbarManager.showSnackbar(snackbarManager.test(nameState.value, false)) } })
            WizardButton("Show text-only snackbar", { scope.launch { snackbarManager.showSnackbar(snackbarManager.test(nameState.value, true)) } }, primary = false)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(1.u)) {
            Text("Context help")
            ContextHelp("Context help", helpContent = { Text("Help shows while the pointer is over the icon") })
            // Passes a plain Modifier, so the bare icon shows with no sizing applied.
            kitchenSinkHelpIcon(Modifier)
            AppCodeSunsetContextHelp()
        }
        TextWithContextHelp("Text with context help", "Help") { Text("Inline help") }
        AppCodeSunsetMessage()
        AppCodeSunsetBanner()
    }
}
