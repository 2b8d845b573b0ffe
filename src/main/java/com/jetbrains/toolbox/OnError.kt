package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.tinylog.kotlin.Logger

/** Logs [message] and fails the task that runs in this scope with it. */
fun CoroutineScope.onError(message: String) {
    Logger.error(message)
    cancel(message)
}
