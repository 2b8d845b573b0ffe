/*
 * Runs one feed command for an installed item when invoked as a plain function. Arguments come
 * from the command after substituting the home and temp paths. An empty executable launches the
 * item itself with both output streams muted. Otherwise the named program runs through Processes
 * with the item's directory as working directory and its stdout discarded. Start errors, or stderr
 * text, go to onError on the supplied scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.feed.logic.getArguments
import com.jetbrains.toolbox.interop.Processes
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class ExecuteCommandTask(
    private val applicationManager: ApplicationManagerImpl,
    private val temp: File,
    private val command: Command,
    private val item: LocalFeedItem,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        val replacements = applicationManager.mapHomeAndTemp(temp.path)
        val arguments = command.getArguments(replacements)

        //run the application itself if no executable is provided
        if(command.executable.isEmpty()) {
            val task = applicationManager.locals.run(item)
            task.start(
                arguments,
                muteStdOut = true,
                muteStdErr = true,
                additionalEnvironmentVariables = command.additionalEnvironmentVariables.toMutableMap(),
                onStartErrorCallback = ExecuteCommandStartErrorHandler(scope)
            )
        }
        else {
            val exe = File(command.executable)
            // Relative executables resolve against the application directory, and the timeout is
            // 20 × 60 × 1000 = 1,200,000 ms, which is twenty minutes.
            Processes.executeProcessAndWait(
                executable = if (!exe.isAbsolute) (item.applicationDir.resolve(exe)) else exe,
                args = arguments,
                workingDir = item.applicationDir,
                stdOut = ExecuteCommandIgnoreOutput,
                stdErr = ExecuteCommandProcessErrorHandler(scope),
                envVariables = command.additionalEnvironmentVariables.toMutableMap(),
                timeoutMs = 20 * 60 * 1000
            )
        }
    }
}
