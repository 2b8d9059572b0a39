/*
 * Unit-checks CompatHelper's standalone helpers under Robolectric: HTTP status-line and header
 * parsing, the int-encoded trie builder, stream, temp-file and reflection utilities, big-integer
 * word splitting and a few platform shims. Each test calls a helper with fixed inputs and compares
 * exact outputs or error messages.
 */
package app.util

import android.content.Context
import android.os.Looper
import android.os.Message
import android.widget.EdgeEffect
import handlers.AsyncHandlers
import okhttp3.Protocol
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigInteger
import java.net.ProtocolException

@RunWith(RobolectricTestRunner::class)
class CompatHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun statusLinesParseAndBadOnesAreRefused() {
        val ok = CompatHelper.parseStatusLine("HTTP/1.1 404 Not Found")
        assertEquals(listOf(Protocol.HTTP_1_1, 404, "Not Found"), listOf(ok.protocol, ok.code, ok.message))
        val icy = CompatHelper.parseStatusLine("ICY 200")
        // A bare ICY line is read as HTTP/1.0 with an empty message.
        assertEquals(listOf(Protocol.HTTP_1_0, 200, ""), listOf(icy.protocol, icy.code, icy.message))
        // Refused in order: an unknown minor version, a non-digit code, no space after the code, a
        // code under three digits, and an unknown scheme.
        for (bad in listOf("HTTP/1.2 200 OK", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK", "HTTP/1.1 20", "SPDY 200 OK")) {
            assertThrows(bad, ProtocolException::class.java) { CompatHelper.parseStatusLine(bad) }
        }
        assertTrue(CompatHelper.isSuccessful(299))
        assertFalse(CompatHelper.isSuccessful(300))
    }

    @Test
    fun headersAreTrimmedAndBadCharactersRefused() {
        assertEquals("b c", CompatHelper.headersOf(" a ", " b c ")["a"])
        // Messages give the offending char in hex and its index, e.g. the space in "a b" is 0x20
        // at 1.
        val name = assertThrows(IllegalArgumentException::class.java) { CompatHelper.headersOf("a b", "c") }
        assertEquals("Unexpected char 0x20 at 1 in header name: a b", name.message)
        val value = assertThrows(IllegalArgumentException::class.java) { CompatHelper.headersOf("a", "x\ny") }
        assertEquals("Unexpected char 0x0a at 1 in a value: x\ny", value.message)
        // An odd number of arguments leaves a name without a value and is refused, as is an empty
        // name.
        assertThrows(IllegalArgumentException::class.java) { CompatHelper.headersOf("a") }
        assertThrows(IllegalArgumentException::class.java) { CompatHelper.headersOf("", "b") }
    }

    /**
     * Builds a trie from node offset zero over all words, each word's result index being its
     * position, and reads the buffer back as ints.
     */
    private fun trie(vararg words: String): List<Int> {
        val node = Buffer()
        val sequences = words.mapTo(ArrayList()) { it.encodeUtf8() }
        CompatHelper.buildTrie(0L, node, 0, sequences, 0, words.size, words.indices.toCollection(ArrayList()))
        return generateSequence { if (node.exhausted()) null else node.readInt() }.toList()
    }

    @Test
    fun trieLaysOutScanAndSelectNodes() {
        // For ab and ac: a one-byte scan node (-1), no prefix match (-1), byte 'a', then -4
        // pointing at int offset 4, where a two-way select node (2) over 'b' and 'c' yields
        // indexes 0 and 1. For a and ab the second node is a scan node whose prefix index 0
        // records that a alone already matched.
        assertEquals(listOf(-1, -1, 'a'.code, -4, 2, -1, 'b'.code, 'c'.code, 0, 1), trie("ab", "ac"))
        assertEquals(listOf(-1, -1, 'a'.code, -4, -1, 0, 'b'.code, 1), trie("a", "ab"))
    }

    @Test
    fun streamFileAndReflectionHelpers() {
        val bytes = ByteArray(5000) { it.toByte() }
        assertArrayEquals(bytes, CompatHelper.readAllBytes(ByteArrayInputStream(bytes)))
        // Only three bytes are available, so the count returned is 3, not the 8 requested.
        assertEquals(3, CompatHelper.readInto(ByteArrayInputStream(bytes, 0, 3), ByteArray(8), 8))
        val file = CompatHelper.createTempFile(context)!!
        assertTrue(CompatHelper.copyToFile(file, ByteArrayInputStream(bytes)))
        assertArrayEquals(bytes, file.readBytes())

        val methods = CompatHelper.getDeclaredMethods("java.lang.StringBuilder")
        val reverse = CompatHelper.findMethod(methods, "reverse")!!
        assertEquals("cba", CompatHelper.invokePrivileged(StringBuilder("abc"), reverse).toString())
        assertNull(CompatHelper.getDeclaredMethods("no.such.Type"))
        assertNotNull(CompatHelper.getConstructorByName("java.io.File", String::class.java))
        assertNull(CompatHelper.getConstructorByName("java.io.File", Int::class.java))
    }

    @Test
    fun wordsSplitLeastSignificantFirst() {
        // 2^32 + 5 needs two 32-bit words and splits into low word 5, then high word 1.
        assertArrayEquals(intArrayOf(5, 1), CompatHelper.toIntArray(33, BigInteger.ONE.shiftLeft(32) + BigInteger.valueOf(5)))
        // 2^32 needs 33 bits, one more than allowed here, and negative values are refused.
        assertThrows(IllegalArgumentException::class.java) { CompatHelper.toIntArray(32, BigInteger.ONE.shiftLeft(32)) }
        assertThrows(IllegalArgumentException::class.java) { CompatHelper.toIntArray(32, BigInteger.ONE.negate()) }
    }

    @Test
    fun platformHelpers() {
        val effect = EdgeEffect(context)
        effect.setSize(100, 100)
        // The distance returned by onPullDistance must match what getDistance reads afterward.
        assertEquals(CompatHelper.onPullDistance(effect, 0.2f, 0.5f), CompatHelper.getDistance(effect), 1e-6f)
        assertNotNull(CompatHelper.getDrawable(context, android.R.drawable.ic_delete))
        assertTrue(CompatHelper.isTraceEnabled())
        val handler = AsyncHandlers.create(Looper.getMainLooper())
        val message = Message.obtain(handler)
        handler.sendMessage(message)
        assertTrue(message.isAsynchronous)
    }
}
