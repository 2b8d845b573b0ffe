/*
 * Unit tests for small shared pieces: language tags in toString and in JSON, the snackbar
 * builders, the list move extension, and readToEnd on an input stream. The snackbar cases run on
 * an anonymous SnackbarManager that overrides only i18n and showSnackbar. The builders under test
 * therefore run as SnackbarManager supplies them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.interop.processes.ReadResult
import com.jetbrains.toolbox.interop.processes.readToEnd
import com.jetbrains.toolbox.manager.SnackbarManager
import compose.components.dragAndDrop.move
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import name.kropp.kotlinx.gettext.I18n

class BasePiecesTest {
    /**
     * showSnackbar is never called in these tests; they only inspect the SnackbarInfo values the
     * builders return.
     */
    private val snackbars = object : SnackbarManager {
        override val i18n = I18n()
        override suspend fun showSnackbar(info: SnackbarInfo) = SnackbarResult.Dismissed
    }

    @Test
    fun `a language prints and serializes as its tag`() {
        assertEquals("en", UILanguage.EN.toString())
        assertEquals("zh-CN", UILanguage.ZH_CN.toString())
        // The tag is also the JSON form: encoding gives the quoted tag, and decoding a quoted tag
        // gives the enum back.
        assertEquals("\"zh-CN\"", jsonx.encodeToString(UILanguage.serializer(), UILanguage.ZH_CN))
        assertEquals(UILanguage.PT_BR, jsonx.decodeFromString(UILanguage.serializer(), "\"pt-BR\""))
    }

    @Test
    fun `snackbar builders fill placeholders and keep the contextual text untranslated`() {
        // The body is a sentence with the tool name filled in, while contextualText is a fixed
        // phrase with the same name.
        val info = snackbars.toolLogsNotFound("Rider")
        assertEquals("Failed to locate the log files for Rider", info.body)
        assertEquals("log files for Rider not found", info.contextualText)
        assertEquals(InAppNotificationDuration.Short, info.autoDismissTimeout)
        // The incompatibility reasons follow the version sentence, one per line, each joined with
        // a newline.
        assertEquals(
            "Toolbox App 1.2 is available, but incompatible:\na\nb",
            snackbars.incompatibleUpdate("1.2", listOf("a", "b")).body,
        )
    }

    @Test
    fun `the text-only test snackbar has no title and no actions`() {
        // textOnly empties the title and drops both actions; the full form has Cancel as its
        // secondary action.
        val info = snackbars.test("hello", textOnly = true)
        assertEquals("", info.title)
        assertEquals("hello", info.body)
        assertNull(info.primaryActionText)
        assertNull(info.secondaryActionText)
        assertEquals("Cancel", snackbars.test("hello", textOnly = false).secondaryActionText)
    }

    @Test
    fun `move shifts an item forwards, backwards, or not at all`() {
        // move(from, to) takes the item at from and puts it at to. Moving a from 0 lands it at
        // index 2, after b and c shift left. Moving d from 3 puts it at the front. Equal indices
        // leave the list as it is.
        assertEquals(listOf("b", "c", "a", "d"), mutableListOf("a", "b", "c", "d").move(0, 2))
        assertEquals(listOf("d", "a", "b", "c"), mutableListOf("a", "b", "c", "d").move(3, 0))
        assertEquals(listOf("a", "b"), mutableListOf("a", "b").move(1, 1))
    }

    @Test
    fun `readToEnd stops at a line break and reports the end of the stream`() {
        val stream = ByteArrayInputStream("one\ntwo".toByteArray())
        val buff = ByteBuffer.allocate(64)
        // one byte at a time, as a pipe gives them, so the read stops right after the break
        val slow = object : java.io.InputStream() {
            // The single-byte read passes straight through, while the array read is capped at one
            // byte per call.
            override fun read() = stream.read()
            override fun read(b: ByteArray, off: Int, len: Int) = stream.read(b, off, minOf(len, 1))
        }
        // The first call reads "one\n", stops right after the line break, and reports new data.
        assertEquals(ReadResult.NEW_DATA_ARRIVED, slow.readToEnd(buff))
        assertEquals("one\n", String(buff.array(), 0, buff.position()))
        buff.clear()
        // buff.clear resets the position, so the second call writes "two" from index 0. With no
        // line break left, this call reads up to the end of the stream.
        assertEquals(ReadResult.NEW_DATA_ARRIVED, slow.readToEnd(buff))
        assertEquals("two", String(buff.array(), 0, buff.position()))
        // Once the stream is drained, a further call reports NOT_AVAILABLE.
        assertEquals(ReadResult.NOT_AVAILABLE, slow.readToEnd(buff))
    }
}
