/*
 * Exercises side-menu screens against the per-test server: the event list, the customer centre
 * with its contact form, the settings screen and its fragments, member withdrawal, and push
 * messages handled by GCMIntentService. Tests reach a screen through menu and next, which check
 * the started activity's class before building it. They then check alerts, shared preferences, web
 * view URLs and what the server received. start waits for the server's url_info answer, so screens
 * opened after it already have their page URLs. Push tests feed broadcast intents straight to the
 * app instead of going through the server.
 */
package com.evratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evratro.servicecenter.ServiceCenter_Customer_Root;
import com.evratro.servicecenter.ServiceCenter_Setting;
import com.evratro.util.AppHelper;
import com.evratro.util.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

public class ServiceCenterTest extends ServerTest {
	Context context = RuntimeEnvironment.getApplication();

	MainActivity start() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The "faq" entry shows that the server's URL list has arrived; the FAQ and policy pages
		// are read from it.
		waitFor(() -> AppCenter.defaultCenter().url_info.containsKey("faq"));
		return main;
	}

	<T extends Activity> T menu(MainActivity main, int button, Class<T> screen) {
		main.findViewById(R.id.menu_button).performClick();
		main.findViewById(button).performClick();
		return next(main, screen);
	}

	<T extends Activity> T next(Activity from, Class<T> screen) {
		// Robolectric only records started activities, so the screen is built from the recorded
		// intent once its class is confirmed.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String alert() {
		// The message of the most recent alert, which may still be an earlier dialog's if no new
		// one has appeared.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void idle() {
		// Runs every task already due on the main looper without moving its clock, so work posted
		// by clicks completes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static String read(String url) throws Exception {
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The "\\A" delimiter returns the whole page as one token; try-with-resources closes
			// the scanner and its stream.
			return s.useDelimiter("\\A").next();
		}
	}

	/** A page's confirm dialog closed with Back: true once the page's script has its answer, cancel. */
	static boolean confirmAnsweredOnBack(WebView page) {
		// A JsResult built directly, so its shadow can tell whether the page's script got cancel.
		JsResult result = new JsResult(null);
		page.getWebChromeClient().onJsConfirm(page, "", "Leave this page?", result);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		return shadowOf(result).wasCancelled();
	}

	/** Settings: taps a row of the root and lets the fragment come in. */
	static void open(ServiceCenter_Setting s, int id) {
		s.findViewById(id).performClick();
		// Fragment transactions run on the main looper, so idle lets the new fragment attach
		// before its views are looked up.
		idle();
	}

	static void back(ServiceCenter_Setting s) {
		s.onBackPressed();
		idle();
	}

	@Test
	public void eventsListServerBannersAndOpenTheirPages() throws Exception {
		final Events events = menu(start(), R.id.sidemenu_btn3, Events.class);
		final ListView list = (ListView) events.findViewById(R.id.eventview_listview);
		// The server offers three events; the list fills only after its answer.
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Position 1 is the second event, whose page is "/pages/event/2".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		EventLink link = next(events, EventLink.class);
		String url = shadowOf((WebView) link.findViewById(R.id.otalink_webview)).getLastLoadedUrl();
		assertEquals(server.root() + "/pages/event/2", url);
		// Reading the URL from the server confirms the page exists and carries the event's text.
		assertTrue(read(url).contains("Tokyo city weekends"));

		server.clearEvents();
		final Events none = Robolectric.buildActivity(Events.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(context.getString(R.string.alert_noevent), alert());
		// The neutral button of the no-event alert closes the screen.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(none.isFinishing());
		// The event page answers a JavaScript confirm that is closed with Back as cancel.
		assertTrue(confirmAnsweredOnBack((WebView) link.findViewById(R.id.otalink_webview)));
	}

	@Test
	public void contactFormRefusesBadInputThenSendsTheMessage() throws Exception {
		ServiceCenter_Customer_Root root = menu(start(), R.id.sidemenu_btn4, ServiceCenter_Customer_Root.class);
		// The fourth box is hidden in the default locale; the Korean test expects it shown.
		assertEquals(View.GONE, root.findViewById(R.id.servicecenter_customer_root_box4).getVisibility());
		root.findViewById(R.id.servicecenter_customer_root_btn1).performClick();
		ContactUs contact = next(root, ContactUs.class);
		EditText email = (EditText) contact.findViewById(R.id.contactus_email);
		EditText contents = (EditText) contact.findViewById(R.id.contactus_contents);
		email.setText("alex@example");
		contents.setText("My booking for 2+1 guests is missing");
		contact.findViewById(R.id.contactus_submit_btn).performClick();
		assertEquals(context.getString(R.string.alert_emailisinvalid), alert());
		email.setText("alex@example.com");
		contents.setText("Where?");
		contact.findViewById(R.id.contactus_submit_btn).performClick();
		assertEquals(context.getString(R.string.alert_contentsempty), alert());
		// Neither refused form reached the server.
		assertTrue(server.messages().isEmpty());

		((EditText) contact.findViewById(R.id.contactus_title)).setText("Booking");
		contents.setText("My booking for 2+1 guests is missing");
		contact.findViewById(R.id.contactus_submit_btn).performClick();
		waitFor(() -> alert().equals(context.getString(R.string.alert_contactud_thanks)));
		// The "+" in the contents reaches the server unchanged.
		assertEquals("My booking for 2+1 guests is missing", server.messages().get(0).get("content").getAsString());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(contact.isFinishing());

		// sent, then the screen is left before the answer: no dialog on the closed screen
		root.findViewById(R.id.servicecenter_customer_root_btn1).performClick();
		ContactUs left = next(root, ContactUs.class);
		((EditText) left.findViewById(R.id.contactus_email)).setText("alex@example.com");
		((EditText) left.findViewById(R.id.contactus_title)).setText("Booking");
		((EditText) left.findViewById(R.id.contactus_contents)).setText("Please call me back about it");
		left.findViewById(R.id.contactus_submit_btn).performClick();
		// The screen is left right after the submit, before the server has answered.
		left.onBackPressed();
		Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> server.messages().size() == 2);
		// Extra real and looper time lets the late answer arrive; the latest alert must still be
		// the one from before the submit.
		Thread.sleep(300);
		idle();
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@Config(qualifiers = "ko")
	public void customerCentreOpensFaqNoticeKakaoAndCall() throws Exception {
		ServiceCenter_Customer_Root root = menu(start(), R.id.sidemenu_btn4, ServiceCenter_Customer_Root.class);
		root.findViewById(R.id.servicecenter_customer_root_btn2).performClick();
		EvratroWebview faq = next(root, EvratroWebview.class);
		assertEquals(context.getString(R.string.faq), text(faq, R.id.nav_title));
		String url = shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl();
		// Nobody is logged in, so user_id and token are empty in the FAQ URL.
		assertTrue(url, url.startsWith(server.root() + "/pages/faq?user_id=&token="));
		assertTrue(read(url).contains("<h1>FAQ</h1>"));

		assertEquals(View.VISIBLE, root.findViewById(R.id.servicecenter_customer_root_box4).getVisibility());
		root.findViewById(R.id.servicecenter_customer_root_btn4).performClick();
		assertEquals("kakaoplus://plusfriend/friend/@example_channel", shadowOf(root).getNextStartedActivity().getDataString());
		// The call button needs CALL_PHONE; once it is granted the app starts ACTION_CALL with the
		// number.
		shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
		root.findViewById(R.id.servicecenter_customer_root_btn5).performClick();
		Intent call = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02-555-0100", call.getDataString());
	}

	@Test
	public void settingsShowValuesAndEachScreenChangesThem() throws Exception {
		// The server reports 1.1 while the app shows its own version as 1.0, so the version screen
		// offers the update.
		server.setLatestVersion("1.1");
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "saved.bin"))) {
			// 1,500,000 zero bytes in the files directory, which the screen is expected to show as
			// "1.50Mb", a megabyte counted as 1,000,000 bytes.
			out.write(new byte[1500000]);
		}
		ServiceCenter_Setting s = menu(start(), R.id.sidemenu_btn5, ServiceCenter_Setting.class);
		idle();
		assertEquals(context.getString(R.string.on), text(s, R.id.servicecenter_setting_alarm));
		assertEquals("USD", text(s, R.id.servicecenter_setting_currency));
		assertEquals("1.50Mb", text(s, R.id.servicecenter_setting_storage));
		assertEquals("1.0", text(s, R.id.servicecenter_setting_version));
		assertEquals(context.getString(R.string.off), text(s, R.id.servicecenter_setting_gps));
		assertEquals(View.GONE, s.findViewById(R.id.member_cancel_box).getVisibility());

		open(s, R.id.servicecenter_setting_root_btn3);
		assertEquals("1.50Mb", text(s, R.id.servicecenter_setting_storage_size));
		// Clearing removes every file in the files directory, as the empty listing below shows.
		s.findViewById(R.id.servicecenter_setting_storage_btn).performClick();
		assertEquals("0.00Mb", text(s, R.id.servicecenter_setting_storage_size));
		assertEquals(0, context.getFilesDir().listFiles().length);
		back(s);

		open(s, R.id.servicecenter_setting_root_btn2);
		// Each currency row carries its code as a tag; picking EUR also changes the
		// locale/currency URL path to "en/EUR".
		s.findViewById(R.id.servicecenter_setting_currency_contents).findViewWithTag("EUR").performClick();
		back(s);
		assertEquals("EUR", text(s, R.id.servicecenter_setting_currency));
		assertEquals("en/EUR", AppHelper.getLocaleCurrencyURLPath(context));

		open(s, R.id.servicecenter_setting_root_btn6);
		s.findViewById(R.id.setting_gps_checkbox).performClick();
		back(s);
		assertEquals(context.getString(R.string.on), text(s, R.id.servicecenter_setting_gps));
		// The root summaries refresh when a fragment closes, and storage still reads the cleared
		// size.
		assertEquals("0.00Mb", text(s, R.id.servicecenter_setting_storage));

		open(s, R.id.servicecenter_setting_root_btn4);
		assertEquals(AppCenter.defaultCenter().url_info.get("policy"), shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl());
		back(s);

		open(s, R.id.servicecenter_setting_root_btn5);
		assertTrue(text(s, R.id.appversion_comment).endsWith(String.format(context.getString(R.string.setting_version_comment1), "1.1")));
		s.findViewById(R.id.appversion_btn).performClick();
		// The update button opens AppCenter.market_url.
		assertEquals(AppCenter.market_url, shadowOf(s).getNextStartedActivity().getDataString());
	}

	@Test
	public void versionScreenOffersUpdateToHigherMinorOverLongPatch() throws Exception {
		// Installed 1.2.10 against the server's 1.3: the patch 10 is larger than any part of 1.3,
		// yet the update must be offered because minor 3 is above 2.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.2.10";
		server.setLatestVersion("1.3");
		ServiceCenter_Setting s = menu(start(), R.id.sidemenu_btn5, ServiceCenter_Setting.class);
		idle();
		open(s, R.id.servicecenter_setting_root_btn5);
		assertEquals(View.VISIBLE, s.findViewById(R.id.appversion_btn).getVisibility());
	}

	@Test
	@Config(qualifiers = "ko")
	public void alarmTogglesAreStoredAndPushFlagsSentToServer() throws Exception {
		ServiceCenter_Setting s = menu(start(), R.id.sidemenu_btn5, ServiceCenter_Setting.class);
		idle();
		open(s, R.id.servicecenter_setting_root_btn1);
		assertEquals(View.VISIBLE, s.findViewById(R.id.push_enable_box).getVisibility());
		s.findViewById(R.id.servicecenter_setting_alarm_allow_cb).performClick();
		// Unticking stores alarm_enable false in the "cache" preferences and hides the box below
		// with INVISIBLE.
		assertFalse(context.getSharedPreferences("cache", 0).getBoolean("alarm_enable", true));
		assertEquals(View.INVISIBLE, s.findViewById(R.id.servicecenter_setting_alarm_bottom_box).getVisibility());

		s.findViewById(R.id.servicecenter_setting_alarm_marketing_enabled).performClick();
		// Enabling marketing asks for confirmation; only the positive answer sends the flag.
		press(DialogInterface.BUTTON_POSITIVE);
		final String device = String.valueOf(AppCenter.defaultCenter().deviceID);
		waitFor(() -> server.pushFlags(device).has("marketing"));
		assertEquals("1", server.pushFlags(device).get("marketing").getAsString());
		// The request also carries the device token as device_key, kept by the server under the
		// device id.
		assertEquals(String.valueOf(AppCenter.defaultCenter().deviceToken), server.pushFlags(device).get("device_key").getAsString());

		s.findViewById(R.id.servicecenter_setting_alarm_scheduling_enabled).performClick();
		waitFor(() -> server.pushFlags(device).has("scheduling"));
		// Clicking scheduling turns it off, sent as "0".
		assertEquals("0", server.pushFlags(device).get("scheduling").getAsString());
		back(s);
		assertEquals(context.getString(R.string.off), text(s, R.id.servicecenter_setting_alarm));
	}

	@Test
	public void withdrawalRefusesWrongPasswordThenWithdrawsAndLogsOut() throws Exception {
		AppHelper.setLoginInfo(context, "1", "", "Minji Kim", "minji@example.com", "pass1234", "1990-04-12", "1", "0", true, "1");
		ServiceCenter_Setting s = menu(start(), R.id.sidemenu_btn5, ServiceCenter_Setting.class);
		idle();
		open(s, R.id.servicecenter_setting_root_btn7);
		View doit = s.findViewById(R.id.doit_btn);

		doit.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		popup.findViewById(R.id.popup_confirm_btn).performClick();
		// An empty password only shows a toast; cancelling the popup leaves the button enabled for
		// the next try.
		assertEquals("Please input your password", ShadowToast.getTextOfLatestToast());
		popup.cancel();
		assertTrue(doit.isEnabled());

		withdraw(doit, "wrong");
		assertEquals(context.getString(R.string.alert_cancel_member1), alert());
		withdraw(doit, "pass1234");
		assertEquals(context.getString(R.string.alert_cancel_member0), alert());
		press(DialogInterface.BUTTON_NEUTRAL);
		// Closing the success alert also logs the member out.
		assertFalse(AppHelper.isLogin(context));
		// Afterwards the server answers a login with the old credentials with code "0".
		assertTrue(read(server.memberRoot() + "/member/login?email=minji@example.com&password=pass1234").contains("\"code\":\"0\""));
	}

	static void withdraw(View doit, String password) throws Exception {
		// Clearing Robolectric's alert record makes the wait below see only an alert from this
		// attempt.
		ShadowAlertDialog.reset();
		doit.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.popup_password_content_pass)).setText(password);
		popup.findViewById(R.id.popup_confirm_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void pushShowsNotificationToastOrLockScreenAndOpensMain() throws Exception {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The message is URL-encoded; the notification, toast and alert show it decoded as "Busan
		// 20% off".
		push("Busan+20%25+off");
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Summer sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Busan 20% off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		idle();
		// With the screen unlocked the push also shows a custom toast of the title and message.
		assertEquals("[Summer sale]\nBusan 20% off", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv)).getText().toString());
		// The notification's content intent opens MainActivity, which shows the message as an
		// alert.
		Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		assertEquals("Busan 20% off", alert());

		shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		push("Busan+20%25+off");
		// With the keyguard in restricted input mode the push starts GCM_Activity.
		GCM_Activity locked = Robolectric.buildActivity(GCM_Activity.class, shadowOf((Application) context).getNextStartedActivity()).setup().get();
		assertEquals("Summer sale", text(locked, R.id.textView11));
		assertEquals("Busan 20% off", text(locked, R.id.message));
		locked.findViewById(R.id.close_btn).performClick();
		// Closing it starts an activity whose "extra" bundle holds the message still encoded.
		assertEquals("Busan+20%25+off", shadowOf(locked).getNextStartedActivity().getBundleExtra("extra").getString("message"));
		push("Tokyo+weekends");
		assertEquals("Tokyo+weekends", shadowOf((Application) context).getNextStartedActivity().getBundleExtra("extra").getString("message"));

		context.getSharedPreferences("cache", 0).edit().putBoolean("alarm_enable", false).commit();
		push("Osaka");
		// Four pushes in all, with alarms turned off before the last; three notifications are
		// expected.
		assertEquals(3, shadowOf(notifications).getAllNotifications().size());
		// the first notification still opens its own message
		assertEquals("Busan+20%25+off", shadowOf(n.contentIntent).getSavedIntent().getBundleExtra("extra").getString("message"));
	}

	@Test
	public void pushWithoutTitleShowsItsMessage() throws Exception {
		// No title extra is sent; the message is still shown decoded.
		push(null, "Osaka+deals");
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Osaka deals", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// and on the lock screen
		shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		push(null, "Osaka+deals");
		GCM_Activity locked = Robolectric.buildActivity(GCM_Activity.class, shadowOf((Application) context).getNextStartedActivity()).setup().get();
		assertEquals("Osaka deals", text(locked, R.id.message));
	}

	void push(String message) {
		push("Summer+sale", message);
	}

	void push(String title, String message) {
		// The category is the app's package, so the receiver declared for the c2dm RECEIVE action
		// takes the broadcast.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName()).putExtra("message", message);
		if (title != null)
			push.putExtra("title", title);
		context.sendOrderedBroadcast(push, null);
		// Lets the receiver run; it must have started GCMIntentService.
		idle();
		Intent service = shadowOf((Application) context).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records a started service, so the test creates it and runs handleIntent
		// on that intent itself.
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
	}
}
