/*
 * Hosts the knowledge tab: a ViewPager under a tab strip with four category pages, each a
 * KnowledgeOfCatFragment built for one category id. The adapter maps each page position to an id
 * in CATS and to a fixed title. refresh handles no tasks and returns false.
 */
package net.calvaren.manhealth.ui.knowledge;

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

/**
 * 知识Tab页内容Fragment。
 */
public class KnowledgeFragment extends CommonFragment {
    private static final int TAB_0 = 0;
    private static final int TAB_1 = 1;
    private static final int TAB_2 = 2;
    private static final int TAB_3 = 3;
    /**
     * Category id for each tab position: position 0 gets 1, up to position 3, which gets 4.
     * getItem indexes this array, so it needs at least getCount() entries.
     */
    private static int[] CATS = {
            1,
            2,
            3,
            4
    };
    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;

    private KnowledgePagerAdapter adapterKnowledgePage;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(tag(), "onCreateView");

        // 初始化View
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_knowledge, null);

        //初始化导航条
        NavInfo.initNav(getActivity(), v, getActivity().getString(R.string.title_knowledge), null, 0, 0, null, null);

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        adapterKnowledgePage = new KnowledgePagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager)v.findViewById(R.id.pager);
        viewPager.setAdapter(adapterKnowledgePage);

        tabs = (PagerSlidingTabStrip)v.findViewById(R.id.tabs);
        // The strip is bound after the pager has its adapter, since it reads the page count and
        // titles from that adapter.
        tabs.setViewPager(viewPager);

        return v;
    }

    @Override
    protected String tag() {
        return KnowledgeFragment.class.getName();
    }

    @Override
    public boolean refresh(int taskTypeId, Map<String, Object> params) {
        return false;
    }

    class KnowledgePagerAdapter extends FragmentPagerAdapter {
        public KnowledgePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so
         * the category id set here stays with that fragment.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d(tag(), "getItem: " + position);
            KnowledgeOfCatFragment knowledgeOfCatFragment = new KnowledgeOfCatFragment();
            knowledgeOfCatFragment.setCatId(CATS[position]);

            return knowledgeOfCatFragment;
        }

        @Override
        public int getCount() {
            // Fixed at 4 to match both CATS and the four titles in getPageTitle, so all three must
            // change together.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles use the same positions as CATS, and any other position returns null.
            if(position == 0)
                return "情趣";
            else if(position == 1)
                return "保健";
            else if(position == 2)
                return "技巧";
            else if(position == 3)
                return "姿势";
            else
                return null;
        }
    }
}
