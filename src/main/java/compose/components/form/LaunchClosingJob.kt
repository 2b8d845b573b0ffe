/*
 * Launches delayClosingDismissRequest in scope and stores the new Job in the shared reference so
 * it can be cancelled later. This overwrites any earlier job without cancelling it.
 */
package compose.components.form

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private class LaunchClosingJob(
    private val closingJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val onDismissRequest: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        closingJob.element = scope.launch {
            delayClosingDismissRequest(onDismissRequest)
        }
    }
}
