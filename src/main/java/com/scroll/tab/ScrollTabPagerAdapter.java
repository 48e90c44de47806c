package com.scroll.tab;

import android.support.v4.app.FragmentManager;

import com.b.a.b_2;

/**
 * Pager adapter of ScrollTabActivity's tabs.
 */
public abstract class ScrollTabPagerAdapter extends b_2 {

	public ScrollTabPagerAdapter(FragmentManager fm, int tabCount) {
		super(fm, tabCount);
	}
}
