/*
 * Shows a GPS consent toggle whose selected state mirrors the "gps_agree" boolean in the "cache"
 * shared preferences, which defaults to false when the key is absent. onCreateView inflates the
 * layout only while the inherited view field is null, then runs setupViews, which sends the
 * analytics screen hit, sets the title and fonts, syncs the toggle from the preference and
 * installs its listener. Later calls only detach and reuse the cached view. Each tap on the toggle
 * flips it and commits the new value, which SettingRootFragment reads back when it refreshes its
 * summary.
 */
package com.evratro.servicecenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.BaseFragment;
import com.google.android.gms.analytics.Tracker;

public class GpsSettingFragment extends BaseFragment implements View.OnClickListener {
	
	@Override
	public void onClick(View v) {
		// Deletes every top-level entry of the app's files directory before sizing it.
		File []files = getActivity().getFilesDir().listFiles();
		for(int i=0; i<files.length; i++) {
			files[i].delete();
		}
		
		long dataSize = 0;
		// Lengths are read after deletion, and File.length returns 0 for a file that no longer
		// exists, so removed files add nothing to the total.
		for(int i=0; i<files.length; i++) {
			dataSize += files[i].length();
		}
		// Decimal megabytes: 2,500,000 bytes is shown as "2.50Mb".
		float mb = (float)dataSize/1000000;
		((TextView)view.findViewById(R.id.servicecenter_setting_storage_size)).setText(String.format("%.2fMb", mb));
	}

	private void setupViews() {
		Tracker t = AppCenter.getTracker(this.getActivity());
        t.setScreenName("setting_gps");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        t.enableExceptionReporting(true);

		((ServiceCenter_Setting)getActivity()).replaceTitleWithText(R.string.setting_title_gps);
		((TextView)view.findViewById(R.id.textView1)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView)view.findViewById(R.id.textView2)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		
		SharedPreferences sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
		boolean agree = sp.getBoolean("gps_agree", false);
		if(agree) {
			((ImageButton)view.findViewById(R.id.setting_gps_checkbox)).setSelected(true);
		}
		else {
			((ImageButton)view.findViewById(R.id.setting_gps_checkbox)).setSelected(false);			
		}		
		((ImageButton)view.findViewById(R.id.setting_gps_checkbox)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flip first, then store the new selected state, so the stored preference matches
				// what the button shows.
				v.setSelected(!v.isSelected());
				SharedPreferences sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("gps_agree", v.isSelected());
				// commit writes synchronously, so the value is already stored when
				// SettingRootFragment rereads it in onResume.
				editor.commit();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps the first inflated view across calls; removing it from a stale parent avoids
		// adding a view that already has a parent to the new container.
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null && parent != container) {
	            parent.removeView(view);
	        }
	    }
	    else {
	        // Inflate the layout for this fragment
	        view = inflater.inflate(R.layout.servicecenter_setting_gps, null);
	        setupViews();
	    }
        return view;
	}
}
