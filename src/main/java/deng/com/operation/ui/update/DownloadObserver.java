/*
 * Bridges the download stream and the progress interceptor to the task's DownloadCallback. Stream
 * events set the task's status and forward to the callback. Progress reports arrive on the reading
 * thread; each one is rebased onto the whole file, stored as the task's offset and posted to the
 * main thread. The callback is held through a SoftReference, so every use checks that it is still
 * present.
 */
package deng.com.operation.ui.update;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Observer;

import java.lang.ref.SoftReference;

public class DownloadObserver<T> implements Observer<T>, ProgressListener {

    /**
     * Set in onSubscribe; DownloadManager reads it to cancel the running download.
     */
    Disposable disposable;
    private SoftReference<DownloadCallback> callbackRef;
    private DownloadTask task;

    public DownloadObserver(DownloadTask task) {
        callbackRef = new SoftReference<>(task.getCallback());
        this.task = task;
    }

    @Override
    public void onError(Throwable e) {
        if (callbackRef.get() != null)
            callbackRef.get().onError(e);

        DownloadManager.getInstance().onTaskFinished(task);
        task.setStatus(DownloadState.ERROR);
    }

    @Override
    public void onComplete() {
        if (callbackRef.get() != null)
            callbackRef.get().onComplete();


        DownloadManager.getInstance().onTaskFinished(task);
        task.setStatus(DownloadState.FINISH);
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        if (callbackRef.get() != null)
            callbackRef.get().onStart();

        task.setStatus(DownloadState.START);
        this.disposable = disposable;
    }

    public Disposable getDisposable() {
        return disposable;
    }

    @Override
    public void onNext(T value) {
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
        // On a resumed request, total covers only the remaining bytes, so the gap to the stored
        // full length is added. Example: a 1000-byte file resumed at 400 gets a total of 600, and
        // after 100 bytes progress becomes 500. A first download has length 0 and takes total as
        // the full length.
        if (task.getLength() > total) {
            progress += task.getLength() - total;
        } else {
            task.setLength(total);
        }

        // Storing the offset here is what lets a later start resume with a Range header.
        task.setOffset(progress);
        if (callbackRef.get() != null) {
            Observable.just(progress)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(p -> {
                        // Checked on the main thread, so a stop or pause made before this post
                        // runs suppresses the report.
                        if (task.getStatus() != DownloadState.PAUSE && task.getStatus() != DownloadState.STOP) {
                            task.setStatus(DownloadState.DOWN);
                            callbackRef.get().onProgress(p, task.getLength());
                        }
                    });
        }


    }
}
