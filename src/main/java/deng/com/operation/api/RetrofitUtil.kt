/*
 * Builds the Retrofit ApiService over an OkHttp client that adds a JSON Accept header and logs
 * only header lines. A LAXVA header line is saved as the user token instead of being logged. Each
 * createService call builds a new client and a new service, both reached through the single lazily
 * created RetrofitUtil instance.
 */
package deng.com.operation.api

import deng.com.operation.base.MyApplication
import deng.com.operation.util.crypto.UserPrefs
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

class RetrofitUtil private constructor() {

    companion object {
        val instance: RetrofitUtil by lazy { RetrofitUtil() }
    }

    /**
     * The String converter is registered before Gson because Retrofit asks factories in order:
     * String results get the raw text, and all other types fall through to Gson. The base URL
     * comes from the operation.baseUrl system property when it is set.
     */
    fun createService(): ApiService {
        return Retrofit.Builder()
                .addConverterFactory(StringConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(createHttpClient())
                .baseUrl(System.getProperty("operation.baseUrl", "https://app.example/ocenter/"))
                .build()
                .create(ApiService::class.java)
    }

    private fun createHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()

        val addHeaderInterceptor = Interceptor {
            val request = it.request().newBuilder()
                    .addHeader("Accept", "application/json")
                    .build()
            it.proceed(request)
        }
        builder.addInterceptor(addHeaderInterceptor)
        //添加拦截器，打印数据
         val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message ->
            var text = message
            // Headers are logged as "Name: value". A LAXVA header line is stored as
            // the token and kept out of the log.
            if (text.startsWith("LAXVA:")) {
                // Removing the prefix and trimming leaves only the header value; any request or
                // response line starting with the prefix overwrites the stored token.
                val token = text.replace("LAXVA:", "").trim()
                UserPrefs.setToken(MyApplication.requireAppContext(), token)
                // token不写入日志
                return@Logger
            }
            if (text.contains("code")) text = LogUtil.formatJson(text)
            LogUtil.log("OkHttp", text)
        })
        //只打印头部：body 含账号、密码和验证码
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS)
        builder.addInterceptor(loggingInterceptor)
        val cacheDirectory = File(MyApplication.requireAppContext().externalCacheDir, "responses")

        return builder.build()
    }
}
