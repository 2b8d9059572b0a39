// Okio's Buffer under the name the trie code uses, and ByteString read through size() and getByte().
package bytes

import okio.ByteString

typealias WriteBuffer = okio.Buffer

class ByteSequence(private val bytes: ByteString) {
    fun size(): Int = bytes.size

    fun getByte(index: Int): Byte = bytes[index]
}
