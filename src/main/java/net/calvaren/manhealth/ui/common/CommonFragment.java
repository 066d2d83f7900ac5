/*
 * Base fragment that registers itself with MainService as a task callback under tag() for its
 * whole lifetime. It also reports page start and end to analytics on resume and pause. It does not
 * join the activity stack or register as an event component.
 */
package net.calvaren.manhealth.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

import net.calvaren.manhealth.service.ITaskCallback;
import net.calvaren.manhealth.service.MainService;

public abstract class CommonFragment extends Fragment implements ITaskCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainService.getInstance().regServiceCallbackComponent(tag(), this);
    }

    @Override
    public void onDestroy() {
        // Unregisters before super so the callback key is released while the fragment is still
        // intact.
        MainService.getInstance().unregServiceCallbackComponent(tag());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // umeng
        MobclickAgent.onPageStart(tag());
    }

    @Override
    public void onPause() {
        super.onPause();
        // umeng
        MobclickAgent.onPageEnd(tag());
    }

    protected abstract String tag();
}
