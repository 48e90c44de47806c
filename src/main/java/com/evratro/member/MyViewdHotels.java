/*
 * Shows the hotels stored in the viewing history as a list, and fills in each hotel's lowest
 * current price as price responses arrive. loadHotels reads the history into hotels and sends one
 * price request per source key in AppCenter's source table. Each request's callback adds that
 * source's rate for each hotel to priceMap, raises priceResponseCount and redraws the list.
 * HotelListAdapter reads priceMap and the counter to choose between a price with its source name,
 * "no price" once every source has answered, or a blank while requests are still pending. Tapping
 * a row opens HotelDetail for that hotel.
 */
package com.evratro.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.detail.HotelDetail;
import com.evratro.uikit.BaseActivity;
import com.evratro.util.AppHelper;
import com.evratro.util.HotelHistory;
import com.evratro.util.HotelUtils;
import com.evratro.util.HttpRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyViewdHotels extends BaseActivity implements View.OnClickListener {

	/**
	 * Set up in initViews; row taps look the hotel up by position in hotels, the same list the
	 * adapter renders.
	 */
	ListView listView;
	/**
	 * Built in initViews before loadHotels runs, so the notifyDataSetChanged calls in loadHotels
	 * and in the price callbacks have an adapter to refresh.
	 */
	HotelListAdapter adapter;
	/**
	 * Shared by reference with HotelListAdapter, so rows added here appear once the adapter is
	 * notified.
	 */
	ArrayList<JSONObject> hotels = new ArrayList<JSONObject>();
	/**
	 * Hotel id to the rates gathered so far, at most one per answering source. An empty array
	 * means a source answered without a rate for that hotel, while a missing key means no
	 * successful response has covered the hotel yet.
	 */
	HashMap<String, JSONArray> priceMap = new HashMap<String, JSONArray>();

	/**
	 * Taken from the saved search info in initViews and sent as the rooms, heads and children
	 * query values of every price request.
	 */
	String rooms = null;
	String adults = null;
	String children = null;

	/**
	 * Counts price requests that have finished, whether they succeeded or failed. The adapter
	 * compares it with the number of source keys to decide whether a missing price is final.
	 */
	int priceResponseCount = 0;
	
	/**
	 * Fills the header from the saved search, wires the list to the adapter and starts loading; it
	 * has to run after setContentView because it looks views up by id.
	 */
	void initViews(){
		HashMap<String, String> searchInfo = AppHelper.getSearchingInfo(this);
		rooms = searchInfo.get("rooms");
		adults = searchInfo.get("adults");
		children = searchInfo.get("children");

		TextView navRoomsTv = (TextView) findViewById(R.id.hotellistview_nav_rooms);
		// For example, rooms 1, adults 2, children 0 give the localized labels followed by 1, 2
		// and 0, separated by commas.
		String roominfoStr = String.format("%s%s, %s%s, %s%s", getString(R.string.rooms), rooms, getString(R.string.adults), adults, getString(R.string.children), children);
		navRoomsTv.setText(roominfoStr);
		navRoomsTv.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));

		// Stored dates use yyyyMMdd and are reformatted with the localized pattern in
		// R.string.dateformat2. If either date fails to parse, the schedule text is left unset and
		// setup carries on.
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.dateformat2));
			String checkin = searchInfo.get("checkin");
			String checkout = searchInfo.get("checkout");
			String tmpCheckin = dateFormat.format(format.parse(checkin));
			String tmpCheckout = dateFormat.format(format.parse(checkout));

			TextView navScheduleTv = (TextView) findViewById(R.id.hotellistview_nav_schedule);


			String scheduleStr = String.format("%s - %s",tmpCheckin, tmpCheckout);
			navScheduleTv.setText(scheduleStr);
			navScheduleTv.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		listView = (ListView) findViewById(R.id.mainview_hotellist_listview);
		listView.setSelector(R.drawable.selector_suggest_item);
		float dpi = AppCenter.defaultCenter().dpi;
		// A divider of 10 density-independent units, scaled to pixels by the app-wide dpi factor.
		listView.setDividerHeight((int)(10.0f * dpi));
		adapter = new HotelListAdapter(this, hotels);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject hotelDict = hotels.get(position);
				showHotelDetailWithDict(hotelDict);
			}
		});
		// Runs last, so the adapter is already attached when the first rows and price requests go
		// out.
		loadHotels();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myviewdhotel);
		
    	// Reports a screen view for analytics and turns on exception reporting before the views
    	// are built.
    	Tracker t = AppCenter.getTracker(this);
    	t.setScreenName("myviewshotel_view");
    	t.send(new HitBuilders.ScreenViewBuilder().build());
    	t.enableExceptionReporting(true);
    	
		initViews();
		TextView tv = (TextView)findViewById(R.id.faq_nav_title);
		tv.setText(R.string.viewd_hotels);
		tv.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));

		// The loading overlay is hidden straight away because the list comes from local history;
		// prices fill in later without it.
		RelativeLayout loadingView = (RelativeLayout) findViewById(R.id.myviewhotels_loadingView);
		loadingView.setVisibility(View.GONE);

	}
	/**
	 * Sorts rates by their "price" value in ascending order.
	 */
	static class PriceComparator implements Comparator<JSONObject>{

		@Override
		public int compare(JSONObject oj1, JSONObject oj2) {
			double price1 = 0;
			double price2 = 0;
			// If parsing fails, whichever price has not yet been parsed keeps the value 0 and is
			// compared as such.
			try {
				price1 = Double.parseDouble(oj1.getString("price"));
				price2 = Double.parseDouble(oj2.getString("price"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(price1 < price2){
				return -1;
			}else if(price1 > price2){
				return 1;
			}
			return 0;
		}

	}
	/**
	 * Renders one row per hotel and reuses row views through a ViewHolder stored as the view's
	 * tag.
	 */
	public class HotelListAdapter extends BaseAdapter{

		ArrayList<JSONObject> hotels = null;
		LayoutInflater inflater;
		Activity activity;

		public HotelListAdapter(Activity act, ArrayList<JSONObject> array) {
			activity = act;
			// The inflater comes from the enclosing activity, not from the act argument.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			hotels = array;
		}

		@Override
		public int getCount() {
			return hotels.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return hotels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view is reused only when its tag is a ViewHolder; otherwise a fresh row
			// is inflated and tagged.
			boolean vaildTag = true;
			
			if(convertView == null){
				vaildTag = false;
			}else{
				Object tagObj = convertView.getTag();
				if(tagObj instanceof ViewHolder){
					vaildTag = true;
					holder = (ViewHolder) convertView.getTag();
				}else{
					vaildTag = false;
				}
			}
			
			if(vaildTag == false){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.listcell_hotellist, parent, false);
				holder.priceBox = (RelativeLayout)convertView.findViewById(R.id.listcell_hotellist_price_box);
				holder.body = (RelativeLayout)convertView.findViewById(R.id.listcell_hotellist_body);
				holder.logo = (ImageView)convertView.findViewById(R.id.listcell_hotellist_logo);
				holder.star1 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_star1);
				holder.star2 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_star2);
				holder.star3 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_star3);
				holder.star4 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_star4);
				holder.star5 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_star5);
				holder.review1 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_review1);
				holder.review2 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_review2);
				holder.review3 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_review3);
				holder.review4 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_review4);
				holder.review5 = (ImageView)convertView.findViewById(R.id.listcell_hotellist_review5);
				holder.reviewCount = (TextView)convertView.findViewById(R.id.listcell_hotellist_review);
				holder.distance = (TextView)convertView.findViewById(R.id.listcell_hotellist_distance);
				holder.name = (TextView)convertView.findViewById(R.id.listcell_hotellist_name);
				holder.price = (TextView)convertView.findViewById(R.id.listcell_hotellist_price);
				holder.lowestOta = (TextView)convertView.findViewById(R.id.listcell_hotellist_lowest_ota);
				View locationIcon = convertView.findViewById(R.id.listcell_hotellist_location);
				locationIcon.setVisibility(View.INVISIBLE);
				holder.reviewCount.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Montserrat-Regular.ttf"));
				holder.distance.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Montserrat-Regular.ttf"));
				holder.distance.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Montserrat-Regular.ttf"));
				holder.name.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Montserrat-Regular.ttf"));
				holder.price.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Montserrat-Regular.ttf"));
				holder.lowestOta.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Montserrat-Regular.ttf"));
				convertView.setTag(holder);
			}
			// A position past the end of the list gets a row with its body, stars and review icons
			// hidden.
			if(hotels.size() <= position){
				holder.star1.setVisibility(View.INVISIBLE);
				holder.star2.setVisibility(View.INVISIBLE);
				holder.star3.setVisibility(View.INVISIBLE);
				holder.star4.setVisibility(View.INVISIBLE);
				holder.star5.setVisibility(View.INVISIBLE);
				holder.review1.setVisibility(View.INVISIBLE);
				holder.review2.setVisibility(View.INVISIBLE);
				holder.review3.setVisibility(View.INVISIBLE);
				holder.review4.setVisibility(View.INVISIBLE);
				holder.review5.setVisibility(View.INVISIBLE);
				holder.body.setVisibility(View.INVISIBLE);
			}else{
				holder.body.setVisibility(View.VISIBLE);
				JSONObject hotel = hotels.get(position);
				String logoUrl = "";
				String hotelId = "--";
				String hotelName = "--";
				String addr = "--";
				float hotelReviewsRating = 0.0f;
				float hotelStarRating = 0.0f;

				// Fields are read in order, so one missing text key leaves it and all later fields at
				// their placeholder defaults; a missing or non-numeric rating reads as 0.
				try {
					hotelId = hotel.getString("hotel_id");
					hotelName = hotel.getString("name");
					
					hotelReviewsRating = (float) hotel.optDouble("hotel_rating", 0);

					if(!hotel.isNull("thumbnail")){
						logoUrl = hotel.getString("thumbnail");
					}
					addr = hotel.getString("address");
					
					hotelStarRating = (float) hotel.optDouble("star_rating", 0);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				Picasso aPicasso = Picasso.with(MyViewdHotels.this);
				aPicasso.setLoggingEnabled(true);

				// Without a thumbnail, the bundled no-image drawable is resized to 250 by 300 and
				// given rounded corners of radius 15 with no margin. A remote image gets the same
				// corners and shows that drawable while it loads.
				if(logoUrl.isEmpty()){
					aPicasso.load(R.drawable.list_noimage).resize(250,300).transform(new jp.wasabeef.picasso.transformations.RoundedCornersTransformation(15, 0)).into(holder.logo);
				}else{
					aPicasso.load(logoUrl).placeholder(R.drawable.list_noimage).fit().centerCrop().transform(new jp.wasabeef.picasso.transformations.RoundedCornersTransformation(15, 0)).into(holder.logo);
				}
				holder.name.setText(hotelName);

				// Only the integer part of hotel_rating is shown, and a rating below 1 leaves the
				// text blank: 4.6 shows "4", 0.7 shows nothing.
				if((int)hotelReviewsRating == 0){
					holder.reviewCount.setText("");
				}else{
					holder.reviewCount.setText(String.format("%d", (int)hotelReviewsRating));
				}

				ImageView[] starViews = {holder.star1, holder.star2, holder.star3, holder.star4, holder.star5};
				HotelUtils.star_rating(starViews, hotelStarRating);

				ImageView[] reviewViews = {holder.review1, holder.review2, holder.review3, holder.review4, holder.review5};
				HotelUtils.review_rating(reviewViews, hotelReviewsRating);
				// The source label starts hidden each time because recycled rows may still show a
				// previous hotel's source.
				JSONArray rate_info = priceMap.get(hotelId);
				holder.lowestOta.setVisibility(View.INVISIBLE);

				if(rate_info != null){

					if(AppCenter.defaultCenter().source_table_name_keys.size() == priceResponseCount){

					}

					// Entries that cannot be read as objects are skipped.
					ArrayList<JSONObject> rate_list = new ArrayList<JSONObject>();
					for (int jj = 0; jj < rate_info.length(); jj++) {
						JSONObject rate;
						try {
							rate = rate_info.getJSONObject(jj);
							rate_list.add(rate);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if(rate_list.size() > 0){
						Collections.sort(rate_list, new PriceComparator());

						// After the ascending sort, the first usable price is the lowest; later
						// entries can only tie it or be higher. Example: prices -1, 120 (source A,
						// display order 2), 120 (source B, display order 1) and 150 give 120 from
						// B.
						double lowestPrice = 0;
						String lowestOTA = "";
						for (JSONObject oj : rate_list) {
							try {
								double price = oj.getDouble("price");
								// Negative prices are skipped.
								if(price < 0.0){
									continue;
								}
								// A lowestPrice of 0 means nothing has been chosen yet, so the
								// first non-negative price is taken. A zero price leaves it at 0,
								// and the next positive price replaces it. Just after a price is
								// taken, the equal-price branch below compares the source with
								// itself and changes nothing.
								if(lowestPrice == 0){
									lowestPrice = price;
									lowestOTA = oj.getString("source_table_name_key");
								}
								if(price < lowestPrice){
									lowestPrice = price;
									lowestOTA = oj.getString("source_table_name_key");
								}else if(price == lowestPrice){
									// on equal prices the source with the lower display order wins
									try {
										String temp_source = oj.getString("source_table_name_key");
										String oldSourceDispOrderKey = AppCenter.defaultCenter().source_table_name_keys.get(lowestOTA).get("disp_order");
										int oldDispOrderKey = Integer.parseInt(oldSourceDispOrderKey);

										String newSourceDispOrderKey = AppCenter.defaultCenter().source_table_name_keys.get(temp_source).get("disp_order");
										int newDispOrderKey = Integer.parseInt(newSourceDispOrderKey);

										if(newDispOrderKey < oldDispOrderKey){
											lowestOTA = oj.getString("source_table_name_key");
										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
										continue;
									}
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// A result of 0 means no positive price was found, so the row shows "no
						// price" only after every source has answered and stays blank before then.
						if(lowestPrice > 0){
							holder.price.setText(AppHelper.getPriceFormatWithPrice(MyViewdHotels.this, lowestPrice));
							String value = AppCenter.defaultCenter().source_table_name_keys.get(lowestOTA).get("site_name_en");
							holder.lowestOta.setText(value);
							holder.lowestOta.setVisibility(View.VISIBLE);
						}else{
							if(AppCenter.defaultCenter().source_table_name_keys.size() == priceResponseCount){
								holder.price.setText(getResources().getString(R.string.noprice));
							}else{
								holder.price.setText("");
							}
						}
					}else{
						// Every entry failed to parse, so this is handled as a hotel with no
						// rates.
						if(AppCenter.defaultCenter().source_table_name_keys.size() == priceResponseCount){
							holder.price.setText(getResources().getString(R.string.noprice));
						}else{
							holder.price.setText("");
						}
					}
				}else{
					// No successful response has covered this hotel yet, so both the price and the
					// source are left blank.
					holder.price.setText("");
					holder.lowestOta.setText("");
				}
				holder.distance.setVisibility(View.VISIBLE);
				holder.distance.setText(addr);
			}
			return convertView;
		}
		/**
		 * A single holder field shared by every getView call; it is reassigned on each call before
		 * any views are touched.
		 */
		ViewHolder holder;
		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		public class ViewHolder{
			RelativeLayout priceBox;
			RelativeLayout body;
			ImageView logo;
			ImageView star1;
			ImageView star2;
			ImageView star3;
			ImageView star4;
			ImageView star5;
			ImageView review1;
			ImageView review2;
			ImageView review3;
			ImageView review4;
			ImageView review5;
			TextView reviewCount;
			TextView name;
			TextView distance;
			TextView price;
			TextView lowestOta;
		}
	}
	/**
	 * Closes the screen with the pop animations, the reverse of the push animations used when
	 * opening a detail screen.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.popedview, R.anim.popview);
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * Sends the hotel's id, name, full JSON and the current check-in and guest parameters to
	 * HotelDetail. If a field is missing, the extras set before the failure are kept and the
	 * screen still opens.
	 */
	public void showHotelDetailWithDict(JSONObject hotelDict) {

		Intent intent = new Intent(this, HotelDetail.class);
		try {
			intent.putExtra("hotel_id", hotelDict.getString("hotel_id"));
			intent.putExtra("hotel_name", hotelDict.getString("name"));
			intent.putExtra("hotel_dict", hotelDict.toString());
			intent.putExtra("rate_param", AppHelper.get_param_Chekin_Chekout_Root_Head_Children(this, false));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(intent);
		overridePendingTransition(R.anim.pushview, R.anim.pushedview);
	}
	/**
	 * Asks one price source for the minimum rate of each hotel id given and merges the answer into
	 * priceMap.
	 */
	public void connectServerPrice(String rootName, ArrayList<String > hotel_id){

		// Each id becomes its own hotel_id[] query parameter, ahead of the search and source
		// parameters.
		StringBuffer apendedIds = new StringBuffer();
		for (String id : hotel_id) {
			apendedIds.append("&hotel_id[]=" + id);
		}

		// only_min=1 requests just the lowest rate, so only the first element of each returned
		// array is kept below.
		String components = apendedIds.append(String.format("%s&rooms=%s&heads=%s&children=%s&source[]=" + rootName + "&locale=%s&currency=%s&only_min=1",
				AppHelper.get_param_from_rooms_info(MyViewdHotels.this, false),
				rooms,
				adults,
				children,
				AppHelper.getLocale(this),
				AppHelper.getCurrency(this))).toString();
		// The endpoint path is appended to AppCenter.rateRootAddress.
		String rateUrl = String.format("%s/data/foreign_capital_allplan_world?%s",
				AppCenter.rateRootAddress,
				components);

		// start_ssl below sends the request; the listener has to be set before that call.
		HttpRequest httpRequest = new HttpRequest(rateUrl, null, true);
		httpRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {

			@Override
			public void didFinishConnectionWithDoc(String document) {

				// An empty document stores no rates but still counts as answered.
				if(!TextUtils.isEmpty(document)){

					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(document);

						// Each key in the response is a hotel id whose value is an array of rates.
						Iterator<String> it = jsonObj.keys();

						while(it.hasNext()){
							String key = it.next();
							JSONArray price = jsonObj.getJSONArray(key);
							if(price.length() > 0){
								// The first source to answer for a hotel creates its array; later
								// sources append to it, so the array gathers one rate per source.
								if(!priceMap.containsKey(key)){
									ArrayList<JSONObject> objs = new ArrayList<JSONObject>();
									objs.add(price.getJSONObject(0));
									JSONArray arr = new JSONArray(objs);
									priceMap.put(key, arr);

								}else{

									JSONArray oldPrice = priceMap.get(key);
									oldPrice.put(price.getJSONObject(0));

								}
							}

						}
						// Requested hotels that got no rate from this source receive an empty
						// array, so the adapter can tell an answered request with no rate from one
						// still pending.
						for(String id : hotel_id){
							if(!priceMap.containsKey(id)){
								priceMap.put(id, new JSONArray());
							}
						}

						// Counted only after the response has been merged, so when the count
						// reaches the number of sources the adapter treats the missing prices as
						// final.
						priceResponseCount++;
						adapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					priceResponseCount++;
					adapter.notifyDataSetChanged();
				}
			}

			// A failed request counts as answered as well, so the "no price" text can still appear
			// once every source is done.
			@Override
			public void didFailedConnectionWithError(int statusCode) {
				priceResponseCount++;
				adapter.notifyDataSetChanged();
			}
		});
		httpRequest.start_ssl();
	}
	/**
	 * Adds every hotel in the viewing history to the list and requests prices for ids that are not
	 * yet in priceMap.
	 */
	void loadHotels(){
		JSONArray array;
		try {
			array = HotelHistory.load_hotel_arr(this);
			ArrayList<String> hotelIdList = new ArrayList<String>();
			for(int i = 0 ; i < array.length() ; i++){
				JSONObject jobj = array.getJSONObject(i);
				hotels.add(jobj);
				try {
					String id = jobj.getString("hotel_id");
					// Ids that already have an entry in priceMap are left out of the price
					// requests.
					if(!priceMap.containsKey(id)){
						hotelIdList.add(id);
					}

				} catch (JSONException e) {		e.printStackTrace();		}
			}
			// Redraws straight away so the hotels show before any prices arrive.
			adapter.notifyDataSetChanged();

			Set<String> keys = AppCenter.defaultCenter().source_table_name_keys.keySet();
			Iterator<String> it = keys.iterator();
			// The counter is reset before the requests are sent, so it counts only the requests
			// from this load.
			priceResponseCount = 0;
			while(it.hasNext()){
				String rootName = it.next();
				connectServerPrice(rootName, hotelIdList);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
}
