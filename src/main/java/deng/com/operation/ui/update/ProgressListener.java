/*
 * Receives the cumulative bytes read, the body's content length and an end-of-stream flag.
 */
package deng.com.operation.ui.update;

public interface ProgressListener {
    void onProgress(long progress, long total, boolean done);
}
