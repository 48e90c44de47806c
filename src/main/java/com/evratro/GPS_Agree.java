/*
 * Shows a location-consent web page and records the user's answer. onCreate loads the page into a
 * WebView whose URL is the "gps_agree" entry of AppCenter's url_info with the user id and token
 * appended. ProgressWebViewClient shows the spinner while a page loads, and WebChromeHandler turns
 * the page's JavaScript alert and confirm calls into native dialogs. Agree stores "gps_agree" =
 * true in the "cache" preferences and returns result code 100. Disagree closes the screen without
 * setting a result.
 */
package com.evratro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.evratro.util.AppHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GPS_Agree extends Activity {
    ProgressBar progressBar;
    WebView webView;
    Button disagreeButton;
    Button agreeButton;

    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_agree);

        Tracker mTracker;
        // One screen-view hit is sent for each creation of this activity, and exception reporting
        // is switched on for the same tracker.
        mTracker = AppCenter.getTracker(this);
        mTracker.setScreenName("gps_agree_view");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableExceptionReporting(true);

        progressBar = (ProgressBar)findViewById(R.id.otalink_spinner);
        webView = (WebView)findViewById(R.id.gps_agree_webview);

        // The spinner must be set on the client before loadUrl runs, because onPageStarted calls
        // progressBar directly and a null field would throw on the first load.
        ProgressWebViewClient webViewClient = new ProgressWebViewClient();
        webViewClient.progressBar = progressBar;
        webViewClient.context = this;

        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();
        WebChromeHandler webChromeClient = new WebChromeHandler();
        webView.setWebChromeClient(webChromeClient);
        webView.requestFocus();

        // These settings come before loadUrl, so the first page already runs with JavaScript and
        // DOM storage.
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(false);
        settings.setDomStorageEnabled(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        disagreeButton = (Button)findViewById(R.id.btn_gps_disagree);
        agreeButton = (Button)findViewById(R.id.btn_gps_agree);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult is called here, so the caller gets Activity.RESULT_CANCELED instead
                // of 100.
                finish();
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes the flag asynchronously, so the activity finishes without waiting
                // for the disk write.
                SharedPreferences.Editor editor = getSharedPreferences("cache", MODE_MULTI_PROCESS).edit();
                editor.putBoolean("gps_agree", true);
                editor.apply();

                setResult(100);
                finish();
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
            }
        });

        // The parameters are joined with '&', so the stored entry is expected to already hold a
        // query string, as in "P?a=1" becoming "P?a=1&user_id=U&token=T".
        url = String.format("%s&user_id=%s&token=%s",
                AppCenter.defaultCenter().url_info.get("gps_agree"),
                AppHelper.getUserId(this),
                AppHelper.getUserToken(this));

        webView.loadUrl(url);
    }

    /**
     * Returning true from the dialog callbacks tells the WebView the page is handled here. Each
     * dialog path then calls confirm or cancel on the JsResult, and the page's script waits until
     * one of them is called.
     */
    public class WebChromeHandler extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            // The closed window is hidden and then detached from this activity's webView.
            window.setVisibility(View.GONE);
            webView.removeView(window);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            new AlertDialog.Builder(GPS_Agree.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            result.confirm();
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // An alert has only one outcome, so dismissing it with back or an
                            // outside tap also confirms.
                            result.confirm();
                        }
                    })
                    .create().show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(GPS_Agree.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the confirm answers it as Cancel.
                            result.cancel();
                        }
                    })
                    .create().show();
            return true;
        }
    }


    /**
     * The spinner is visible from page start until page finish, including pages reached through
     * links.
     */
    private class ProgressWebViewClient extends WebViewClient {
        Context context;
        ProgressBar progressBar;

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The default implementation returns false, so the WebView loads every navigation
            // itself.
            return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
