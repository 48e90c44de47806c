/*
 * Shows a pushed notification's title and message on a screen that can appear over the lock screen
 * and turn the display on. The text arrives URL-encoded inside the "extra" bundle and is decoded
 * before display. The close button starts MainActivity with that same bundle and finishes this
 * screen.
 */
package com.evratro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GCM_Activity extends Activity{
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.gcm_activity);
        
        ((TextView)findViewById(R.id.textView11)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf"));
        ((TextView)findViewById(R.id.message)).setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
        ((Button)findViewById(R.id.close_btn)).setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
        
        // Lets this screen appear over the keyguard, dismiss it and wake the display when
        // launched.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        // Title and body arrive URL-encoded in the "extra" bundle under "title" and "message". UTF-8
        // is always supported, so the catch is not reached in practice.
        final Bundle extras = getIntent().getBundleExtra("extra");
        String msg = "";
        String title = "";
        
        try {
            // The title falls back to "" when absent, but the message has no fallback. Decoding
            // turns "+" into a space, so "Hello%20World+2" becomes "Hello World 2".
            msg = URLDecoder.decode(extras.getString("message"), "UTF-8");
            title = URLDecoder.decode(extras.getString("title", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        ((TextView)findViewById(R.id.textView11)).setText(title);
        ((TextView)findViewById(R.id.message)).setText(msg);
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mainIntent = new Intent(GCM_Activity.this, MainActivity.class);
                // Forwards the whole original bundle so MainActivity receives the same
                // notification data.
                mainIntent.putExtra("extra", extras);
                startActivity(mainIntent);
                finish();
            }
        });
        
    }
}
