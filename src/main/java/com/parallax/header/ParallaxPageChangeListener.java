package com.parallax.header;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.scroll.tab.ScrollTabPagerAdapter;
import com.scrolltab.holder.ScrollTabHolder;

/**
 * Keeps the list of the page coming into view in step with the header: its first row is put
 * where the visible part of the header ends.
 */
public class ParallaxPageChangeListener implements ViewPager.OnPageChangeListener {

	protected ScrollTabPagerAdapter adapter;
	private ViewPager viewPager;
	private View header;

	/**
	 * The nav moves with the header in the activity's scrollHeader, so it needs nothing here.
	 */
	public ParallaxPageChangeListener(ViewPager viewPager, ScrollTabPagerAdapter adapter, View header, View nav) {
		this.viewPager = viewPager;
		this.adapter = adapter;
		this.header = header;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (positionOffsetPixels > 0) {
			// The pager is between position and position + 1; the one that is not current comes in.
			int coming = viewPager.getCurrentItem() == position ? position + 1 : position;
			adjustScroll(coming);
		}
	}

	@Override
	public void onPageSelected(int position) {
		adjustScroll(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void adjustScroll(int position) {
		ScrollTabHolder holder = adapter.getHolder(position);
		if (holder != null)
			holder.adjustScroll((int) (header.getHeight() + header.getTranslationY()));
	}
}
