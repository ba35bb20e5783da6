/*
 * OkHttp interceptor that lets the request proceed unchanged and replaces the response body with a
 * ProgressResponseBody, so every byte later read from it is reported to the listener.
 */
package deng.com.operation.ui.update;

import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

public class ProgressInterceptor  implements Interceptor {
    private ProgressListener listener;
    public ProgressInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Response response = chain.proceed(chain.request());

        // 用带进度回调的响应体替换原响应体
        return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
    }
}
