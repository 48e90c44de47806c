/*
 * The layout is inflated once and reused by later onCreateView calls, and setupViews runs only on
 * that first inflation. setupViews logs the screen view, sets the title, wires the button and
 * shows the size. A click deletes the direct entries of the files directory and then shows the new
 * size.
 */
package com.evratro.servicecenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.BaseFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows the size of the app's files, counted as the settings root counts them; the button deletes them.
 */
public class StorageSettingFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		File[] files = getActivity().getFilesDir().listFiles();
		for(int i=0; i<files.length; i++) {
			files[i].delete();
		}
		updateSize();
	}

	void updateSize() {
		File[] files = getActivity().getFilesDir().listFiles();
		long dataSize = 0;
		for(int i=0; i<files.length; i++) {
			dataSize += files[i].length();
		}
		// Decimal megabytes: 2,500,000 bytes gives 2.5, shown as "2.50Mb".
		float mb = (float)dataSize/1000000;
		((TextView)view.findViewById(R.id.servicecenter_setting_storage_size)).setText(String.format("%.2fMb", mb));
	}

	private void setupViews() {
		Tracker t = AppCenter.getTracker(this.getActivity());
        t.setScreenName("setting_storage");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        t.enableExceptionReporting(true);

		((ServiceCenter_Setting)getActivity()).replaceTitleWithText(R.string.setting_title_storage);
		((Button)view.findViewById(R.id.servicecenter_setting_storage_btn)).setOnClickListener(this);
		updateSize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The kept view may still belong to its old parent; it is removed from it so the framework
		// can attach it to container.
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null && parent != container) {
	            parent.removeView(view);
	        }
	    }
	    else {
	        // Inflate the layout for this fragment
	        view = inflater.inflate(R.layout.servicecenter_setting_storage, null);
	        setupViews();
	    }
        return view;
	}
}
