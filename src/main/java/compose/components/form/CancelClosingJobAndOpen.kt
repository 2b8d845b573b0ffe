/*
 * Cancels the closing job stored in the shared reference, if there is one, then always calls
 * onOpenRequest.
 */
package compose.components.form

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

private class CancelClosingJobAndOpen(
    private val closingJob: Ref.ObjectRef<Job?>,
    private val onOpenRequest: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        closingJob.element?.cancel()
        onOpenRequest()
    }
}
