// Stand-in for the push SDK's UmengMessageHandler: default message handler. Custom messages go
// to dealWithCustomMessage (empty here, meant to be overridden); other messages are shown as a
// plain notification.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler implements UHandler {
    private static final String TAG = "UmengMessageHandler";

    public UmengMessageHandler() {
    }

    @Override
    public void handleMessage(Context context, UMessage message) {
        if (context == null || message == null) return;
        if (message.custom != null && message.custom.length() > 0) {
            dealWithCustomMessage(context, message);
        } else {
            showNotification(context, message);
        }
    }

    /** Called for messages that carry custom data. Does nothing by default. */
    public void dealWithCustomMessage(Context context, UMessage message) {
    }

    @SuppressWarnings("deprecation")
    private void showNotification(Context context, UMessage message) {
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            String title = nonEmpty(message.title)
                    ? message.title
                    : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            String text = message.text == null ? "" : message.text;
            int icon = context.getApplicationInfo().icon;
            if (icon == 0) icon = android.R.drawable.stat_notify_chat;

            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(title)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());

            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }

            int id = nonEmpty(message.message_id)
                    ? message.message_id.hashCode()
                    : (int) System.currentTimeMillis();
            nm.notify(id, builder.build());
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot post notification", e);
        }
    }

    private static boolean nonEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
