/*
 * Base for plain activities. It reads four standard intent extras, ties each screen to the push
 * agent, analytics page tracking and the shared MainService, and releases those ties when it is
 * destroyed. onCreate pushes the activity onto the service's stack and registers it under tag() as
 * a task callback and as an event component. onDestroy undoes these steps in reverse order before
 * calling super.
 */
package net.calvaren.manhealth.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.Serializable;
import java.util.Map;

import net.calvaren.manhealth.service.IEventCallback;
import net.calvaren.manhealth.service.ITaskCallback;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.user.LoginActivity;

public abstract class CommonActivity extends Activity implements ITaskCallback, IEventCallback {

    protected static Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();

    // intent info
    protected String intentMainClsName;
    protected String intentTargetClsName;
    protected Serializable intentParamValue;
    protected String intentParamName;

    /**
     * Default event handler: it returns true for every event type and does nothing else.
     * Subclasses override it to react to events.
     */
    @Override
    public boolean notify(int eventType, Map<String, Object> params) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get intent extra info
        intentMainClsName = getIntent().getStringExtra("main-class-name");
        // Each extra is null when the starting intent did not carry it.
        intentTargetClsName = getIntent().getStringExtra("target-class-name");
        intentParamValue = getIntent().getSerializableExtra("param-value");
        intentParamName = getIntent().getStringExtra("param-name");
        Log.d(tag(), "intent: " + intentMainClsName + "|" + intentTargetClsName + "|" + intentParamName + "|" + intentParamValue);

        // notify the push service
        PushAgent.getInstance(this).onAppStart();

        // push this activity to the stack
        MainService.getInstance().pushActivity(this);

        // register current object to the service
        MainService.getInstance().regServiceCallbackComponent(tag(), this);
        // register current object as an event component
        MainService.getInstance().regEventComp(this);
    }

    @Override
    protected void onDestroy() {
        // unregister the event component
        MainService.getInstance().unregEventComp(this);
        // unregister the service callback component
        MainService.getInstance().unregServiceCallbackComponent(tag());

        // remove this activity from the stack
        MainService.getInstance().removeActivity(this);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // umeng
        MobclickAgent.onPageEnd(tag());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // umeng
        MobclickAgent.onPageStart(tag());
        MobclickAgent.onResume(this);
    }

    /**
     * Used as the log tag, analytics page name, callback key and login jump source. Unregistration
     * passes only tag(), so it must return the same value for the activity's whole life. It is
     * also called during onCreate, before any subclass setup has run.
     */
    protected abstract String tag();

    /**
     * Opens the login screen and passes this screen's tag under "jump-src". The current activity
     * is not finished.
     */
    protected void jumpToLogin() {
        Intent it = new Intent();
        it.setClass(this, LoginActivity.class);
        it.putExtra("jump-src", tag());
        startActivity(it);
    }
}
