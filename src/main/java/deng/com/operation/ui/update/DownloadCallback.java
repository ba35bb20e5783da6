/*
 * Download events for the caller: onStart on subscription, onProgress on the main thread, onNext
 * with the finished task, then onError or onComplete. onStop comes from DownloadManager.stop.
 */
package deng.com.operation.ui.update;

public abstract class DownloadCallback {

    /**
     * 开始下载
     */
    public abstract void onStart();

    /**
     * 下载进度
     *
     * @param progress 当前进度
     * @param total    总进度
     */
    public abstract void onProgress(long progress, long total);

    /**
     * 文件写入结束
     *
     * @param result 下载任务
     */
    public abstract void onNext(Object result);

    /**
     * 下载失败
     *
     * @param e 错误
     */
    public abstract void onError(Throwable e);

    /**
     * 下载完成
     */
    public abstract void onComplete();

    /**
     * 下载停止
     */
    public abstract void onStop();
}
