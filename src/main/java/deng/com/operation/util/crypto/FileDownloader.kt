/*
 * Streams an OkHttp response body into a file under the download directory and reports whether the
 * whole body was written. The file path is `FilePaths.downloadDir` joined directly with
 * `fileName`, with no separator added. A read or write IOException is swallowed and leaves the
 * result false. The outer catch covers failures while closing the streams.
 */
package deng.com.operation.util.crypto

import android.os.Environment
import android.util.Log
import deng.com.operation.constant.FilePaths
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileDownloader {
    fun saveFile(fileName: String, body: ResponseBody): Boolean {
        var success = false
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return false
        try {
            val path = FilePaths.downloadDir
            val dir = File(path)
            if (!dir.exists()) dir.mkdirs()
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                val buf = ByteArray(4096)
                // OkHttp reports -1 when the length is unknown; the value is only logged, so the
                // copy does not depend on it.
                val total = body.contentLength()//文件总大小
                var current: Long = 0
                input = body.byteStream()
                output = FileOutputStream(File(path + fileName))
                while (true) {
                    val len = input.read(buf)
                    if (len == -1) break
                    output.write(buf, 0, len)
                    current += len.toLong()
                    Log.d("download", "file download: $current of $total")
                }
                output.flush()
                // This is set only after the loop reaches end of stream and the flush succeeds.
                success = true
            } catch (e: IOException) {
            } finally {
                input?.close()
                output?.close()
            }

        } catch (e: IOException) {
            success = false
        }
        return success
    }
}
