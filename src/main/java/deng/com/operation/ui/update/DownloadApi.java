/*
 * Retrofit endpoint for one streamed GET whose Range header, such as bytes=400-, lets a download
 * resume at a byte offset.
 */
package deng.com.operation.ui.update;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadApi {

    /**
     * 下载文件
     *
     * @param range 请求的字节范围
     * @param url   下载地址
     */

    @retrofit2.http.GET
    @Streaming
    Observable<ResponseBody> download(@retrofit2.http.Header("RANGE") String range, @Url String url);

}
