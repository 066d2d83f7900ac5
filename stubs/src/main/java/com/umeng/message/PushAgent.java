// Stand-in for the push SDK's PushAgent: a push client without a push server. It keeps the
// settings the app hands it (message handler, intent-service class, enabled/debug flags) and
// returns a locally generated registration id.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
    private static final String TAG = "PushAgent";
    private static PushAgent instance;

    private final Context context;
    private volatile UHandler messageHandler;
    private volatile Class<? extends UmengBaseIntentService> pushIntentServiceClass;
    private volatile boolean enabled;
    private volatile boolean debugMode;
    private volatile boolean appStarted;

    private PushAgent(Context context) {
        this.context = context;
    }

    /** Never returns null. */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            Context app = context == null ? null : context.getApplicationContext();
            instance = new PushAgent(app != null ? app : context);
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void enable() {
        enabled = true;
        if (debugMode) Log.d(TAG, "push enabled (local stand-in, no server)");
    }

    public void onAppStart() {
        appStarted = true;
    }

    public void setMessageHandler(UHandler handler) {
        messageHandler = handler;
    }

    /** May return null when no handler was set. */
    public UHandler getMessageHandler() {
        return messageHandler;
    }

    public void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> cls) {
        pushIntentServiceClass = cls;
    }

    public Class<? extends UmengBaseIntentService> getPushIntentServiceClass() {
        return pushIntentServiceClass;
    }

    public String getRegistrationId() {
        return UmengRegistrar.getRegistrationId(context);
    }
}
