/*
 * Root settings screen that shows a summary row for alarms, currency, storage size, app version
 * and GPS consent, plus seven buttons that each push a sub-screen. Each button builds its
 * fragment, hands it this fragment's parentViewID, and replaces that container in a back-stacked
 * transaction, so back returns here. onResume resets the title and calls updateSummary, which
 * rereads the "cache" preferences, the files directory and AppCenter values, so changes made in a
 * sub-screen appear after it is popped. updateSummary also re-registers the button listeners and
 * shows the member cancel box only for logged-in users.
 */
package com.evratro.servicecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import com.evratro.AppCenter;
import com.evratro.BaseFragment;
import com.evratro.R;
import com.evratro.util.AppHelper;
import com.google.android.gms.analytics.Tracker;

public class SettingRootFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Summary views filled by updateSummary; they are assigned in setupViews, which must run
	 * before any summary update.
	 */
	TextView alarmText;
	TextView currencyText;
	TextView storageText;
	TextView versionText;
	TextView gpsText;
	
	/**
	 * Each id here gets this fragment as its click listener in updateSummary, and onClick needs a
	 * matching branch for the button to do anything.
	 */
	int[] buttonIds = {
			R.id.servicecenter_setting_root_btn1,
			R.id.servicecenter_setting_root_btn2,
			R.id.servicecenter_setting_root_btn3,
			R.id.servicecenter_setting_root_btn4,
			R.id.servicecenter_setting_root_btn5,
			R.id.servicecenter_setting_root_btn6,
			R.id.servicecenter_setting_root_btn7
	};
	
	@Override
	public void onClick(View view) {
		// Branches differ only in the fragment class they create; an id with no branch does
		// nothing.
		if(view.getId() == R.id.servicecenter_setting_root_btn1) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			AlarmSettingFragment f = new AlarmSettingFragment();
			// Passing the container id lets the sub-screen push further screens into the same
			// container.
			f.parentViewID = this.parentViewID;
			// Arguments are the enter, exit, pop-enter and pop-exit animations, so the last two
			// play when back pops the sub-screen.
			transaction.setCustomAnimations(R.anim.pushview, R.anim.pushedview, R.anim.popedview, R.anim.popview);
			transaction.replace(this.parentViewID, f);
			// Unnamed back stack entry; popping it restores this fragment in the container.
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else if(view.getId() == R.id.servicecenter_setting_root_btn2) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			CurrencyFragment f = new CurrencyFragment();
			f.parentViewID = this.parentViewID;
			transaction.setCustomAnimations(R.anim.pushview, R.anim.pushedview, R.anim.popedview, R.anim.popview);
			transaction.replace(this.parentViewID, f);
			transaction.addToBackStack(null);
			transaction.commit();			
		}
		else if(view.getId() == R.id.servicecenter_setting_root_btn3) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			StorageSettingFragment f = new StorageSettingFragment();
			f.parentViewID = this.parentViewID;
			transaction.setCustomAnimations(R.anim.pushview, R.anim.pushedview, R.anim.popedview, R.anim.popview);
			transaction.replace(this.parentViewID, f);
			transaction.addToBackStack(null);
			transaction.commit();			
		}
		else if(view.getId() == R.id.servicecenter_setting_root_btn4) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			PolicyFragment f = new PolicyFragment();
			f.parentViewID = this.parentViewID;
			transaction.setCustomAnimations(R.anim.pushview, R.anim.pushedview, R.anim.popedview, R.anim.popview);
			transaction.replace(this.parentViewID, f);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else if(view.getId() == R.id.servicecenter_setting_root_btn5) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			AppVersionFragment f = new AppVersionFragment();
			f.parentViewID = this.parentViewID;
			transaction.setCustomAnimations(R.anim.pushview, R.anim.pushedview, R.anim.popedview, R.anim.popview);
			transaction.replace(this.parentViewID, f);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else if(view.getId() == R.id.servicecenter_setting_root_btn6) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			GpsSettingFragment f = new GpsSettingFragment();
			f.parentViewID = this.parentViewID;
			transaction.setCustomAnimations(R.anim.pushview, R.anim.pushedview, R.anim.popedview, R.anim.popview);
			transaction.replace(this.parentViewID, f);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else if(view.getId() == R.id.servicecenter_setting_root_btn7) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			MemberCancelFragment f = new MemberCancelFragment();
			f.parentViewID = this.parentViewID;
			transaction.setCustomAnimations(R.anim.pushview, R.anim.pushedview, R.anim.popedview, R.anim.popview);
			transaction.replace(this.parentViewID, f);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the cached view as in the sub-screens, so setupViews runs only for the first
		// inflation.
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null && parent != container) {
	            parent.removeView(view);
	        }
	    }
	    else {
	        // Inflate the layout for this fragment
	        view = inflater.inflate(R.layout.servicecenter_setting_root, null);
	        setupViews();
	    }
        return view;
	}
	
	@Override
	public void onResume() {
		((ServiceCenter_Setting)getActivity()).replaceTitleWithText(R.string.setting);
		
		// Needs the text views that setupViews assigns; on first display the summary is filled
		// twice, once from setupViews and once here.
		updateSummary();
		
		super.onResume();
	}
	
	/**
	 * Caches the five summary views and applies the font to them and the seven labels, then fills
	 * the summary once.
	 */
	void setupViews() {
		Tracker t = AppCenter.getTracker(this.getActivity());
        t.setScreenName("setting_root");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        t.enableExceptionReporting(true);
		
		alarmText = (TextView)view.findViewById(R.id.servicecenter_setting_alarm);
		currencyText = (TextView)view.findViewById(R.id.servicecenter_setting_currency);
		storageText = (TextView)view.findViewById(R.id.servicecenter_setting_storage);		
		versionText = (TextView)view.findViewById(R.id.servicecenter_setting_version);	
		gpsText = (TextView)view.findViewById(R.id.servicecenter_setting_gps);
		
		alarmText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		currencyText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		storageText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		versionText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		gpsText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		
		((TextView)view.findViewById(R.id.textView1)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView)view.findViewById(R.id.textView2)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView)view.findViewById(R.id.textView3)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView)view.findViewById(R.id.textView4)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView)view.findViewById(R.id.textView5)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView)view.findViewById(R.id.textView6)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView)view.findViewById(R.id.textView7)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		
		updateSummary();
	}
	
	void updateSummary() {
		SharedPreferences sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
		// Alarms default to on and GPS consent to off when their keys are absent.
		boolean enable = sp.getBoolean("alarm_enable", true);
		String currency = AppHelper.getCurrency(getActivity());
		// Only top-level entries of the files directory are summed, in bytes.
		File[] files = getActivity().getFilesDir().listFiles();
		long dataSize = 0;
		for(int i=0; i<files.length; i++) {
			dataSize += files[i].length();
		}
		boolean gpsAgree = sp.getBoolean("gps_agree", false);
		
		if(enable) {
			alarmText.setText(R.string.on);
			alarmText.setTextColor(Color.BLUE);
		}
		else {
			alarmText.setText(R.string.off);
			alarmText.setTextColor(Color.RED);
		}
		
		currencyText.setText(currency);
		// Decimal megabytes: 1,234,567 bytes is shown as "1.23Mb"; String.format uses the default
		// locale, so the decimal separator can differ.
		float mb = (float)dataSize/1000000;
		storageText.setText(String.format("%.2fMb", mb));
		
		versionText.setText(AppCenter.defaultCenter().appVersion);
		
		// Same on/off wording and colours as the alarm row: blue for on, red for off.
		if(gpsAgree) {
			gpsText.setText(R.string.on);
			gpsText.setTextColor(Color.BLUE);
		}
		else {
			gpsText.setText(R.string.off);
			gpsText.setTextColor(Color.RED);
		}		
		
		// setOnClickListener replaces any earlier listener, so repeating this on each resume does
		// not stack handlers.
		for(int buttonId: buttonIds) {
			((Button)view.findViewById(buttonId)).setOnClickListener(this);
		}
		
		// The check reruns on each resume, so the cancel box hides as soon as the user is no
		// longer logged in.
		if(AppHelper.isLogin(getActivity())) {
			((RelativeLayout)view.findViewById(R.id.member_cancel_box)).setVisibility(View.VISIBLE);
		}
		else {
			((RelativeLayout)view.findViewById(R.id.member_cancel_box)).setVisibility(View.GONE);
		}
	}
}
