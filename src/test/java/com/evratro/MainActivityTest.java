/*
 * Robolectric tests that launch MainActivity through the package's launch intent against the test
 * `server` and check the home screen. They cover the galleries filled from server data, the move
 * from logo to home when the server is down, the update dialog when the server reports a newer
 * version, and a stored member's login and side menu. They also check that a social sign-in
 * profile answering after the home was left does not overwrite stored login data. Results that
 * come from background work are reached by polling with `waitFor`.
 */
package com.evratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.os.Looper;

import com.evratro.util.AppHelper;
import com.facebook.FacebookSdk;
import com.kakao.auth.KakaoSDK;
import com.kakao.usermgmt.response.model.UserProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends ServerTest {

    /**
     * Building from the launcher intent creates the activity as a real launch would, and `setup()`
     * drives it through create, start, resume and visible, so its fragments are attached when it
     * is returned.
     */
    MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void startShowsHomeWithServerBannersAndSideMenu() throws Exception {
        final MainActivity activity = start();
        assertTrue(activity.getApplication() instanceof EvratroApplication);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment);

        final LinearLayout cities = (LinearLayout) activity.findViewById(R.id.city_gallery);
        final LinearLayout events = (LinearLayout) activity.findViewById(R.id.event_gallery);
        // The galleries fill only after the server's answer is handled, so the test polls until
        // both have at least one child before reading the first city's label.
        waitFor(() -> cities.getChildCount() > 0 && events.getChildCount() > 0);
        assertEquals("Seoul", ((TextView) cities.getChildAt(0).findViewById(R.id.main_gallery_text)).getText().toString());
        // A "policy" key in `url_info` shows the server's URL data was loaded, and no alert shows
        // that the default server version triggers no update prompt.
        assertTrue(AppCenter.defaultCenter().url_info.containsKey("policy"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableServerStillLeadsFromLogoToHome() throws Exception {
        // With the server stopped before launch every request fails, yet the logo must still give
        // way to the main scroll view.
        server.stop();
        final MainActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.mainview_logoview).getVisibility() != View.VISIBLE
                && activity.findViewById(R.id.new_main_scrollview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newerVersionOnServerShowsUpdateDialog() throws Exception {
        // A latest version of "9.1" makes the server offer an update; either update message is
        // accepted, so the test does not fix which one the app picks.
        server.setLatestVersion("9.1");
        start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.equals(RuntimeEnvironment.getApplication().getString(R.string.alert_update_msg1))
                || message.equals(RuntimeEnvironment.getApplication().getString(R.string.alert_update_msg2)));
    }

    @Test
    public void storedMemberIsLoggedInAtStartAndMenuOpensScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Login data saved before launch means the drawer header shows the welcome text as soon as
        // the activity is built, while the token comes later from the server login and must be
        // awaited.
        AppHelper.setLoginInfo(context, "1", "", "Minji Kim", "minji@example.com", "pass1234", "1990-04-12", "1", "0", true, "1");
        MainActivity activity = start();
        Button header = (Button) activity.findViewById(R.id.sidemenu_login_btn);
        assertEquals(String.format(context.getString(R.string.welcome), "Minji Kim"), header.getText().toString());
        waitFor(() -> "BK-1-7f3a".equals(AppHelper.getUserToken(context)));

        // The drawer is opened before its button is pressed; `getNextStartedActivity` only reads
        // the started intent and does not build Events.
        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.sidemenu_btn3).performClick();
        assertEquals(Events.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Logout is checked straight after the click with no wait, so the header text and login
        // state must change synchronously.
        activity.findViewById(R.id.sidemenu_logout).performClick();
        assertEquals(context.getString(R.string.signup_login), header.getText().toString());
        assertTrue(!AppHelper.isLogin(context));
    }

    @Test
    public void snsProfileAnsweringAfterTheHomeWasLeftChangesNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A newer server version makes every home launch show the update dialog, which
        // `leaveOnceTheProfileIsAsked` waits for as its sign that the home is up.
        server.setLatestVersion("9.1");
        AppHelper.setLoginInfo_sns(context, "", "fb-5", "", "Old Name", "old@example.com", "", "1985-01-02", "0", "1", true, "0");
        // The profile answer is queued before the home starts, with a new name and email for the
        // same id as the stored sign-in.
        FacebookSdk.handProfile(new JSONObject("{id:'fb-5',name:'New Name',email:'new@example.com',gender:'male',birthday:'01/02/1985'}"), true);
        leaveOnceTheProfileIsAsked();
        // The second round stores a sign-in whose id matches the id of the profile answered next.
        AppHelper.setLoginInfo_sns(context, "", "4242", "", "Old Name", "old@example.com", "", "0000-00-00", "0", "2", true, "0");
        KakaoSDK.handProfile(new UserProfile(4242L, "Yuna Kim", "yuna@example.com"), true);
        leaveOnceTheProfileIsAsked();
        // The stored "name" is still the old one after both rounds, so neither late answer wrote
        // into the "login" preferences.
        assertEquals("Old Name", context.getSharedPreferences("login", 0).getString("name", ""));
    }

    /** Starts the home, puts off the update that the server offers (which runs the login check, asking the sign-in service for the profile), then leaves. */
    void leaveOnceTheProfileIsAsked() throws Exception {
        // Clearing the static instance makes each launch start with a fresh center instead of one
        // left over from the previous round.
        AppCenter.instance = null;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launch).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // `runOneTask` runs exactly one queued main-looper task, the work posted by the button, so
        // the profile request has been made before the activity is torn down.
        shadowOf(Looper.getMainLooper()).runOneTask();
        home.pause().stop().destroy();
        // Idling after destroy drains what is left on the main looper, so the profile answer is
        // handled only after the home is gone.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
