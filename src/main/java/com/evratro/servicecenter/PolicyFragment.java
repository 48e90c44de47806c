/*
 * Shows the policy page in a WebView, loading the URL stored under "policy" in AppCenter's
 * url_info map. onCreateView inflates the shared web view layout once and calls setupWebView,
 * which sends the analytics hit, sets the titles, hides the faq_nav bar and configures the
 * WebView. ProgressWebViewClient keeps every link inside the same WebView and hides the progress
 * bar when a page finishes loading.
 */
package com.evratro.servicecenter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.BaseFragment;
import com.google.android.gms.analytics.Tracker;

public class PolicyFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Assigned in setupWebView; the client keeps its own reference to the same progress bar.
	 */
	ProgressBar progressBar;
	WebView webView;
	
	@Override
	public void onClick(View v) {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null && parent != container) {
	            parent.removeView(view);
	        }
	    }
	    else {
	        // Inflate the layout for this fragment
	        view = inflater.inflate(R.layout.allstaywebview, null);
	        setupWebView();
	    }
        return view;
	}
	
	void setupWebView() {
		Tracker t = AppCenter.getTracker(this.getActivity());
        t.setScreenName("setting_policy");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        t.enableExceptionReporting(true);

		((TextView)view.findViewById(R.id.nav_title)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((ServiceCenter_Setting)getActivity()).replaceTitleWithText(R.string.setting_title_policy);
		((RelativeLayout)view.findViewById(R.id.faq_nav)).setVisibility(View.GONE);
		
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		webView = (WebView)view.findViewById(R.id.webview);
	    
	    ProgressWebViewClient client = new ProgressWebViewClient();
	    // Set before the client is attached, because onPageFinished dereferences this field.
	    client.progressBar = progressBar;
	    webView.setWebViewClient(client);
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setSupportMultipleWindows(true);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setSupportZoom(true);
	    webSettings.setUseWideViewPort(true);
	    webSettings.setLoadWithOverviewMode(true);
	    webView.setHorizontalScrollBarEnabled(false);
	    webView.setVerticalScrollBarEnabled(false);
	    webView.loadUrl(AppCenter.defaultCenter().url_info.get("policy"));
	}
	
	class ProgressWebViewClient extends WebViewClient {
		ProgressBar progressBar;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			webView.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView webView, String url) {
			// INVISIBLE keeps the bar's layout space, so the page does not shift when the bar
			// hides.
			this.progressBar.setVisibility(View.INVISIBLE);
			super.onPageFinished(webView, url);
		}
	}
}
