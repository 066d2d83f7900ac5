/*
 * Builds the doctor tab: a nav bar with only a title, and a ViewPager of two expert lists whose
 * page titles feed a PagerSlidingTabStrip. The inner adapter makes a new ExpertByDegreeFragment
 * for position 0 and an ExpertByTitleFragment for position 1.
 */
package net.calvaren.manhealth.ui.doctor;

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
import net.calvaren.manhealth.ui.common.CommonFragment;
import net.calvaren.manhealth.ui.common.NavInfo;

public class DoctorFragment extends CommonFragment {

    private static final String TAG = DoctorFragment.class.getName();
    protected String tag() { return TAG; }

    /**
     * These are page positions, shared by getItem and getPageTitle.
     */
    public static final int TYPE_DEGREE = 0;
    public static final int TYPE_REVERT = 1;

    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    private ExpertPagerAdapter adapterExpert;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_doctor, null);

        // Null labels, zero icons and null click handlers give a nav bar with a title and no side
        // buttons.
        NavInfo.initNav(getActivity(), v,
                getActivity().getString(R.string.title_doctor),
                null, 0, 0,
                null, null);

        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        adapterExpert = new ExpertPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.setAdapter(adapterExpert);
        tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        // The strip is bound after the pager has its adapter, because it reads the count and
        // titles from that adapter.
        tabs.setViewPager(viewPager);

        return v;
    }

    class ExpertPagerAdapter extends FragmentPagerAdapter {

        public ExpertPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem: " + position);
            if (position == TYPE_DEGREE)
                return new ExpertByDegreeFragment();
            else if (position == TYPE_REVERT) {
                return new ExpertByTitleFragment();
            }
            // getCount returns 2, so only positions 0 and 1 are asked for, and this null is not
            // reached.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == TYPE_DEGREE)
                return "好评度";
            else if (position == TYPE_REVERT)
                return "评论数";
            return null;
        }
    }


    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        // This fragment handles no service reply, so it reports every task as unhandled.
        return false;
    }
}
