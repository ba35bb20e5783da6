/*
 * RxJava retryWhen handler that retries a failed download after a growing delay when the error is
 * a connection failure or timeout, and passes any other error on.
 */
package deng.com.operation.ui.update;

import io.reactivex.Observable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RetryWithDelay implements io.reactivex.functions.Function<Observable<? extends Throwable>, Observable<?>> {
    // HTTP最大重试次数
    private int maxRetries = 3;
    // 初始重试延迟3秒
    private long initialDelay = 3000;
    // 重试增长延迟3秒
    private long delayIncrement = 3000;
    
    @Override
    public Observable<?> apply(Observable<? extends Throwable> attempts) {
        // Each error is paired with an attempt number from 1 to 4. The first three network errors
        // wait 3000, 6000 and 9000 ms before resubscribing. The fourth fails the attempt < 4 test
        // and is emitted as the final error.
        return attempts
                /*
				 * 将异常与重试次数配对
				 */
                .zipWith(Observable.range(1, maxRetries + 1), (throwable, attempt) -> new RetryAttempt(throwable, attempt))
				/*
 				* 网络异常且未超过最大重试次数，则延迟后重试
				*/
                .flatMap(retryAttempt -> {

                    if (((retryAttempt.cause instanceof ConnectException) ||
                            (retryAttempt.cause instanceof SocketTimeoutException) ||
                            (retryAttempt.cause instanceof TimeoutException)) && retryAttempt.retryCount < (maxRetries + 1)) {
                        // The delay grows linearly: initialDelay plus (attempt - 1) increments,
                        // e.g. attempt 2 waits 3000 + 3000 = 6000 ms.
                        return Observable.timer(initialDelay + (retryAttempt.retryCount - 1) * delayIncrement, TimeUnit.MILLISECONDS);
                    }

                    return Observable.error(retryAttempt.cause);
                });


    }

    private class RetryAttempt  {
        private int retryCount;
        private Throwable cause;

        public RetryAttempt(Throwable throwable, int i) {
            this.retryCount = i;
            this.cause = throwable;
        }

    }
}
