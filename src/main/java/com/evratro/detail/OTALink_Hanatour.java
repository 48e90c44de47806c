/*
 * Opens one hotel offer's booking link, either in an in-app WebView or by handing it to another
 * app, and records checkout and purchase analytics. onCreate checks the source key against
 * AppCenter's table, sets up the WebView with BookingWebViewClient and JsDialogChromeClient, fills
 * the shared fields from intent extras and saved search info, and builds the tracking URL. It then
 * calls app_event and either loads the URL or opens it externally. While pages load, the client
 * sends non-web schemes to other apps or the store, and checks URLs against per-source completion
 * patterns; the first match sends a book log request and calls sendGA. The client and both event
 * methods read fields that onCreate must fill before any page loads.
 */
package com.evratro.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OTALink_Hanatour extends Activity {
	
	/**
	 * Both come from intent extras in onCreate; sourceTableName picks the branch in
	 * trackBookingCompletion and the inapp_browser lookup.
	 */
	String hotelId,sourceTableName;
	String channelHotelId;
	String hotelNameEncoded;
	String hotelPrice;
	String hotelCode;
	/**
	 * Raw query string from the rate_param extra, appended as-is to the link URL; app_event and
	 * sendGA parse checkin, checkout, rooms and heads out of it.
	 */
	String rateParam;
	/**
	 * These five come from AppHelper's saved search info, not from rateParam, and are only used in
	 * the book log URL; the event methods declare locals with the same names that hide them.
	 */
	String checkIn;
	String checkOut;
	String rooms;
	String adults;
	String children;
	ProgressBar progressBar;
	WebView webView;
	ImageButton backButton;
	ImageButton forwardButton;
	ImageButton refreshButton;
	/**
	 * onPageStarted appends every started URL here.
	 */
	ArrayList<String> visitedUrls;
	/**
	 * Logged-in user id when AppHelper has one, otherwise the device ID; sent as user_id in the
	 * book log.
	 */
	String userId;
	/**
	 * Read once from the AppCenter singleton when the activity object is built.
	 */
	String appVersion = AppCenter.defaultCenter().appVersion;
	
	public OTALink_Hanatour() {
		super();
		visitedUrls = new ArrayList<String>();
	}

	/**
	 * Called when a parsed intent cannot be started. For the two scheme names below it opens that
	 * payment app's store listing and returns true; for any other scheme, null included, it starts
	 * nothing and returns false, so the caller falls back to the intent's package.
	 */
	protected boolean launchPaymentApp(String scheme) {
		boolean openedStore = false;
		if ("ispmobile".equalsIgnoreCase(scheme) == true) { 
	    	openedStore = true;
	    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kvp.jjy.MispAndroid320")));
	    }
	    else if("kftc-bankpay".equalsIgnoreCase(scheme) == true){ 
	    	openedStore = true;
	    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kftc.bankpay.android")));
	    }
	    return openedStore;
	}
	
	
	/**
	 * Sends an initiated-checkout event to Facebook and AppsFlyer. The stay dates, rooms and heads
	 * come from rateParam, so rateParam must be non-null; only ParseException is caught.
	 */
	public void app_event()
	{
		
		Date todayDate = new Date(); 

		try {
			String is_best_price_ = "false";
			// With the flag set, OTA_name becomes the prefix, a space, then sourceTableName;
			// otherwise it starts with "false".
			if (getIntent().getBooleanExtra("is_best_price",false) == true)
				is_best_price_ = "best_price -";
			
			String rooms = "";
			String adults = "";
			String checkIn = "";
			String checkOut = "";
			String[] paramList;                               
			paramList = rateParam.split("&");       

			for(String param : paramList){
				// The limit of -1 keeps a trailing empty value, so "rooms=" yields an empty string
				// rather than an index error. A pair with no "=" matches no key and is skipped.
				if (param.split("=")[0].equals("checkin"))
					checkIn = param.split("=", -1)[1];
				else if (param.split("=")[0].equals("checkout"))
					checkOut = param.split("=", -1)[1];
				else if (param.split("=")[0].equals("rooms"))
					rooms = param.split("=", -1)[1];
				else if (param.split("=")[0].equals("heads"))
					adults = param.split("=", -1)[1];
			}
			String cityNameStr = "";
			// The city name is optional: a missing extra, malformed JSON or a missing city_name
			// key leaves it empty and the events are still sent.
			if (getIntent().hasExtra("hotel_dict") == true)
			{
				try 
				{
					JSONObject hotelInfoDic = new JSONObject(getIntent().getStringExtra("hotel_dict"));
					cityNameStr = hotelInfoDic.getString("city_name");
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
			
			}
	
			// Both dates must be yyyy-MM-dd. If rateParam lacks checkin or checkout, parsing ""
			// throws ParseException and no event is sent.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH); 
			Date checkInDate = dateFormat.parse(checkIn);
			Date checkOutDate = dateFormat.parse(checkOut);
			
			// stayResult counts nights, and advanceResult counts days from now to check-in.
			// todayDate carries the current time while check-in parses to midnight, so at noon
			// with check-in the next day the gap is 12 hours and advanceResult is 0.
			int stayResult = getTerm(checkInDate, checkOutDate);
			int advanceResult = getTerm(todayDate, checkInDate);
			
	        AppEventsLogger logger = AppEventsLogger.newLogger(this); 
	         
	        Bundle parameters = new Bundle(); 
	        parameters.putString("OTA_name", is_best_price_+" "+sourceTableName); 
	        parameters.putString("fb_search_string", hotelCode); 
	        parameters.putString("total_booking_value", hotelPrice); 
	        parameters.putString("fb_currency", AppHelper.getCurrency(this)); 
	        parameters.putString("check_in", checkIn); 
	        parameters.putString("check_out", checkOut); 
	        parameters.putString("number_of_rooms", rooms); 
	        parameters.putString("number_of_adults", adults); 
	        // Sent as "advance - stay", for example "5 - 2" for a check-in five days out and a
	        // two-night stay.
	        parameters.putString("advance_booking_window", advanceResult+" - "+stayResult); 
	        // hotelPrice must parse as a float, and a NumberFormatException is not caught. A price
	        // of 300 over 3 nights gives 100.0.
	        float averageRoomRate = Float.parseFloat(hotelPrice)/stayResult;
	        parameters.putString("average_room_rate", String.valueOf(averageRoomRate));
	        parameters.putString("length_of_stay", String.valueOf(stayResult)); 
	        // The value summed by Facebook is AppCenter's revenue figure, not hotelPrice.
	        logger.logEvent( 
	          "fb_mobile_initiated_checkout", AppCenter.defaultCenter().revenue,parameters);
	        
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("OTA_name",sourceTableName);
			eventValue.put("af_content_id",hotelId);
			eventValue.put("af_search_string",hotelCode);
			eventValue.put("Location",cityNameStr);
			eventValue.put("af_currency",AppHelper.getCurrency(this));
			eventValue.put("af_date_a",checkIn);
			eventValue.put("af_date_b",checkOut);
			eventValue.put("af_param_1",rooms);
			eventValue.put("af_param_2",adults);
			eventValue.put("af_param_3",advanceResult+"");
			eventValue.put("af_param_4",stayResult+"");
			eventValue.put("is_best_price", is_best_price_);
			eventValue.put("revenue", AppCenter.defaultCenter().revenue);
			// Mirrors the Facebook parameters for AppsFlyer, adding the content id, the city and
			// the flag as its own key.
			com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "af_initiated_checkout", eventValue);
			
	      
	        
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Subtracts epoch milliseconds and divides by 86,400,000 with long division, which already
	 * truncates toward zero. A 36-hour gap gives 1, and a gap of minus 12 hours gives 0.
	 */
	public int getTerm(Date date1, Date date2){
		
    	long val = (date2.getTime() - date1.getTime()) / (60 * 60 * 24 * 1000);
    	return (int)(Math.floor(val));
	}
	
	/**
	 * Steps back through WebView history before closing. onCreate also calls this right after
	 * handing the URL to another app; the WebView has no history then, so the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack() == true)
			webView.goBack();
		else
			finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.otalink);

        Tracker tracker = AppCenter.getTracker(this);
        tracker.setScreenName("otalink_view");

        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        
		//	Reporting uncaught exceptions.
        tracker.enableExceptionReporting(true);
        
        //	해시맵에 이 소스가 있는지 검사한다. 없으면 닫는다.
		if (AppCenter.defaultCenter().source_table_name_keys.containsKey(getIntent().getStringExtra("source_table_name_key")) == false)
		{
			// The key must exist in AppCenter's source_table_name_keys, because the inapp_browser
			// lookup near the end of onCreate reads this entry without a null check.
			finish();
			return;
		}
        
		//	닫기 버튼
		View closeButton = findViewById(R.id.otalink_close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//	이전 버튼
		backButton = (ImageButton)findViewById(R.id.otalink_back);
		// One shared listener dispatches on these tags, so each tag must stay a string that
		// Integer.parseInt accepts: 1 back, 2 forward, 3 reload.
		backButton.setTag("1");
		forwardButton = (ImageButton)findViewById(R.id.otalink_forward);
		forwardButton.setTag("2");
		refreshButton = (ImageButton)findViewById(R.id.otalink_refresh);
		refreshButton.setTag("3");
		
		View.OnClickListener eventListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int action = Integer.parseInt(v.getTag().toString());
				if (action == 1)
					webView.goBack();
				else if (action == 2)
					webView.goForward();
				else if (action == 3)
					webView.reload();					
			}
		};
		
		backButton.setOnClickListener(eventListener);
		forwardButton.setOnClickListener(eventListener);
		refreshButton.setOnClickListener(eventListener);
		
		progressBar = (ProgressBar)findViewById(R.id.otalink_spinner);
		webView = (WebView)findViewById(R.id.otalink_webview);
		
		// The client keeps the spinner and context here, but it also reads the outer buttons and
		// fields. They must be assigned before the first load.
		BookingWebViewClient bookingClient = new BookingWebViewClient();
		bookingClient.loadingBar = progressBar;
		bookingClient.context = this;
		
		webView.setWebViewClient(bookingClient);
		WebSettings settings = webView.getSettings();
		JsDialogChromeClient jsChomeClient = new JsDialogChromeClient();
		webView.setWebChromeClient(jsChomeClient);
		
		webView.requestFocus();
		settings.setJavaScriptEnabled(true);
		
        // Mixed-content mode and third-party cookies only exist from Lollipop on; older devices
        // keep WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true); 
        }
        
		//this will enable the Webview to open Multiple Windows from itself
		settings.setBuiltInZoomControls(true);
		settings.setSupportMultipleWindows(true);		
		settings.setDomStorageEnabled(true);
		
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		
		hotelId = getIntent().getStringExtra("hotel_id");
		sourceTableName = getIntent().getStringExtra("source_table_name_key");
        channelHotelId = getIntent().getStringExtra("channel_hotel_id");
        hotelCode = getIntent().getStringExtra("hotel_code");
		
		try {
			// The name is URL-encoded once here. That encoded form goes into the book log URL and
			// is also used as the Analytics product name.
			hotelNameEncoded = URLEncoder.encode(getIntent().getStringExtra("hotel_name"),"utf-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		
		hotelPrice = getIntent().getStringExtra("hotel_price");
		rateParam = getIntent().getStringExtra("rate_param");
		
        
		// The saved search supplies checkIn, checkOut, rooms, adults and children for the book
		// log. The event methods read their own values from rateParam.
		HashMap<String, String> searchingQuery = AppHelper.getSearchingInfo(this);

		String adults = searchingQuery.get("adults");
		String rooms = searchingQuery.get("rooms");
		String children = searchingQuery.get("children");

		String check_in = searchingQuery.get("checkin");
		String check_out = searchingQuery.get("checkout");
		
		this.checkIn = check_in;
		this.checkOut = check_out;
		this.rooms = rooms;
		this.adults = adults;
		this.children = children;
		userId = AppHelper.getUserId(this) != null ? AppHelper.getUserId(this) : AppCenter.defaultCenter().deviceID;
		
		getSharedPreferences("cache", Activity.MODE_MULTI_PROCESS);
		
		String saved_price = null;
		// saved is added only when the extra exists and is not "0.00"; the currency unit is
		// appended, as in "12.50" followed by the unit.
		if (getIntent().getStringExtra("saved_price") != null && getIntent().getStringExtra("saved_price").equals("0.00") == false)
			saved_price = getIntent().getStringExtra("saved_price")+AppHelper.getCurrencyUnit(this);
		
		StringBuffer sb = new StringBuffer();
	
		if (saved_price != null)
		{
			// Path segments are hotelId, sourceTableName and channelHotelId. rate_param is spliced
			// in unencoded as the first query parameters.
			sb.append(String.format(AppCenter.clickRootAddress + "/world/link/send/agent2/%s/%s/%s/2?%s&locale=%s&currency=%s&device_id=%s&saved=%s&device_kind=D02"
					,hotelId,sourceTableName,channelHotelId,getIntent().getStringExtra("rate_param"),AppHelper.getLocale(this),AppHelper.getCurrency(this),AppCenter.defaultCenter().deviceID,saved_price));
		}
		else
		{
			sb.append(String.format(AppCenter.clickRootAddress + "/world/link/send/agent2/%s/%s/%s/2?%s&locale=%s&currency=%s&device_id=%s&device_kind=D02"
					,hotelId,sourceTableName,channelHotelId,getIntent().getStringExtra("rate_param"),AppHelper.getLocale(this),AppHelper.getCurrency(this),AppCenter.defaultCenter().deviceID));
		}
		
		// When logged out, empty user_id and booking keys are still appended, so the query always
		// carries both names.
		if (AppHelper.isLogin(this)) {
			sb.append("&user_id=").append(AppHelper.getUserId(this));
			sb.append("&booking=").append(AppHelper.getUserToken(this));
		} else {
			sb.append("&user_id=");
			sb.append("&booking=");
		}		
		
		final String target_url = getIntent().getStringExtra("target_url");
		
		// target_url must be non-null. After "&amp" is replaced, the whole URL is encoded so it
		// travels as a single parameter value.
		if (target_url.length() > 0)
		{
			final String replacedTargetUrl = target_url.replace("&amp", "&");
			try {
				
				sb.append("&target_url=");
				sb.append(URLEncoder.encode(replacedTargetUrl, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Runs after rateParam, hotelPrice, hotelCode and sourceTableName are set, because it
		// reads all four.
		app_event();
			
		// A value other than "1" sends the link to an external viewer and closes this screen; "1"
		// keeps browsing in the WebView, where completion tracking happens.
		if (AppCenter.defaultCenter().source_table_name_keys.get(sourceTableName).get("inapp_browser").equals("1") == false)
		{
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse(sb.toString())));
			onBackPressed();
		}
		else
			webView.loadUrl(sb.toString());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// String.valueOf turns null data into "null", which fails the prefix test, so an intent
		// without data is ignored.
		String str = String.valueOf(intent.getDataString());
	    if (str.startsWith("evratro://main")) 
	    {
	    	// Skips the deep-link prefix plus three more characters and loads the rest in the
	    	// existing WebView.
	    	String replacedUrl = str.substring("evratro://main".length() + 3);
	    	webView.loadUrl(replacedUrl);
	    }	        
	}
	
	/**
	 * Reports a completed booking. id becomes the Analytics transaction id, and price is parsed as
	 * a double for revenue. It then repeats app_event's parsing to send a Facebook purchase and an
	 * AppsFlyer af_purchase event.
	 */
	public  void sendGA(String id,String price,String currency)
	{
		
		  Product product = new Product().setId(hotelId)
	                 .setName(hotelNameEncoded)
	                 .setBrand("Google")
	                 .setPrice(Double.parseDouble(price))
	                 .setQuantity(1);

	    ProductAction productAction = new ProductAction("purchase")
	                 .setTransactionId(id)
	                 .setTransactionAffiliation("Android")
	                 .setTransactionRevenue(Double.parseDouble(price))
	                 .setTransactionTax(0.0)
	                 .setTransactionShipping(0.0);
	    
	       	com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
								    .addProduct(product)
								    .setProductAction(productAction);
		Tracker mTracker = AppCenter.getTracker(OTALink_Hanatour.this);
		mTracker.setScreenName("transaction");
		// Values set on a Tracker persist for later hits, so this currency stays on the shared
		// tracker after this screen view.
		mTracker.set("&cu",currency);
		
		// Send the transaction data.
		mTracker.send(builder.build());

    	    
	     Date todayDate = new Date(); 
	        
	        try {
				String is_best_price_ = "false";
				if (getIntent().getBooleanExtra("is_best_price",false) == true)
					is_best_price_ = "best_price -";
				
				String rooms = "";
				String adults = "";
				String checkIn = "";
				String checkOut = "";
				String[] paramList;                               
				paramList = rateParam.split("&");       

				for(String param : paramList){
					if (param.split("=")[0].equals("checkin"))
						checkIn = param.split("=", -1)[1];
					else if (param.split("=")[0].equals("checkout"))
						checkOut = param.split("=", -1)[1];
					else if (param.split("=")[0].equals("rooms"))
						rooms = param.split("=", -1)[1];
					else if (param.split("=")[0].equals("heads"))
						adults = param.split("=", -1)[1];
				}
				
				String cityNameStr = "";
				if (getIntent().hasExtra("hotel_dict") == true)
				{
					try 
					{
						JSONObject hotelInfoDic = new JSONObject(getIntent().getStringExtra("hotel_dict"));
						cityNameStr = hotelInfoDic.getString("city_name");
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
				
				}
		
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				Date checkInDate = dateFormat.parse(checkIn);
				Date checkOutDate = dateFormat.parse(checkOut);
				
				int stayResult = getTerm(checkInDate, checkOutDate);
				int advanceResult = getTerm(todayDate, checkInDate);
				
		        AppEventsLogger logger = AppEventsLogger.newLogger(this); 
		         
		        Bundle parameters = new Bundle(); 
		        parameters.putString("OTA_name", is_best_price_+" "+sourceTableName); 
		        parameters.putString("fb_search_string", hotelCode); 
		        parameters.putString("total_booking_value", hotelPrice); 
		        parameters.putString("fb_currency", AppHelper.getCurrency(this)); 
		        parameters.putString("check_in", checkIn); 
		        parameters.putString("check_out", checkOut); 
		        parameters.putString("number_of_rooms", rooms); 
		        parameters.putString("number_of_adults", adults); 
		        parameters.putString("advance_booking_window", advanceResult+" - "+stayResult); 
		        float averageRoomRate = Float.parseFloat(hotelPrice)/stayResult;
		        parameters.putString("average_room_rate", String.valueOf(averageRoomRate));
		        parameters.putString("length_of_stay", String.valueOf(stayResult)); 
		        
		        // The Facebook amount is hotelPrice, not the price argument. AppHelper's currency
		        // must be an ISO 4217 code that Currency.getInstance accepts, or it throws outside
		        // the caught ParseException.
		        logger.logPurchase(BigDecimal.valueOf(Double.parseDouble(hotelPrice)),Currency.getInstance(AppHelper.getCurrency(this))
		        		,parameters);
		        
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("OTA_name",sourceTableName);
				// AppsFlyer revenue uses the price argument, while the rest of the payload matches
				// app_event.
				eventValue.put("af_revenue",price);
				eventValue.put("af_content_id",hotelId);
				eventValue.put("af_search_string",hotelCode);
				eventValue.put("Location",cityNameStr);
				eventValue.put("af_currency",AppHelper.getCurrency(this));
				eventValue.put("af_date_a",checkIn);
				eventValue.put("af_date_b",checkOut);
				eventValue.put("af_param_1",rooms);
				eventValue.put("af_param_2",adults);
				eventValue.put("af_param_3",advanceResult+"");
				eventValue.put("af_param_4",stayResult+"");
				eventValue.put("is_best_price", is_best_price_);
				com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", eventValue);
		      
		        
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
	}
	
	/**
	 * Replaces the WebView's JavaScript alert and confirm with AlertDialogs owned by this
	 * activity. Returning true tells the WebView the page waits until the JsResult is confirmed or
	 * cancelled.
	 */
	public class JsDialogChromeClient extends WebChromeClient {
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			AlertDialog dialog = new AlertDialog.Builder(OTALink_Hanatour.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setCancelable(true)
			.setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the alert by back or outside touch also confirms, so the
							// page's alert() call returns.
							result.confirm();
						}
					}).create();

			dialog.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			AlertDialog dialog = new AlertDialog.Builder(OTALink_Hanatour.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel resolves the page's confirm() to false; OK resolves it to true.
					result.cancel();
				}
			})
			.create();

			dialog.show();
			return true;
		}
	}
	

	/**
	 * One instance per activity. bookingLogged lets it report a booking at most once, even though
	 * onPageStarted and onLoadResource can both see the same completion URL.
	 */
	class BookingWebViewClient extends WebViewClient {
		Context context;
		ProgressBar loadingBar;
		boolean bookingLogged = false;
		/**
		 * Only the first source branch assigns this, from the matched completion URL; every branch
		 * sends its current value as result_url.
		 */
		String lastUrl = "";
		
		/**
		 * Each branch checks the URL against one source's completion pattern. On the first match
		 * it builds bookId from a yyyyMMddHHmmss timestamp plus the first six characters of the
		 * device ID (14 digits then 6 characters). It sends the book log GET and then calls
		 * sendGA. The device ID must be at least six characters long, or substring throws.
		 */
		void trackBookingCompletion(String url) {
			
			if(sourceTableName.equals("tripbtoz")) {
				// Needs both the booking-detail path somewhere in the URL and "complete" as its
				// very end.
				if (url.contains("mypage/booking-detail") && url.endsWith("complete")) {
					try {
						
						lastUrl = url;
						
						if (bookingLogged == false) {
							bookingLogged = true;
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
							Date currentTime = new Date();
							String bookId = String.format("%s%s", sdf.format(currentTime), AppCenter.defaultCenter().deviceID.substring(0, 6));
							
							String bookLogUrl = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);										

							// Only result_url is encoded here; hotelNameEncoded was encoded in
							// onCreate, and the other values are inserted as they are.
							bookLogUrl += String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s"
									+ "&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s"
									+ "&rooms=%s&adults=%s&children=%s&bookid=%s&result_url=%s"
									+ "&device_type=%s&app_version=%s&user_id=%s", 
									sourceTableName
									,hotelId
									,channelHotelId
									,hotelPrice
									,hotelNameEncoded
									,AppHelper.getCurrency(OTALink_Hanatour.this)
									,checkIn
									,checkOut
									,rooms
									,adults
									,children
									,bookId
									,URLEncoder.encode(lastUrl, "UTF-8")
									,"D02"
									,appVersion
									,userId);
							
							// The request is started and not awaited, so sendGA runs right after
							// the log request is launched.
							new HttpRequest(bookLogUrl, null, false).start();
							sendGA(bookId, hotelPrice, AppHelper.getCurrency(OTALink_Hanatour.this));
						}
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			else if(sourceTableName.equals("monkeytravel")) {
				// Matches only URLs beginning with this exact prefix; anything after it, such as a
				// query string, is ignored.
				if (url.startsWith("http://thai.monkeytravel.com/user/mypage/book_results")) {
					if (bookingLogged == false) {
						bookingLogged = true;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						Date currentTime = new Date();
						String bookId = String.format("%s%s", sdf.format(currentTime), AppCenter.defaultCenter().deviceID.substring(0, 6));
						
						String bookLogUrl = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);										

						bookLogUrl += String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s"
								+ "&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s"
								+ "&rooms=%s&adults=%s&children=%s&bookid=%s"
								+ "&device_type=%s&app_version=%s&user_id=%s&result_url=%s", 
								sourceTableName
								,hotelId
								,channelHotelId
								,hotelPrice
								,hotelNameEncoded
								,AppHelper.getCurrency(OTALink_Hanatour.this)
								,checkIn
								,checkOut
								,rooms
								,adults
								,children
								,bookId
								,"D02"
								,appVersion
								,userId
								,lastUrl);
						
						new HttpRequest(bookLogUrl, null, false).start();
						sendGA(bookId, hotelPrice, AppHelper.getCurrency(OTALink_Hanatour.this));
					}
				}
			}
			else if(sourceTableName.equals("hanatour")) {
				// Same flow as the branch above, with this source's confirmation page prefix as
				// the trigger.
				if (url.startsWith("http://m.hanatour.com/application/overseasHotel/overseasHotel_reserveConfirm")) {
					if (bookingLogged == false) {
						bookingLogged = true;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						Date currentTime = new Date();
						String bookId = String.format("%s%s", sdf.format(currentTime), AppCenter.defaultCenter().deviceID.substring(0, 6));
						
						String bookLogUrl = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);										

						bookLogUrl += String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s"
								+ "&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s"
								+ "&rooms=%s&adults=%s&children=%s&bookid=%s"
								+ "&device_type=%s&app_version=%s&user_id=%s&result_url=%s", 
								sourceTableName
								,hotelId
								,channelHotelId
								,hotelPrice
								,hotelNameEncoded
								,AppHelper.getCurrency(OTALink_Hanatour.this)
								,checkIn
								,checkOut
								,rooms
								,adults
								,children
								,bookId
								,"D02"
								,appVersion
								,userId
								,lastUrl);
						
						new HttpRequest(bookLogUrl, null, false).start();
						sendGA(bookId, hotelPrice, AppHelper.getCurrency(OTALink_Hanatour.this));
					}
				}
			}
		}
		
		/**
		 * Returning true stops the WebView from loading the URL itself; false lets it load. The
		 * ispmobile scheme is handled first, other non-web schemes second, and http, https and
		 * javascript URLs last.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = null;
			boolean result = true;
			
			if (url.startsWith("ispmobile") == true) 
			{
		        Uri uri = Uri.parse(url);
		        intent = new Intent(Intent.ACTION_VIEW, uri);
		        try 
		        {
		        	// If no app handles the scheme, the browser is sent to a download page for it
		        	// instead.
		        	startActivityForResult(intent, 0);
		        } 
		        catch(ActivityNotFoundException e)
		        {
		        	Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp"));
		        	startActivity( downloadIntent);
		        }
		      }
			else if (url.startsWith("http://") == false && 	url.startsWith("https://") == false &&  url.startsWith("javascript:") == false)
			{
				try
				{
					// The URL is parsed as an intent URI. For an intent: URI the data keeps the
					// scheme named in its fragment, so the view intent targets the app registered
					// for that scheme.
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

					Uri uri = Uri.parse(intent.getDataString());
					
					startActivity( new Intent( Intent.ACTION_VIEW, uri));
				}
				catch (URISyntaxException ex) 
				{
					result = false;
				} 
				catch (ActivityNotFoundException e) 
				{
					// A null intent here means parsing never finished. Otherwise the payment-app
					// store fallback is tried first, then the store listing for the intent's
					// package, and only with neither does the WebView load the URL.
					if(intent == null)
						result = false;

					//앱이 설치되어 있나 확인 후 마켓으로 이동
					else if(launchPaymentApp(intent.getScheme())	== false)
					{
						String packageName = intent.getPackage();
						
						if (packageName != null )
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						else
							result = false;
					}
				}  
			}
			else
			{
				// These markers are matched as substrings anywhere in a web URL. For example, an
				// https page whose query contains "cpy" takes the external-app path instead of
				// loading in the WebView.
				if (url.contains("market://") == true || url.contains("intent://") == true || url.endsWith(".apk") == true ||
						url.contains("http://market.android.com") == true ||
						url.contains("vguard") == true ||
						url.contains("v3mobile") == true || 		//	안랩 앱 띄움
						url.contains("ansimclick") == true || url.contains("smhyundaiansimclick://") == true || 	//현대
						url.contains("smshinhanansimclick://") == true || url.contains("smshinhancardusim://") == true || 	// 신한
						url.contains("hanaansim://") == true || 	//하나
						url.contains("citiansimmobilevaccine://") == true || 	//씨티
						url.contains("droidxantivirus") == true ||
						url.contains("market://details?id=com.shcard.smartpay") == true ||
						url.contains("shinhan-sr-ansimclick://") == true ||
						url.contains("lottesmartpay") == true ||
						url.contains("com.ahnlab.v3mobileplus") == true || url.contains("v3mobile") == true ||
						url.contains("mvaccine") == true || url.contains("cpy") == true ||
						url.contains("http://m.ahnlab.com/kr/site/download") == true ||
						url.contains("com.lotte.lottesmartpay") == true || url.contains("com.lcacApp") == true ||
						url.contains("lotteappcard://") == true || url.contains("kb-acp") == true ||
						url.contains("kftc-bankpay") == true || url.contains("smartxpay-transfer") == true ||
						url.contains("eftpay") == true || url.contains("cloudpay") == true
				)
				{
					try
					{
						try 
						{
							// A parse failure is swallowed and leaves intent unset.
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						} 
						catch (URISyntaxException e1) 
						{
							
						}
						
						if (url.startsWith("intent") == true)
						{
							if (getPackageManager().resolveActivity(intent, 0) == null)
							{
								String packageName = intent.getPackage();
								
								if (packageName != null)
								{
									Uri uri = Uri.parse("market://search?q=pname:" + packageName);
					
									startActivity( new Intent(Intent.ACTION_VIEW, uri));
									return result;
								}
							}
							
							Uri uri = Uri.parse(intent.getDataString());
							
							startActivity( new Intent( Intent.ACTION_VIEW, uri));
							
						}
						else if (url.contains("kb-acp") == true)
						{
							//	앱 실행
							try 
					        {
								// Adding the browsable category and clearing component and
								// selector means only an app that declares this scheme can take
								// the intent. If none resolves, the card app's store listing is
								// opened.
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setComponent(null);
								intent.setSelector(null);
								if (intent.resolveActivity(getPackageManager()) != null)		//	다운로드 된 앱이 있는 경우
									startActivity(intent);
								else
								{
									//	다운로드 페이지 연결
									Uri uri = Uri.parse("market://details?id=com.kbcard.cxh.appcard");
									startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
								}
					         }
					         catch (Exception e) 
					         {
					        	 e.printStackTrace();
					         }
						}
						else
						{
							// Opens the URL as-is in another app, then returns false, so the
							// WebView also tries to load it.
							Uri uri = Uri.parse(url);
							startActivity( new Intent( Intent.ACTION_VIEW, uri));
							result = false;
						}
					}
					catch (ActivityNotFoundException e)
					{
						e.printStackTrace();
						result = false;
					}
					
				}
				else
				{
					//	일반 웹 페이지는 웹뷰에서 연다

					view.loadUrl(url);
					result = true;
				}
			}
			
			return result;
		}
		
		/**
		 * Each override from here through doUpdateVisitedHistory only delegates to WebViewClient's
		 * default behavior.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request)
		{
			return super.shouldInterceptRequest(view, request);
		}

		
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}
		/**
		 * 웹 페이지의 리소스에 적용되는 이벤트
		 * @param view
		 * @param url
		 * 적용되는 url
		 * */
		@Override
		public void onLoadResource(WebView view, String url) {

			// Static asset suffixes return early, so only page and request URLs reach the
			// completion check.
			if (url.endsWith(".png") == true || url.endsWith(".css") == true
					|| url.endsWith(".jpg") == true || url.endsWith(".png") == true
					|| url.endsWith(".js") == true || url.endsWith(".woff") == true 
					|| url.endsWith(".ico") == true)
				return;

			// Resource loads catch completion URLs that are fetched without a page start.
			trackBookingCompletion(url);
			
			super.onLoadResource(view, url);
		}
		
		//	로딩 오류는 무시한다.
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) 
		{
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
		{
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
		
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale)
		{
			super.onScaleChanged(view, oldScale, newScale);
		}
		
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
		{
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public  void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the spinner and enables back and forward only when the WebView history allows
			// that step.
			loadingBar.setVisibility(View.INVISIBLE);

			if (view.canGoBack())
				backButton.setEnabled(true);
			else
				backButton.setEnabled(false);

			
			if (view.canGoForward())
				forwardButton.setEnabled(true);
			else
				forwardButton.setEnabled(false);
			
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shows the spinner, records the URL, and checks it for completion, so a redirect that
			// lands on a confirmation page still counts.
			loadingBar.setVisibility(View.VISIBLE);

			visitedUrls.add(url);
			
			trackBookingCompletion(url);
			
			super.onPageStarted(view, url, favicon);
		}				
	}
}
