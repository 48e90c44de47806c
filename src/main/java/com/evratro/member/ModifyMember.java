/*
 * Lets the signed-in user edit and resubmit the profile kept in the "login" shared preferences.
 * initViews fills the form from those preferences and shows or hides fields by the stored
 * user_type. The birth date is held as text in three TextViews that the date picker writes and
 * each submit path reads. onSignupAction checks user_type again and either validates and posts the
 * form to modify_member, or hands off to one of the two methods that post to sns_login_modify. On
 * a success code, each path saves the returned user object through AppHelper and shows a dialog
 * that closes the screen when it is dismissed.
 */
package com.evratro.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class ModifyMember extends Activity{
	
	/**
	 * Back navigation closes the screen with the custom pop animation; overridePendingTransition
	 * is called after finish so that it applies to this exit.
	 */
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.popedview, R.anim.popview);
	}
	
	// Activity LifeCycle
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_member);
				
		// A screen-view hit is sent once per creation, and exception reporting is turned on for
		// this tracker.
		Tracker t = AppCenter.getTracker(this);
		t.setScreenName("modifymember_view");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		t.enableExceptionReporting(true);
		
		// Runs after setContentView because every findViewById in initViews needs the inflated
		// layout.
		initViews();
	}
	
	/**
	 * Birth year, month and day as display text; initViews and the date picker write them, and all
	 * three submit methods read and pad them.
	 */
	TextView yearView,monthView,dayView;
	
	/**
	 * Sets fonts, copies stored name, email, birthday and gender into the form, adjusts visible
	 * fields by user_type, and wires the birth box to a date picker.
	 */
	void initViews(){
		((EditText)findViewById(R.id.signupview_email_et)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		((EditText)findViewById(R.id.signupview_pass1_et)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		((EditText)findViewById(R.id.signupview_pass_et)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		((EditText)findViewById(R.id.signupview_name_et)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		((TextView)findViewById(R.id.register_birth_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
		((TextView)findViewById(R.id.register_email_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
		((TextView)findViewById(R.id.register_name_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
		((TextView)findViewById(R.id.register_pass_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
		((TextView)findViewById(R.id.modify_pass_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
		((TextView)findViewById(R.id.modify_pass1_txt)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
		((TextView)findViewById(R.id.textView3)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		((TextView)findViewById(R.id.textView4)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		((TextView)findViewById(R.id.textView_sex)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		((TextView)findViewById(R.id.signupview_birth_year)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		((TextView)findViewById(R.id.signupview_birth_month)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		((TextView)findViewById(R.id.signupview_birth_day)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		// The same "login" file is read again at submit time, so values here and there come from
		// one store.
		SharedPreferences pref = getSharedPreferences("login", MODE_PRIVATE | MODE_MULTI_PROCESS);
		
		((EditText)findViewById(R.id.signupview_email_et)).setEnabled(false);
		((EditText)findViewById(R.id.signupview_email_et)).setText(pref.getString("email", ""));
		((EditText)findViewById(R.id.signupview_name_et)).setText(pref.getString("name", ""));
		
		// Today's date is used only as a fallback when no usable birthday is stored.
		Calendar cal = Calendar.getInstance();
		yearView = ((TextView)findViewById(R.id.signupview_birth_year));
		monthView = ((TextView)findViewById(R.id.signupview_birth_month));
		dayView = ((TextView)findViewById(R.id.signupview_birth_day));
		// A stored birthday shorter than 5 characters counts as absent; otherwise it is split on
		// "-" into year, month and day, e.g. "1990-05-07" shows "1990", "05" and "07" as stored.
		if(pref.getString("birthday", "").length()<5){
			yearView.setText("" + cal.get(Calendar.YEAR));
			monthView.setText("" + (cal.get(Calendar.MONTH)+1));
			dayView.setText("" + cal.get(Calendar.DAY_OF_MONTH));
		}else{
			yearView.setText("" + pref.getString("birthday", "").split("-")[0]);
			monthView.setText("" + pref.getString("birthday", "").split("-")[1]);
			dayView.setText("" + pref.getString("birthday", "").split("-")[2]);
		}
		((ImageButton)findViewById(R.id.signupview_male_radio)).setSelected(false);
		((ImageButton)findViewById(R.id.signupview_female_radio)).setSelected(false);
		// Both buttons are cleared first so that exactly one ends up selected; a gender of "0", or
		// none stored, selects male, and any other value selects female.
		if(pref.getString("gender", "0").equals("0")){
			((ImageButton)findViewById(R.id.signupview_male_radio)).setSelected(true);
		}
		else{
			((ImageButton)findViewById(R.id.signupview_female_radio)).setSelected(true);			
		}
		// Type "0" only hides the comment label and keeps the password rows; types "1" and "2"
		// hide all three password rows and make the email editable; any other value leaves every
		// view as laid out.
		if(pref.getString("user_type", "").equals("0")){
			((TextView)findViewById(R.id.facebook_comment)).setVisibility(View.GONE);
		}
		else if(pref.getString("user_type", "").equals("1")){
			((TextView)findViewById(R.id.facebook_comment)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.modify_member_confirm_password)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.modify_member_new_password)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.modify_member_password)).setVisibility(View.GONE);
			((EditText)findViewById(R.id.signupview_email_et)).setEnabled(true);
			// An empty stored email, or one that fails the address pattern, triggers an alert
			// asking the user to change it; the field is already editable at this point.
			if(pref.getString("email", "").equals("") || !AppHelper.isValidTextWithPatternAndText("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$", pref.getString("email", ""))){
				AppHelper.showAlertWithMessage(this, R.string.alert_modify_email);
				((EditText)findViewById(R.id.signupview_email_et)).setEnabled(true);
			}
		}
		else if(pref.getString("user_type", "").equals("2")){
			((EditText)findViewById(R.id.signupview_email_et)).setText(pref.getString("email", ""));
			((TextView)findViewById(R.id.facebook_comment)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.modify_member_confirm_password)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.modify_member_new_password)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.modify_member_password)).setVisibility(View.GONE);
			((EditText)findViewById(R.id.signupview_email_et)).setEnabled(true);
			// Same stored-email check as for type "1".
			if(pref.getString("email", "").equals("") || !AppHelper.isValidTextWithPatternAndText("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$", pref.getString("email", ""))){
				AppHelper.showAlertWithMessage(this, R.string.alert_modify_email);
				((EditText)findViewById(R.id.signupview_email_et)).setEnabled(true);
			}
		}
		((LinearLayout)findViewById(R.id.signupview_birth_box)).setOnClickListener(new View.OnClickListener() {
			// Current texts are parsed as ints, so they must hold plain numbers; the picker's
			// months are zero-based, hence month-1 on open and m+1 on set, e.g. "5" opens at index
			// 4 and picking that month writes "5" back.
			public void onClick(View view) {
				int year = Integer.parseInt(yearView.getText().toString());
				int month = Integer.parseInt(monthView.getText().toString());
				int day = Integer.parseInt(dayView.getText().toString());
				DatePickerDialog dpd = new DatePickerDialog(ModifyMember.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker picker, int y, int m, int d) {
						yearView.setText("" + y);
						monthView.setText("" + (m+1));
						dayView.setText("" + d);
					}
				}, year, month-1, day);
				dpd.show();
			}
		});
	}
	
	/**
	 * URL-encodes a form value as UTF-8, e.g. a space becomes "+" and "@" becomes "%40"; the
	 * checked exception is rethrown unchecked, since the Java platform guarantees UTF-8 support.
	 */
	private static String encodeParam(String value){
		try{
			return URLEncoder.encode(value, "UTF-8");
		}catch(UnsupportedEncodingException e){
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Gives the two image buttons radio behaviour by clearing both and selecting the tapped one;
	 * the view passed in must be an ImageButton.
	 */
	public void onSexSelected(View view){
		((ImageButton)findViewById(R.id.signupview_male_radio)).setSelected(false);
		((ImageButton)findViewById(R.id.signupview_female_radio)).setSelected(false);
		((ImageButton)view).setSelected(true);
	}
	
	
	
	// Signup
	
	public void onSignupAction(View v){
		// Types "1" and "2" go to their own methods; every other value, including a missing type,
		// takes the email and password path below.
		SharedPreferences pref=  getSharedPreferences("login", MODE_PRIVATE | MODE_MULTI_PROCESS);		
		if(pref.getString("user_type", "").equals("1")){
			modifyFacebookInfo();
		}
		else if(pref.getString("user_type", "").equals("2")){
			modifySnsMemberInfo();
		}
		else{
			// The password sent is the current one from the origin field, while pass and pass1
			// hold the optional new password and its confirmation.
			String email = ((EditText)findViewById(R.id.signupview_email_et)).getText().toString();
			String password = ((EditText)findViewById(R.id.signupview_origin_pass_et)).getText().toString();
			String modifyPassword = ((EditText)findViewById(R.id.signupview_pass_et)).getText().toString();
			String confirm = ((EditText)findViewById(R.id.signupview_pass1_et)).getText().toString();
			String name = ((EditText)findViewById(R.id.signupview_name_et)).getText().toString();
			boolean bMale = ((ImageButton)findViewById(R.id.signupview_male_radio)).isSelected();
			String year = yearView.getText().toString();
			String month = monthView.getText().toString();
			// Month and day are left-padded to two digits but the year is not, so 1990, 5 and 7
			// become "1990-05-07".
			if(month.length()<2) month = "0" + month;
			String day = dayView.getText().toString();;
			if(day.length()<2) day = "0" + day;
			String birthday = year + "-" + month + "-" + day;
			
			// Checks run in this order, and the first one that fails shows its alert and sends
			// nothing; two empty new-password fields count as matching.
			if(!AppHelper.isValidTextWithPatternAndText("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$", email)){
				AppHelper.showAlertWithMessage(this, R.string.alert_emailisinvalid);
			}
			else if(!modifyPassword.equals(confirm)){
				AppHelper.showAlertWithMessage(this, R.string.alert_password_nomatch);
			}
			else if(name.length()==0){
				AppHelper.showAlertWithMessage(this, R.string.alert_noname);
			}
			else{
				// The root address is taken from the AppCenter singleton instance.
				String url = String.format("%s/member/modify_member", AppCenter.defaultCenter().memberRootAddress);
				// Gender is sent as "0" when male is selected and "1" otherwise, matching the
				// values read back in initViews.
				String params = String.format("name=%s&email=%s&password=%s&birthday=%s&gender=%s", encodeParam(name), encodeParam(email), encodeParam(password), encodeParam(birthday), (bMale?"0":"1"));
				
				// new_password is added only when either field has text; it has already matched
				// confirm, so either value would be the same.
				if(modifyPassword.length()>0 || confirm.length()>0)
					params = params + "&new_password=" + encodeParam(modifyPassword);
				HttpRequest request = new HttpRequest(url, params, true);
				request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
					public void didFinishConnectionWithDoc(String doc) {
						// An empty response is dropped with no message to the user.
						if(!TextUtils.isEmpty(doc)){
							try{
								JSONObject json = new JSONObject(doc);
								int code = Integer.parseInt(json.getString("code"));
								// Code 1 means success; any other code shows the server's message
								// and keeps the screen open.
								if(code == 1){
									
									// Both the button and cancelling the dialog finish the
									// activity, so the screen closes however the dialog is
									// dismissed.
									DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ModifyMember.this.finish();
											
										}
									};
									
									DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											ModifyMember.this.finish()	;
											
										}
									};
									
									// The returned user replaces the stored login info before the
									// dialog appears; null is passed for the second argument.
									JSONObject member = json.getJSONObject("user");
									String user_id = member.getString("id");
									String name = member.getString("name");
									String email = member.getString("email");
									String password = member.getString("password");
									String birthday = member.getString("birthday");
									String gender = member.getString("gender");
									String user_type = member.getString("user_type");
									String email_certification = member.getString("email_certification");
									AppHelper.setLoginInfo(ModifyMember.this, user_id, null, name, email, password, birthday, gender, user_type, true, email_certification);
									
									AlertDialog.Builder alert = new AlertDialog.Builder(ModifyMember.this, AlertDialog.THEME_HOLO_LIGHT);
									alert.setTitle(R.string.alerttitle);
									alert.setOnCancelListener(cancel_listener);
									alert.setMessage(R.string.alert_success);
									alert.setNeutralButton(R.string.alert_confirm, confirm_listener);
									alert.show();
									
									// Observers are notified after setLoginInfo, so they read the
									// updated values.
									AppCenter.defaultCenter().notifyLoginStatusObservers(true);
								}
								else{
									AppHelper.showAlertWithMessage(ModifyMember.this, json.getString("message"));
								}
							}catch(JSONException e){
								e.printStackTrace();
							}
						}
					};
					
					// A failed connection shows only the numeric code.
					public void didFailedConnectionWithError(int code){
						AppHelper.showAlertWithMessage(ModifyMember.this, "Error code : " + code);
					};
				});
				// The listener is attached before start, so the completion callback has a target
				// when it arrives.
				request.start();
			}
		}
	}
	
	/**
	 * Posts the type-1 update: the name comes from preferences rather than the name field, the
	 * email field is sent as email_sns, and user_type=1 and the stored id go along with it.
	 */
	public void modifyFacebookInfo(){
		SharedPreferences pref = getSharedPreferences("login", MODE_PRIVATE | MODE_MULTI_PROCESS);
		// sns_id is final because the response callback reuses it when saving login info.
		final String sns_id = pref.getString("sns_id", "");
		String name = pref.getString("name", "");
		String email = ((EditText)findViewById(R.id.signupview_email_et)).getText().toString();
		boolean bMale = ((ImageButton)findViewById(R.id.signupview_male_radio)).isSelected();
		String y = yearView.getText().toString();
		String m = monthView.getText().toString();
		// Birthday is padded the same way as in onSignupAction, e.g. "2000-1-9" is sent as
		// "2000-01-09".
		if(m.length()<2) m = "0" + m;
		String d = dayView.getText().toString();;
		if(d.length()<2) d = "0" + d;
		String birthday = y + "-" + m + "-" + d;
		
		String params = String.format("sns_id=%s&name=%s&email_sns=%s&birthday=%s&gender=%s&user_type=1&user_id=%s", encodeParam(sns_id), encodeParam(name), encodeParam(email), encodeParam(birthday), (bMale?"0":"1"),encodeParam(pref.getString("id", "")));
		// Uses the same endpoint as modifySnsMemberInfo; only user_type and the sns id saved
		// afterwards differ.
		HttpRequest request = new HttpRequest(AppCenter.memberRootAddress + "/member/sns_login_modify", params, true);
		request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
			
			public void didFinishConnectionWithDoc(String doc) {
				if(!TextUtils.isEmpty(doc)){
					try{
						JSONObject json = new JSONObject(doc);
						// Code 1 is success; any other value shows the server's message.
						int code = Integer.parseInt(json.getString("code"));
						if(code==1){
							
							JSONObject member = json.getJSONObject("user");
							String user_id = member.getString("id");
							String name = member.getString("name");
							String email = member.getString("email");
							String email_sns = member.getString("email_sns");
							String password = member.getString("password");
							String birthday = member.getString("birthday");
							String gender = member.getString("gender");
							String user_type = member.getString("user_type");
							String email_certification = member.getString("email_certification");
							
							// Both dismissal routes finish the activity.
							DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ModifyMember.this.finish();
									
								}
							};
							
							DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									ModifyMember.this.finish();
									
								}
							};
							
							// Saved through setLoginInfo_sns with the sns_id read before the
							// request and email_sns from the response; unlike the email path, no
							// login observers are notified.
							AppHelper.setLoginInfo_sns(ModifyMember.this, user_id, sns_id, null, name, email_sns, password, birthday, gender, user_type, true, email_certification);
							
							AlertDialog.Builder alert = new AlertDialog.Builder(ModifyMember.this, AlertDialog.THEME_HOLO_LIGHT);
							alert.setTitle(R.string.alerttitle);
							alert.setOnCancelListener(cancel_listener);
							alert.setMessage(R.string.alert_success);
							alert.setNeutralButton(R.string.alert_confirm, confirm_listener);
							alert.show();
						}
						else{
							// Server-side rejection text is shown as given.
							AppHelper.showAlertWithMessage(ModifyMember.this, json.getString("message"));
						}
						
					}catch(JSONException e){
						// JSON errors are only logged.
						e.printStackTrace();
					}
				}
			};
			
			public void didFailedConnectionWithError(int code){
				// A connection failure shows its numeric code.
				AppHelper.showAlertWithMessage(ModifyMember.this, "Error code : " + code);
			};
		});
		request.start();
		
	}
	
	/**
	 * Posts the type-2 update with the same fields and padding as modifyFacebookInfo, but with
	 * user_type=2.
	 */
	private void modifySnsMemberInfo(){

		SharedPreferences pref = getSharedPreferences("login", MODE_PRIVATE | MODE_MULTI_PROCESS);
		final String sns_id = pref.getString("sns_id", "");
		String name = pref.getString("name", "");
		String email = ((EditText)findViewById(R.id.signupview_email_et)).getText().toString();
		boolean bMale = ((ImageButton)findViewById(R.id.signupview_male_radio)).isSelected();
		String y = yearView.getText().toString();
		String m = monthView.getText().toString();
		if(m.length()<2) m = "0" + m;
		String d = dayView.getText().toString();;
		if(d.length()<2) d = "0" + d;
		String birthday = y + "-" + m + "-" + d;
		
		// Gender maps as elsewhere: "0" for male and "1" for female.
		String params = String.format("sns_id=%s&name=%s&email_sns=%s&birthday=%s&gender=%s&user_type=2&user_id=%s", encodeParam(sns_id), encodeParam(name), encodeParam(email), encodeParam(birthday), (bMale?"0":"1"),encodeParam(pref.getString("id", "")));
		HttpRequest request = new HttpRequest(AppCenter.memberRootAddress + "/member/sns_login_modify", params, true);
		request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
			
			public void didFinishConnectionWithDoc(String doc) {
				if(!TextUtils.isEmpty(doc)){
					try{
						JSONObject json = new JSONObject(doc);
						// Code 1 is success; other codes show the server message.
						int code = Integer.parseInt(json.getString("code"));
						if(code==1){
							
							JSONObject member = json.getJSONObject("user");
							String user_id = member.getString("id");
							String name = member.getString("name");
							String email_sns = member.getString("email_sns");
							String password = member.getString("password");
							String birthday = member.getString("birthday");
							String gender = member.getString("gender");
							String user_type = member.getString("user_type");
							String email_certification = member.getString("email_certification");
							
							// Both listeners finish the screen, so it closes however the success
							// dialog is dismissed.
							DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ModifyMember.this.finish();
									
								}
							};
							
							DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									ModifyMember.this.finish();
									
								}
							};
							
							// The sns id saved here comes from AppHelper.getSnsId when the
							// response arrives, not from the sns_id read before the request.
							AppHelper.setLoginInfo_sns(ModifyMember.this, user_id, AppHelper.getSnsId(ModifyMember.this) , null, name, email_sns, password, birthday, gender, user_type, true, email_certification);
							
							AlertDialog.Builder alert = new AlertDialog.Builder(ModifyMember.this, AlertDialog.THEME_HOLO_LIGHT);
							alert.setTitle(R.string.alerttitle);
							alert.setOnCancelListener(cancel_listener);
							alert.setMessage(R.string.alert_success);
							alert.setNeutralButton(R.string.alert_confirm, confirm_listener);
							alert.show();
						}
						else{
							// Rejection message from the server is shown unchanged.
							AppHelper.showAlertWithMessage(ModifyMember.this, json.getString("message"));
						}
						
					}catch(JSONException e){
						// Parse failures are logged only.
						e.printStackTrace();
					}
				}
			};
			
			public void didFailedConnectionWithError(int code){
				// A failed connection is reported by its code alone.
				AppHelper.showAlertWithMessage(ModifyMember.this, "Error code : " + code);
			};
		});
		// The request starts only after its listener has been attached.
		request.start();
	
	}
}
