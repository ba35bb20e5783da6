package deng.com.operation.ui.update;

import a.a.f_2;

import c.ad;

import e.c.w;
import e.c.x;

public interface DownloadApi {

    /**
     * 下载文件
     *
     * @param range 请求的字节范围
     * @param url   下载地址
     */

    @e.c.f
    @w
    f_2<ad> download(@e.c.i(a = "RANGE") String range, @x String url);

}
