package com.scroll.tab;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;

import com.parallax.header.ParallaxPageChangeListener;
import com.scrolltab.holder.ScrollTabHolder;

/**
 * Activity with a header over a pager of list tabs. The header follows the list of the tab on
 * show: translateHeader gets that list's scroll. Each list starts with a spacer row of
 * headerHeight.
 */
public abstract class ScrollTabActivity extends AppCompatActivity implements ScrollTabHolder {

	protected View headerView;
	protected int headerHeight;
	/** Height of the part of the header that can scroll away. */
	protected int flexibleSpaceHeight;
	/** The farthest (negative) translation of the header. */
	protected int minHeaderTranslation;
	protected int tabCount;
	protected ViewPager tabPager;
	protected ScrollTabPagerAdapter tabPagerAdapter;

	protected abstract void initDimensions();

	protected abstract void setupPager();

	/** Moves the header for a list scrolled by scrollY px. */
	protected abstract void translateHeader(int scrollY);

	protected ViewPager getTabPager() {
		return tabPager;
	}

	protected ViewPager.OnPageChangeListener getPageChangeListener() {
		return new ParallaxPageChangeListener(tabPager, tabPagerAdapter, headerView, null);
	}

	@Override
	public void onListViewScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
		View first = view.getChildAt(0);
		if (first == null || getTabPager().getCurrentItem() != pagePosition)
			return;
		// Rows are taken to be as tall as the first one shown; row 0 is the header spacer.
		int scrollY = -first.getTop();
		if (firstVisibleItem >= 1)
			scrollY += headerHeight + (firstVisibleItem - 1) * first.getHeight();
		translateHeader(scrollY);
	}

	/** The activity's header is not a list. */
	@Override
	public void adjustScroll(int scrollHeight) {
	}
}
