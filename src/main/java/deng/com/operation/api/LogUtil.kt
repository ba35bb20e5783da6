/*
 * Helpers for writing long network text to the Android log: log splits a message into chunks, and
 * formatJson first turns backslash-u escapes into characters through decodeUnicode and then
 * indents JSON-like text with tabs.
 */
package deng.com.operation.api

import android.util.Log

object LogUtil {
    /**
     * 分段打印完整的数据，每段最多3072个字符
     * tag或msg为空时不打印
     */
    fun log(tag: String, ms: String) {
        if (tag.isEmpty() || ms.isEmpty())
            return

        val visibleMaxnumber: Int = 3072 //设置能显示的最大字符数
        if (ms.length <= visibleMaxnumber) {
            Log.i(tag, ms)
        } else {
            var msg = ms
            // A 7000-character message is logged as 3072 characters, then 3072, then the remaining
            // 856; a message exactly 3072 long takes the single call above.
            while (msg.length > visibleMaxnumber) {
                val logContent: String = msg.substring(0, visibleMaxnumber)
                msg = msg.substring(visibleMaxnumber)
                Log.i(tag, logContent)
            }
            Log.i(tag, msg) // 剩余字符显示
        }
    }

    /**
     * 格式化Json为易读形式
     */
    fun formatJson(json: String): String {
        var level = 0
        val result = decodeUnicode(json)
        val jsonForMatStr = StringBuffer()

        for (i in 0..result.length - 1) {
            val c = result[i]
            /**
             * 上一个字符是换行时补上当前层级的缩进
             */
            if (level > 0 && '\n' == jsonForMatStr[jsonForMatStr.length - 1]) {
                jsonForMatStr.append(indent(level))
            }
            when (c) {
                ',' -> jsonForMatStr.append(c.toString() + "\n")
                '[', '{' -> {
                    jsonForMatStr.append(c.toString() + "\n")
                    level++
                }
                ']', '}' -> {
                    // For example, {"a":1} becomes a brace, a newline, a tab, "a":1, a newline and
                    // a closing brace at the outer level.
                    jsonForMatStr.append("\n")
                    --level
                    jsonForMatStr.append(indent(level))
                    jsonForMatStr.append(c)
                }
                else -> jsonForMatStr.append(c)
            }
        }
        return jsonForMatStr.toString()
    }

    /**
     * unicode译码
     */
    fun decodeUnicode(str: String?): String {
        if (str == null)
            return ""
        val retBuf = StringBuffer()
        val maxLoop = str.length
        var i = 0
        while (i < maxLoop) {
            if (str[i] == '\\') {
                // The bound keeps i+5 inside the string, so substring(i+2, i+6) always reads
                // exactly four characters. With the i += 1 below, a decoded escape consumes six
                // characters, while an invalid one leaves the backslash in place and scanning
                // continues from the next character.
                if (i < maxLoop - 5 && (str[i + 1] == 'u' || str[i + 1] == 'U'))
                    try {
                        retBuf.append(Integer.parseInt(str.substring(i + 2, i + 6), 16).toChar())
                        i += 5
                    } catch (e: NumberFormatException) {
                        retBuf.append(str[i])
                    }
                else
                    retBuf.append(str[i])
            } else
                retBuf.append(str[i])
            i += 1
        }
        return retBuf.toString()
    }

    /**
     * 用制表符填充缩进位
     */
    private fun indent(level: Int): String {
        val levelStr = StringBuffer()
        for (levelI in 0..level - 1) {
            levelStr.append("\t")
        }
        return levelStr.toString()
    }
}
