package com.scroll.tab;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.scrolltab.holder.ScrollTabHolder;

/**
 * Pager adapter of list tabs under a header that follows the list. It keeps each page's tab so
 * that a page change can bring that tab's list in step with the header.
 */
public abstract class ScrollTabPagerAdapter extends FragmentPagerAdapter {

	private final int count;
	private final SparseArray<ScrollTabHolder> holders = new SparseArray<ScrollTabHolder>();

	public ScrollTabPagerAdapter(FragmentManager fm, int count) {
		super(fm);
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		holders.put(position, (ScrollTabHolder) item);
		return item;
	}

	public ScrollTabHolder getHolder(int position) {
		return holders.get(position);
	}
}
