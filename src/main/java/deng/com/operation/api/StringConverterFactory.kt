/*
 * Lets Retrofit send and receive String bodies as plain text instead of through JSON conversion.
 */
package deng.com.operation.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class StringConverterFactory : Converter.Factory() {

    private val mediaType = MediaType.parse("text/plain")

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        // The entire response body is read into one in-memory string.
        if (String::class.java == type) {
            //当type为String时，返回字符串转换器
            return Converter<ResponseBody, String> { value -> value.string() }
        }
        // Returning null makes Retrofit try the next registered factory, which is how non-String
        // types reach Gson.
        return null
    }

    //String 格式转为 byte[] 格式，requestBody
    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>,
                                      methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? {
        // Outgoing String bodies are sent as text/plain.
        if (String::class.java == type) {
            return Converter<String, RequestBody> { value -> RequestBody.create(mediaType, value) }
        }
        return null
    }
}
