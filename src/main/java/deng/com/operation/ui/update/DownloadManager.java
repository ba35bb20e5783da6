/*
 * Process-wide singleton that runs one download at a time over Retrofit and RxJava. start cancels
 * the current download and builds a DownloadObserver for the task. The first time it sees a task,
 * it creates and stores a Retrofit API with a progress interceptor. It then requests the file from
 * the task's offset. The body is written to disk on an IO thread, network errors are retried by
 * RetryWithDelay, and the task is delivered to the observer on the main thread. stop and write
 * failures mark the task stopped, notify its callback and dispose the current subscription.
 */
package deng.com.operation.ui.update;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    /**
     * 已创建过下载接口的任务
     */
    private Set<DownloadTask> pendingTasks = new HashSet<>();
    /**
     * Observer of the download now running; disposeCurrent cancels through its disposable.
     */
    private DownloadObserver observer;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private volatile static DownloadManager instance;

    private DownloadManager() {
    }

    /**
     * 外部共有方法
     *
     * @return 单例
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null)
                    instance = new DownloadManager();
            }
        }
        return instance;
    }

    public void start(final DownloadTask task) {
        DownloadApi api;

        // Only one download runs at a time: the previous subscription is cancelled before the
        // observer is replaced.
        disposeCurrent();
        observer = new DownloadObserver(task);

        // Membership is by task identity, since DownloadTask defines no equals or hashCode. A task
        // seen before reuses the API stored on it.
        if (pendingTasks.contains(task)) {
            api = task.getApi();
        } else {
            ProgressInterceptor progressInterceptor = new ProgressInterceptor(observer);
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            // The connect timeout takes the task's maxRetries value as seconds, which is 6 for a
            // default task.
            httpClientBuilder.connectTimeout(task.getMaxRetries(), TimeUnit.SECONDS);
            httpClientBuilder.addInterceptor(progressInterceptor);
            // Retrofit needs a base URL; download passes the real address through @Url, which
            // Retrofit resolves against it.
            Retrofit retrofit = new Retrofit.Builder()
                    .client(httpClientBuilder.build())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                    .baseUrl("http://download.example/ocenter/").build();

            //构建api
            api = retrofit.create(DownloadApi.class);
            task.setApi(api);
            pendingTasks.add(task);

        }

        // The Range header resumes from the stored offset, e.g. bytes=0- for a new task. The file
        // is written inside map on the IO thread, so only the finished task reaches the main
        // thread.
        api.download("bytes=" + task.getOffset() + "-", task.getUrl())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .retryWhen(new RetryWithDelay())
                .map(responseBody -> {
                    writeToFile(responseBody, new File(task.getFilePath()), task);
                    return task;
                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())//确定什么线程observer接收事件

                .subscribe(observer); //添加订阅
    }

    /**
     * 取消当前执行的任务
     */
    public void disposeCurrent() {
        if (observer != null) {
            io.reactivex.disposables.Disposable disposable = observer.getDisposable();
            if (disposable != null && !disposable.isDisposed())
                disposable.dispose();
        }
    }

    /**
     * 停止任务
     *
     * @param task 下载任务
     */
    public void stop(DownloadTask task) {
        if (task != null) {
            // The status is set before anything else so that progress posts already queued see
            // STOP and are dropped.
            task.setStatus(DownloadState.STOP);
            task.getCallback().onStop();

            disposeCurrent();
        }
    }

    public void onTaskFinished(DownloadTask task) {
    }

    /**
     * 写入文件
     *
     * @param file 文件
     */
    public void writeToFile(ResponseBody responseBody, File file, DownloadTask task) {

        InputStream is = null;
        RandomAccessFile rdf = null;
        FileChannel fc = null;

        try {
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();

            // 文件总长度
            long allLength;
            if (0 == task.getLength()) {
                allLength = responseBody.contentLength();
            } else {
                allLength = task.getOffset() + responseBody.contentLength();
            }

            is = responseBody.byteStream();

            // Mode rwd writes each chunk's content straight to storage. Seeking to the offset lets
            // a resumed response continue after the bytes already saved; a new task starts at 0.
            rdf = new RandomAccessFile(file, "rwd");
            fc = rdf.getChannel();
            rdf.seek(task.getOffset());

            byte[] buffer = new byte[4096];
            int len = 0;
            // Reads 4096 bytes at a time until the end of the stream. Reading through the wrapped
            // body is what drives ProgressResponseBody's progress reports.
            while ((len = is.read(buffer)) != -1) {
                rdf.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // A failed read or write stops the task instead of throwing, so retryWhen never sees
            // it; stop also disposes the subscription.
            stop(task);
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
                if (fc != null) fc.close();
                if (rdf != null) rdf.close();
            } catch (IOException e) {
                stop(task);
                e.printStackTrace();
            }

        }

    }
}
