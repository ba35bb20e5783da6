package deng.com.operation.util.crypto

import android.content.Context
import deng.com.operation.util.encrypt.RsaHelper

/**
 * @function text操作
 */
object TextUtil {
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
        var m = "" + (month + 1)
        if (month + 1 < 10) m = "0" + (month + 1)
        var d = "" + day
        if (day < 10) d = "0$day"
        return "$year-$m-$d"
    }

    fun encryptRsa(context: Context, pwd: String): String {
        val pathName = "rsa_public_key.pem"
        var result = pwd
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
