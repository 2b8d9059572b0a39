// The part of Bouncy Castle's JCA TLS crypto that encrypts the pre-master secret: an RSA cipher and its random source.
package crypto

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher

class CipherProvider(@JvmField val random: SecureRandom) {
    @Throws(GeneralSecurityException::class)
    fun createCipher(): Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
}
