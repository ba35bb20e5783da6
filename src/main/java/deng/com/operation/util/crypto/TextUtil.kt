/*
 * Small string helpers: list joining, date formatting, numeric version comparison and RSA
 * encryption of a password using a public key stored in assets.
 */
package deng.com.operation.util.crypto

import android.content.Context
import deng.com.operation.util.encrypt.RsaHelper

/**
 * @function text操作
 */
object TextUtil {
    /**
     * A null list returns null and an empty list returns "". The separator goes only between
     * items, so ["a","b"] with "," gives "a,b".
     */
    fun join(list: List<String>?, divideStr: String): String? {
        var s: String? = null
        var first = true
        if (list != null) {
            s = ""
            for (string in list) {
                if (first) first = false else s += divideStr
                s += string
            }
        }
        return s
    }

    fun formatDate(year: Int, month: Int, day: Int): String {
        // `month` is zero-based, so month 0 and day 5 give "<year>-01-05". Both the month and the
        // day are zero-padded to two digits.
        var m = "" + (month + 1)
        if (month + 1 < 10) m = "0" + (month + 1)
        var d = "" + day
        if (day < 10) d = "0$day"
        return "$year-$m-$d"
    }

    /** Whether the dotted version ver is newer than current, part by part as numbers: "1.10" > "1.9", "1.0.1" > "1.0". */
    fun isNewerVersion(current: String, ver: String): Boolean {
        // Any part that is not numeric makes `toInt` throw NumberFormatException.
        val have = current.split(".").map { it.toInt() }
        val offered = ver.split(".").map { it.toInt() }
        for (i in 0 until maxOf(have.size, offered.size)) {
            // Missing parts count as 0, so "1.0" against "1.0.0" finds no difference and returns
            // false.
            val diff = offered.getOrElse(i) { 0 } - have.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    /**
     * Any exception while opening the asset or encrypting is printed, and the method returns "".
     */
    fun encryptRsa(context: Context, pwd: String): String {
        val pathName = "rsa_public_key.pem"
        var result = ""
        try {
            val inPublic = context.getAssets().open(pathName)
            val rsaCodeHelper = RsaHelper()
            rsaCodeHelper.initialize()
            result = rsaCodeHelper.sPubEncrypt(pwd, inPublic)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
