/*
 * Settings screen that hosts a SettingRootFragment in fragment_setting_content and logs a screen
 * view when created. Deeper pages are fragments on the back stack: onBackPressed pops one entry or
 * finishes the activity when the stack is empty, and popToRoot clears the whole stack. The nav bar
 * uses two stacked TextViews, and replaceTitleWithText slides the old title out of one while the
 * new title slides into the other.
 */
package com.evratro.servicecenter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.uikit.BaseActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ServiceCenter_Setting extends BaseActivity {
    SettingRootFragment settingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicecenter_setting);

        // The screen name is set before the hit is built, so the screen view carries it.
        Tracker t = AppCenter.getTracker(this);
        t.setScreenName("setting_view");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Enable automatic exception reporting.
        t.enableExceptionReporting(true);

        //Create fragment
        settingFragment = new SettingRootFragment();
        // The fragment receives the same container id that the transaction below replaces.
        settingFragment.parentViewID = R.id.fragment_setting_content;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The root fragment is not added to the back stack, so a back stack count of 0 means the
        // root page is showing.
        transaction.replace(R.id.fragment_setting_content, settingFragment);
        transaction.commit();

        //폰트
        ((TextView)findViewById(R.id.setting_nav_title1)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView)findViewById(R.id.setting_nav_title2)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * The count is read once because popBackStack only queues a pop, so the entry count would not
     * drop inside the loop; one pop is queued per entry.
     */
    public void popToRoot() {
        FragmentManager fm = getSupportFragmentManager();
        int fmStackCount = fm.getBackStackEntryCount();
        while (fmStackCount > 0) {
            fm.popBackStack();
            fmStackCount -= 1;
        }
    }

    public void replaceTitleWithText(final int titleStringResourceID) {
        // Returning to the root "setting" title gives -1 and any other title gives +1. For
        // example, with dpi 3 the offset is 90 px: going forward the old title moves 0→-90 and the
        // new one comes in from +90; going back the signs flip.
        final int dir = (titleStringResourceID == R.string.setting) ? -1 : 1;

        //기존 title을 밀어내며 사라지게 함
        AnimationSet as = new AnimationSet(true);
        as.setFillEnabled(false);
        as.setInterpolator(new AccelerateDecelerateInterpolator());

        TranslateAnimation translateAnimation = new TranslateAnimation(0, -dir * (int) (30f * AppCenter.defaultCenter().dpi), 0, 0);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
        translateAnimation.setDuration(350);
        alphaAnimation.setDuration(350);
        as.addAnimation(translateAnimation);
        as.addAnimation(alphaAnimation);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((TextView)findViewById(R.id.setting_nav_title1)).setText(titleStringResourceID);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        //new title 설정.
        ((TextView) findViewById(R.id.setting_nav_title2)).setText(titleStringResourceID);
        //animation

        AnimationSet as2 = new AnimationSet(true);
        as2.setFillEnabled(false);
        as2.setInterpolator(new AccelerateDecelerateInterpolator());

        TranslateAnimation translateAnimation2 = new TranslateAnimation(dir * (int) (30f * AppCenter.defaultCenter().dpi), 0, 0, 0f);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0f, 1.0f);
        translateAnimation2.setDuration(350);
        alphaAnimation2.setDuration(350);
        as2.addAnimation(translateAnimation2);
        as2.addAnimation(alphaAnimation2);
        as2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ((TextView) findViewById(R.id.setting_nav_title2)).startAnimation(as2);
        ((TextView) findViewById(R.id.setting_nav_title1)).startAnimation(as);
    }

    /////BACK///////////////////////////////////////////////////////////////
    public void finishSetting(){
        // Plays the pop animation pair as the activity closes.
        this.finish();
        overridePendingTransition(R.anim.popedview, R.anim.popview);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // An empty stack means the root page is showing, so back leaves Settings; otherwise it
        // returns one page.
        if (fm.getBackStackEntryCount() == 0)
            finishSetting();
        else
            fm.popBackStack();
    }
}
