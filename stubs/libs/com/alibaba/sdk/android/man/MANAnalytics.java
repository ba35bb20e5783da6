// Stand-in for the Alibaba mobile analytics SDK (com.alibaba.sdk.android:man), written for this project; it is not
// the SDK. Analytics are not rebuilt: init accepts the app's call and records nothing.
package com.alibaba.sdk.android.man;

import android.app.Application;
import android.content.Context;

public class MANAnalytics {

    public void init(Application application, Context context) {
    }
}
