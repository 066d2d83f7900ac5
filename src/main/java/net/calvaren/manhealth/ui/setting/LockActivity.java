/*
 * Shows a lock-pattern view and registers itself as the view's listener. Each pattern callback
 * only logs the event or the drawn cells, so drawing a pattern has no other effect here.
 */
package net.calvaren.manhealth.ui.setting;

import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.common.CommonActivity;
import net.calvaren.manhealth.ui.common.LockPatternView;

public class LockActivity extends CommonActivity implements LockPatternView.OnPatternListener {
    private LockPatternView lockPatternView;
    private List<LockPatternView.Cell> lockPattern;


    @Override
    protected String tag() { return LockActivity.class.getName(); }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        lockPatternView = (LockPatternView)findViewById(R.id.lock_pattern);
        // Without this registration none of the four pattern callbacks below would be called.
        lockPatternView.setOnPatternListener(this);
    }

    @Override
    public void onPatternStart() {
        Log.d(tag(), "onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        Log.d(tag(), "onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        Log.d(tag(), "onPatternCellAdded - " + LockPatternView.patternToString(pattern));
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        Log.d(tag(), "onPatternDetected - " + LockPatternView.patternToString(pattern));
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        return false;
    }
}
