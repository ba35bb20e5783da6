package deng.com.operation.ui.update;

import a.a.f_2;
import a.a.g_2;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RetryWithDelay implements a.a.d.e_2<f_2<? extends Throwable>, f_2<?>> {
    // HTTP最大重试次数
    private int maxRetries = 3;
    // 初始重试延迟3秒
    private long initialDelay = 3000;
    // 重试增长延迟3秒
    private long delayIncrement = 3000;
    
    @Override
    public f_2<?> a(f_2<? extends Throwable> attempts) {
        return attempts
                /*
				 * 将异常与重试次数配对
				 */
                .a(f_2.a(1, maxRetries + 1), (throwable, attempt) -> new RetryException(throwable, attempt))
				/*
 				* 网络异常且未超过最大重试次数，则延迟后重试
				*/
                .a((a.a.d.e_2) ((a.a.d.e_2<RetryException, g_2>) retryException -> {

                    if (((retryException.cause instanceof ConnectException) ||
                            (retryException.cause instanceof SocketTimeoutException) ||
                            (retryException.cause instanceof TimeoutException)) && retryException.retryCount < (maxRetries + 1)) {
                        return f_2.a((long) (initialDelay + (retryException.retryCount - 1) * delayIncrement), TimeUnit.MILLISECONDS);
                    }

                    return f_2.b(retryException.cause);
                }));


    }

    private class RetryException  {
        private int retryCount;
        private Throwable cause;

        public RetryException(Throwable throwable, int i) {
            this.retryCount = i;
            this.cause = throwable;
        }

    }
}
