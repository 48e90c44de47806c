/*
 * Runs the member sign-up screen. onCreate loads the layout and reports a screen view to the
 * analytics tracker, then setupViews applies fonts and fills the birth date fields with today's
 * date. The three birth TextViews hold the chosen date: the date picker reads and rewrites them,
 * and onSignupAction reads them again to build a year-MM-dd string. onSignupAction checks the form
 * in a fixed order and asks the user to confirm the email. It then posts the URL-encoded fields to
 * the signup endpoint. On success it stores the returned user as logged in and notifies login
 * observers, and closes the screen once the user dismisses the success alert.
 */
package com.evratro.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evratro.EvratroWebview;
import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistMemberView extends Activity{

    /**
     * Every findViewById here resolves against the registmemberview layout, so this must run after
     * setContentView. It also fills the birth date fields that the picker listener and
     * onSignupAction later parse.
     */
    void setupViews() {
        Calendar cal = Calendar.getInstance();

        ((EditText)findViewById(R.id.signupview_email_et)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((EditText)findViewById(R.id.signupview_email1_et)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((EditText)findViewById(R.id.signupview_pass1_et)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((EditText)findViewById(R.id.signupview_pass_et)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((EditText)findViewById(R.id.signupview_name_et)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView)findViewById(R.id.signupview_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView)findViewById(R.id.register_birth_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView)findViewById(R.id.register_email_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView)findViewById(R.id.register_email1_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView)findViewById(R.id.register_name_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView)findViewById(R.id.register_pass1_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView)findViewById(R.id.register_pass_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView)findViewById(R.id.textView1)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView)findViewById(R.id.textView3)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView)findViewById(R.id.textView4)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView)findViewById(R.id.textView_sex)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView)findViewById(R.id.signupview_birth_year)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView)findViewById(R.id.signupview_birth_month)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView)findViewById(R.id.signupview_birth_day)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView)findViewById(R.id.signupview_terms_tv)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView)findViewById(R.id.signupview_privacy_tv)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((Button)findViewById(R.id.signupview_login_btn)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));

        // Cached in fields because the picker listener and onSignupAction both read these views,
        // and both rely on setupViews having run first.
        birthYearView = (TextView) findViewById(R.id.signupview_birth_year);
        birthMonthView = (TextView) findViewById(R.id.signupview_birth_month);
        birthDayView = (TextView) findViewById(R.id.signupview_birth_day);

        birthYearView.setText("" + cal.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so one is added for display; in March the calendar gives 2
        // and the field shows "3".
        birthMonthView.setText("" + (cal.get(Calendar.MONTH)+1));
        birthDayView.setText("" + cal.get(Calendar.DAY_OF_MONTH));
        
        ((LinearLayout)findViewById(R.id.signupview_birth_box)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The three texts are only ever set from integers in this class, so parseInt gets
				// a valid number.
				int birthyear =  Integer.parseInt(birthYearView.getText().toString());
		        int birthmonth = Integer.parseInt(birthMonthView.getText().toString());
		        int birthday = Integer.parseInt(birthDayView.getText().toString());
		        
				
		        // DatePickerDialog takes a zero-based month, hence birthmonth-1 below. Choosing 7
		        // March returns monthOfYear 2, which onDateSet stores as "3", the same form
		        // setupViews uses.
		        DatePickerDialog dlg = new DatePickerDialog(RegistMemberView.this, new DatePickerDialog.OnDateSetListener() {
		            @Override
		            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		                birthYearView.setText( "" + year );
		                birthMonthView.setText( "" + (monthOfYear+1) );
		                birthDayView.setText( "" + dayOfMonth );
		            }
		        }, birthyear, birthmonth-1, birthday);
		        dlg.show();
			}
		});
        
        ((ImageButton)findViewById(R.id.signupview_male_radio)).setSelected(true);
    }

    /**
     * Shared birth date state. These three fields hold unpadded numbers such as "3" rather than
     * "03"; onSignupAction adds the padding.
     */
    TextView birthYearView;

    TextView birthMonthView;

    TextView birthDayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupViews looks up its views.
        setContentView(R.layout.registmemberview);
        
        Tracker t = AppCenter.getTracker(RegistMemberView.this);
        // Set screen name.
        t.setScreenName("registermember_view");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Turns on exception reporting for this tracker once the screen view has been sent.
        t.enableExceptionReporting(true);

        setupViews();
    }

	/**
	 * Deselects both sex buttons, then selects the tapped one, so the pair works like a radio
	 * group. v must be an ImageButton or the cast fails.
	 */
	public void onSexSelected(View v) {
        ((ImageButton)findViewById(R.id.signupview_male_radio)).setSelected(false);
        ((ImageButton)findViewById(R.id.signupview_female_radio)).setSelected(false);
        ((ImageButton)v).setSelected(true);
    }

	/**
	 * Checks run in a fixed order and stop at the first failure with a single alert, so the user
	 * sees one problem at a time. Values the confirm listener needs are final so the anonymous
	 * classes can capture them.
	 */
	public void onSignupAction(View view) {
        final String email = ((EditText) findViewById(R.id.signupview_email_et)).getText().toString();
        String email1 = ((EditText) findViewById(R.id.signupview_email1_et)).getText().toString();
        final String password = ((EditText) findViewById(R.id.signupview_pass_et)).getText().toString();
        String password1 = ((EditText) findViewById(R.id.signupview_pass1_et)).getText().toString();
        final String name = ((EditText) findViewById(R.id.signupview_name_et)).getText().toString();
        final boolean isMale = ((ImageButton)findViewById(R.id.signupview_male_radio)).isSelected();

        String birthyear = birthYearView.getText().toString();
        String birthmonth = birthMonthView.getText().toString();
        String birthday = birthDayView.getText().toString();
        // Pads month and day to two digits: "3" and "7" become "03" and "07", giving for example
        // "2001-03-07". The year is not padded.
        if (birthmonth.length() < 2) {
            birthmonth = "0" + birthmonth;
        }
        if (birthday.length() < 2) {
            birthday = "0" + birthday;
        }
        final String bday = birthyear + "-" + birthmonth + "-" + birthday;

        if (!AppHelper.isValidTextWithPatternAndText("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$", email)) {
            AppHelper.showAlertWithMessage(RegistMemberView.this, R.string.alert_emailisinvalid);
            return;
        }
        if (!email.equals(email1)) {
            AppHelper.showAlertWithMessage(RegistMemberView.this, R.string.alert_email_nomatch);
            return;
        }
        // A password needs at least four characters, so "abc" is rejected. Only length is checked.
        if (password.length() < 4) {
            AppHelper.showAlertWithMessage(RegistMemberView.this, R.string.alert_passwordisinvalid);
            return;
        }
        if (!password.equals(password1)) {
            AppHelper.showAlertWithMessage(RegistMemberView.this, R.string.alert_password_nomatch);
            return;
        }

        // Only an empty name is rejected; a name made only of spaces passes.
        if (name.length() == 0) {
            AppHelper.showAlertWithMessage(RegistMemberView.this, R.string.alert_noname);
            return;
        }

        // The terms agreement is the selected state of this ImageButton, which onTermsChecked
        // toggles.
        boolean termsChecked = ((ImageButton)findViewById(R.id.signupview_autologin_check_box)).isSelected();
        if (!termsChecked) {
            AppHelper.showAlertWithMessage(RegistMemberView.this, R.string.alert_signup_nochecked);
            return;
        }

        // Nothing is sent until the user confirms the email shown here. The negative button has a
        // null listener, so cancelling only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(RegistMemberView.this,android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setTitle(getString(R.string.register));
        builder.setMessage(String.format("%s\n%s", email, getString(R.string.register_email_check)));
        builder.setNegativeButton(R.string.alert_cancel, null);
        builder.setPositiveButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each field is URL-encoded so that characters such as & or = inside a value
                // cannot split the parameter string; "a&b" is sent as "a%26b". Gender is "0" for
                // male and "1" for female, and user_type is always 0.
                String params = String.format("name=%s&email=%s&password=%s&birthday=%s&gender=%s&user_type=0",
                        encodeParam(name), encodeParam(email), encodeParam(password),
                        encodeParam(bday), (isMale ? "0" :"1"));
                HttpRequest request = new HttpRequest(AppCenter.memberRootAddress + "/member/signup", params, true);
                // The completion listener is registered before start() is called.
                request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
                    @Override
                    public void didFinishConnectionWithDoc(String responseBody) {
                        // A null or empty body returns without any alert, so the user stays on the
                        // form.
                        if (responseBody == null || TextUtils.isEmpty(responseBody))
                            return;

                        try {
                            JSONObject resObject = new JSONObject(responseBody);
                            // Only a code of "1" counts as success; any other code shows the
                            // server's message. A missing key throws JSONException, which the
                            // catch below handles.
                            if (resObject.getString("code").equals("1")) {
                                // Both ways of closing the success alert, the button and a cancel,
                                // finish the activity, so the user always leaves the screen after
                                // signing up.
                                DialogInterface.OnClickListener onClickListenr = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        RegistMemberView.this.finish();
                                    }
                                };
                                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                                  
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                    RegistMemberView.this.finish();
                                  }
                                };
                                
                                // These locals shadow the captured form values, so the login info
                                // saved below comes from the server response, not from what was
                                // typed.
                                JSONObject resUserObject = resObject.getJSONObject("user");
                                String member_id = resUserObject.getString("id");
                                String booking = resObject.getString("booking");
                                String name = resUserObject.getString("name");
                                String email = resUserObject.getString("email");
                                String password = resUserObject.getString("password");
                                String birthday = resUserObject.getString("birthday");
                                String gender = resUserObject.getString("gender");
                                String user_type = resUserObject.getString("user_type");
                                // The login info is saved before observers are told that the user
                                // is now logged in.
                                AppHelper.setLoginInfo(RegistMemberView.this, member_id, booking, name, email, password, birthday, gender, user_type, true, "0");
                                AppCenter.defaultCenter().notifyLoginStatusObservers(true);

                                AlertDialog.Builder builder = new AlertDialog.Builder(RegistMemberView.this,
                                        AlertDialog.THEME_HOLO_LIGHT);
                                builder.setTitle(R.string.alerttitle);
                                builder.setOnCancelListener(onCancelListener);
                                builder.setMessage(getString(R.string.alert_signup_success));
                                builder.setNeutralButton(R.string.alert_confirm, onClickListenr);
                                builder.show();
                            } else {
                                AppHelper.showAlertWithMessage(RegistMemberView.this, resObject.getString("message"));

                            }

                        } catch (JSONException e) {
                            AppHelper.showAlertWithMessage(RegistMemberView.this, R.string.alert_load_failed);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void didFailedConnectionWithError(int errCode) {
                        // On a connection failure the activity stays open with the form filled in,
                        // so the user can try again.
                        AppHelper.showAlertWithMessage(RegistMemberView.this, R.string.alert_load_failed);
                    }
                });
                request.start();

            }
        });
        builder.show();
    }

    /**
     * Encodes a value as form data in UTF-8, so a space becomes "+". UTF-8 is always available on
     * the Java platform, so the checked exception is wrapped as unchecked instead of being
     * declared.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

	public void onTermsChecked(View view) {
        // Flips the selected state of the terms button, which onSignupAction reads as agreement.
        boolean selected = !((ImageButton)findViewById(R.id.signupview_autologin_check_box)).isSelected();
        ((ImageButton) findViewById(R.id.signupview_autologin_check_box)).setSelected(selected);
    }

    public void policyAction(View view) {
        // Opens the policy page in the in-app web view, titled with the signup string, using the
        // "policy" entry of url_info.
        Intent intent = new Intent(RegistMemberView.this, EvratroWebview.class);
        intent.putExtra("title", getResources().getString(R.string.signup));
        intent.putExtra("req_url", AppCenter.defaultCenter().url_info.get("policy"));
        intent.putExtra("shouldNotAddParams", true);
        startActivity(intent);
        // Called right after startActivity to replace the default transition with the push
        // animations.
        overridePendingTransition(R.anim.pushview, R.anim.pushedview);
    }

}
