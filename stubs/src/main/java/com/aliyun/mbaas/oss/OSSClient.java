// Stand-in for the object-storage SDK's OSSClient: global settings (application context, default
// host id, token generator) used by OSSData requests.
package com.aliyun.mbaas.oss;

import android.content.Context;

import com.aliyun.mbaas.oss.model.TokenGenerator;

public class OSSClient {
    private static volatile Context applicationContext;
    private static volatile String globalDefaultHostId;
    private static volatile TokenGenerator globalDefaultTokenGenerator;

    private OSSClient() {
    }

    public static void setApplicationContext(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static void setGlobalDefaultHostId(String hostId) {
        globalDefaultHostId = hostId;
    }

    public static String getGlobalDefaultHostId() {
        return globalDefaultHostId;
    }

    public static void setGlobalDefaultTokenGenerator(TokenGenerator generator) {
        globalDefaultTokenGenerator = generator;
    }

    public static TokenGenerator getGlobalDefaultTokenGenerator() {
        return globalDefaultTokenGenerator;
    }
}
