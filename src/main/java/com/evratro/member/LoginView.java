/*
 * Login screen offering three routes to a member session. An email and password form is posted to
 * /member/login, Facebook login has its Graph profile posted to /member/sns_login, and Kakao login
 * hands off to KakaoSignupActivity once a Kakao session opens. Successful replies are stored
 * through AppHelper together with the auto-login box's state and announced with
 * notifyLoginStatusObservers; the screen closes when didChangeLoginStatus reports a login.
 * Activity results reach the Facebook callback manager only when the Kakao session does not handle
 * them. A forgotten-password link, hidden at start, appears after a failed email login.
 */
package com.evratro.member;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.kakaoLogin.KakaoSignupActivity;
import com.evratro.uikit.BaseActivity;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView extends BaseActivity {

    /**
     * Facebook's own login button; the visible text control forwards its clicks to it.
     */
    private LoginButton loginButton;
    /**
     * Kept as a field so onDestroy can remove the same instance it registered with the Kakao
     * session.
     */
    private LoginSessionCallback sessionCallback;

      /**
       * Read permissions the Facebook button asks for, which allow the Graph request in onCreate
       * to return email and birthday.
       */
      public static final List<String> PERMISSION = Arrays.asList("email", "public_profile", "user_birthday");
      /**
       * Created in onCreate. onActivityResult forwards non-Kakao results to it, so it must exist
       * before any result arrives.
       */
      CallbackManager callbackManager;

    /**
     * Reacts to the Kakao session: an opened session moves to KakaoSignupActivity, while a failed
     * open is only logged and the user stays here.
     */
    private class LoginSessionCallback  implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            goToKakaoSignup();
        }

        @Override
        public void onSessionOpenFailed(KakaoException e) {
            if (e != null) {
                Logger.e(e);
            }
        }
}


    /**
     * Shows the given string resource and wipes stored login info, so a failed attempt leaves no
     * earlier login behind.
     */
    private void showAlertAndClearLogin(int alertStr) {
        AppHelper.showAlertWithMessage(this, alertStr);
        AppHelper.clearLoginInfo(this);
    }


    /**
     * LoginView finishes so that KakaoSignupActivity replaces it; that activity later opens
     * MainActivity or a new LoginView itself.
     */
    protected void goToKakaoSignup() {
        final Intent intent = new Intent(this, KakaoSignupActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Only a true status closes the screen. The email and Facebook success branches call no finish
     * of their own, so they leave this screen through this method when the login notification
     * reaches it.
     */
    @Override
    public void didChangeLoginStatus(boolean isLogined) {
        super.didChangeLoginStatus(isLogined);

        if (isLogined)
            finish();
    }

    /**
     * The auto-login box starts selected, so the stored login is flagged for auto-login unless the
     * user toggles it off.
     */
    public void initUI(){
        ((ImageButton) findViewById(R.id.loginview_autologin_check_box)).setSelected(true);
    }

    public void loginConnection(final String email, final String password) {


        String params = String.format("email=%s&password=%s", Uri.encode(email), Uri.encode(password));

        HttpRequest loginRequest = new HttpRequest(AppCenter.memberRootAddress + "/member/login?", params, true);
        loginRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
            // A connection failure is handled like a rejected login: an alert, cleared login info
            // and the forgotten-password link shown.
            @Override
            public void didFailedConnectionWithError(int errCode) {
                showAlertAndClearLogin(R.string.alert_login_failed);
                findViewById(R.id.login_forget_password).setVisibility(View.VISIBLE);
            }

            @Override
            public void didFinishConnectionWithDoc(String resultString) {
                // A null or empty body is ignored without any alert.
                if (!TextUtils.isEmpty(resultString)) {
                    try {
                        JSONObject resultDic = new JSONObject(resultString);
                        String code = resultDic.getString("code");

                        if (code.equals("1")) {
                            JSONObject userObject = resultDic.getJSONObject("user");
                            String id = userObject.getString("id");
                            String name = userObject.getString("name");
                            // Every field here is read with getString, so a reply missing any of
                            // them, email and user_type included, throws into the failure branch
                            // below.
                            String email = userObject.getString("email");
                            String password = userObject.getString("password");
                            String birthday = userObject.getString("birthday");
                            String gender =userObject.getString("gender");
                            String user_type = userObject.getString("user_type");
                            String email_certification = userObject.getString("email_certification");


                            //로그인정보 보관.
                            String token = resultDic.getString("booking");
                            // The auto-login flag is the checkbox's selected state, read at the
                            // moment the reply arrives.
                            AppHelper.setLoginInfo(LoginView.this, id, token, name, email, password, birthday, gender, user_type, findViewById(R.id.loginview_autologin_check_box).isSelected(), email_certification);

                            //로그인 변화알림 Notify
                            AppCenter.defaultCenter().notifyLoginStatusObservers(true);
                        } else {
                            showAlertAndClearLogin(R.string.alert_login_failed);
                            findViewById(R.id.login_forget_password).setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // A malformed reply gets the same treatment as a wrong password, including
                        // showing the forgotten-password link.
                        showAlertAndClearLogin(R.string.alert_login_failed);
                        findViewById(R.id.login_forget_password).setVisibility(View.VISIBLE);

                        e.printStackTrace();
                    }
                }
            }
        });

        // This request uses start_ssl, while the SNS and password-reset requests use start.
        loginRequest.start_ssl();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kakao's session sees the result first. Only when it returns false do the superclass and
        // the Facebook callback manager receive it.
        if (!Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}

    /**
     * Toggles the auto-login box. Its selected state is the only record of the choice and is read
     * when a login reply arrives.
     */
    public void onAutologinChecked(View view) {
        boolean state = !((ImageButton) findViewById(R.id.loginview_autologin_check_box)).isSelected();
        ((ImageButton) findViewById(R.id.loginview_autologin_check_box)).setSelected(state);
    }
    @Override
    public void onBackPressed(){
        // The custom transition is set after finish, so the closing animation uses popedview and
        // popview instead of the default.
        finish();
        overridePendingTransition(R.anim.popedview, R.anim.popview);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI and before every findViewById call that follows.
        setContentView(R.layout.loginview);

        initUI();

        // Records a "login_view" screen view and turns on exception reporting for this tracker.
        Tracker t = AppCenter.getTracker(this);
        t.setScreenName("login_view");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        t.enableExceptionReporting(true);

        sessionCallback = new LoginSessionCallback();
        // The callback is added before checkAndImplicitOpen, so a session opened by that check
        // still reaches onSessionOpened.
        Session.getCurrentSession().addCallback(sessionCallback);
        Session.getCurrentSession().checkAndImplicitOpen();

        // The Facebook SDK is initialised before the callback manager and login button are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton)findViewById(R.id.login_button);
        loginButton.setReadPermissions(PERMISSION);
        // On success a Graph "me" request is sent for id, name, email, gender and birthday. Cancel
        // and error do nothing, leaving the user on this screen.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                // A null profile ends the flow without any message.
                                if (jsonObject != null) {

                                    onSignupAction(jsonObject);

                                }

                            }
                        });




                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {}
        });



        findViewById(R.id.login_button_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The styled text is the visible control; the click is forwarded to Facebook's
                // login button.
                loginButton.performClick();
            }
        });

        // Same forwarding for Kakao: its SDK login button receives the click, and a session that
        // opens as a result reaches LoginSessionCallback.
        findViewById(R.id.kakao_button_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 ((com.kakao.usermgmt.LoginButton)findViewById(R.id.kakao_login)).performClick();
            }
        });

        findViewById(R.id.loginview_register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginView.this, RegistMemberView.class));
            }
        });

        //비번찾기
        findViewById(R.id.login_forget_password).setVisibility(View.GONE);//default - gone.
        // The reset flow first checks the typed email with /member/get_member_email, and only then
        // asks /member/find_password for a temporary password.
        findViewById(R.id.login_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // The email is read when the link is tapped, so it is whatever the field holds
                // now, not necessarily the one that just failed.
                final String email = ((EditText) findViewById(R.id.loginview_email_et)).getText().toString();
                 AlertDialog.Builder builder = new AlertDialog.Builder(LoginView.this);
                builder.setTitle(getResources().getString(R.string.alerttitle));
                builder.setMessage(String.format("%s로 임시 패스워드를 발급 받으시겠습니까?", email));
                // Not cancelable, so only the agree or disagree button closes the dialog.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.alert_agree),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                //고객정보 존재검사.
                                String getMemberEmailUrl = String.format("%s/member/get_member_email?email=%s&device_kind=D02&device_id=%s",
                                        AppCenter.memberRootAddress, email, AppCenter.defaultCenter().deviceID);
                                // Both reset requests put everything in the URL and pass null form
                                // params.
                                HttpRequest getMemberRequest = new HttpRequest(getMemberEmailUrl, null, false);
                                getMemberRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
                                    @Override
                                    public void didFailedConnectionWithError(int errCode) {
                                        // A connection failure on the existence check is reported
                                        // as an unregistered ID.
                                        AppHelper.showAlertWithMessage(LoginView.this, "등록되어있지 않은 아이디입니다.");
                                    }

                                    @Override
                                    public void didFinishConnectionWithDoc(String resultString) {
                                        try {
                                            JSONObject main = new JSONObject(resultString);
                                            // A "FAILED" result shows the server message, and any
                                            // other result moves on to the reset request. A reply
                                            // without "result" is only printed.
                                            if (main.getString("result").equals("FAILED"))
                                                AppHelper.showAlertWithMessage(LoginView.this, main.getString("message"));
                                            else {
                                                String findPassWordUrl = String.format("%s/member/find_password?email=%s", AppCenter.memberRootAddress, email);
                                                HttpRequest findPasswordRequest = new HttpRequest(findPassWordUrl, null, false);
                                                findPasswordRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
                                                    @Override
                                                    public void didFailedConnectionWithError(int errCode) {
                                                    }

                                                    @Override
                                                    public void didFinishConnectionWithDoc(String resultString) {
                                                        // Any completed reply shows "Success!" without its
                                                        // body being read; a connection failure shows
                                                        // nothing.
                                                        AppHelper.showAlertWithMessage(LoginView.this, "Success!");
                                                    }
                                                });
                                                findPasswordRequest.start();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                getMemberRequest.start();
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.alert_disagree),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
            }

        });

        ((EditText) findViewById(R.id.loginview_pass_et)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Pressing Done on the password field runs the same validation and login as the
                // button.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    onLoginAction(null);
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });

        ((Button) findViewById(R.id.loginview_register_btn)).setTypeface(Typeface.createFromAsset(getAssets(),  "Montserrat-Regular.ttf"));
        ((Button) findViewById(R.id.loginview_login_btn)).setTypeface(Typeface.createFromAsset(getAssets(),  "Montserrat-Regular.ttf"));

        ((EditText) findViewById(R.id.loginview_email_et)).setTypeface(Typeface.createFromAsset(getAssets(),  "Montserrat-Regular.ttf"));
        ((EditText) findViewById(R.id.loginview_pass_et)).setTypeface(Typeface.createFromAsset(getAssets(),  "Montserrat-Regular.ttf"));

        ((TextView) findViewById(R.id.login_email_txt)).setTypeface(Typeface.createFromAsset(getAssets(),  "Montserrat-Regular.ttf"));
        ((TextView) findViewById(R.id.login_pass_txt)).setTypeface(Typeface.createFromAsset(getAssets(),  "Montserrat-Regular.ttf"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the callback from the shared Kakao session so that the session cannot call into
        // this destroyed screen.
        Session.getCurrentSession().removeCallback(sessionCallback);
    }

    /**
     * The View argument is never read, which lets the editor listener call this with null.
     */
    public void onLoginAction(View view) {
        final String email = ((EditText) findViewById(R.id.loginview_email_et)).getText().toString();
        String password = ((EditText) findViewById(R.id.loginview_pass_et)).getText().toString();

        if (email.length() < 5 || !AppHelper.isValidTextWithPatternAndText("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$", email)){
            AppHelper.showAlertWithMessage(LoginView.this, R.string.alert_emailisinvalid);
        } else if (password.length() < 3){
            // Passwords need at least three characters, so "ab" is refused before any request is
            // made.
            AppHelper.showAlertWithMessage(LoginView.this, R.string.alert_passwordisinvalid);
        } else {
            loginConnection(email, password);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Maps the Facebook Graph profile into the sns_login form. A missing id or name throws into
     * the outer catch, and then no request is sent.
     */
    public void onSignupAction(JSONObject object) {
        try {
        final String snsId = object.getString("id");
        String email = object.has("email") ? object.getString("email") : "";

        String name = object.getString("name");
        // optString turns a missing gender into "", so anything but "male", including an absent
        // value, is sent as "1".
        boolean isMale = object.optString("gender").equals("male");
        // Slash dates are reordered to year-month-day, so "07/15/1990" becomes "1990-07-15".
        // Without a birthday the fixed "0000-00-00" is sent.
        String birthday =object.has("birthday") ?  object.getString("birthday").replaceAll("(\\d+)/(\\d+)/(\\d+)", "$3-$1-$2") : "0000-00-00";
        String gender = isMale ? "0": "1";

        // User type "1" sets this path apart from the Kakao path, which sends "2".
        String user_type = "1";



        // Only name and email are percent-encoded; the other values are inserted as they stand.
        String params = String.format("sns_id=%s&name=%s&email_sns=%s&birthday=%s&gender=%s&user_type=%s",
                snsId, Uri.encode(name), Uri.encode(email), birthday, gender, user_type);

        HttpRequest snsLoginRequest = new HttpRequest(AppCenter.memberRootAddress + "/member/sns_login?", params, true);
        snsLoginRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
            @Override
            public void didFailedConnectionWithError(int errorCode) {
                AppHelper.showAlertWithMessage(LoginView.this, "Error code : " + errorCode);
            }

            @Override
            public void didFinishConnectionWithDoc(String resultString) {
                if (!TextUtils.isEmpty(resultString)) {
                    try {
                        JSONObject resultDic = new JSONObject(resultString);
                        String code = resultDic.getString("code");

                        if (code.equals("1")) {
                            JSONObject userObject = resultDic.getJSONObject("user");

                            String id = userObject.getString("id");
                            String name = userObject.getString("name");
                            // The reply must carry "email" even though "email_sns" is what gets
                            // stored; a missing key throws into the catch below.
                            userObject.getString("email");
                            String email = userObject.has("email_sns") ? userObject.getString("email_sns") : "";
                            String password = userObject.getString("password");
                            String birthday = userObject.has("birthday") ? userObject.getString("birthday") : "0000-00-00";
                            String gender = userObject.getString("gender");
                            String user_type = userObject.getString("user_type");
                            String email_certification = userObject.getString("email_certification");


                            //로그인정보 보관.
                            String token = resultDic.getString("booking");
                            // The Facebook id is stored beside the server id, with the auto-login
                            // flag taken from the checkbox.
                            AppHelper.setLoginInfo_sns(LoginView.this, id, snsId, token, name, email, password, birthday, gender, user_type, findViewById(R.id.loginview_autologin_check_box).isSelected(), email_certification);

                            //로그인 변화알림 Notify
                            AppCenter.defaultCenter().notifyLoginStatusObservers(true);
                        } else {
                            String error = resultDic.getString("message");
                            AppHelper.showAlertWithMessage(LoginView.this, error);
                        }
                    } catch (JSONException e) {
                        // Parse errors are only printed: no alert appears and the user stays on
                        // this screen.
                        e.printStackTrace();
                    }
                }
            }
        });
        snsLoginRequest.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
