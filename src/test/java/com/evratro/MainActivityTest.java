package com.evratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evratro.util.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends ServerTest {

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
        waitFor(() -> cities.getChildCount() > 0 && events.getChildCount() > 0);
        assertEquals("Seoul", ((TextView) cities.getChildAt(0).findViewById(R.id.main_gallery_text)).getText().toString());
        assertTrue(AppCenter.defaultCenter().url_info.containsKey("policy"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreachableServerStillLeadsFromLogoToHome() throws Exception {
        server.stop();
        final MainActivity activity = start();
        waitFor(() -> activity.findViewById(R.id.mainview_logoview).getVisibility() != View.VISIBLE
                && activity.findViewById(R.id.new_main_scrollview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newerVersionOnServerShowsUpdateDialog() throws Exception {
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
        AppHelper.setLoginInfo(context, "1", "", "Minji Kim", "minji@example.com", "pass1234", "1990-04-12", "1", "0", true, "1");
        MainActivity activity = start();
        Button header = (Button) activity.findViewById(R.id.sidemenu_login_btn);
        assertEquals(String.format(context.getString(R.string.welcome), "Minji Kim"), header.getText().toString());
        waitFor(() -> "BK-1-7f3a".equals(AppHelper.getUserToken(context)));

        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.sidemenu_btn3).performClick();
        assertEquals(Events.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.sidemenu_logout).performClick();
        assertEquals(context.getString(R.string.signup_login), header.getText().toString());
        assertTrue(!AppHelper.isLogin(context));
    }
}
