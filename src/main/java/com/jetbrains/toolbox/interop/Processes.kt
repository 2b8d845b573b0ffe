/*
 * Runs an external program to completion and streams its output as lines. Two reader threads split
 * stdout and stderr into lines while the calling thread waits for the process to exit or for the
 * timeout. The readers are joined before the exit code is read, so every line has been handed to a
 * callback by the time the call returns.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.interop.processes.BYTES_BUFFER_SIZE
import com.jetbrains.toolbox.interop.processes.ReadResult
import com.jetbrains.toolbox.interop.processes.readAvailableByteBuffer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object Processes {
    /**
     * Runs [executable] and hands each non-empty line of its stdout and stderr to the callbacks;
     * a process still running after [timeoutMs] is killed. Returns the exit code.
     */
    fun executeProcessAndWait(
        executable: File,
        args: List<String>,
        workingDir: File,
        stdOut: (String) -> Unit,
        stdErr: (String) -> Unit,
        envVariables: MutableMap<String, String>,
        timeoutMs: Int,
    ): Int {
        val builder = ProcessBuilder(listOf(executable.path) + args).directory(workingDir)
        builder.environment().putAll(envVariables)
        val process = builder.start()
        // stdin is closed at once, so a program that reads input sees its end instead of waiting.
        process.outputStream.close()
        val readers = listOf(
            thread(name = "stdout of $executable") { process.inputStream.forEachLine(stdOut) },
            thread(name = "stderr of $executable") { process.errorStream.forEachLine(stdErr) },
        )
        // After a timeout the process is killed and then waited for, so exitValue below has a
        // finished process to read.
        if (!process.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) process.destroyForcibly().waitFor()
        readers.forEach { it.join() }
        return process.exitValue()
    }

    private fun InputStream.forEachLine(onLine: (String) -> Unit) {
        val buff = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
        val line = ByteArrayOutputStream()
        fun flush() {
            if (line.size() > 0) onLine(line.toString(Charsets.UTF_8))
            line.reset()
        }
        // Reading stops at the first read that does not report NEW_DATA_ARRIVED.
        while (readAvailableByteBuffer(buff) == ReadResult.NEW_DATA_ARRIVED) {
            for (i in 0 until buff.position()) {
                val b = buff.array()[i]
                // Both \n and \r end a line and empty lines are skipped, so a \r\n pair yields one
                // line, not an extra empty one; each line is decoded as UTF-8.
                if (b == '\n'.code.toByte() || b == '\r'.code.toByte()) flush() else line.write(b.toInt())
            }
            buff.clear()
        }
        // Delivers a last line that had no line ending.
        flush()
    }
}
