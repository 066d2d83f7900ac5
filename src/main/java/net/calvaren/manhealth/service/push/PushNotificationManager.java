/*
 * A singleton that turns push events into status bar notifications, driven by a registry that maps
 * event types to target activity class names. init fills that registry, and sendNotification later
 * dispatches on the event type. For a doctor revert event it rebuilds the RevertRecord from the
 * pushed map and looks up the app's foreground activity. It skips when the target screen is
 * already showing or no target is registered. Otherwise it posts a notification whose tap either
 * restarts the app through SplashActivity or opens the target activity directly.
 */
package net.calvaren.manhealth.service.push;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.model.sns.RevertRecord;
import net.calvaren.manhealth.service.EventType;
import net.calvaren.manhealth.ui.SplashActivity;
import net.calvaren.manhealth.ui.sns.AskChatActivity;

/**
 * 根据事件类型定制化消息通知栏
 */
public class PushNotificationManager {
    /**
     * Every notification is posted with this one id, so a newer revert replaces the previous
     * notification instead of stacking beside it.
     */
    public static final int NOTIFY_ID_MSG_PUSH = 1;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PushNotificationManager instance = new PushNotificationManager();

    /**
     * Values are fully qualified class names that are later resolved with Class.forName, so they
     * must name real activity classes.
     */
    private Map<Integer, String> eventNotifyActivityComp = new HashMap<Integer, String>();  //模块通知处理类注册列表

    private Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();

    private String tag() {
        return PushNotificationManager.class.getName();
    }

    public static PushNotificationManager getInstance() {
        return instance;
    }

    public void init() {
        Log.d(tag(), "init");

        // SNS_DOCTOR_REVERT_TOPIC must match the case in sendNotification; without this entry,
        // that event never notifies.
        regEventNotifyActivity(EventType.SNS_DOCTOR_REVERT_TOPIC, AskChatActivity.class.getName());
    }

    /**
     * Returns null for an unregistered type, which sendNotificationOfDoctorRevert treats as no
     * notification.
     */
    public String getEventNotifyActivityName(int eventType) {
        return eventNotifyActivityComp.get(eventType);
    }

    /**
     * The first registration wins: a duplicate type returns false and keeps the existing class
     * name.
     */
    public boolean regEventNotifyActivity(int eventType, String clsName) {
        if (eventNotifyActivityComp.containsKey(eventType)) {
            Log.d(tag(), "regEventNotifyActivity - already registered with event: " + eventType);
            return false;
        }
        eventNotifyActivityComp.put(eventType, clsName);
        return true;
    }

    /**
     * Returns false only when nothing was registered for the type.
     */
    public boolean unregEventNotifyActivity(int eventType) {
        if (eventNotifyActivityComp.containsKey(eventType)) {
            eventNotifyActivityComp.remove(eventType);
        }
        else {
            Log.d(tag(), "regEventNotifyActivity - not registered with event: " + eventType);
            return false;
        }
        return true;
    }

    /**
     * Only type SNS_DOCTOR_REVERT_TOPIC builds a notification; every other type does nothing. The
     * return value is always true.
     */
    public boolean sendNotification(Context context, int eventType, Map<String, Object> params) {

        switch(eventType) {
            case EventType.SNS_DOCTOR_REVERT_TOPIC:
                sendNotificationOfDoctorRevert(context, eventType, params);
                break;
            default:
                return true;
        }

        return true;
    }

    public void sendNotificationOfDoctorRevert(Context context, int eventType, Map<String, Object> params) {
        // 过滤参数
        if (params == null || !params.containsKey("revert")) {
            Log.w(tag(), "sendNotificationOfDoctorRevert - not has [revert] param!");
            return;
        }

        // 提取逻辑参数
        RevertRecord revertRecord = gson.fromJson(gson.toJson(params.get("revert")), new TypeToken<RevertRecord>() {}.getType());
        // The revert value is a generic map after parsing, so it is written back to JSON and read
        // as RevertRecord. A JSON null revert value ends up null here.
        if (revertRecord == null) {
            Log.d(tag(), "sendNotificationOfDoctorRevert - revert: " + revertRecord);
            return;
        }

        // 获取当前前台界面
        ComponentName componentName = null;
        ActivityManager am = (ActivityManager)context.getSystemService(context.ACTIVITY_SERVICE);
        // From API 23 on, getAppTasks is used, which lists only this app's own tasks (none when the
        // app has no task, which counts as not in front), also while the app is in the background,
        // so its task's top activity counts only while the app's process is in the foreground;
        // older versions read the top activity of the running task.
        if (Build.VERSION.SDK_INT >= 23) {
            List<ActivityManager.AppTask> runningTaskInfo = am.getAppTasks();
            ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
            // Fills the supplied object with this process's own state, so the importance check
            // concerns this app only.
            ActivityManager.getMyMemoryState(appProcess);
            componentName = runningTaskInfo.isEmpty() || appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    ? null : runningTaskInfo.get(0).getTaskInfo().topActivity;
        }
        else {
            // The top running task may belong to another app, which is why the package check below
            // is still needed on this path.
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
            componentName = runningTaskInfo.isEmpty() ? null : runningTaskInfo.get(0).topActivity;
        }

        // 目标界面已在前台或未注册目标界面, 不需要通知
        String eventActivityName = getEventNotifyActivityName(eventType);
        // For example, when AskChatActivity is the top activity, a doctor revert posts nothing,
        // because that screen is already showing.
        if ((eventActivityName == null) || (eventActivityName.length() == 0) || (componentName != null && eventActivityName.equals(componentName.getClassName()))) {
            return;
        }

        Intent resultIntent = null;
        // A null component or another package's activity means the app is not in front, so the tap
        // relaunches through SplashActivity, which carries the target name and the record as
        // extras.
        if (componentName == null || !componentName.getPackageName().equals(context.getPackageName())) {    // app不在前台
            resultIntent = getRestartAppIntent(context, SplashActivity.class.getName(), eventActivityName, "revert-record", revertRecord);
        }
        else {
            try {
                // If the registered name does not resolve to a class, no notification is posted.
                Class<?> targetActivityClazz = Class.forName(eventActivityName);
                resultIntent = new Intent(context, targetActivityClazz);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return;
            }
            resultIntent.putExtra("revert-record", revertRecord);
        }

        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
        // its extras, so a tap always delivers the latest revert record.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 构建notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                                            .setTicker(revertRecord.getContent())    //设置状态栏提示
                                            .setSmallIcon(R.drawable.ic_launcher)    //设置通知小ICON
                                            .setContentTitle(revertRecord.getUserName())    //设置通知标题
                                            .setContentText(revertRecord.getContent())    //设置通知内容
                                            .setContentIntent(pendingIntent)    //设置点击跳转
                                            .setAutoCancel(true);  //通知自动关闭

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID_MSG_PUSH, notificationBuilder.build());

        Log.d(tag(), "sendNotificationOfDoctorRevert - revert: " + revertRecord);
    }

    /**
     * The intent always targets SplashActivity. The clsName and targetClsName values and the
     * record travel only as extras. NEW_TASK allows the start from a non-activity context, and
     * CLEAR_TOP reuses an existing SplashActivity by clearing the activities above it.
     */
    private Intent getRestartAppIntent(Context context, String clsName, String targetClsName, String paramName, Serializable paramValue) {
        Intent resultIntent = new Intent(context, SplashActivity.class);
        resultIntent.putExtra("main-class-name", clsName);
        resultIntent.putExtra("target-class-name", targetClsName);
        resultIntent.putExtra("param-name", paramName);
        resultIntent.putExtra("param-value", paramValue);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return resultIntent;
    }
}
