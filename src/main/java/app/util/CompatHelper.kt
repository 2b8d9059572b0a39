/*
 * Collects unrelated static helpers: stream reading and copying to files, a builder that encodes
 * sorted byte strings as a flat int trie, HTTP header and status-line checks, reflective and
 * privileged lookups, Android version switches for edge effects and tracing, base URL choice from
 * preferences, and memory-mapping a content URI. The abstract members declare updates on
 * AsyncResult and WaiterNode fields for subclasses to supply. headersOf relies on checkName and
 * checkValue, copyResourceToFile on copyToFile and closeQuietly, and isTraceEnabled caches a
 * reflected method and tag in companion fields across calls.
 */
package app.util

import android.content.ContextWrapper
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.os.Trace
import android.util.Log
import android.widget.EdgeEffect
import androidx.appcompat.widget.AppCompatDrawableManager
import config.ServerConfig
import kotlin.coroutines.CoroutineContext
import context.ContextFolder
import context.EmptyContext
import edge.EdgeEffectApi31
import edge.EdgeEffectLegacy
import futures.AsyncResult
import futures.ListenerNode
import futures.WaiterNode
import httputil.HttpUtil
import reflection.MethodsLookup
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.math.BigInteger
import java.net.ProtocolException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.security.AccessController
import okhttp3.Headers
import okhttp3.Protocol
import okhttp3.internal.http.StatusLine
import okio.Buffer
import okio.ByteString

abstract class CompatHelper {

    abstract fun updateListeners(future: AsyncResult, listener: ListenerNode?): Boolean
    abstract fun compareAndSetValue(future: AsyncResult, expect: Any?, update: Any?): Boolean
    abstract fun compareAndSetWaiters(future: AsyncResult, expect: WaiterNode?, update: WaiterNode?): Boolean
    abstract fun setThread(waiter: WaiterNode, thread: Thread?)
    abstract fun setNext(waiter: WaiterNode, next: WaiterNode?)

    companion object {
        // Both fields are filled the first time isTraceEnabled takes its reflective path and
        // reused on every later call.
        private var traceTag = 0L
        private var isTagEnabledMethod: Method? = null

        @Throws(IOException::class)
        fun readAllBytes(stream: InputStream): ByteArray {
            // Reads in 4096-byte chunks until read reports a negative count; an empty stream gives
            // an empty array, and the stream is not closed here.
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = stream.read(buffer, 0, 4096)
                if (read < 0) {
                    return output.toByteArray()
                }
                output.write(buffer, 0, read)
            }
        }

        // Reads until `length` bytes are read or the stream ends; returns the count read.
        fun readInto(stream: InputStream, buffer: ByteArray, length: Int): Int {
            var total = 0
            // A short read only advances total, so a stream giving 10 bytes per read fills a
            // length of 25 in three reads; the result is below length only at end of stream.
            while (total < length) {
                val read = stream.read(buffer, total, length - total)
                if (read < 0) {
                    break
                }
                total += read
            }
            return total
        }

        // Writes a trie node for the sorted byte sequences in [startIndex, endIndex) as ints into `node`.
        fun buildTrie(
            nodeOffset: Long,
            node: Buffer,
            byteStringOffset: Int,
            byteStrings: ArrayList<ByteString>,
            startIndex: Int,
            endIndex: Int,
            indexes: ArrayList<Int>
        ) {
            // The range must be non-empty and sorted, and every string in it at least offset long,
            // so all share their first offset bytes; indexes[i] is the value written when
            // byteStrings[i] is matched.
            var fromIndex = startIndex
            var offset = byteStringOffset
            require(fromIndex < endIndex)
            for (i in fromIndex until endIndex) {
                require(byteStrings[i].size >= offset)
            }
            var from = byteStrings[fromIndex]
            val to = byteStrings[endIndex - 1]
            var prefixIndex = -1
            // A string ending exactly at offset is a prefix of the others and sorts first, so its
            // index becomes this node's prefix value and it leaves the range; otherwise
            // prefixIndex stays -1.
            if (offset == from.size) {
                prefixIndex = indexes[fromIndex]
                fromIndex++
                from = byteStrings[fromIndex]
            }
            // Because the range is sorted, its first and last strings differ at offset exactly
            // when more than one byte value occurs there.
            if (from[offset] != to[offset]) {
                // Several different bytes at this offset: write a select node.
                var selectChoiceCount = 1
                for (i in fromIndex + 1 until endIndex) {
                    if (byteStrings[i - 1][offset] != byteStrings[i][offset]) {
                        selectChoiceCount++
                    }
                }
                // A select node is count, prefix index, count byte values and count links, so its
                // children start 2 + 2 * count ints after it, measured in ints from the trie
                // start. Example: nodeOffset 0, empty node, 3 choices puts the children at int 8.
                val childNodesOffset = selectChoiceCount * 2 + (node.size / 4L + nodeOffset + 2L)
                node.writeInt(selectChoiceCount)
                node.writeInt(prefixIndex)
                for (i in fromIndex until endIndex) {
                    val rangeByte = byteStrings[i][offset]
                    if (i == fromIndex || rangeByte != byteStrings[i - 1][offset]) {
                        node.writeInt(rangeByte.toInt() and 0xff)
                    }
                }
                val childNodes = Buffer()
                var rangeStart = fromIndex
                while (rangeStart < endIndex) {
                    val rangeByte = byteStrings[rangeStart][offset]
                    var rangeEnd = endIndex
                    for (i in rangeStart + 1 until endIndex) {
                        if (rangeByte != byteStrings[i][offset]) {
                            rangeEnd = i
                            break
                        }
                    }
                    // A group of one string that ends right after this byte links straight to its
                    // index; any other group gets a child node and a negated link, so the sign
                    // tells an index from a child position.
                    if (rangeStart + 1 == rangeEnd && offset + 1 == byteStrings[rangeStart].size) {
                        node.writeInt(indexes[rangeStart])
                    } else {
                        // childNodes.size / 4 counts the ints already written for earlier
                        // siblings, so each child is placed right after the previous one.
                        node.writeInt((childNodes.size / 4L + childNodesOffset).toInt() * -1)
                        buildTrie(childNodesOffset, childNodes, offset + 1, byteStrings, rangeStart, rangeEnd, indexes)
                    }
                    rangeStart = rangeEnd
                }
                node.writeAll(childNodes)
            } else {
                // All sequences share the bytes from here on: write a scan node.
                var scanByteCount = 0
                // Counts the bytes from offset that the first and last strings share; with sorted
                // input every string between them shares them as well.
                val min = minOf(from.size, to.size)
                var i = offset
                while (i < min && from[i] == to[i]) {
                    scanByteCount++
                    i++
                }
                // A scan node is -count, prefix index, count bytes and one link, so its child
                // begins 3 + count ints after it. Example: nodeOffset 0, empty node, scanByteCount
                // 3 gives 6.
                val childNodesOffset = node.size / 4L + nodeOffset + 2L + scanByteCount + 1L
                // Here count is at least 1, so the negative first int marks a scan node, while a
                // select node starts with a positive choice count.
                node.writeInt(-scanByteCount)
                node.writeInt(prefixIndex)
                val scanEnd = offset + scanByteCount
                while (offset < scanEnd) {
                    node.writeInt(from[offset].toInt() and 0xff)
                    offset++
                }
                // A single remaining string must end where the shared run ends, so the link is its
                // index; otherwise a child node built from scanEnd follows.
                if (fromIndex + 1 == endIndex) {
                    check(scanEnd == byteStrings[fromIndex].size)
                    node.writeInt(indexes[fromIndex])
                } else {
                    val childNodes = Buffer()
                    // childNodes is still empty here, so the link is simply -childNodesOffset.
                    node.writeInt((childNodes.size / 4L + childNodesOffset).toInt() * -1)
                    buildTrie(childNodesOffset, childNodes, scanEnd, byteStrings, fromIndex, endIndex, indexes)
                    node.writeAll(childNodes)
                }
            }
        }

        fun checkName(name: String) {
            // Names must be non-empty and use only visible ASCII from '!' to '~'; a space, a
            // control character or a non-ASCII one raises IllegalArgumentException giving the
            // character in hex and its index.
            require(name.isNotEmpty()) { "name is empty" }
            for (i in 0 until name.length) {
                val c = name[i]
                require(c in '!'..'~') {
                    HttpUtil.format("Unexpected char %#04x at %d in header name: %s", c.code, i, name)
                }
            }
        }

        fun checkValue(value: String, name: String) {
            // Values allow tab and ' ' through '~', and an empty value passes; name is used only
            // in the error message.
            for (i in 0 until value.length) {
                val c = value[i]
                require(c == '\t' || c in ' '..'~') {
                    HttpUtil.format("Unexpected char %#04x at %d in %s value: %s", c.code, i, name, value)
                }
            }
        }

        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }

            }
        }

        fun copyResourceToFile(file: File, resources: Resources, id: Int): Boolean {
            var stream: InputStream? = null
            try {
                // The resource stream is closed in finally whether or not the copy works;
                // copyToFile turns an IOException into false instead of throwing.
                stream = resources.openRawResource(id)
                return copyToFile(file, stream)
            } finally {
                closeQuietly(stream)
            }
        }

        fun copyToFile(file: File, stream: InputStream): Boolean {
            // Disk writes are allowed for this thread during the copy, and the previous policy is
            // restored in finally on success or failure. The target file is truncated rather than
            // appended, and the input stream is left open for the caller to close.
            val policy = StrictMode.allowThreadDiskWrites()
            var output: FileOutputStream? = null
            try {
                output = FileOutputStream(file, false)
                val buffer = ByteArray(1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                return true
            } catch (e: IOException) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
                return false
            } finally {
                closeQuietly(output)
                StrictMode.setThreadPolicy(policy)
            }
        }

        // Matches on name alone, ignoring parameter types, so for overloads the first one in the
        // array wins; a null array or no match gives null.
        fun findMethod(methods: Array<Method>?, name: String): Method? {
            if (methods != null) {
                for (method in methods) {
                    if (method.name == name) {
                        return method
                    }
                }
            }
            return null
        }

        // Splits a non-negative value of at most `bitLength` bits into 32-bit words, least significant first.
        fun toIntArray(bitLength: Int, value: BigInteger): IntArray {
            var remaining = value
            if (remaining.signum() < 0 || remaining.bitLength() > bitLength) {
                throw IllegalArgumentException()
            }
            // The word count is bitLength rounded up to a multiple of 32: bitLength 33 gives 2
            // words, and the value 2^32 + 5 yields [5, 1]. Words beyond the value's own bits are
            // 0.
            val size = (bitLength + 31) shr 5
            val result = IntArray(size)
            for (i in 0 until size) {
                result[i] = remaining.toInt()
                remaining = remaining.shiftRight(32)
            }
            return result
        }

        fun getConstructorByName(className: String, vararg parameterTypes: Class<*>): Constructor<*>? {
            return AccessController.doPrivileged(ConstructorLookup(className, parameterTypes))
        }

        fun getDistance(effect: EdgeEffect): Float {
            // Before API 31 (S) no pull distance is available here, so 0 is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return EdgeEffectApi31.getDistance(effect)
            }
            return 0.0f
        }

        fun getDrawable(context: Context, id: Int): Drawable? {
            return AppCompatDrawableManager.get().getDrawable(context, id)
        }

        fun getDeclaredMethods(className: String): Array<Method>? {
            return AccessController.doPrivileged(MethodsLookup(className))
        }

        fun createTempFile(context: Context): File? {
            // Up to 100 names built from the process and thread ids are tried in the cache
            // directory; createNewFile refuses names that already exist, so the first free one is
            // created and returned. An IOException just moves on to the next name, and null comes
            // back after 100 tries or with no cache directory.
            val cacheDir = context.cacheDir ?: return null
            val prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-"
            for (i in 0 until 100) {
                val file = File(cacheDir, prefix + i)
                try {
                    if (file.createNewFile()) {
                        return file
                    }
                } catch (e: IOException) {
                }
            }
            return null
        }

        fun applyServer(wrapper: ContextWrapper) {
            val sharedPreferences = wrapper.getSharedPreferences("com.rennenix.zee.store", Context.MODE_PRIVATE)
            // A missing "server" preference counts as "main"; "test" and "reserve" pick other base
            // URLs, while "main" or any unknown value keeps the first URL. The choice goes into
            // ServerConfig.baseUrl, so this has to run before anything reads that field.
            val server = sharedPreferences.getString("server", "main")
            var url = "https://store.vendor.example/catalog/"
            when (server) {
                "main" -> {
                }
                "test" -> url = "https://vendor.example/catalog/"
                "reserve" -> url = "https://reserve.vendor.example/catalog/"
            }
            ServerConfig.baseUrl = url
        }

        fun invokePrivileged(target: Any?, method: Method): Any? {
            // Passes the method, target and an empty argument array to MethodInvocation under
            // AccessController.doPrivileged.
            val arguments = arrayOfNulls<Any>(0)
            return AccessController.doPrivileged(MethodInvocation(method, target, arguments))
        }

        fun isTraceEnabled(): Boolean {
            try {
                // While no reflected method is cached, Trace.isEnabled answers directly. On
                // platforms that lack it, the error is swallowed, and the code below looks up
                // TRACE_TAG_APP and isTagEnabled once and caches them, so later calls skip
                // straight to the reflective call.
                if (isTagEnabledMethod == null) {
                    return Trace.isEnabled()
                }
            } catch (e: NoSuchMethodError) {
            } catch (e: NoClassDefFoundError) {
            }

            var result = false
            try {
                if (isTagEnabledMethod == null) {
                    val traceField = Trace::class.java.getField("TRACE_TAG_APP")
                    traceTag = traceField.getLong(null)
                    val method: Method = Trace::class.java.getMethod("isTagEnabled", java.lang.Long.TYPE)
                    isTagEnabledMethod = method
                }

                result = isTagEnabledMethod!!.invoke(null, *arrayOf(traceTag)) as Boolean
            } catch (e: Exception) {
                // An exception thrown inside isTagEnabled is rethrown, wrapped in RuntimeException
                // if it is checked; lookup failures are only logged and give false.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    } else {
                        throw RuntimeException(cause)
                    }
                } else {
                    Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
                }
            }
            return result
        }

        fun isSuccessful(code: Int): Boolean {
            // The range is half-open: 200 through 299 count as success, 300 does not.
            return code >= 200 && code < 300
        }

        fun mmap(context: Context, uri: Uri): MappedByteBuffer? {
            val contentResolver = context.contentResolver
            try {
                // Maps the whole file read-only; a null descriptor or an IOException gives null.
                // use closes both descriptor and stream on return, and an NIO mapping stays valid
                // after its channel is closed.
                contentResolver.openFileDescriptor(uri, "r", null).use { descriptor ->
                    if (descriptor == null) {
                        return null
                    }
                    FileInputStream(descriptor.fileDescriptor).use { stream ->
                        val channel = stream.channel
                        val size = channel.size()
                        return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                    }
                }
            } catch (e: IOException) {
                return null
            }
        }

        fun headersOf(vararg namesAndValues: String): Headers {
            // An odd argument count fails before any check. The caller's array is cloned, and each
            // entry is trimmed before validation, so " Host " is checked and stored as "Host".
            require(namesAndValues.size % 2 == 0) { "Expected alternating header names and values" }
            val values = namesAndValues.clone() as Array<String>
            for (i in values.indices) {
                require(values[i] != null) { "Headers cannot be null" }
                values[i] = values[i].trim()
            }
            for (i in 0 until values.size step 2) {
                val name = values[i]
                val value = values[i + 1]
                checkName(name)
                checkValue(value, name)
            }
            return Headers.headersOf(*values)
        }

        fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // From API 31 the result is what EdgeEffectApi31 reports; earlier versions apply the
            // pull and report the whole delta as used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return EdgeEffectApi31.onPullDistance(effect, deltaDistance, displacement)
            }
            EdgeEffectLegacy.onPull(effect, deltaDistance, displacement)
            return deltaDistance
        }

        fun parseStatusLine(statusLine: String): StatusLine {
            var protocol = Protocol.HTTP_1_0
            val codeStart: Int
            // "HTTP/1.x " puts the code at index 9, and x must be 0 or 1; "ICY " puts it at index
            // 4 and keeps HTTP_1_0. Example: "HTTP/1.1 404 Not Found" gives HTTP_1_1, 404 and "Not
            // Found", while "HTTP/1.1 200" gives an empty message.
            if (statusLine.startsWith("HTTP/1.")) {
                codeStart = 9
                if (statusLine.length < 9 || statusLine[8] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                val httpMinorVersion = statusLine[7] - '0'
                if (httpMinorVersion != 0) {
                    if (httpMinorVersion != 1) {
                        throw ProtocolException("Unexpected status line: $statusLine")
                    }
                    protocol = Protocol.HTTP_1_1
                }
            } else {
                if (!statusLine.startsWith("ICY ")) {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                codeStart = 4
            }
            val codeEnd = codeStart + 3
            if (statusLine.length < codeEnd) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            val code: Int = try {
                statusLine.substring(codeStart, codeEnd).toInt()
            } catch (e: NumberFormatException) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            val message: String
            if (statusLine.length > codeEnd) {
                // A space must follow the three digits, so "HTTP/1.1 2000" is rejected rather than
                // read as code 200.
                if (statusLine[codeEnd] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                message = statusLine.substring(codeStart + 4)
            } else {
                message = ""
            }
            return StatusLine(protocol, code, message)
        }

        fun combineContexts(element: CoroutineContext, context: CoroutineContext): CoroutineContext {
            // An EmptyContext leaves element unchanged; any other context's elements are folded
            // onto element with ContextFolder.FOLD_COMBINE.
            return if (context !== EmptyContext) context.fold(element, ContextFolder.FOLD_COMBINE) as CoroutineContext else element
        }
    }
}
