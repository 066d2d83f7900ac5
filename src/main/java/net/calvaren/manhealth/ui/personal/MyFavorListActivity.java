/*
 * Hosts two favourites tabs in a ViewPager with a PagerSlidingTabStrip: position 0 shows
 * FavorKnowledgeListFragment and position 1 shows FavorDoctorListFragment. FavorPagerAdapter
 * supplies both the fragments and the tab titles from the same two position fields. The screen
 * closes when the navigation bar's left item is tapped.
 */
package net.calvaren.manhealth.ui.personal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.astuetz.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.common.CommonFragmentActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class MyFavorListActivity extends CommonFragmentActivity implements NavInfo.OnClickLeft {

    private ViewPager viewPager;
    private FavorPagerAdapter adapterFavor;
    private PagerSlidingTabStrip tabs;

    /**
     * Tab positions shared by getItem and getPageTitle. They must stay between 0 and getCount() -
     * 1 and agree with each other, or a page gets no fragment or no title.
     */
    private int TAB_KNOWLEDGE = 0;
    private int TAB_DOCTOR = 1;

    @Override
    protected String tag() {
        return MyFavorListActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favor_list);
        initView();
        MobclickAgent.onEvent(this, "personal_favor");
    }

    private void initView() {
        NavInfo.initNav(this, null, getString(R.string.title_my_favor_list),
                getString(R.string.back), R.drawable.ic_back, 0, this, null);

        adapterFavor = new FavorPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapterFavor);

        // The strip builds its tabs from the pager's adapter, so the adapter is set on the pager
        // first.
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
    }

    class FavorPagerAdapter extends FragmentPagerAdapter {

        public FavorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(tag(), "getItem: " + position);
            if( position == TAB_KNOWLEDGE ) {
                return new FavorKnowledgeListFragment();
            } else if( position == TAB_DOCTOR ) {
                return new FavorDoctorListFragment();
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two position fields.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if( position == TAB_KNOWLEDGE ) {
                return "百科";
            } else if( position == TAB_DOCTOR ) {
                return "医生";
            } else {
                return null;
            }
        }
    }

    @Override
    public void clickNavLeft() {
        finish();
    }
}
