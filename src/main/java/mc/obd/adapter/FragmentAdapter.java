/*
 * Pager adapter over a fixed list of fragments. It installs itself on the ViewPager and keeps
 * every page loaded. On each page change it calls onPause on the page being left and onResume on
 * the new page directly, and records the new page in current.
 */
package mc.obd.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

import mc.obd.tools.LogSwitch;

/**
 * Fragment页面适配器，切换页面时暂停离开的页面、恢复显示的页面
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	protected final String TAG = "FragmentAdapter";

	/** 页面列表 */
	private List<Fragment> fragments;

	/** 当前页 */
	private int current = 0;

	public FragmentAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
		viewPager.setAdapter(this);
		// 所有页面常驻, 页面的恢复只来自下面的切换(重新加载的页面会再次恢复并请求数据)
		viewPager.setOffscreenPageLimit(fragments.size() - 1);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				LogSwitch.d(TAG, "onPageSelected", current + " -> " + index);
				// Selecting the page that is already current does nothing, so a page is never
				// resumed twice in a row.
				if (index == current) {
					return;
				}
				FragmentAdapter.this.fragments.get(current).onPause();
				FragmentAdapter.this.fragments.get(index).onResume();
				current = index;
			}
		});
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int index) {
		return fragments.get(index);
	}
}
