/*
 * Names the states of a download task; getCode gives each one a fixed integer, from 0 for START to
 * 5 for FINISH.
 */
package deng.com.operation.ui.update;

/**
 * 下载状态，code 即 DownloadTask 中保存的 state
 */
public enum DownloadState {
    START(0), DOWN(1), PAUSE(2), STOP(3), ERROR(4), FINISH(5);

    private final int code;

    DownloadState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
