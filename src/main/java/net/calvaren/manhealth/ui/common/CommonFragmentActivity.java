/*
 * Base for fragment-hosting activities. It reads the same four intent extras as CommonActivity,
 * pushes itself onto MainService's activity stack, and reports page and session timing to
 * analytics. It also enables the push agent and routes incoming pushes to PushIntentService. It
 * registers no task or event callbacks, so onDestroy only removes it from the stack.
 */
package net.calvaren.manhealth.ui.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.Serializable;

import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.service.push.PushIntentService;

public abstract class CommonFragmentActivity extends FragmentActivity {
    // intent info
    protected String intentMainClsName;
    protected String intentTargetClsName;
    protected Serializable intentParamValue;
    protected String intentParamName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get intent extra info
        intentMainClsName = getIntent().getStringExtra("main-class-name");
        intentTargetClsName = getIntent().getStringExtra("target-class-name");
        intentParamValue = getIntent().getSerializableExtra("param-value");
        intentParamName = getIntent().getStringExtra("param-name");

        // push this activity to the stack
        MainService.getInstance().pushActivity(this);

        // start the push service
        PushAgent.getInstance(this).onAppStart();
        // Enabling push and setting the intent service class run on every creation of every
        // subclass, not once per app start.
        PushAgent.getInstance(this).enable();
        PushAgent.getInstance(this).setPushIntentServiceClass(PushIntentService.class);

        Log.d(tag(), "intent: " + intentMainClsName + "|" + intentTargetClsName + "|" + intentParamName + "|" + intentParamValue + "|" + PushAgent.getInstance(this).getRegistrationId());
    }

    @Override
    protected void onDestroy() {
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
     * Used as the log tag and analytics page name. It is called during onCreate, so it must not
     * depend on fields a subclass sets later in its own onCreate.
     */
    protected abstract String tag();
}
