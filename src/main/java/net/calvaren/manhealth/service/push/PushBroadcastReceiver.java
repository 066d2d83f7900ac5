/*
 * Handles ACTION_MSG_PUSH broadcasts sent by PushIntentService. When the broadcast carries a
 * positive svc_type and a nonempty custom JSON string, it parses that JSON once into a map and
 * hands the same map first to PushNotificationManager, which may post a notification, and then to
 * MainService as an event.
 */
package net.calvaren.manhealth.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import net.calvaren.manhealth.service.MainService;

/**
 * 接收推送广播, 发送通知栏消息并转发事件
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_MSG_PUSH = "net.calvaren.manhealth.intent.action.MSG_PUSH";

    private Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    private String tag() {
        return PushBroadcastReceiver.class.getName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag(), "onReceive");

        // The -1 default means a broadcast without svc_type is ignored, and so is an explicit 0,
        // because only values above zero pass.
        int eventType = intent.getIntExtra("svc_type", -1);
        if (eventType > 0) {
            String jsonCustom = intent.getStringExtra("custom");
            if (jsonCustom != null && jsonCustom.length() > 0)  {
                // Gson turns nested JSON objects into nested maps and numbers into Double, so
                // consumers get generic values rather than model objects.
                Map<String, Object> mapCustom = gson.fromJson(jsonCustom, new TypeToken<Map<String, Object>>(){}.getType());
                PushNotificationManager.getInstance().sendNotification(context, eventType, mapCustom);
                MainService.getInstance().broadEvent(eventType, mapCustom);
            }
        }
    }
}
