/*
 * Drives the membership screens under Robolectric against the per-test server set up by
 * ServerTest: sign-up, e-mail login, password reset, member info changes, Facebook and Kakao
 * sign-in, and the login or profile sync done when MainActivity starts. Each test launches
 * MainActivity and reaches a screen through the side menu and view clicks. It then types into
 * fields and checks three things: the alert dialogs shown, the "login" shared preferences and what
 * the server holds, read back through its own login endpoint. Server replies come in on the main
 * looper, so each check that needs one goes through waitFor.
 */
package com.evratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evratro.kakaoLogin.KakaoSignupActivity;
import com.evratro.member.LoginView;
import com.evratro.member.ModifyMember;
import com.evratro.member.RegistMemberView;
import com.evratro.util.AppHelper;
import com.facebook.FacebookSdk;
import com.kakao.auth.KakaoSDK;
import com.kakao.usermgmt.response.model.UserProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class MemberTest extends ServerTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the launcher activity through its whole lifecycle without waiting for any server
     * answer, so callers that need one follow it with waitFor.
     */
    MainActivity start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Clicks the view and builds the activity that the click starts. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> cls) {
        // The intent is read right after the click, so it is the one this click started; the
        // assertion stops the test if the click opened another screen.
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static <T extends Activity> T menu(MainActivity main, int viewId, Class<T> cls) {
        // The side menu has to be opened first for its entry to take the click.
        main.findViewById(R.id.menu_button).performClick();
        return open(main, viewId, cls);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void waitAlert(final String message) throws Exception {
        // Polls until the newest alert dialog is showing with exactly this message; an older
        // dialog with another text keeps it waiting until the 15 s timeout.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    static void confirm() {
        // Presses the positive button of the most recent alert, so it has to follow the dialog it
        // is meant for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks a date in the date picker that the birthday box opens. */
    static void pickBirthday(Activity a, int year, int month, int day) {
        a.findViewById(R.id.signupview_birth_box).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so (1994, 2, 9) is 9 March 1994, which the sign-up test expects
        // back from the server as "1994-03-09".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date-set callback before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String pref(String key) {
        // A missing key yields "", which the Kakao test relies on for an account without an
        // e-mail.
        return context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS).getString(key, "");
    }

    String header(MainActivity main) {
        // This button shows the welcome greeting for a logged-in member and the sign-up/login text
        // otherwise, so the tests read the login state from it.
        return ((Button) main.findViewById(R.id.sidemenu_login_btn)).getText().toString();
    }

    String hello(String name) {
        return String.format(context.getString(R.string.welcome), name);
    }

    /** Logs in on the stand-in server directly: what it keeps for the member. */
    static JSONObject serverLogin(String email, String password) throws Exception {
        // Posts to the member login endpoint directly, not through the app, so the tests can see
        // what the server stored.
        HttpURLConnection c = (HttpURLConnection) new URL(server.memberRoot() + "/member/login").openConnection();
        c.setDoOutput(true);
        // Only the password is URL-encoded, so "p&ss+1234" reaches the server as typed.
        c.getOutputStream().write(("email=" + email + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        // The "\\A" delimiter makes the scanner return the whole response body as one token.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void signUpRefusesBadFormsOpensPolicyAndSignsUpOnServer() throws Exception {
        MainActivity main = start();
        // The privacy link needs the policy URL from url_info, which arrives with a server answer
        // after the start.
        waitFor(() -> AppCenter.defaultCenter().url_info.containsKey("policy"));
        RegistMemberView reg = open(menu(main, R.id.sidemenu_login_btn, LoginView.class), R.id.loginview_register_btn, RegistMemberView.class);
        type(reg, R.id.signupview_email_et, "hana@example.com");
        type(reg, R.id.signupview_email1_et, "hana@example.org");
        type(reg, R.id.signupview_pass_et, "abc");
        type(reg, R.id.signupview_pass1_et, "abc");
        type(reg, R.id.signupview_name_et, "Hana Choi");
        // The two e-mails differ, so the first refusal is the mismatch; the password "abc" is only
        // judged once they match.
        reg.findViewById(R.id.signupview_login_btn).performClick();
        waitAlert(context.getString(R.string.alert_email_nomatch));
        type(reg, R.id.signupview_email1_et, "hana@example.com");
        reg.findViewById(R.id.signupview_login_btn).performClick();
        waitAlert(context.getString(R.string.alert_passwordisinvalid));

        reg.findViewById(R.id.signupview_privacy_tv).performClick();
        Intent policy = shadowOf(reg).getNextStartedActivity();
        assertEquals(EvratroWebview.class.getName(), policy.getComponent().getClassName());
        assertEquals(AppCenter.defaultCenter().url_info.get("policy"), policy.getStringExtra("req_url"));

        type(reg, R.id.signupview_pass_et, "p&ss+1234");
        type(reg, R.id.signupview_pass1_et, "p&ss+1234");
        reg.findViewById(R.id.signupview_female_radio).performClick();
        pickBirthday(reg, 1994, 2, 9);
        reg.findViewById(R.id.signupview_autologin_check_box).performClick();
        assertFalse(AppHelper.isLogin(context));
        reg.findViewById(R.id.signupview_login_btn).performClick();
        // The submit first asks for confirmation; only the positive answer sends the sign-up.
        confirm();
        waitAlert(context.getString(R.string.alert_signup_success));
        assertEquals(hello("Hana Choi"), header(main));
        JSONObject user = serverLogin("hana@example.com", "p&ss+1234").getJSONObject("user");
        // The member id the app stores must match the one the server gave the new member.
        assertEquals(user.getString("id"), pref("id"));
        assertEquals("1994-03-09", user.getString("birthday"));
        // The female choice is stored by the server as gender "1".
        assertEquals("1", user.getString("gender"));
        // the next start logs in with the stored password
        AppHelper.setUserToken(context, "");
        start();
        // String.valueOf turns a null token into "null", so the check keeps polling instead of
        // throwing.
        waitFor(() -> String.valueOf(AppHelper.getUserToken(context)).startsWith("BK-"));
    }

    @Test
    public void wrongPasswordOffersNewPasswordAndLoginGreets() throws Exception {
        MainActivity main = start();
        LoginView login = menu(main, R.id.sidemenu_login_btn, LoginView.class);
        type(login, R.id.loginview_email_et, "minji@example.com");
        type(login, R.id.loginview_pass_et, "wrong-pass");
        login.findViewById(R.id.loginview_login_btn).performClick();
        // A wrong password gives the login-failed alert and makes the forgotten-password link
        // visible.
        waitAlert(context.getString(R.string.alert_login_failed));
        View forgot = login.findViewById(R.id.login_forget_password);
        assertEquals(View.VISIBLE, forgot.getVisibility());

        forgot.performClick();
        confirm();
        waitAlert("Success!");
        assertEquals("minji@example.com", server.messages().get(0).get("email").getAsString());
        // The new password is taken from the message the server recorded, so logging in with it
        // proves the reset took effect.
        type(login, R.id.loginview_pass_et, server.messages().get(0).get("content").getAsString());
        login.findViewById(R.id.loginview_autologin_check_box).performClick();
        login.findViewById(R.id.loginview_login_btn).performClick();
        waitFor(login::isFinishing);
        assertEquals(hello("Minji Kim"), header(main));
        assertEquals("BK-1-7f3a", AppHelper.getUserToken(context));
        // "keep me logged in" was unticked: the next start doesn't log in, and its side menu says so
        MainActivity again = start();
        waitFor(() -> context.getString(R.string.signup_login).equals(header(again)));
        // The member info entry of the side menu is hidden while nobody is logged in.
        assertEquals(View.GONE, again.findViewById(R.id.sidemenu_btn7_layout).getVisibility());
    }

    @Test
    public void storedMemberWithChangedPasswordIsLoggedOutAtStart() throws Exception {
        // A stored member with automatic login set and "old-pass", which the server does not
        // accept, so the start's login attempt fails.
        AppHelper.setLoginInfo(context, "1", "BK-1-7f3a", "Minji Kim", "minji@example.com", "old-pass", "1990-04-12", "1", "0", true, "1");
        MainActivity main = start();
        waitAlert(context.getString(R.string.alert_autologin_failed));
        assertFalse(AppHelper.isLogin(context));
        // The failed login clears the stored member, and the header falls back to the
        // sign-up/login text.
        assertEquals(context.getString(R.string.signup_login), header(main));
    }

    @Test
    public void memberInfoChangesNameBirthdayGenderAndPasswordOnServer() throws Exception {
        // The stored token is empty, so the start has to log in with the stored e-mail and
        // password before the member menu is used.
        AppHelper.setLoginInfo(context, "1", "", "Minji Kim", "minji@example.com", "pass1234", "1990-04-12", "1", "0", true, "1");
        MainActivity main = start();
        waitFor(() -> "BK-1-7f3a".equals(AppHelper.getUserToken(context)));
        ModifyMember modify = menu(main, R.id.sidemenu_btn7, ModifyMember.class);
        assertEquals("minji@example.com", text(modify, R.id.signupview_email_et));
        assertEquals("Minji Kim", text(modify, R.id.signupview_name_et));
        assertEquals("1990", text(modify, R.id.signupview_birth_year));
        assertTrue(modify.findViewById(R.id.signupview_female_radio).isSelected());

        type(modify, R.id.signupview_name_et, "Minji Park");
        // The current password has to be given along with the new one.
        type(modify, R.id.signupview_origin_pass_et, "pass1234");
        type(modify, R.id.signupview_pass_et, "newpass9");
        type(modify, R.id.signupview_pass1_et, "newpass9");
        modify.findViewById(R.id.signupview_male_radio).performClick();
        // Month 4 is May, so the server is expected to hold "1991-05-20".
        pickBirthday(modify, 1991, 4, 20);
        modify.findViewById(R.id.modify_member_save_btn).performClick();
        waitAlert(context.getString(R.string.alert_success));
        JSONObject user = serverLogin("minji@example.com", "newpass9").getJSONObject("user");
        assertEquals("Minji Park", user.getString("name"));
        assertEquals("1991-05-20", user.getString("birthday"));
        // The male choice is stored as gender "0".
        assertEquals("0", user.getString("gender"));
        assertEquals(hello("Minji Park"), header(main));
    }

    @Test
    public void facebookLoginSignsInAndChangesEmailThroughSnsModify() throws Exception {
        MainActivity main = start();
        LoginView login = menu(main, R.id.sidemenu_login_btn, LoginView.class);
        // Sets the profile the Facebook login returns; its birthday "04/12/1990" shows up as the
        // year 1990 in the member screen.
        FacebookSdk.handProfile(new JSONObject("{id:'fb-77',name:'Jisoo Lee',email:'jisoo@example.com',gender:'female',birthday:'04/12/1990'}"), false);
        login.findViewById(R.id.login_button_txt).performClick();
        waitFor(login::isFinishing);
        assertEquals(hello("Jisoo Lee"), header(main));
        // Facebook members are stored with user_type "1" and the profile id as sns_id.
        assertEquals("1", pref("user_type"));
        assertEquals("fb-77", pref("sns_id"));

        ModifyMember modify = menu(main, R.id.sidemenu_btn7, ModifyMember.class);
        assertEquals("1990", text(modify, R.id.signupview_birth_year));
        // SNS members have no password here, so the password section is hidden.
        assertEquals(View.GONE, modify.findViewById(R.id.modify_member_password).getVisibility());
        type(modify, R.id.signupview_email_et, "jisoo.lee@example.com");
        modify.findViewById(R.id.modify_member_save_btn).performClick();
        waitAlert(context.getString(R.string.alert_success));
        assertEquals("jisoo.lee@example.com", pref("email"));
    }

    @Test
    public void kakaoLoginReturnsToMainAndChangesEmailThroughSnsModify() throws Exception {
        MainActivity main = start();
        LoginView login = menu(main, R.id.sidemenu_login_btn, LoginView.class);
        KakaoSDK.handProfile(new UserProfile(4242L, "Yuna", "yuna@example.com"), false);
        login.findViewById(R.id.kakao_button_txt).performClick();
        waitFor(login::isFinishing);
        // LoginView hands the Kakao login on to KakaoSignupActivity; Robolectric only records that
        // start, so the test builds it.
        Intent next = shadowOf(login).getNextStartedActivity();
        KakaoSignupActivity kakao = Robolectric.buildActivity(KakaoSignupActivity.class, next).setup().get();
        waitFor(() -> AppHelper.isLogin(context));
        assertEquals(MainActivity.class.getName(), shadowOf(kakao).getNextStartedActivity().getComponent().getClassName());
        assertEquals(hello("Yuna"), header(main));
        // Kakao members are stored with user_type "2".
        assertEquals("2", pref("user_type"));

        ModifyMember modify = menu(main, R.id.sidemenu_btn7, ModifyMember.class);
        assertEquals("yuna@example.com", text(modify, R.id.signupview_email_et));
        type(modify, R.id.signupview_email_et, "yuna.k@example.com");
        modify.findViewById(R.id.modify_member_save_btn).performClick();
        waitAlert(context.getString(R.string.alert_success));
        assertEquals("yuna.k@example.com", pref("email"));
    }

    @Test
    public void snsSignInsSendNamesAndEmailsAsGivenAndKakaoWaitsForTheServer() throws Exception {
        MainActivity main = start();
        // gender isn't asked of Facebook, so the profile may come without it
        FacebookSdk.handProfile(new JSONObject("{id:'fb-78',name:'Jisoo Lee',email:'jisoo+fb@example.com'}"), false);
        LoginView login = menu(main, R.id.sidemenu_login_btn, LoginView.class);
        login.findViewById(R.id.login_button_txt).performClick();
        waitFor(login::isFinishing);
        // The "+" in the e-mail is stored exactly as given.
        assertEquals("jisoo+fb@example.com", pref("email"));

        AppHelper.clearLoginInfo(context);
        // a Kakao account that shares no email
        KakaoSDK.handProfile(new UserProfile(4243L, "Yuna & Min", null), false);
        login = Robolectric.buildActivity(LoginView.class).setup().get();
        login.findViewById(R.id.kakao_button_txt).performClick();
        KakaoSignupActivity kakao = Robolectric.buildActivity(KakaoSignupActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Checked before any looper time passes: the Kakao screen must not finish before the login
        // is stored.
        assertTrue(AppHelper.isLogin(context) || !kakao.isFinishing());
        waitFor(() -> AppHelper.isLogin(context));
        assertTrue(kakao.isFinishing());
        // The MainActivity started first still updates its header, and the name keeps its "&".
        assertEquals(hello("Yuna & Min"), header(main));
        assertEquals("", pref("email"));
    }

    @Test
    public void snsMembersAreSyncedWithChangedProfileAtStart() throws Exception {
        AppHelper.setLoginInfo_sns(context, "", "fb-5", "", "Old Name", "old@example.com", "", "1985-01-02", "0", "1", true, "0");
        // a profile without gender, and a name and email with reserved characters
        FacebookSdk.handProfile(new JSONObject("{id:'fb-5',name:'New & Name',email:'new+fb@example.com',birthday:'01/02/1985'}"), true);
        start();
        // The start fetches the profile and replaces the stored name and e-mail with it.
        waitFor(() -> pref("name").equals("New & Name"));
        assertEquals("new+fb@example.com", pref("email"));
        assertEquals("1985-01-02", pref("birthday"));
        assertTrue(pref("token").startsWith("BK-"));

        // A stored Kakao member, user_type "2", with birthday "0000-00-00" and a name and e-mail
        // that differ from the profile.
        AppHelper.setLoginInfo_sns(context, "", "4242", "", "Old Name", "old@example.com", "", "0000-00-00", "0", "2", true, "0");
        KakaoSDK.handProfile(new UserProfile(4242L, "Yuna & Kim", "yuna@example.com"), true);
        start();
        waitFor(() -> pref("name").equals("Yuna & Kim"));
        assertEquals("yuna@example.com", pref("email"));
        assertTrue(pref("token").startsWith("BK-"));
    }
}
