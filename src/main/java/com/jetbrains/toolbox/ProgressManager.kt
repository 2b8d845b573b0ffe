package com.jetbrains.toolbox

/** Shows a message while a task runs, as the Progress modal state when no other modal state is up. */
class ProgressManager(private val uiGlobalState: UIGlobalState) {
    suspend fun <T> withProgress(message: String, task: suspend () -> T): T {
        val state = UIModalState.Progress(message)
        val shown = uiGlobalState.modalState.compareAndSet(UIModalState.Normal, state)
        try {
            return task()
        } finally {
            if (shown) uiGlobalState.modalState.compareAndSet(state, UIModalState.Normal)
        }
    }
}
