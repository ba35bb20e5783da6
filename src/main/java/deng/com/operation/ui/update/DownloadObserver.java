package deng.com.operation.ui.update;

import a.a.b.b_2;
import a.a.f_2;
import a.a.i_2;

import java.lang.ref.SoftReference;

public class DownloadObserver<T> implements i_2<T>, ProgressListener {

    b_2 disposable;
    private SoftReference<DownloadCallback> callbackRef;
    private DownloadTask task;

    public DownloadObserver(DownloadTask task) {
        callbackRef = new SoftReference<>(task.getCallback());
        this.task = task;
    }

    @Override
    public void a(Throwable e) {
        if (callbackRef.get() != null)
            callbackRef.get().onError(e);

        DownloadManager.getInstance().onTaskFinished(task);
        task.setStatus(DownloadState.ERROR);
    }

    @Override
    public void a_() {
        if (callbackRef.get() != null)
            callbackRef.get().onComplete();


        DownloadManager.getInstance().onTaskFinished(task);
        task.setStatus(DownloadState.FINISH);
    }

    @Override
    public void a(b_2 disposable) {
        if (callbackRef.get() != null)
            callbackRef.get().onStart();

        task.setStatus(DownloadState.START);
        this.disposable = disposable;
    }

    public b_2 getDisposable() {
        return disposable;
    }

    @Override
    public void a_(T value) {
        if (callbackRef.get() != null)
            callbackRef.get().onNext(value);
    }

    /**
     * 下载进度
     *
     * @param progress 本次下载的字节
     * @param total    本次下载的总字节
     * @param done     是否结束
     */
    @Override
    public void onProgress(long progress, long total, boolean done) {
        if (task.getLength() > total) {
            progress += task.getLength() - total;
        } else {
            task.setLength(total);
        }

        task.setOffset(progress);
        if (callbackRef.get() != null) {
            f_2.b(Long.valueOf(progress))
                    .a(a.a.a.b.a_2.a())
                    .b((a.a.d.d_2<Long>) p -> {
                        if (task.getStatus() != DownloadState.PAUSE && task.getStatus() != DownloadState.STOP) {
                            task.setStatus(DownloadState.DOWN);
                            callbackRef.get().onProgress(p, task.getLength());
                        }
                    });
        }


    }
}
