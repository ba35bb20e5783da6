/*
 * Mutable record of one download: address, save path, callback, the API built for it, the known
 * full length, the bytes saved so far, and the status stored as an int. DownloadManager and
 * DownloadObserver read and update it from both the IO and main threads. Offset and length persist
 * between starts, so a stopped task can resume where it left off.
 */
package deng.com.operation.ui.update;

public class DownloadTask {
    /** 状态 **/
    private int state;
    /** 回调 **/
    private DownloadCallback callback;
    /** api接口 **/
    private DownloadApi api;
    /** 下载地址 **/
    private String url;
    /** 保存路径 **/
    private String filePath;
    /** 文件总大小 **/
    private long length;
    /** 下载偏移量 **/
    private long offset;
    /**
     * Has no setter; DownloadManager uses it as the connect timeout in seconds.
     */
    private int maxRetries = 6;

    public DownloadTask() {

    }


    /**
     * 下载状态转化
     * 
     * @return 下载状态
     */
    public DownloadState getStatus() {
        // Codes 0 to 4 map to START, DOWN, PAUSE, STOP and ERROR, and any other value maps to
        // FINISH. A new task's state of 0 therefore reads as START.
        DownloadState status;
        switch (getState()) {
            case 0:
                status = DownloadState.START;
                break;
            case 1:
                status = DownloadState.DOWN;
                break;
            case 2:
                status = DownloadState.PAUSE;
                break;
            case 3:
                status = DownloadState.STOP;
                break;
            case 4:
                status = DownloadState.ERROR;
                break;
            default:
                status = DownloadState.FINISH;
                break;
        }
        return status;
    }

    /**
     * 下载状态转化
     */
    public void setStatus(DownloadState status) {
        // Stores the state's own code; getStatus gives the same state back only when that code
        // follows the 0-4 mapping there.
        this.setState(status.getCode());
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public DownloadCallback getCallback(){
        return callback;
    }
    public DownloadApi getApi() {
        return api;
    }

    public void setApi(DownloadApi api) {
        this.api = api;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

  public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }


}
