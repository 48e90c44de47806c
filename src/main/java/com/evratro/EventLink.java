/*
 * Opens the URL passed as the "event_url" extra in an in-app web view with back, forward and
 * refresh buttons, a loading spinner and a close button. LinkWebViewClient shows the spinner while
 * a page loads and, once the page is done, hides it and enables the back and forward buttons
 * according to the web history. ChromeClient turns page JavaScript alert and confirm calls into
 * native dialogs. The back key walks back through the web history before it closes the screen.
 */
package com.evratro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class EventLink extends Activity{
    
    ProgressBar spinner;
    WebView webView;
    
    ImageButton backButton, forwardButton, refreshButton;
    
    String eventUrl;
    
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otalink);
        
        findViewById(R.id.otalink_close_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        backButton = (ImageButton)findViewById(R.id.otalink_back);
        // The tags 1, 2 and 3 let one shared listener tell the three buttons apart.
        backButton.setTag("1");
        forwardButton = (ImageButton)findViewById(R.id.otalink_forward);
        forwardButton.setTag("2");
        refreshButton = (ImageButton)findViewById(R.id.otalink_refresh);
        refreshButton.setTag("3");
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Parses the tag set above; back, forward and reload act on the current web view
                // history.
                int num = Integer.parseInt(v.getTag().toString());
                
                if(num == 1) {
                    webView.goBack();
                } else
                if(num == 2) {
                    webView.goForward();
                } else
                if(num == 3) {
                    webView.reload();
                }
            }
            
        };
        
        backButton.setOnClickListener(clickListener);
        forwardButton.setOnClickListener(clickListener);
        refreshButton.setOnClickListener(clickListener);
        
        spinner = (ProgressBar) findViewById (R.id.otalink_spinner);
        webView = (WebView)findViewById(R.id.otalink_webview);
        
        // The client reads the spinner from its field on every page event, so it is given the
        // spinner before loadUrl starts the first load.
        LinkWebViewClient webViewClient = new LinkWebViewClient();
        webViewClient.spinner = spinner;
        webViewClient.context = this;
        webView.setWebViewClient(webViewClient);
        
        WebSettings webSettings = webView.getSettings();
        
        ChromeClient chromeClient = new ChromeClient();
        
        webView.setWebChromeClient(chromeClient);
        webView.requestFocus();
        
        webSettings.setAllowFileAccess( true );
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // With multiple windows off, links that ask for a new window load in this same view.
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        webView.setHorizontalScrollBarEnabled( false );
        webView.setVerticalScrollBarEnabled( false );
        
        eventUrl = getIntent().getStringExtra("event_url");
        webView.loadUrl(eventUrl);
        
    }
    
    public class ChromeClient extends WebChromeClient {
        
        @Override
        public void onCloseWindow(WebView window) {
            // Hides the closed window and detaches it from the web view.
            window.setVisibility(View.GONE);
            webView.removeView(window);
        }
        
        /**
         * Returning true tells the web view the dialog is handled; the page's script stays paused
         * until result is confirmed, so both the OK button and cancelling the dialog confirm it.
         */
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(EventLink.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.confirm();
                }
            })
            .create()
            .show();

            return true;
        };
        
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
        		final JsResult result) {
        	// OK confirms, so the page's confirm() returns true; Cancel or dismissing the dialog
        	// cancels, so it returns false.
        	new AlertDialog.Builder(EventLink.this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok,
        			new AlertDialog.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					result.confirm();
        				}
        			})
        			.setNegativeButton(android.R.string.cancel,
        					new AlertDialog.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					result.cancel();
        				}
        			})
        			.setOnCancelListener(new DialogInterface.OnCancelListener() {
        				public void onCancel(DialogInterface dialog) {
        					result.cancel();
        				}
        			})
        			.create()
        			.show();
        	return true;
        }
        
    };
    
    @Override
    public void onBackPressed() {
        // Walks back through web history first and closes the screen only when there is no earlier
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
    
    private class LinkWebViewClient extends WebViewClient {
        
        ProgressBar spinner;
        Context context;
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Keeps the default handling, so links load inside this web view.
            return super.shouldOverrideUrlLoading(view, request);
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the spinner at the start of every page load, including redirects and reloads.
            spinner.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
        
        public void onPageFinished(WebView view, String url) {
            // INVISIBLE hides the spinner but keeps its space in the layout.
            spinner.setVisibility(View.INVISIBLE);
            
            // Back and forward are enabled only when the web view has history in that direction,
            // checked after each finished page.
            if ( view.canGoBack() ) {
                backButton.setEnabled(true);
            } else {
                backButton.setEnabled(false);
            }
            
            if ( view.canGoForward() ) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }
            super.onPageFinished(view, url);
        }
        
    }
    
}
