package com.evratro;

import android.app.Activity;
import android.view.View;

import com.base.fragment.BaseListFragment;
import com.scrolltab.holder.ScrollTabHolder;

/**
 * List tab of HotelListView. The subclass keeps its root view in view and sets its own scroll
 * listener, which reports to listScrollListener.
 */
public abstract class BaseFragment2 extends BaseListFragment {

	protected View view;
	protected ScrollTabHolder listScrollListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listScrollListener = scrollTabHolder;
	}

	@Override
	public void onDetach() {
		listScrollListener = null;
		super.onDetach();
	}
}
