/*
 * Stores a composable lambda that takes a Modifier and draws the contextHelp icon through the
 * Material Icon composable.
 */
package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.icons.Icon
import jewel.icons.icon.contextHelp

/**
 * The caller's modifier is passed straight through, so size and placement are chosen where the
 * lambda is invoked.
 */
val kitchenSinkHelpIcon:
    @Composable (Modifier) -> Unit = @Composable { modifier ->
  androidx.compose.material.Icon(Icon.contextHelp, "Icon description goes here", modifier)
}
