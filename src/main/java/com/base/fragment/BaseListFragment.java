package com.base.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.ListView;

import com.scrolltab.holder.ScrollTabHolder;

/**
 * A list tab of a pager under a header that follows the list. Row 0 of listView is a spacer as tall
 * as the header. Scrolls are reported to the activity, which must be a ScrollTabHolder.
 */
public abstract class BaseListFragment extends Fragment implements ScrollTabHolder {

	protected ListView listView;
	/** This tab's page, from the "position" argument. */
	protected int position;
	protected ScrollTabHolder scrollTabHolder;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		scrollTabHolder = (ScrollTabHolder) activity;
	}

	@Override
	public void onDetach() {
		scrollTabHolder = null;
		super.onDetach();
	}

	protected void setupListView() {
		setupScrollListener();
	}

	protected void setupScrollListener() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrollTabHolder != null)
					scrollTabHolder.onListViewScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, position);
			}
		});
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		if (listView != null)
			listView.setSelectionFromTop(1, scrollHeight);
	}

	/** Only the activity moves the header. */
	@Override
	public void onListViewScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
	}
}
