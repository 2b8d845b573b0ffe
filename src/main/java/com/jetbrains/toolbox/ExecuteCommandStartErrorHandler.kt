/*
 * Forwards a process start error message to onError on the held scope.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class ExecuteCommandStartErrorHandler(val scope: CoroutineScope): (String) -> Unit {
    override fun invoke(it: String) {
        scope.onError(it)
    }
}
