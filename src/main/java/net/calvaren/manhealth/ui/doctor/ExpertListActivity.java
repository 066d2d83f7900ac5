/*
 * Hosts the two doctor-list tabs: a ViewPager backed by ExpertPagerAdapter, a PagerSlidingTabStrip
 * that draws the adapter's page titles, and a nav bar whose left button finishes the activity.
 */
package net.calvaren.manhealth.ui.doctor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.astuetz.PagerSlidingTabStrip;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.common.CommonFragmentActivity;
import net.calvaren.manhealth.ui.common.NavInfo;

public class ExpertListActivity extends CommonFragmentActivity implements
		NavInfo.OnClickLeft {
	
	/**
	 * Page positions: 0 shows ExpertByDegreeFragment and 1 shows ExpertByTitleFragment. getItem
	 * and getPageTitle both branch on these.
	 */
	public static final int TYPE_DEGREE = 0;
	public static final int TYPE_REVERT = 1;
	
	// pager
	private ExpertPagerAdapter adapterExpert;
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabs;
	
	@Override
	protected String tag() {
		return ExpertListActivity.class.getName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_expert_list);

		// initView looks up views, so it must run after setContentView.
		initView();
	}

	private void initView() {
		NavInfo.initNav(this, null,
				getString(R.string.title_expert_list),
				getString(R.string.back), R.drawable.ic_back, 0, this, null);
		
		adapterExpert = new ExpertPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(adapterExpert);
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// The strip is bound after the pager has its adapter, since it builds its tabs from the
		// adapter's count and titles.
		tabs.setViewPager(viewPager);
	}

	@Override
	public void clickNavLeft() {
		finish();
	}
	
	class ExpertPagerAdapter extends FragmentPagerAdapter {

		public ExpertPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment exists yet for a position, so each
		 * tab fragment is created once and then kept by the fragment manager.
		 */
		@Override
		public Fragment getItem(int position) {
			Log.d(tag(), "getItem: " + position);
			if (position == TYPE_DEGREE) {
				return new ExpertByDegreeFragment();
			} else if (position == TYPE_REVERT) {
				return new ExpertByTitleFragment();
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			// With two pages, positions stay at 0 or 1, so the pager never reaches the null
			// branches.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == TYPE_DEGREE) {
				return "好评度";
			} else if (position == TYPE_REVERT) {
				return "评论数";
			} else {
				return null;
			}
		}

	}

}
