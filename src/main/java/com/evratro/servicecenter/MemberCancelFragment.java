/*
 * Lets a signed-in user delete their membership. The leave button either asks for a password in a
 * dialog (user_type "0", also the default when unset) or reuses the stored "password" preference,
 * and both paths end in cancelMembership. That method posts the URL-encoded id and password to the
 * member_cut_off endpoint and reads a numeric "code" from the JSON reply. On success it signs out
 * of the linked social login, then shows a non-cancelable alert whose confirm button pops the back
 * stack, clears login info and notifies login observers. The leave button is disabled while a
 * request is in flight and re-enabled on each failure path that shows an alert.
 */
package com.evratro.servicecenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.BaseFragment;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.google.android.gms.analytics.Tracker;

public class MemberCancelFragment extends BaseFragment implements View.OnClickListener {
	
	@Override
	public void onClick(View v) {
		// Same storage clearing and sizing as in GpsSettingFragment: files are deleted first, so
		// their lengths read back as 0.
		File []files = getActivity().getFilesDir().listFiles();
		for(int i=0; i<files.length; i++) {
			files[i].delete();
		}
		
		long dataSize = 0;
		for(int i=0; i<files.length; i++) {
			dataSize += files[i].length();
		}
		float mb = (float)dataSize/1000000;
		((TextView)view.findViewById(R.id.servicecenter_setting_storage_size)).setText(String.format("%.2fMb", mb));
	}
	
	
	private void setupViews() {
		Tracker t = AppCenter.getTracker(this.getActivity());
        t.setScreenName("member_cancelation");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        t.enableExceptionReporting(true);

		((ServiceCenter_Setting)getActivity()).replaceTitleWithText(R.string.setting_title_leave);
		((TextView)view.findViewById(R.id.textView9)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((Button)view.findViewById(R.id.doit_btn)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		
		((Button)view.findViewById(R.id.doit_btn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
				// A missing user_type counts as "0", so accounts without a recorded type are asked
				// for a password.
				if(sp.getString("user_type", "0").equals("0")) {
					final Dialog passwordDialog = new Dialog(getActivity(), R.style.Theme_Dialog);
				    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
				    View popupView = inflater.inflate(R.layout.popup_password, null);	
				    
				    ((TextView)popupView.findViewById(R.id.popup_password_msg)).setText("PASSWORD");
				    final EditText passwordInput = (EditText)popupView.findViewById(R.id.popup_password_content_pass);
				    
				    Button confirm_btn = (Button)popupView.findViewById(R.id.popup_confirm_btn);
				    confirm_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Empty input only shows a toast and leaves the dialog open for
							// another try.
							if(passwordInput.getText().toString().length() == 0) {
								Toast.makeText(getActivity(), "Please input your password", Toast.LENGTH_SHORT).show();
								
							}
							else {
								((Button)view.findViewById(R.id.doit_btn)).setEnabled(false);
								passwordDialog.dismiss();
								// The Handler binds to the looper of the click thread, so the
								// request starts on the UI thread about 350 ms after the dialog is
								// dismissed, and the password is read from the field when the
								// runnable runs.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										cancelMembership(passwordInput.getText().toString());
									}
								}, 350);
							}
						}
					});
				    passwordDialog.setContentView(popupView);
				    
				    passwordDialog.show();								    								
				}
				else {
					// Other user types skip the dialog; an absent "password" preference sends an
					// empty password.
					cancelMembership(sp.getString("password", ""));
				}
			}
		});
	}
	
	public void cancelMembership(String password) {
		// Both values are URL-encoded, so a password like "a b&c" is sent as "a+b%26c" instead of
		// breaking the form fields apart.
		String params = String.format("id=%s&password=%s", 
				encodeQueryValue(AppHelper.getUserId(getActivity())), encodeQueryValue(password));
		
		HttpRequest request = new HttpRequest(AppCenter.memberRootAddress + "/member/member_cut_off", params, true);
		request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
					
			@Override
			public void didFinishConnectionWithDoc(String doc) {
				
				// The reply can arrive after the fragment has been detached; with no activity
				// there is nothing to show, so it is dropped.
				if(getActivity() == null) {
					return;
				}
				
				// An empty reply returns without any alert and leaves the leave button as it is.
				if(TextUtils.isEmpty(doc)) {
					return;
				}
				
				try {
					JSONObject json = new JSONObject(doc);
					String code = json.getString("code");
					
					// Any non-negative code, such as "0", counts as success.
					int code_int = Integer.parseInt(code);
					if(code_int >= 0) {
						// FACEBOOK, KAKAO LOGOUT
						final SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
						// "1" signs out through the Facebook LoginManager; "2" requests a Kakao
						// unlink whose callbacks are all empty, so its result is ignored and the
						// alert appears without waiting for it.
						if(sp.getString("user_type", "0").equals("1")) {
							LoginManager.getInstance().logOut();
						}
						else if(sp.getString("user_type", "0").equals("2")) {
							UserManagement.requestUnlink(new UnLinkResponseCallback() {
								@Override
								public void onSessionClosed(ErrorResult errorResult) {
								}
								
								@Override
								public void onNotSignedUp() {
								}
								
								@Override
								public void onSuccess(Long userId) {
								}
							});
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
						// Not cancelable, so the confirm button, which runs the sign-out steps, is
						// the only way to close it.
						builder.setCancelable(false);
						builder.setTitle(R.string.alerttitle);
						builder.setMessage(R.string.alert_cancel_member0);
						builder.setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Leaves this screen first, then clears stored login data and
								// tells observers the user is logged out.
								getActivity().getSupportFragmentManager().popBackStack();
								
								AppHelper.clearLoginInfo(getActivity());
								AppCenter.defaultCenter().notifyLoginStatusObservers(false);
								dialog.dismiss();
							}
						});
						builder.show();							  						
					}
					// Faile to cancel membership
					else {
						// Unknown negative codes fall back to alert_cancel_member0; for example
						// "-3" selects alert_cancel_member3.
						String errName = "alert_cancel_member0";
						if(code_int == -1) {
							errName = "alert_cancel_member1";
						}
						else if(code_int == -2) {
							errName = "alert_cancel_member2";
						}
						else if(code_int == -3) {
							errName = "alert_cancel_member3";
						}
						else if(code_int == -4) {
							errName = "alert_cancel_member4";
						}
						
						// Resolves the chosen name to a string resource id at runtime in this
						// app's package.
						int resourceId = getResources().getIdentifier(errName, "string", getActivity().getPackageName());
						AppHelper.showAlertWithMessage(getActivity(), resourceId);
						((Button)view.findViewById(R.id.doit_btn)).setEnabled(true);
					}
				} catch (JSONException e) {
					// A malformed reply or a missing "code" key is reported with the same message
					// as a connection failure.
					AppHelper.showAlertWithMessage(getActivity(), getString(R.string.alert_cancel_member4));
					((Button)view.findViewById(R.id.doit_btn)).setEnabled(true);
					e.printStackTrace();
				}
			}
			
			@Override
			public void didFailedConnectionWithError(int code) {
				// A detached fragment ignores the failure, as in the success path.
				if(getActivity() == null) {
					return;
				}
				
				AppHelper.showAlertWithMessage(getActivity(), getString(R.string.alert_cancel_member4));
				((Button)view.findViewById(R.id.doit_btn)).setEnabled(true);
			}
		});
		request.start_ssl();
	}

	/**
	 * Form-encodes one value as UTF-8; String.valueOf turns null into the text "null" before
	 * encoding.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected; it is rethrown
			// unchecked rather than declared.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same cached-view reuse as the other setting screens: setupViews runs only for the first
		// inflation.
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null && parent != container) {
	            parent.removeView(view);
	        }
	    }
	    else {
	        // Inflate the layout for this fragment
	        view = inflater.inflate(R.layout.servicecenter_setting_member_cancel, null);
	        setupViews();
	    }
        return view;
	}
}
