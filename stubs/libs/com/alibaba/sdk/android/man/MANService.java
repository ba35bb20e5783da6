// Stand-in for the Alibaba mobile analytics SDK (com.alibaba.sdk.android:man), written for this project; it is not
// the SDK. The service the app asks for its analytics part.
package com.alibaba.sdk.android.man;

public class MANService {
    private final MANAnalytics analytics = new MANAnalytics();

    public MANAnalytics getMANAnalytics() {
        return analytics;
    }
}
