/*
 * Scrambles a string reversibly, one character at a time, with a single fixed character.
 */
package deng.com.operation.util.encrypt

object MD5Util {
    /**
     * Each character is XORed with 't', so applying it twice gives the input back: UserPrefs
     * stores convertMD5(pwd) and reads the password back with convertMD5(stored). "" stays "".
     */
    fun convertMD5(inStr: String): String {
        // For example, 'a' (97) xor 't' (116) gives 21, and 21 xor 116 gives 97 again.
        return String(inStr.map { (it.code xor 't'.code).toChar() }.toCharArray())
    }
}
