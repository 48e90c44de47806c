/*
 * Customer-service menu screen with five buttons: a contact form, the FAQ and notice pages in an
 * in-app web view, a messenger channel link, and a phone call to the service centre. onCreate
 * inflates the layout, and bindViews sets fonts and makes this activity the click listener for
 * every button. onClick routes each press by view id and then sends an analytics event when a
 * label was chosen. A call goes through dialCustomerCenter, which on API 23+ may request
 * CALL_PHONE with request code 1000; onRequestPermissionsResult then places the call once it is
 * granted.
 */
package com.evratro.servicecenter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evratro.EvratroWebview;
import com.evratro.AppCenter;
import com.evratro.ContactUs;
import com.evratro.R;
import com.evratro.uikit.BaseActivity;
import com.evratro.util.AppHelper;
import com.google.android.gms.analytics.HitBuilders;

public class ServiceCenter_Customer_Root extends BaseActivity implements View.OnClickListener{

    /**
     * Each id must exist in the inflated layout, because findViewById returns null for an unknown
     * id and the cast call would then throw.
     */
    int[] titleIds =    new int[]{ R.id.servicecenter_customer_root_title1, R.id.servicecenter_customer_root_title2,
                                   R.id.servicecenter_customer_root_title3, R.id.servicecenter_customer_root_title4, R.id.servicecenter_customer_root_title5};
    /**
     * Index order matches the branches in onClick, btn1 through btn5.
     */
    int[] buttonIds =   new int[]{ R.id.servicecenter_customer_root_btn1,       R.id.servicecenter_customer_root_btn2,
                                   R.id.servicecenter_customer_root_btn3,       R.id.servicecenter_customer_root_btn4,      R.id.servicecenter_customer_root_btn5 };

    /**
     * Must run after setContentView, since the lookups need the inflated views.
     */
    void bindViews(){
        for (int titleID : titleIds){
            TextView tv = (TextView)findViewById(titleID);
            // The font asset is loaded again for each of the five titles.
            tv.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        }
        for (int btnID : buttonIds){
            ((Button)findViewById(btnID)).setOnClickListener(this);
        }

    }

    /**
     * Plays the pop animation pair, the reverse of the push pair used when this screen opens
     * others.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.popedview, R.anim.popview);
    }

    @Override
    public void onClick(View v) {
        // Stays null for btn5 and for any other id, so pressing the call button sends no analytics
        // event.
        String trackingLabel = null;

        if (v.getId() == R.id.servicecenter_customer_root_btn1) {
            trackingLabel = "sidemenu - contact us";
            Intent intent = new Intent(this, ContactUs.class);
            startActivity(intent);
            overridePendingTransition(R.anim.pushview, R.anim.pushedview);
        } else if (v.getId() == R.id.servicecenter_customer_root_btn2) {
            Intent intent = new Intent(this, EvratroWebview.class);
            intent.putExtra("title", getResources().getString(R.string.faq));
            // The URL is looked up by key in the shared url_info map held by AppCenter.
            intent.putExtra("req_url", AppCenter.defaultCenter().url_info.get("faq"));
            intent.putExtra("shouldNotAddParams", true);
            startActivity(intent);
            overridePendingTransition(R.anim.pushview, R.anim.pushedview);
            trackingLabel = "sidemenu - faq";
        } else if (v.getId() == R.id.servicecenter_customer_root_btn3) {
            Intent intent = new Intent(this, EvratroWebview.class);
            intent.putExtra("title", getResources().getString(R.string.notice));
            intent.putExtra("req_url", AppCenter.defaultCenter().url_info.get("notice"));
            intent.putExtra("shouldNotAddParams", true);
            startActivity(intent);
            overridePendingTransition(R.anim.pushview, R.anim.pushedview);
            trackingLabel = "sidemenu - notice";
        } else if (v.getId() == R.id.servicecenter_customer_root_btn4) {
            // The label is set before the launch, so the event is still sent when starting the
            // activity throws.
            try {
                trackingLabel = "sidemenu - kakaotalk";
                //카카오플러스 친구추가 링크
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kakaoplus://plusfriend/friend/@example_channel"));
                // Passing our package name as the application id lets a browser reuse one window
                // for this app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                startActivity(intent);
            } catch (Throwable e){
                // Any failure to launch, such as no app handling the link scheme, ends in an alert
                // that the messenger app is missing.
                AppHelper.showAlertWithMessage(this, "카카오톡이 설치되지 않았습니다");

            }
        } else if (v.getId() == R.id.servicecenter_customer_root_btn5) {
            dialCustomerCenter();
        }
        // Sends one UI_ACTION / BUTTON_PRESS event per tracked press, with the label chosen above.
        if (trackingLabel != null) {
            AppCenter.getTracker(this)
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("UI_ACTION")
                            .setAction("BUTTON_PRESS")
                            .setLabel(trackingLabel)
                            .build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicecenter_cusromer_root);

        bindViews();
    }

    /**
     * ACTION_CALL dials without a confirmation screen, so on API 23+ it is started only once
     * CALL_PHONE is granted.
     */
    private void dialCustomerCenter() {

        // Runtime permissions exist only from API 23; on lower versions the permission is granted
        // at install and the call starts directly.
        if( android.os.Build.VERSION.SDK_INT >= 23 ){
            //permission 체크
            if (this.checkSelfPermission("android.permission.CALL_PHONE") == PackageManager.PERMISSION_DENIED){
                //권한 요청 전에 설명 팝업
                if(this.shouldShowRequestPermissionRationale("android.permission.CALL_PHONE")){
                    // The rationale is shown only after an earlier denial; "yes" asks again, and
                    // "no" closes the dialog without calling.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.alerttitle))
                            .setMessage(getString(R.string.alert_call_phone))
                            .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // Repeats the SDK check because Activity.requestPermissions
                                    // exists only from API 23.
                                    if( android.os.Build.VERSION.SDK_INT >= 23 ) {
                                        requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 1000);
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {

                                }
                            })
                            .create()
                            .show();
                }
                else{
                    // Reached on the first request and after "don't ask again"; in the latter case
                    // the system denies at once and the result handler shows the not-granted
                    // alert.
                    requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 1000);
                }
            }else{
                // Permission already held, so the call starts immediately.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:02-555-0100")));
            }

        }else {
            //하위 타깃 버전.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:02-555-0100")));
        }

    }

    /**
     * Completes the call started in dialCustomerCenter; only request code 1000 is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The permission is checked again before startActivity, because ACTION_CALL
                    // without CALL_PHONE throws a SecurityException.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02-555-0100"));

                    // permission was granted, do the phone call task
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        startActivity(intent);
                    }
                } else {
                    // Covers both denial and a cancelled request with empty result arrays; the
                    // alert has no buttons and is closed by back or an outside touch.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.alerttitle))
                            .setMessage(getString(R.string.permission_not_granted))
                            .create()
                            .show();

                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        // Visibility is decided on every resume, so rows 4 and 5 (messenger and phone) show only
        // when the locale string resource is "ko".
        if(!getString(R.string.locale).equals("ko")) {
            ((RelativeLayout) findViewById(R.id.servicecenter_customer_root_box4)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.servicecenter_customer_root_box5)).setVisibility(View.GONE);
        }
        else{
            ((RelativeLayout) findViewById(R.id.servicecenter_customer_root_box4)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.servicecenter_customer_root_box5)).setVisibility(View.VISIBLE);
        }
            super.onResume();
    }
}
