/*
 * Builds the tests tab as a ViewPager of two child fragments, a health page and an interest page,
 * linked to a PagerSlidingTabStrip that shows their titles. The inflated root is cached in
 * parentView and returned again on later onCreateView calls, so the pager and tabs are built only
 * once per fragment instance. Between onStart and onStop the fragment is registered with
 * MainService as a callback component, but refresh handles no task and always returns false. The
 * page change callbacks only log.
 */
package net.calvaren.manhealth.ui.test;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import java.util.Map;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.service.MainService;
import net.calvaren.manhealth.ui.common.CommonFragment;
import net.calvaren.manhealth.ui.common.NavInfo;

public class TestFragment extends CommonFragment implements ViewPager.OnPageChangeListener {
    /**
     * These values match the pager positions: 0 is the health page and 1 is the interest page.
     */
    public static final int TYPE_HEALTH = 0;
    public static final int TYPE_INTEREST = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(tag(), "onCreateView");

        if (parentView == null) {
            parentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_test, container, false);
            initView(parentView);
        } else {
            // A reused root can still be attached to the previous container, and Android refuses
            // to add a view that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) parentView.getParent();
            if (parent != null) {
                parent.removeView(parentView);
            }
        }

        return parentView;
    }

    /**
     * Null until the first onCreateView, then kept for the life of the fragment so the view
     * hierarchy outlives view destruction.
     */
    private View parentView;

    /**
     * 初始化导航栏和测验分类标签页
     */
    private void initView(View v) {
        NavInfo.initNav(getActivity(), v, getActivity().getString(R.string.title_test), null, 0, 0, null, null);

        // Uses the child fragment manager because the pages are fragments nested inside this one.
        TestClassPagerAdapter pagerAdapterTestClass = new TestClassPagerAdapter(getChildFragmentManager());

        ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapterTestClass);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        // Must follow setAdapter, since the tab strip reads the pager's adapter for its tab count
        // and getPageTitle labels.
        tabs.setViewPager(viewPager);
    }

    @Override
    public void onStart() {
        Log.d(tag(), "onStart");

        // Registration happens before super.onStart and removal after super.onStop, so callbacks
        // are accepted for the whole started span under the key tag().
        MainService.getInstance().regServiceCallbackComponent(tag(), this);

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(tag(), "onStop");

        super.onStop();

        MainService.getInstance().unregServiceCallbackComponent(tag());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(tag(), "onPageScrolled - " + position + "|" + positionOffset + "|" + positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(tag(), "onPageSelected - " + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(tag(), "onPageScrollStateChanged - " + state);
    }

    @Override
    protected String tag() {
        return TestFragment.class.getName();
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        return false;
    }

    class TestClassPagerAdapter extends FragmentPagerAdapter {
        public TestClassPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(tag(), "getItem: " + position);
            // FragmentPagerAdapter calls getItem only when it has no fragment stored for a
            // position, and getCount keeps positions to 0 and 1, so the null branch is not reached
            // from the pager.
            return position == 0 ? new HealthTestFragment() : (
                    (position == 1) ? new InterestTestFragment() : null);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (position == 0) ? "健康测验" : ((position == 1) ? "兴趣测验" : null);
        }
    }
}
