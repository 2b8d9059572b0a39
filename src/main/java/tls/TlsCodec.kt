// Bouncy Castle TLS helpers under the names the certificate code uses: TlsCodec delegates to TlsUtils.
package tls

import org.bouncycastle.asn1.ASN1Object
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.tls.TlsUtils
import java.io.InputStream
import java.io.OutputStream

object TlsCodec {
    fun readOpaqueList(input: InputStream): ByteArray = TlsUtils.readOpaque16(input)

    // An entry must hold at least one byte.
    fun readOpaqueEntry(input: InputStream): ByteArray = TlsUtils.readOpaque16(input, 1)

    fun readAsnObject(encoding: ByteArray): ASN1Primitive = TlsUtils.readASN1Object(encoding)

    fun checkEncoding(asn1: ASN1Object, encoding: ByteArray) = TlsUtils.requireDEREncoding(asn1, encoding)

    fun readLength(input: InputStream): Int = TlsUtils.readUint16(input)

    fun readFully(input: InputStream, length: Int): ByteArray = TlsUtils.readFully(length, input)

    fun writeOpaqueEntry(output: OutputStream, data: ByteArray) = TlsUtils.writeOpaque16(data, output)

    fun checkLength(length: Int) = TlsUtils.checkUint16(length)

    fun writeLength(length: Int, output: OutputStream) = TlsUtils.writeUint16(length, output)
}
