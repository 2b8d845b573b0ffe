/*
 * Discards every string it receives; passed as a command's stdout handler.
 */
package com.jetbrains.toolbox

internal object ExecuteCommandIgnoreOutput: (String) -> Unit {
    override fun invoke(it: String) { }
}
