// Stand-in for the object-storage SDK's OSSLog: switches the store's debug logging on or off.
package com.aliyun.mbaas.oss.util;

import android.util.Log;

public class OSSLog {
    private static volatile boolean enabled;

    private OSSLog() {
    }

    public static void enableLog(boolean enable) {
        enabled = enable;
    }

    public static void logD(String msg) {
        if (enabled) Log.d("OSS", msg);
    }
}
