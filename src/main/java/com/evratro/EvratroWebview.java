/*
 * Generic web screen. It sets the navigation title from the "title" extra and loads the "req_url"
 * extra in a WebView with JavaScript, DOM storage and zoom turned on. The progress bar is hidden
 * once a page finishes loading. The loaded address always gets user_id and token query parameters.
 * It also gets device_kind and app_version unless the "shouldNotAddParams" extra is true.
 */
package com.evratro;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evratro.util.AppHelper;

/**
 * 공통으로 사용할 웹뷰 클래스
 */
public class EvratroWebview extends Activity {
    WebView webView;
    ProgressBar progressBar;

    /**
     * 초기 view설정
     */
    void initViews() {
        ((TextView) findViewById(R.id.nav_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.nav_title)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = ((WebView) findViewById(R.id.webview));
        ProgressWebViewClient progressWebViewClient = new ProgressWebViewClient();
        // Assigned before the client is installed, because onPageFinished uses this field without
        // a null check.
        progressWebViewClient.progressBar = progressBar;
        webView.setWebViewClient(progressWebViewClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // The req_url extra must be present, since a null value fails on the contains call below.
        String reqUrl = getIntent().getStringExtra("req_url");
        // The separator depends on whether the address already has a query. An address without '?'
        // gets '?user_id=...&token=...', and one with a query gets '&user_id=...'. user_id is
        // empty when the user is not logged in.
        reqUrl = String.format("%s%suser_id=%s&token=%s", reqUrl, reqUrl.contains("?") ? "&" : "?", AppHelper.isLogin(this) ? AppHelper.getUserId(this) : "", AppCenter.defaultCenter().deviceToken);
        if (getIntent().getBooleanExtra("shouldNotAddParams", false)) {
            webView.loadUrl(reqUrl);
        } else {
            // After the format call above, the address always contains '?', so this line always
            // adds '&'.
            reqUrl += reqUrl.contains("?") ? "&" : "?";
            reqUrl += "device_kind=D02&app_version=" + AppCenter.defaultCenter().appVersion;
            webView.loadUrl(reqUrl);
        }
    }

    /**
     * navigation의 back 버튼 클릭 이벤트
     */
    public void backAction(View view) {
        // Finishes without the transition animation that onBackPressed sets.
        finish();
    }

    /**
     * 뒤로가기 시 화면 전환 애니메이션과 함께 종료
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.popedview, R.anim.popview);
    }

    /**
     * 페이지 로딩이 끝나면 progressBar를 숨기는 webview client
     */
    class ProgressWebViewClient extends WebViewClient {
        ProgressBar progressBar;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
            super.onPageFinished(view, url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allstaywebview);
        initViews();
    }
}
