// Stand-in for the push SDK's UmengBaseIntentService: the IntentService a delivered push message
// arrives in. Each Intent handed to the service is passed on to onMessage.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("deprecation")
public abstract class UmengBaseIntentService extends IntentService {

    public UmengBaseIntentService() {
        super("UmengBaseIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(this, intent);
        }
    }

    /** Receives the delivered message Intent (extras such as "body", "id", "task_id"). */
    protected void onMessage(Context context, Intent intent) {
    }
}
