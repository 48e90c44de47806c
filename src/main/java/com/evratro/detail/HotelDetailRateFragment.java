/*
 * Shows the rate and detail list of one hotel. It builds a HotelDetailAdapter and seeds it from
 * hotel JSON passed in the activity's intent. It then fetches fresh hotel info from the server
 * and, when the hotel has a review id, its review data; each result updates the adapter's fields,
 * triggers a redraw and is passed to the hosting HotelDetail activity. Once the info arrives, it
 * logs a content-view event to Facebook and AppsFlyer using the stay parameters in the intent.
 */
package com.evratro.detail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.member.MemberCallbacks.ActionCallback;
import com.evratro.member.MemberCallbacks.AppStateListener;
import com.evratro.util.AppHelper;
import com.evratro.util.HotelUtils;
import com.appsflyer.AppsFlyerLib;
import com.base.fragment.BaseListFragment;
import com.facebook.appevents.AppEventsLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelDetailRateFragment extends BaseListFragment implements AppStateListener{

	public static final String TAG = HotelDetailRateFragment.class.getSimpleName();

	HotelDetailAdapter adapter;
	
	/**
	 * Stores the pager index in the arguments so onCreateView can restore it when the system
	 * recreates the fragment.
	 */
	public static Fragment newInstance(int position) {
		HotelDetailRateFragment f = new HotelDetailRateFragment();
		Bundle b = new Bundle();
		b.putInt( "position", position );
		f.setArguments( b );
		return f;
	}
	
	/**
	 * Needs listView to be set first, which onCreateView does. Without an activity nothing is
	 * built and adapter stays null. The intent's hotel JSON, if present, gives the adapter
	 * something to show before the server answers; a JSON error leaves it partly filled.
	 */
	private void setupAdapter() {
		if (getActivity() != null) {
			adapter = new HotelDetailAdapter(this, listView);
			if (getActivity().getIntent().hasExtra("hotel_dict")) {
				try {
					JSONObject data = new JSONObject(getActivity().getIntent().getStringExtra("hotel_dict"));
					adapter.hotelInfo = data;
					adapter.lati = Double.parseDouble(data.getString("latitude"));
					adapter.longi = Double.parseDouble(data.getString("longitude"));
				} catch (JSONException e1) {	e1.printStackTrace();	}			
			}
			listView.setAdapter(adapter);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Registers before the base attach and unregisters after the base detach, so login changes
		// reach this fragment only while it is attached.
		if (AppCenter.defaultCenter() != null) {
			AppCenter.defaultCenter().registerObserver(this);    }
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (AppCenter.defaultCenter() != null) {
			AppCenter.defaultCenter().removeObserver(this);    }
	}

	
	
	@Override
	public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) 
	{
		position = getArguments().getInt("position");
		View view = li.inflate(R.layout.hoteldetail_ratefragment, container, false);
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setDividerHeight(0);
		// The header is added before setAdapter, because older platform versions reject
		// addHeaderView once an adapter is set.
		View header = li.inflate(R.layout.hoteldetail_header, listView, false);
		listView.addHeaderView(header);
		// The list view and header must exist before the adapter is built and bound, and the
		// adapter must exist before connectServer's callback writes into it.
		setupAdapter();
		setupListView();
		connectServer();
		return view;
	}
	
	public void connectServer() {
		// request info to server
		String fromParam = "&from=";
		if (getActivity().getIntent().getStringExtra("from") != null) {	 fromParam = fromParam + getActivity().getIntent().getStringExtra("from");
		} else { fromParam = fromParam + "list";		}
		HotelUtils.getHotelInfo(getActivity(), getActivity().getIntent().getStringExtra("hotel_id"), fromParam, 
				new ActionCallback() {	
			@Override
			public void didFinishAction(int result, final JSONObject data) {
				try {
					// Server data replaces any intent seed, even when the activity is gone. A
					// missing latitude or longitude throws before the activity is told or reviews
					// are requested.
					adapter.hotelInfo = data;
					adapter.lati = Double.parseDouble(data.getString("latitude"));
					adapter.longi = Double.parseDouble(data.getString("longitude"));
					if (getActivity() != null) {
						((HotelDetail)getActivity()).didFinishGetHotelInfo(data);
						if (data.has("trustyou_id")) {
							HotelUtils.getTrustYouWithTID(getActivity(), data.getString("trustyou_id"), new ActionCallback() {
								@Override			public void didFinishAction(int result, JSONObject data) {
									if (result == 0) {
										adapter.reviewInfo = data;
										adapter.hasReviews = true;
									} else {
										adapter.hasReviews = false;
									}								          
									adapter.notifyDataSetChanged();
								}
							});
							// Set right after the review request is issued so the redraw below
							// shows the review section. The request's callback then sets the flag
							// again from its result code (0 keeps reviews) and redraws.
							adapter.hasReviews = true;
						} else {
							adapter.hasReviews = false;
						}
						adapter.notifyDataSetChanged();
						app_event();
					}
				} catch (JSONException e1) {e1.printStackTrace();	}
			}});
	}

	
	/** Facebook and AppsFlyer content-view event */
	public void app_event() {
		// hotel/detail event
		if (getActivity() == null)    return;
		// Without stay parameters in the intent, no event is logged.
		if (!getActivity().getIntent().hasExtra("rate_param"))  return;
		String rate_param = getActivity().getIntent().getStringExtra("rate_param");
	    String hotel_id = getActivity().getIntent().getStringExtra("hotel_id");
	    String hotel_name = getActivity().getIntent().getStringExtra("hotel_name");
	    String hotel_location = "";
        String checkin = "";
        String checkout = "";
        String rooms = "";
        String heads = "";
        Date dnow = new Date(); 
        try {
            // Expects pairs such as "checkin=...&checkout=...&rooms=1&heads=2"; unknown keys are
            // ignored, and a key with an empty value reads as "".
            for (String p : rate_param.split("&")) {
                if (p.split("=")[0].equals("checkin"))
                    checkin = p.split("=", -1)[1];
                else if (p.split("=")[0].equals("checkout"))
                    checkout = p.split("=", -1)[1];
                else if (p.split("=")[0].equals("rooms"))
                    rooms = p.split("=", -1)[1];
                else if (p.split("=")[0].equals("heads"))
                    heads = p.split("=", -1)[1];
            }
            // When hotel info is present, its city name and code replace the intent's name, and
            // the code is also stored on the activity as the hotel slug.
            if (adapter.hotelInfo != null)
            	try { hotel_location = adapter.hotelInfo.getString("city_name");
            		hotel_name = adapter.hotelInfo.getString("code");
            		((HotelDetail)getActivity()).hotelSlug = adapter.hotelInfo.getString("code");// set hotel_slug
            	} catch(JSONException e3) { e3.printStackTrace();}	    	            
            SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // A missing or malformed date throws ParseException, which is caught at the end, so
            // neither event is logged.
            Date din = dformat.parse(checkin);
            Date dout = dformat.parse(checkout);
            // nights counts from check-in to check-out, and days from now to check-in. Because now
            // includes the time of day while parsed dates fall at midnight, a check-in two
            // calendar days away, read at 12:00, is 1.5 days and gives 1.
            int nights = getTerm(din, dout);
            int days = getTerm(dnow, din);
            
            AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
            Bundle tracking_data = new Bundle();
            tracking_data.putString("fb_content_id", hotel_id);
            tracking_data.putString("fb_search_string", hotel_name);
            tracking_data.putString("Location", hotel_location);
            tracking_data.putString("fb_currency", AppHelper.getCurrency(getActivity()));
            tracking_data.putString("check_in", checkin);
            tracking_data.putString("check_out", checkout);
            tracking_data.putString("number_of_rooms", rooms);
            tracking_data.putString("number_of_adults", heads);
            tracking_data.putString("advance_booking_window", "" + days);
            tracking_data.putString("length_of_stay", "" + nights);    	
            // Both logs carry the same values under each SDK's own key names.
            logger.logEvent("fb_mobile_content_view", tracking_data);
            // Appsflyer
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_content_id", hotel_id);
            eventValue.put("af_search_string", hotel_name);
            eventValue.put("Location", hotel_location);
            eventValue.put("af_currency", AppHelper.getCurrency(getActivity()));
            eventValue.put("af_date_a", checkin);
            eventValue.put("af_date_b", checkout);
            eventValue.put("af_param_1", rooms);
            eventValue.put("af_param_2", heads);
            eventValue.put("af_param_3", "" + days); 
            eventValue.put("af_param_4", "" + nights);   
            AppsFlyerLib.getInstance().trackEvent(getActivity(), "af_content_view", eventValue);
        } catch (ParseException e1) { e1.printStackTrace(); }
	}

    /** Number of whole days from one date to another. */
    public int getTerm(Date from, Date to) {
    	// The millisecond difference is divided by 86,400,000 and truncated toward zero. For
    	// example, 36 hours gives 1, and a to date earlier than from gives a negative count.
    	return (int)((to.getTime() - from.getTime()) / (1000 * 60 * 60 * 24)); 
    }


	public void getTrustYouInfo(String trust_you_id) {
	}
	
	@Override
	public void didChangeLocation() {
	}
	@Override
	public void didChanceBookingListStatus() {
	}

	@Override
	public void didChangeLoginStatus(boolean arg0) {
		// A login change re-runs the server request and the event logging that follows it.
		connectServer();
	}

	@Override
	public void didClickActionBarButton(int arg0) {
	}

	@Override
	public void didChangeInfomationWithViewType(String arg0) {
	}

	@Override
	public void didFailedFindingLocationWithError(Error arg0) {
	}
	
}
