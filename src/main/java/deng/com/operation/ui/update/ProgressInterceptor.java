package deng.com.operation.ui.update;

import c.ac;
import c.u;

import java.io.IOException;

public class ProgressInterceptor  implements u {
    private ProgressListener listener;
    public ProgressInterceptor(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public ac a(u.a_2 chain) throws IOException {

        ac response = chain.a(chain.a());

        // 用带进度回调的响应体替换原响应体
        return response.h().a(new ProgressResponseBody(response.g(), listener)).a();
    }
}
