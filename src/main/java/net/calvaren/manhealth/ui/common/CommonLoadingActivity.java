/*
 * Base for screens that show a progress bar while loading and a failure panel on error. Subclasses
 * call initLoadingAndFailed after setting a layout that holds the three ids, then
 * hideLoadingAndFailed once content is ready.
 */
package net.calvaren.manhealth.ui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.calvaren.manhealth.R;

public abstract class CommonLoadingActivity extends CommonActivity implements NavInfo.OnClickLeft {
    // loading and load failed views
    protected ProgressBar pbarLoading;
    protected LinearLayout layoutFailed;
    protected TextView tvFailedTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void initLoadingAndFailed() {
        // show the loading bar, hide the failed layout
        pbarLoading = (ProgressBar) findViewById(R.id.loading_pbar);
        pbarLoading.setVisibility(View.VISIBLE);

        layoutFailed = (LinearLayout) findViewById(R.id.load_failed_layout);
        layoutFailed.setVisibility(View.GONE);
        tvFailedTip = (TextView) findViewById(R.id.failed_tip_tv);
    }

    /**
     * initLoadingAndFailed must run first, because these fields are null until then.
     */
    protected void hideLoadingAndFailed() {
        pbarLoading.setVisibility(View.GONE);
        layoutFailed.setVisibility(View.GONE);
    }

    /**
     * A subclass can pass itself to NavInfo.initNav as the left listener, so that the back item
     * closes the screen.
     */
    @Override
    public void clickNavLeft() {
        // finish current activity
        finish();
    }
}
