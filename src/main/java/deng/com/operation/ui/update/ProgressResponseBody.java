package deng.com.operation.ui.update;

import c.ad;
import c.v;

import d.c_2;
import d.e_2;
import d.g;
import d.k;
import d.r;

import java.io.IOException;

public class ProgressResponseBody extends ad {

    private ad body;
    private ProgressListener listener;
    private e_2 source;

    public ProgressResponseBody(ad body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public v a() {
        return body.a();
    }

    @Override
    public long b() {
        return body.b();
    }

    @Override
    public e_2 c() {
        if (source == null) {
            source = k.a(wrapSource(body.c()));
        }
        return source;
    }

    private r wrapSource(r source) {
        return new g(source) {

            long totalBytes = 0;

            @Override
            public long a(c_2 sink, long byteCount) throws IOException {
                long bytesRead = super.a(sink, byteCount);
                totalBytes += bytesRead != -1 ? bytesRead : 0;
                if (listener != null) {
                    listener.onProgress(totalBytes, body.b(), bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }
}
