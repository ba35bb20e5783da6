// Stand-in for the Alibaba mobile analytics SDK (com.alibaba.sdk.android:man), written for this project; it is not
// the SDK. The analytics service is not rebuilt: this hands out the one service the app initialises.
package com.alibaba.sdk.android.man;

public class MANServiceProvider {
    private static final MANService SERVICE = new MANService();

    public static MANService getService() {
        return SERVICE;
    }
}
