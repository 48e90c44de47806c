/*
 * Each ScrollTabActivity hook forwards to an abstract method under another name, so a subclass
 * supplies header sizing, pager setup and header movement through initHeaderDimensions,
 * setupViewPager and scrollHeader.
 */
package com.parallax.header;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.scroll.tab.ScrollTabActivity;
import com.scroll.tab.ScrollTabPagerAdapter;

/**
 * ScrollTabActivity under the names HotelListView uses, with a nav bar and a top view beside the
 * header.
 */
public abstract class ParallaxTabActivity extends ScrollTabActivity {

	protected ViewPager viewPager;
	protected ScrollTabPagerAdapter tabAdapter;
	protected int pageCount;
	protected View navView;
	protected View topView;
	protected int minHeaderHeight;

	protected abstract void initHeaderDimensions();

	protected abstract void setupViewPager();

	protected abstract void scrollHeader(int scrollY);

	@Override
	protected void initDimensions() {
		initHeaderDimensions();
	}

	@Override
	protected void setupPager() {
		setupViewPager();
	}

	@Override
	protected void translateHeader(int scrollY) {
		scrollHeader(scrollY);
	}

	/**
	 * This returns this class's viewPager, not the base tabPager, so the page check in
	 * onListViewScroll uses viewPager, which a subclass must set.
	 */
	@Override
	protected ViewPager getTabPager() {
		return viewPager;
	}
}
