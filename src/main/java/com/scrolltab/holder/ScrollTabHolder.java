package com.scrolltab.holder;

import android.widget.AbsListView;

/**
 * Link between a screen whose header follows the list of the tab on show and the list tabs of
 * its pager.
 */
public interface ScrollTabHolder {

	/**
	 * Scrolls a list so that its first row under the header spacer starts scrollHeight px from the
	 * top, where the visible part of the header ends.
	 */
	void adjustScroll(int scrollHeight);

	/**
	 * A tab's list was scrolled; pagePosition is that tab's page.
	 */
	void onListViewScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);
}
