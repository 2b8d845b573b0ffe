/*
 * Forwards each string it receives, such as process stderr text, to onError on the held scope.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class ExecuteCommandProcessErrorHandler(val scope: CoroutineScope): (String) -> Unit {
    override fun invoke(it: String) {
        scope.onError(it)
    }
}
