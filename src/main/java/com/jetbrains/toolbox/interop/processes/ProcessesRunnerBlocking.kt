/*
 * Reads bytes from an InputStream directly into the backing array of a ByteBuffer and advances the
 * buffer's position by the amount read. The call reports whether any new bytes arrived, which lets
 * a caller keep refilling the same buffer across repeated calls.
 */
package com.jetbrains.toolbox.interop.processes

import java.io.InputStream
import java.nio.ByteBuffer

internal const val BYTES_BUFFER_SIZE = 32768
private const val CHAR_BUFFER_SIZE = 16384

private const val LF: Byte = 10
private const val CR: Byte = 13

/**
 * Delegates to readToEnd, so it takes the same line-break, buffer-full and end-of-stream stop
 * conditions.
 */
fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
    return this.readToEnd(buff);
}

fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
    var newBytesCount = 0
    while (true) {
        // Adding arrayOffset turns the buffer-relative position into an index in the backing
        // array, and array() requires a heap buffer.
        val offset = buff.arrayOffset() + buff.position()
        val sz = this.read(buff.array(), offset, buff.remaining());
        if (sz > 0) {
            newBytesCount += sz
            buff.position(buff.position() + sz)
            // Stop reading as soon as the freshly read chunk contains a line break
            val seq = buff.array().asSequence().drop(offset).take(sz)
            val found = seq.any { c ->
                c == CR || c == LF
            }
            if (found) {
                break
            }
            Thread.yield()
            // Reading stops when the buffer is full, because a read with zero remaining would
            // return 0 anyway.
            if (!buff.hasRemaining()) {
                break
            }
        } else {
            // A return of 0 or -1 (end of stream) ends the loop, and bytes read earlier in this
            // call still count as new data.
            break
        }

    }
    return if (newBytesCount > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}
