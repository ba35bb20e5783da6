/*
 * Encrypts short text with an RSA public key read from a PEM stream. initialize() must run first;
 * otherwise sPubEncrypt throws on the uninitialized keyFactory.
 */
package deng.com.operation.util.encrypt

import android.util.Base64
import java.io.InputStream
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA encryption with a PEM public key (X.509 SubjectPublicKeyInfo); the result is Base64 without
 * line breaks.
 */
class RsaHelper {
    private lateinit var keyFactory: KeyFactory

    fun initialize() {
        keyFactory = KeyFactory.getInstance("RSA")
    }

    fun sPubEncrypt(text: String, pemStream: InputStream): String {
        // use closes the reader, and with it the caller's stream, once the whole PEM text has been
        // read.
        val pem = pemStream.bufferedReader().use { it.readText() }
        // Removing the armor lines and all whitespace leaves the bare Base64 of the DER key.
        val der = Base64.decode(pem.replace(Regex("-----[A-Z ]+-----|\\s"), ""), Base64.DEFAULT)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(X509EncodedKeySpec(der)))
        // PKCS#1 v1.5 padding limits one block to the key size minus 11 bytes, so a 2048-bit key
        // takes at most 245 bytes of UTF-8 text; longer input makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }
}
