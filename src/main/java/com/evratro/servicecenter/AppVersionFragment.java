/*
 * Shows the installed app version and, when the store version is newer, a button that opens the
 * store page. setupViews turns the store and local version strings from AppCenter into comparable
 * integers, compares them, and picks the message and the button's visibility. onClick is
 * registered only in the outdated case. onCreateView inflates and sets up once, then reuses the
 * cached view.
 */
package com.evratro.servicecenter;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.BaseFragment;
import com.google.android.gms.analytics.Tracker;

public class AppVersionFragment extends BaseFragment implements OnClickListener {

	private void setupViews() {
		// =======================================
		// 	Google Analytics
		// =======================================
		Tracker t = AppCenter.getTracker(getActivity());
		t.setScreenName("setting_appversion");
		t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		t.enableExceptionReporting(true);

		// The hosting activity must be a ServiceCenter_Setting, or this cast throws
		// ClassCastException.
		ServiceCenter_Setting titleBar = (ServiceCenter_Setting)getActivity();
		titleBar.replaceTitleWithText(R.string.setting_title_version);		
		
		((TextView) view.findViewById(R.id.appversion_btn)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView) view.findViewById(R.id.appversion_comment)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		
		// MARK: - 앱 버전 계산
		String _market_version = AppCenter.defaultCenter().appVersion_market;
		String _local_version = AppCenter.defaultCenter().appVersion;				
		
		String majorV, minorV, patchV;

		// Each version is turned into an int. Each of the three parts is zero-padded to two digits,
		// a missing third part counting as "00". For example, "1.2.3" gives "010203", which is
		// 10203, and "1.12" gives "011200", which is 11200.
		String[] versions = _market_version.split("\\.");
		// Each version needs at least two dot-separated parts. With only one part, versions[1]
		// throws ArrayIndexOutOfBoundsException, and a non-numeric part makes parseInt throw
		// NumberFormatException.
		majorV = versions[0].length() == 1 ? "0" + versions[0] : versions[0];
		minorV = versions[1].length() == 1 ? "0" + versions[1] : versions[1];
		patchV = (versions.length > 2 ? (versions[2].length() == 1 ? "0" + versions[2] : versions[2]) : "00");
		
		int market_version = Integer.parseInt(String.format("%s%s%s", majorV, minorV, patchV));
		
		versions = _local_version.split("\\.");
		majorV = versions[0].length() == 1 ? "0" + versions[0] : versions[0];
		minorV = versions[1].length() == 1 ? "0" + versions[1] : versions[1];
		patchV = (versions.length > 2 ? (versions[2].length() == 1 ? "0" + versions[2] : versions[2]) : "00");
		
		int local_version = Integer.parseInt(String.format("%s%s%s", majorV, minorV, patchV));
		
		
		// For example, local "1.2.10" gives 10210 and store "1.3" gives 10300, so the update
		// message with the store version and the button appear. An equal or newer local version
		// hides the button with INVISIBLE and attaches no listener.
		if (local_version >= market_version) {
			((TextView) view.findViewById(R.id.appversion_comment)).setText("V. " + _local_version + "\n" + getResources().getString(R.string.setting_version_comment2));
			((Button) view.findViewById(R.id.appversion_btn)).setVisibility(View.INVISIBLE);
		} else {
			((TextView) view.findViewById(R.id.appversion_comment)).setText("V. " + _local_version + "\n" + String.format(getResources().getString(R.string.setting_version_comment1), _market_version));
			((Button) view.findViewById(R.id.appversion_btn)).setVisibility(View.VISIBLE);
			((Button) view.findViewById(R.id.appversion_btn)).setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View arg0) {
		// AppCenter.market_url is opened with ACTION_VIEW, so whichever installed app handles that
		// URI shows the page.
		Uri uri = Uri.parse(AppCenter.market_url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reuses the cached view, detaching it from any other parent, and inflates and runs
		// setupViews only on the first call.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null && parent != container) 
				parent.removeView(view);			
		} else {
			view = inflater.inflate(R.layout.servicecenter_setting_appversion, null);
			setupViews();
		}
		
		return view;
	}	
	

}
