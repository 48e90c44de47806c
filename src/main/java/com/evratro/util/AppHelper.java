/*
 * Static helpers that keep the app's settings and session in three SharedPreferences files
 * ("login", "cache" and one named after MainActivity) and build request text from them.
 * getSearchingInfo is the core of the search state: it reads the stored checkin and checkout,
 * replaces missing or past dates with today and tomorrow, writes them back, and returns them with
 * the guest counts. The two get_param methods turn that map into query parameters, and one of them
 * adds room[] entries decoded from the rooms_info JSON that putRoomsInfo writes. The registration
 * id is stored with the version code, so it reads as empty after an upgrade. getMainInfo fetches
 * main.json and copies its maps into the AppCenter singleton before reporting a result code.
 */
package com.evratro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.EditText;

import com.evratro.AppCenter;
import com.evratro.MainActivity;
import com.evratro.R;
import com.evratro.member.MemberCallbacks;
import com.evratro.model.GroupItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {
	/**
	 * Used through isValidTextWithPatternAndText, which calls Matcher.matches, so the whole text
	 * must fit the pattern, not just a part of it.
	 */
	public static final String PATTERN_EMAIL = "[_0-9a-zA-Z-]+@[0-9a-zA-Z-]+(.[_0-9a-zA-Z-]+)*$";
	public static final String PATTERN_EMAIL_ = "^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
    /**
     * Each of the three patterns below uses '*', so an empty string matches them.
     */
    public static final String PATTERN_ENG = "^[a-zA-Z]*$";
    public static final String PATTERN_HAN = "^[0-9\u3131-\u3134\u314f-\u3163]*$";
    public static final String PATTERN_NUM = "^[0-9]*$";

    /**
     * Reads the installed versionCode of the app's own package; a NameNotFoundException for it is
     * rethrown unchecked instead of returning a default.
     */
    private static int getVersionCode(Context context) {
	    PackageInfo packageInfo;
	    try {
	        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
		
		return packageInfo.versionCode;
	}
	
	/**
	 * The file is named by MainActivity's simple class name and holds only the registration id and
	 * the app version it was stored under.
	 */
	private static SharedPreferences getMainPreferences(Context context) {
		String className = MainActivity.class.getSimpleName();
		
		return context.getSharedPreferences(className, Context.MODE_PRIVATE);
	}
	
	/**
	 * Removes every key in "login" (islogin, token, auto_login and the profile fields), so isLogin
	 * returns false afterwards; apply updates memory at once and writes to disk later.
	 */
	public static void clearLoginInfo(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS).edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * Falls back to the R.string.currency resource when no code has been stored with setCurrency.
	 */
	public static String getCurrency(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);

		return sharedPref.getString("currency", context.getResources().getString(R.string.currency));
	}

	/**
	 * Any code not listed, for example "GBP", falls through to default and returns 0, the same
	 * value as getCurrencyMinPrice.
	 */
	public static int getCurrencyMaxPrice(Context context) {
		String curr = getCurrency(context);
		int maxPrice = 0;

		switch (curr) {
			case "USD":
				maxPrice = 1000;
				break;
			case "KRW":
				maxPrice = 200000000;
				break;
			case "JPY":
				maxPrice = 100000;
				break;
			case "CNY":
				maxPrice = 5000;
				break;
			case "EUR":
				maxPrice = 1000;
				break;
			default:
				break;
		}
				return maxPrice;
	}

	/**
	 * Always 0, whatever the currency.
	 */
	public static int getCurrencyMinPrice(Context context) {
		return 0;
	}

	/**
	 * Only the four listed codes become symbols; any other code, EUR among them, is returned as
	 * stored.
	 */
	public static String getCurrencyUnit(Context context) {

		String currency = getCurrency(context);
		if (currency.equals("USD"))
			currency = "$";
		else if (currency.equals("KRW"))
			currency = "₩";
		else if (currency.equals("JPY"))
			currency = "¥";
		else if (currency.equals("CNY"))
			currency = "¥";

		return currency;
	}
	
	public static String getLocale(Context context) {
		return context.getResources().getString(R.string.locale);
	}

	public static String getLocaleCurrencyURLPath(Context context)
	{
		return String.format("%s/%s", context.getResources().getString(R.string.locale), getCurrency(context));
	}

	/**
	 * Reads the currency the same way as getCurrency, but directly from the "cache" file.
	 */
	public static String getPriceFormatWithPrice(Context context, double price) {
		
		String price_str = HotelUtils.getNumberFormatWithDouble1(price);
		
		SharedPreferences sharedPref = context.getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
		
		String currency = sharedPref.getString("currency", context.getResources().getString(R.string.currency));
		if (currency.equals("USD"))
			price_str = "$" + price_str;
		else if (currency.equals("EUR"))
			price_str = price_str + "€";
		else if (currency.equals("KRW"))
			price_str = price_str.contains(".") ? price_str.split("\\.")[0] + "₩" : price_str + "₩";
		else if (currency.equals("JPY"))
			price_str = price_str.contains(".") ? "￥" + price_str.split("\\.")[0] : "¥" + price_str;
		else if (currency.equals("CNY"))
			price_str = "¥" + price_str;
		else
			price_str = currency + " " + price;


		return price_str;
	}

	/**
	 * Returns the empty string in two cases: no id was stored, or it was stored under a different
	 * version code. In either case storeRegistrationId has to run again.
	 */
	public static String getRegistrationId(Context context) {
	    SharedPreferences preferences = getMainPreferences(context);

	    String registrationId = preferences.getString("registration_id", "");
	    if (registrationId.isEmpty()) {
	        return "";
	    }
	    
	    int registeredVersion = preferences.getInt("app_version", Integer.MIN_VALUE);
	    if (registeredVersion != getVersionCode(context)) {
	        return "";
	    }
	    
	    return registrationId;
	}

	/**
	 * Guarantees both dates exist and that checkin is not in the past, and persists the result, so
	 * the get_param methods, which call this first, see the corrected values too.
	 */
	public static HashMap<String, String> getSearchingInfo(Context context)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		HashMap<String, String> searching_info = new HashMap<String, String>();
		SharedPreferences sharedPref = context.getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
		SimpleDateFormat dateFormat_main = new SimpleDateFormat("yyyyMMdd");

		String today = dateFormat_main.format(new Date());

		String stored_checkin = sharedPref.getString("checkin", null);
		String stored_checkout = sharedPref.getString("checkout", null);

		Date checkin = null;
		Date checkout = null;

		// Both strings must survive the yyyyMMdd round-trip check; otherwise the else branch
		// starts a fresh one-night stay from now.
		if (stored_checkin != null && isValidDateFormat("yyyyMMdd", stored_checkin) && isValidDateFormat("yyyyMMdd", stored_checkout))
		{
			stored_checkout = sharedPref.getString("checkout", null);

			try {
				checkin = dateFormat_main.parse(stored_checkin);
				checkout = dateFormat_main.parse(stored_checkout);


				// today is parsed back from its yyyyMMdd text, so it stands for midnight. A stored
				// checkin of today is kept, and one from yesterday resets both dates to today and
				// tomorrow.
				if (checkin.before(dateFormat_main.parse(today))) {
					checkin = new Date();
					Calendar calendar = new GregorianCalendar();
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					checkout = calendar.getTime();
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else
		{
			checkin = new Date();
			Calendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			checkout = calendar.getTime();
		}

		// Writing back happens on every call, including when nothing changed.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("checkin", dateFormat_main.format(checkin));
		editor.putString("checkout", dateFormat_main.format(checkout));
		editor.apply();

		// dateFormat uses the same pattern as dateFormat_main, so the map holds the same yyyyMMdd
		// text that was just stored.
		searching_info.put("checkin", dateFormat.format(checkin));
		searching_info.put("checkout", dateFormat.format(checkout));

		// Counts are stored as strings by putRoomsInfo; they default to 2 adults, 1 room and 0
		// children when absent.
		String adults = sharedPref.getString("adults", "2");
		String rooms = sharedPref.getString("rooms", "1");
		String children = sharedPref.getString("children", "0");
		
		searching_info.put("adults", adults);
		searching_info.put("rooms", rooms);
		searching_info.put("children", children);

		// Raw JSON as written by putRoomsInfo, or an empty string when nothing has been stored.
		String str_rooms_info = sharedPref.getString("rooms_info", "");
		searching_info.put("rooms_info", str_rooms_info);
		return searching_info;
	}

	/**
	 * A link's room[] values ("adults,childAge,..." each) stored as the GroupItem list that every
	 * reader of rooms_info parses, with the totals; returns {rooms, adults, children}.
	 */
	public static String[] putRoomsInfo(SharedPreferences.Editor editor, List<String> rooms) {
		List<GroupItem> groups = new ArrayList<GroupItem>();
		int adults = 0;
		int children = 0;
		for (String room : rooms) {
			// "2,5,7" gives adult_count "2", items ["5","7"] and child_count "2"; a first value
			// that is not a number makes parseInt throw.
			List<String> values = Arrays.asList(room.split(","));
			GroupItem group = new GroupItem();
			group.adult_count = values.get(0);
			group.items.addAll(values.subList(1, values.size()));
			group.child_count = String.valueOf(group.items.size());
			groups.add(group);
			adults += Integer.parseInt(group.adult_count);
			children += group.items.size();
		}
		// An empty list yields {"0","0","0"} and rooms_info "[]". Nothing is applied here; the
		// caller must apply or commit the editor.
		String[] counts = {String.valueOf(groups.size()), String.valueOf(adults), String.valueOf(children)};
		editor.putString("rooms_info", new Gson().toJson(groups));
		editor.putString("rooms", counts[0]);
		editor.putString("adults", counts[1]);
		editor.putString("children", counts[2]);
		return counts;
	}

	/**
	 * Empty string when no sns_id was saved, which only setLoginInfo_sns does.
	 */
	public static String getSnsId(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
		return sharedPref.getString("sns_id", "");
	}
	
	/**
	 * Each band runs from .5 below a whole number to .5 below the next: 3.49 gives star3 and 3.5
	 * gives star4. NaN fails every comparison and keeps the star1 default.
	 */
	public static String getStarRatingWithFloat(double number) {
		
		String result = "detail_cell_icon_star1";
		
		if (number < 1.5)
			result = "detail_cell_icon_star1";
		else if (number >= 1.5 && number < 2.5)
			result = "detail_cell_icon_star2";
		else if (number >= 2.5 && number < 3.5)
			result = "detail_cell_icon_star3";
		else if (number >= 3.5 && number < 4.5)
			result = "detail_cell_icon_star4";
		else if (number >= 4.5)
			result = "detail_cell_icon_star5";
		
		return result;
	}
	
	public static String getUserEmail(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
		return sharedPref.getString("email", "");
	}
	
	/**
	 * Returns null when absent; getUserIdNotNull returns "" instead.
	 */
	public static String getUserId(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
		return sharedPref.getString("id", null);
	}

	public static String getUserIdNotNull(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
		return sharedPref.getString("id", "");
	}
	
	/**
	 * Null when absent, like getUserToken.
	 */
	public static String getUserPass(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
		return sharedPref.getString("password", null);
	}
	
	public static String getUserToken(Context context)
	{
		SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
		return sharedPref.getString("token", null);
	}
	
	/**
	 * Returns "&checkin=…&checkout=…&" followed by one room[] entry per stored room, with dates
	 * converted from yyyyMMdd to yyyy-MM-dd. It returns "" if that conversion fails.
	 */
	public static String get_param_Chekin_Chekout_Root_Head_Children(Context context, boolean isNull_indate_outdate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat dateFormat_ = new SimpleDateFormat("yyyy-MM-dd");

		HashMap<String, String> times = getSearchingInfo(context);
        
		String s_checkin = times.get("checkin");
		String s_checkout = times.get("checkout");



		String checkin;
        String checkout;

        try {
			checkin = dateFormat_.format(dateFormat.parse(s_checkin));
			checkout = dateFormat_.format(dateFormat.parse(s_checkout));

        } catch (ParseException e1) {
            e1.printStackTrace();
            return "";
        }
        
        SharedPreferences sharedPref = context.getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);

		String str_rooms_info = sharedPref.getString("rooms_info", "");



		Gson gson = new Gson();
		Type listType = (new TypeToken<List<GroupItem>>() {
		}).getType();
		List<GroupItem> rooms_info = gson.fromJson(str_rooms_info, listType);

		StringBuffer room 		= new StringBuffer();

		// Nothing saved yet parses to null, and then no room[] is sent.
		for (int i = 0; rooms_info != null && i < rooms_info.size(); i++)
		{
			GroupItem item = rooms_info.get(i);
			// Rooms "2,5,7" and "1" append "&room[]=2,5,7&room[]=1": the adult count first, then
			// each child age.
			room.append("&room[]=").append(item.adult_count);

			for (String children_age : item.items) {
				room.append(",").append(children_age);
			}
		}

        // The flag replaces only the returned dates with today and tomorrow; the dates that
        // getSearchingInfo stored are left untouched.
        if (isNull_indate_outdate) {
			//today
			Date today = new Date();
			Calendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			Date tomorrow = calendar.getTime();

			// Formatting and then parsing drops the time of day before the yyyy-MM-dd output.
			String today_str 	= dateFormat.format(today);
			String tomorrow_str = dateFormat.format(tomorrow);

			try {
				checkin = dateFormat_.format(dateFormat.parse(today_str));
				checkout = dateFormat_.format(dateFormat.parse(tomorrow_str));
			} catch (ParseException e1) {
				e1.printStackTrace();
				return "";
			}
		}
        
        return String.format("&checkin=%s&checkout=%s&%s", checkin, checkout, room.toString());
	}
	
	/**
	 * Builds only the checkin and checkout parameters, with the same conversion and today/tomorrow
	 * flag as the method above; no room data is read.
	 */
	public static String get_param_from_rooms_info(Context context, boolean isNull_indate_outdate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat dateFormat_ = new SimpleDateFormat("yyyy-MM-dd");
		
		HashMap<String,String> times = getSearchingInfo(context);

        String s_checkin = times.get("checkin");
        String s_checkout = times.get("checkout");
        
        String checkin;
        String checkout;

        try {
	        checkin = dateFormat_.format(dateFormat.parse(s_checkin));
			checkout = dateFormat_.format(dateFormat.parse(s_checkout));
		} catch (ParseException e1) {
			e1.printStackTrace();
			return "";
		}

        if (isNull_indate_outdate) {
			//today
			Date today = new Date();
			Calendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			Date tomorrow = calendar.getTime();

			String today_str 	= dateFormat.format(today);
			String tomorrow_str = dateFormat.format(tomorrow);

			try {
				checkin = dateFormat_.format(dateFormat.parse(today_str));
				checkout = dateFormat_.format(dateFormat.parse(tomorrow_str));
			} catch (ParseException e1) {
				e1.printStackTrace();
				return "";
			}
		}

        return String.format("&checkin=%s&checkout=%s", checkin, checkout);
	}

	/**
	 * Reports true unless getApplicationInfo throws NameNotFoundException for the given package.
	 */
	public static boolean isInstalledPackageWithPackageName(Context context, String packageName) {

		PackageManager packageManager = context.getPackageManager() ;
		boolean isInstall = true;
		try {
			packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			isInstall = false;
		}

		return isInstall;
	}

    /**
     * Reads only the islogin flag, which setLoginInfo sets and clearLoginInfo removes; false when
     * absent.
     */
    public static boolean isLogin(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
		return sharedPref.getBoolean("islogin", false);
    }
    
    /**
     * With isActivated true, a session saved without auto_login is wiped on this call, so later
     * calls of isLogin(context) also return false.
     */
    public static boolean isLogin(Context context, boolean isActivated)
    {
    	SharedPreferences sharedPref 	= context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS);
    	
    	if (isActivated)
    	{
    		if (sharedPref.getBoolean("auto_login", false))
    		{
    			return sharedPref.getBoolean("islogin", false);
    		}
    		else
    		{
    			SharedPreferences.Editor editor = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS).edit();
    			editor.clear();
    			editor.apply();
    			return false;
    		}
    	}
    	else
    	{
    		return sharedPref.getBoolean("islogin", false);
    	}
    }
    
    /**
     * SimpleDateFormat parses leniently and ignores trailing text, so a value with month 13 still
     * parses. Formatting the date back differs from the input, and the equals check then rejects
     * it.
     */
    public static boolean isValidDateFormat(String format, String value) {

	    DateFormat sdf;
		Date date = null;

	    try {
	        sdf = new SimpleDateFormat( format );
	        date = sdf.parse(value);

			if (!value.equals(sdf.format(date)))
	        {
	        	date = null;
	        }
	    } catch ( ParseException exe ) {
	        exe.printStackTrace();
	    }

	    return date != null;
	}
	
	/**
	 * Compiles the pattern on every call; matches requires the entire text to fit, so "abc1" fails
	 * PATTERN_ENG.
	 */
	public static boolean isValidTextWithPatternAndText(String pattern, String text) {

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);

        return m.matches();
    }

	/**
	 * Writes the key that getCurrency, getCurrencyUnit and getPriceFormatWithPrice read.
	 */
	public static void setCurrency(Context context, String currency)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("cache", Context.MODE_MULTI_PROCESS).edit();
		editor.putString("currency", currency);
		editor.apply();
	}
	
	/**
	 * After 100 ms, sends a synthetic down and then up touch at (0,0) to the field. new Handler()
	 * binds to the calling thread's Looper, so the caller needs one, as the main thread has.
	 */
	public static void setKeyboardFocus(final EditText editText)
	{
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		    }
		}, 100);
	}

    /**
     * Sets islogin to true and overwrites every field. Passing null to putString removes that key,
     * except for the token, which is written only when non-null so an earlier token survives.
     */
    public static void setLoginInfo(Context context, String user_id, String user_token, String name, String email, String password, String birthday, String gender, String user_type, boolean isAuto, String email_certification)
    {
    	SharedPreferences.Editor editor = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS).edit();
		
		editor.putBoolean("islogin", true);
		if (user_token != null) {
			editor.putString("token", user_token);
		}
		
		editor.putString("id", user_id);
		editor.putString("name", name);
		editor.putString("email", email);
		editor.putString("password", password);
		editor.putString("birthday", birthday);
		editor.putString("gender", gender);
		editor.putString("user_type", user_type);
		editor.putBoolean("auto_login", isAuto);
		editor.putString("email_certification", email_certification);


		
		editor.apply();
    }
    
    /**
     * Same as setLoginInfo, but also stores sns_id, which getSnsId reads.
     */
    public static void setLoginInfo_sns(Context context, String user_id, String sns_id, String user_token, String name, String email, String password, String birthday, String gender, String user_type, boolean isAuto, String email_certification)
    {
    	SharedPreferences.Editor editor = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS).edit();
		
		editor.putBoolean("islogin", true);
		if (user_token != null) {
			editor.putString("token", user_token);
		}
		
		editor.putString("id", user_id);
		editor.putString("sns_id", sns_id);
		editor.putString("name", name);
		editor.putString("email", email);
		editor.putString("password", password);
		editor.putString("birthday", birthday);
		editor.putString("gender", gender);
		editor.putString("user_type", user_type);
		editor.putBoolean("auto_login", isAuto);
		editor.putString("email_certification", email_certification);


		editor.apply();
    }

	/**
	 * Unlike setLoginInfo, a null token here removes the stored one.
	 */
	public static void setUserToken(Context context, String user_token) {
		SharedPreferences.Editor editor = context.getSharedPreferences("login", Context.MODE_MULTI_PROCESS).edit();
		
		editor.putString("token", user_token);
		editor.apply();
	}
	
	/**
	 * The neutral button has no listener, so pressing it only dismisses the dialog.
	 */
	public static void showAlertWithMessage(Context c, int messageID) {
		AlertDialog.Builder alert = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);

		alert.setTitle(R.string.alerttitle);
		alert.setMessage(messageID);
		
		alert.setNeutralButton(R.string.alert_confirm, null);

		alert.show();
	}
	
	public static void showAlertWithMessage(Context c, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(c, AlertDialog.THEME_HOLO_LIGHT);

		alert.setTitle(R.string.alerttitle);
		alert.setMessage(message);

		alert.setNeutralButton(R.string.alert_confirm, null);

		alert.show();
	}
	
	/**
	 * Pairs the id with the current version code; getRegistrationId returns it only while that
	 * code stays the same.
	 */
	public static void storeRegistrationId(Context context, String regId) {
	    SharedPreferences preferences = getMainPreferences(context);
	    int appVersion = getVersionCode(context);

	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putString("registration_id", regId);
	    editor.putInt("app_version", appVersion);
	    editor.apply();
	}

	/**
	 * Requests apiRootAddress/mobile/<locale>/main.json with the device kind, app version and
	 * device id appended as they are. The callback gets -2 on a connection failure, -1 on a JSON
	 * error and 0 on success; an empty body triggers no callback at all.
	 */
	public static void getMainInfo(Context context, final MemberCallbacks.ActionCallback callback)
	{
		final AppCenter app = AppCenter.defaultCenter();
    	
    	String languageCode = getLocale(context);
    	
    	StringBuffer sb_url_request = new StringBuffer();
    	sb_url_request.append(AppCenter.apiRootAddress)
    	.append("/")
    	.append("mobile").append("/")
        .append(languageCode).append("/")
        .append("main.json?")
        .append("device_kind").append("=").append("D02").append("&")
        .append("app_version").append("=").append(app.appVersion).append("&")
        .append("device_id").append("=").append(app.deviceID);

        String main_url = sb_url_request.toString();

        HttpRequest mainInfoRequest = new HttpRequest(main_url, null, false);
    	mainInfoRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
			
			@Override
			public void didFailedConnectionWithError(int error)
			{
				callback.didFinishAction(-2, null);
			}
			
			@Override
			public void didFinishConnectionWithDoc(String xml)
			{
				if (!TextUtils.isEmpty(xml))
				{
					try {
						JSONObject jResult = new JSONObject(xml);

						// getJSONObject throws when a key is missing, so each of the four objects
						// is required; maps filled before the throw keep their new entries.
						JSONObject facility_ids_obj = jResult.getJSONObject("facility_ids");
						Iterator<String> iterKeys = facility_ids_obj.keys();
						while(iterKeys.hasNext())
						{
							String key = iterKeys.next();
							String value = facility_ids_obj.getString(key);

							// Entries are put, never cleared, so keys from an earlier response
							// remain unless the new one overwrites them.
							AppCenter.defaultCenter().facility_ids.put(key, value);
						}

						JSONObject url_info_obj = jResult.getJSONObject("url_info");
						iterKeys = url_info_obj.keys();
						while(iterKeys.hasNext())
						{
							String key = iterKeys.next();
							String value = url_info_obj.getString(key);

							AppCenter.defaultCenter().url_info.put(key, value);
						}

						JSONObject evratro_hotel_type_obj = jResult.getJSONObject("evratro_type");
						iterKeys = evratro_hotel_type_obj.keys();
						while(iterKeys.hasNext())
						{
							String key = iterKeys.next();
							String value = evratro_hotel_type_obj.getString(key);

							AppCenter.defaultCenter().evratro_hotel_type.put(key, value);
						}

						JSONObject source_table_name_keys = jResult.getJSONObject("source_table_name_keys");
						iterKeys = source_table_name_keys.keys();
						while(iterKeys.hasNext())
						{
							String key = iterKeys.next();
							// Each value must itself be an object; its string pairs replace the
							// whole nested map stored for that key.
							JSONObject string_string_obj = source_table_name_keys.getJSONObject(key);

							Iterator<String> string_string_iterKeys = string_string_obj.keys();
							HashMap<String, String> string_string_map = new HashMap<String, String>();
							while(string_string_iterKeys.hasNext())
							{
								String string_string_key = string_string_iterKeys.next();
								String string_string_value = string_string_obj.getString(string_string_key);

								string_string_map.put(string_string_key, string_string_value);
							}

							AppCenter.defaultCenter().source_table_name_keys.put(key, string_string_map);
						}

						// Optional: when absent the previous value is kept, and only the string
						// "1" turns it on.
						if (jResult.has("multi_request_enable"))
						{
							String multi_request_enable_str = jResult.getString("multi_request_enable");
							AppCenter.defaultCenter().multi_request_enable = multi_request_enable_str.equals("1") ? true : false;
						}

						callback.didFinishAction(0, null);
					}
					catch (JSONException e) {
						callback.didFinishAction(-1, null);
					}
				}
			}
		});
    	
    	mainInfoRequest.start();
	}
}
