/*
 * Builds the alarm settings screen, a set of five image-button toggles whose selected state
 * mirrors boolean keys in the "cache" shared preferences. setupViews reads the stored values once
 * and sets each button. It then attaches click handlers that flip the button and save the new
 * value through savePreference. The marketing and scheduling handlers also report the choice to
 * the member server with an HttpRequest, and marketing first needs a one-time consent dialog. The
 * lower box of options starts visible only when alarms are enabled, and the push-consent box is
 * shown only when the locale string resource is "ko". onCreateView inflates the layout and runs
 * setupViews on the first call only, then reuses the cached view.
 */
package com.evratro.servicecenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.BaseFragment;
import com.evratro.util.HttpRequest;
import com.evratro.util.HttpRequest.OnCompleteListener;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmSettingFragment extends BaseFragment {

	
	private void setupViews() {
		// =======================================
		// 	Google Analytics
		// =======================================
		Tracker t = AppCenter.getTracker(getActivity());
		t.setScreenName("setting_alarm");
		t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		// Turns on reporting of uncaught exceptions through the same tracker that recorded the
		// screen view.
		t.enableExceptionReporting(true);

		
		((TextView) view.findViewById(R.id.textView1)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView) view.findViewById(R.id.textView2)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((TextView) view.findViewById(R.id.textView3)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		
		// The hosting activity must be a ServiceCenter_Setting, or this cast throws
		// ClassCastException.
		ServiceCenter_Setting titleBar = (ServiceCenter_Setting)getActivity();
		titleBar.replaceTitleWithText(R.string.setting_title_alarm);
		
		// Every key read here defaults to true, so on a first run, before anything is saved, all
		// five toggles appear selected and the lower box is visible. MODE_MULTI_PROCESS makes the
		// file be reloaded if another process of the app has changed it.
		SharedPreferences sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
		boolean checked_allow = sp.getBoolean("alarm_enable", true);
		boolean checked_sound = sp.getBoolean("alarm_sound_enable", true);
		boolean checked_vib = sp.getBoolean("alarm_vib_enable", true);
		boolean checked_marketing = sp.getBoolean("enabled_marketing", true);
		boolean checked_scheduling = sp.getBoolean("enabled_scheduling", true);
		
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_cb)).setSelected(checked_allow);
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_sound_cb)).setSelected(checked_sound);
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_vib_cb)).setSelected(checked_vib);
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_marketing_enabled)).setSelected(checked_marketing);		
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_scheduling_enabled)).setSelected(checked_scheduling);
		
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_cb)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The new value is the inverse of what the button shows now, so the button, not
				// the stored preference, decides the toggle. Hiding the lower box with INVISIBLE
				// rather than GONE keeps its space in the layout, so the rows above it do not
				// move.
				boolean checked = !((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_cb)).isSelected();
				// MARK: - 알림 허용 토클
				((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_cb)).setSelected(checked);
				
				// MARK: - 하단 뷰 갱신
				((LinearLayout)view.findViewById(R.id.servicecenter_setting_alarm_bottom_box)).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
				
				// MARK: - 환경 설정 저장
				savePreference("alarm_enable", checked);
								
			}
			
		});
		
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_sound_cb)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only the stored flag changes here; unlike the marketing and scheduling toggles,
				// nothing is sent to the server for sound or vibration.
				boolean checked = !((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_sound_cb)).isSelected();
				// MARK: - 사운드 토클
				((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_sound_cb)).setSelected(checked);

				// MARK: - 환경 설정 저장
				savePreference("alarm_sound_enable", checked);
								
			}
			
		});
		
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_vib_cb)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				boolean checked = !((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_vib_cb)).isSelected();
				// MARK: - 진동 토클
				((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_allow_vib_cb)).setSelected(checked);

				// MARK: - 환경 설정 저장
				savePreference("alarm_vib_enable", checked);
								
			}
			
		});
		
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_marketing_enabled)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// 수신 동의를 했는지 체크함
				boolean agreed = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS).getBoolean("did_agree_marketing_push", false); 				
				// did_agree_marketing_push defaults to false and is set only by the Yes button
				// below. The first tap therefore always opens the consent dialog, and once consent
				// is stored, later taps toggle directly in the else branch.
				if (agreed == false) {
					// With setCancelable(false) at the end, back or an outside touch cannot close
					// the dialog, so the user must pick Yes or the ignore button.
					new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alerttitle))
					.setMessage("누리트래블은 특가 및 할인 코드 발급 등 각종 혜택에 대한 푸시 알림 서비스를 제공하고 있습니다. 해당 기기로 위 정보에 대한 마케팅 푸시알림 수신에 동의하시겠습니까?")
					.setPositiveButton(getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							
							{
								// Both keys go into one commit, so consent and the enabled flag
								// are stored together. This branch always turns marketing on
								// rather than toggling it.
								SharedPreferences sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("did_agree_marketing_push", true);
								editor.putBoolean("enabled_marketing", true);
								editor.commit();
							}
							
							// MARK: - 마케팅 푸시 토클
							((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_marketing_enabled)).setSelected(true);
							
							// MARK: - 푸시 설정 전송
							{
								// Reports marketing=1 for this device ID and token. The request is
								// started without a completion listener, so its outcome does not
								// change the screen.
								AppCenter app = AppCenter.defaultCenter();
								String mem_url = String.format("%s/push/regist_push_enabled?device_id=%s&device_kind=D02&device_key=%s&marketing=1", 
										AppCenter.memberRootAddress,
										app.deviceID,
										app.deviceToken);
								HttpRequest hr = new HttpRequest(mem_url, null, false);			
								hr.start();			
							}	
							
							// MARK: - 타임스탬프 확인						
							String msg;
							{
								// The pattern gives zero-padded month and day and the hour on a
								// 24-hour clock, with no minutes.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy년 MM월 dd일 HH시");
								// The local time of consent goes into the confirmation notice,
								// which also tells the user the choice can be changed later in
								// settings. For example, at 9 p.m. the hour field reads 21.
								String dateString = sdf.format(new Date());
								msg = String.format("전송자 : 누리트래블\r\n수신 동의 일시 %s\r\n 처리내용 : 수신동의\r\n\r\n(설정>알림설정에서 변경 가능)", dateString);					
							}
							
							// MARK: - 얼럿창 보여주기
							new AlertDialog.Builder(getActivity())
							.setTitle("마케팅 정보 앱 푸시 동의 안내")
							.setMessage(msg)				
							.setNeutralButton(R.string.alert_confirm, null)
							.show();
							
							
						}
					})
					.setNegativeButton(getResources().getString(R.string.alert_ignore), new DialogInterface.OnClickListener() {
						// Declining stores nothing, so the next tap on the marketing button shows
						// the consent dialog again.
						public void onClick(DialogInterface arg0, int arg1) {
							// 아무것도 처리 안함
						}
					})
					.setCancelable(false)
					.show();
				} else {
					// MARK: - 마케팅 푸시 토클				
					boolean checked = !((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_marketing_enabled)).isSelected();
					((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_marketing_enabled)).setSelected(checked);			

					// MARK: - 환경 설정 저장
					savePreference("enabled_marketing", checked);

					// MARK: - 푸시 설정 전송
					AppCenter app = AppCenter.defaultCenter();
					// The new button state is sent as "1" or "0". The preference has already been
					// committed, and neither callback below rolls it back; they only re-enable the
					// button.
					String mem_url = String.format("%s/push/regist_push_enabled?device_id=%s&device_kind=D02&device_key=%s&marketing=%s", 
							AppCenter.memberRootAddress,
							app.deviceID,
							app.deviceToken,
							(checked ? "1" : "0"));
					HttpRequest hr = new HttpRequest(mem_url, null, false);


					((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_marketing_enabled)).setEnabled(false);
					// The button stays disabled from the line above until either callback runs, so
					// a second tap cannot start another request while this one is in flight. Each
					// callback checks getActivity() because the response can arrive after the
					// fragment has been detached.
					hr.setOnCompleteListener(new OnCompleteListener() {

						@Override
						public void didFailedConnectionWithError(int code) {
							if (getActivity() != null)
								((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_marketing_enabled)).setEnabled(true);
						}

						@Override
						public void didFinishConnectionWithDoc(String doc) {
							if (getActivity() != null)
								((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_marketing_enabled)).setEnabled(true);
						}

					});					
					hr.start();
				}
			}
		});
		
		((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_scheduling_enabled)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
					// MARK: - 스케줄링 푸시 토클				
					boolean checked = !((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_scheduling_enabled)).isSelected();
					((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_scheduling_enabled)).setSelected(checked);			

					// MARK: - 환경 설정 저장
					savePreference("enabled_scheduling", checked);

					// MARK: - 푸시 설정 전송
					AppCenter app = AppCenter.defaultCenter();
					// Works like the marketing toggle but needs no consent step, and it sends a
					// scheduling parameter instead of marketing.
					String mem_url = String.format("%s/push/regist_push_enabled?device_id=%s&device_kind=D02&device_key=%s&scheduling=%s", 
							AppCenter.memberRootAddress,
							app.deviceID,
							app.deviceToken,
							(checked ? "1" : "0"));
					HttpRequest hr = new HttpRequest(mem_url, null, false);


					((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_scheduling_enabled)).setEnabled(false);
					// Uses the same guard as for marketing: the button stays disabled until
					// success or failure.
					hr.setOnCompleteListener(new OnCompleteListener() {

						@Override
						public void didFailedConnectionWithError(int code) {
							if (getActivity() != null)
								((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_scheduling_enabled)).setEnabled(true);
						}

						@Override
						public void didFinishConnectionWithDoc(String doc) {
							if (getActivity() != null)
								((ImageButton)view.findViewById(R.id.servicecenter_setting_alarm_scheduling_enabled)).setEnabled(true);
						}

					});					
					hr.start();
				
			}
		});
		
		// MARK: - 하단 뷰 갱신
		((LinearLayout)view.findViewById(R.id.servicecenter_setting_alarm_bottom_box)).setVisibility(checked_allow ? View.VISIBLE : View.INVISIBLE);
		
		// MARK: - 한국어권일때만 보여주기
		if (getString(R.string.locale).equals("ko"))
			((LinearLayout)view.findViewById(R.id.push_enable_box)).setVisibility(View.VISIBLE);
		else 
			((LinearLayout)view.findViewById(R.id.push_enable_box)).setVisibility(View.GONE);
		
	}
	
	/**
	 * Writes one boolean into the same "cache" file that setupViews reads. commit is synchronous,
	 * so the value is stored before the click handler goes on. The fragment must be attached,
	 * because getActivity() is dereferenced.
	 */
	void savePreference(String key, boolean value)
	{
		SharedPreferences sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view is kept in the inherited view field and reused across calls. If it is
		// still attached to a parent other than container, it is detached first, because a view
		// can have only one parent. setupViews runs only on first inflation, so the listeners, the
		// analytics hit and the title are set once per fragment instance.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null && parent != container) 
				parent.removeView(view);
		} else {
			// Inflating with a null root returns the layout unattached; the fragment manager
			// attaches the returned view.
			view = inflater.inflate(R.layout.servicecenter_setting_alarm, null);
			setupViews();
		}
				
		return view;

	}	
	

}
