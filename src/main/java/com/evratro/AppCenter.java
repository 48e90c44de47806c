/*
 * Holds process-wide app state as a lazily created singleton: server root addresses, device and
 * location fields, image caches and lookup tables, plus a list of AppStateListener observers.
 * Screens register listeners, and each notify method passes its event to every registered listener
 * in registration order. Whichever defaultCenter overload runs first builds the instance, so a
 * context passed in a later call is ignored.
 */
package com.evratro;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import com.evratro.member.MemberCallbacks;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AppCenter
{
	public static final int cache_validate_time = 180;
	
	public static String market_url = "market://details?id=com.example.hotelbooking";
	
	public static String apiRootAddress = "https://api.hotelbooking.example";
	public static String memberRootAddress = "https://booking.hotelbooking.example/rest";
	public static String rateRootAddress = "https://rate4.hotelbooking.example";
	public static String clickRootAddress = "https://click.hotelbooking.example";
	public static String trustYouRootAddress = "https://api.trustyou.com";
	public static String staticMapRootAddress = "https://maps.googleapis.com";
	
	public static String gaTrackingId = "UA-XXXXXXXX-X";
	
	public String deviceID="";
	public String appVersion="";
	public String deviceToken="";
	public String advertising_id="";
	public String appVersion_market="";
	
	public int revenue;
	public double longi = 0;
	public double lati = 0;
	
	public HashMap<String, Bitmap> img_dict_ota = new HashMap<String, Bitmap>();
	public android.support.v4.util.LruCache<String, Bitmap> img_dict_hotel;
	
	public boolean multi_request_enable = false;
	
	public float extendedWidthRatio;
	public float dpi;
	
	static AppCenter instance = null;
	private ArrayList<MemberCallbacks.AppStateListener> observers = null;
	
	Context context;
	
	public HashMap<String, HashMap<String, String>> source_table_name_keys = new HashMap<String, HashMap<String, String>>();
	public HashMap<String, String> facility_ids = new HashMap<String, String>();
	public HashMap<String, String> url_info = new HashMap<String, String>();
	public HashMap<String, String> evratro_hotel_type = new HashMap<String, String>();
	public HashMap<String, String> comments = new HashMap<String, String>();
	
	public AppCenter(Context context_)
	{
		if(context_!=null) context = context_;
		// Converts the heap limit to kilobytes so it matches the unit sizeOf returns; the hotel
		// image cache gets one sixteenth of it, so a 262144 KB heap gives a 16384 KB cache.
		final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory/16;
		img_dict_hotel = new android.support.v4.util.LruCache<String, Bitmap>(cacheSize)
		{
			@Override protected int sizeOf(String key, Bitmap bitmap)
			{
				// Weighs each entry by its bitmap bytes in KB, so a 1000x500 ARGB_8888 bitmap
				// (2,000,000 bytes) counts as 1953 toward the limit; img_dict_ota has no such
				// bound.
				return bitmap.getByteCount() / 1024;
			}
		};
		
		observers = new ArrayList<MemberCallbacks.AppStateListener>();
		
		lati=0.0;
		longi=0.0;
	}
	
	public static AppCenter defaultCenter()
	{
		// Creates the instance without a context; a later defaultCenter(context) call then returns
		// this same instance, and its context field stays null.
		if(instance==null)
		{
			instance = new AppCenter(null);
		}
		return instance;
	}
	
	public static AppCenter defaultCenter(Context context_)
	{
		if(instance==null)
		{
			instance = new AppCenter(context_);
		}
		return instance;
	}
	
	public void clearCache()
	{
		// Only the hotel LruCache is emptied; img_dict_ota keeps its bitmaps.
		img_dict_hotel.evictAll();
	}
	public void clearObservers() {observers.clear();}
	
	public static Tracker getTracker(Context context)
	{
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		// Each call asks Google Analytics for a new Tracker instead of reusing one; sessions time
		// out after 300 seconds of inactivity.
		Tracker tracker = analytics.newTracker(gaTrackingId);
		tracker.setSessionTimeout(5*60);
		tracker.enableAdvertisingIdCollection(true);
		return tracker;
	}
	
	public void registerObserver(MemberCallbacks.AppStateListener observer)
	{
		// There is no duplicate check, so a listener registered twice is notified twice.
		observers.add(observer);
	}
	
	public void removeObserver(MemberCallbacks.AppStateListener observer)
	{
		// Only the first match is removed, so a listener registered twice needs two calls.
		int index = observers.indexOf(observer);
		if(index>=0)
			observers.remove(index);
	}
	
	public void notifyActionBarClicked(int index)
	{
		for(int i=0; i<observers.size(); i++)
			observers.get(i).didClickActionBarButton(index);
	}
	
	public void notifyLoginStatusObservers(boolean needPopCheck)
	{
		for(int i=0; i<observers.size(); i++)
			observers.get(i).didChangeLoginStatus(needPopCheck);
	}
	
	public void notifyLocationChanged()
	{
		for(int i=0; i<observers.size(); i++)
			observers.get(i).didChangeLocation();
	}
	
	public void notifyInfoChangingObservers(String info)
	{
	}
	
	public void notifyBookingListStatusChanged()
	{
		for(int i=0; i<observers.size(); i++)
			observers.get(i).didChanceBookingListStatus();
	}
	
	public void notifyFailedFindingLocation()
	{
		// No error object is available here, so listeners receive null.
		for(int i=0; i<observers.size(); i++)
			observers.get(i).didFailedFindingLocationWithError(null);
	}
}
