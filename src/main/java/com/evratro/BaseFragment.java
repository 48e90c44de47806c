/*
 * Registration with AppCenter spans exactly the attach-to-detach window, so observer callbacks
 * reach the fragment only while it has an activity. Subclasses share the view and parentViewID
 * fields and the isEmptyOrNull check.
 */
package com.evratro;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evratro.member.MemberCallbacks;

/**
 * Base fragment that observes AppCenter while attached; the listener callbacks are empty so
 * subclasses override only what they need.
 */
public class BaseFragment extends Fragment implements MemberCallbacks.AppStateListener {
	protected View view;
	public int parentViewID;

	@Override
	public void onAttach(Activity activity) {
		AppCenter.defaultCenter().registerObserver(this);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AppCenter.defaultCenter().removeObserver(this);
	}

	@Override
	public void didChangeInfomationWithViewType(String viewType) {

	}

	@Override
	public void didChanceBookingListStatus() {

	}

	@Override
	public void didChangeLoginStatus(boolean isLogin) {

	}

	@Override
	public void didFailedFindingLocationWithError(Error error) {

	}

	@Override
	public void didChangeLocation() {

	}

	@Override
	public void didClickActionBarButton(int index) {

	}

	/**
	 * The literal text "null" counts as missing too, so null, "" and "null" all give true, while "
	 * " gives false because it has length 1.
	 */
	public boolean isEmptyOrNull(String str) {
		if (str == null || str.length() == 0 || str.equals("null")) {
			return true;
		}
		return false;
	}
}
