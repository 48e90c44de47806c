/*
 * Shows the user's hotel bookings as a list, either for a signed-in member or for a guest who
 * identifies by email and phone. Loading takes two requests in sequence. loadMyBookings sends the
 * credentials to /reservation/list and gets back a "booking" value, then loadReservations requests
 * the list with that value and appends the "data" array to the bookings list, which the adapter
 * renders. A successful guest login stores nonMemberUser; its id and password then replace the
 * stored member credentials and are also passed to the detail screen. Tapping a row opens
 * MyBookingDetail, and a status-change callback reloads the whole list.
 */
package com.evratro.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.uikit.BaseActivity;
import com.evratro.uikit.ImageSyncVIew_booking;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingList extends BaseActivity implements View.OnClickListener
{
	ListView bookingListView;
	
	MyBookingList.ReservationAdapter adapter;
	
	/**
	 * The adapter keeps this same list instance, so rows appear only by changing this list and
	 * calling notifyDataSetChanged. Assigning a new list to the field would leave the adapter
	 * showing the old one.
	 */
	ArrayList<JSONObject> bookings = new ArrayList<JSONObject>();
	
	RelativeLayout nonMemberLoginView;
	EditText emailEditText, phoneEditText;
	Button loginButton, confirmButton;
	/**
	 * Set only after a successful guest login. While it is non-null, its "id" and "password" are
	 * used in place of the stored member credentials, both for loading and when opening a
	 * booking's details.
	 */
	JSONObject nonMemberUser;
	
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.mybookinglist);
		
		Tracker t = AppCenter.getTracker( this );
		t.setScreenName( "mybookinglist" );
		t.send(new HitBuilders.ScreenViewBuilder().build());
		// Screen views and uncaught exceptions from this screen are both reported through the
		// shared tracker.
		t.enableExceptionReporting(true);
		
		initViews();
		
		((TextView)findViewById(R.id.faq_nav_title)).setText(R.string.my_booking);
		((TextView)findViewById(R.id.faq_nav_title)).setTypeface( Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf") );
		
		((TextView)findViewById(R.id.mybookinglist_comment_tv)).setTypeface( Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf") );
    }
    
    public void onPause()
    {
    	super.onPause();
    }

    void initViews()
	{
		bookingListView = (ListView)findViewById(R.id.mybookinglist_listview);
		
		bookingListView.setSelector(R.drawable.selector_suggest_item);
		bookingListView.setDrawSelectorOnTop(true);
		bookingListView.setDividerHeight(1);
		
		// The adapter has to exist before loadMyBookings can run at the end of this method,
		// because loadReservations calls adapter.notifyDataSetChanged.
		adapter = new ReservationAdapter(this, bookings);
		bookingListView.setAdapter(adapter);

		bookingListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		bookingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The clicked position is used directly as an index into the same list the adapter
				// draws from.
				JSONObject obj = bookings.get(position);
				openBookingDetail(obj);
			}
			
		});
		
		nonMemberLoginView = (RelativeLayout)findViewById(R.id.nonmember_loginview);
		emailEditText = (EditText)findViewById(R.id.mybookinglist_email_et);
		phoneEditText = (EditText)findViewById(R.id.mybookinglist_phone_et);
		loginButton = (Button)findViewById(R.id.mybookinglist_login_btn);
		confirmButton = (Button)findViewById(R.id.mybookinglist_confirm_btn);
		
		emailEditText.setTypeface( Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf") );
		phoneEditText.setTypeface( Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf") );
		loginButton.setTypeface( Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf") );
		confirmButton.setTypeface( Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf") );

		ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar2);
		// The spinner starts hidden. loadMyBookings shows it, and loadReservations hides it when
		// its response or failure arrives.
		progress.setVisibility(View.INVISIBLE);
		progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.evratroColor),
                android.graphics.PorterDuff.Mode.MULTIPLY);
		
		// A stored user id means a member, so bookings load at once. Otherwise the guest form is
		// shown, and nothing loads until onConfirmAction leads to a successful guest login.
		if( AppHelper.getUserId(this) != null )
		{
			loadMyBookings();
		}
		else
		{
			nonMemberLoginView.setVisibility(View.VISIBLE);
		}
	}
	
	void loadMyBookings()
	{
		((ProgressBar)findViewById(R.id.progressBar2)).setVisibility(View.VISIBLE);
		// The guest form is hidden so the list and spinner are visible while loading.
		nonMemberLoginView.setVisibility(View.GONE);
		
		// This stays null if reading the guest's id or password throws, and null is then passed on
		// as the parameter string.
		String paramsForGetBookings = null;
		
		if( nonMemberUser != null )
		{
			try {
				// The id and password are URL-encoded, so a value such as "a b" is sent as
				// "a%20b". The language value comes from the locale string resource.
				paramsForGetBookings = String.format("language=%s&all=%s&stay=%s", getString(R.string.locale), Uri.encode(nonMemberUser.getString("id")), Uri.encode(nonMemberUser.getString("password")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			paramsForGetBookings = String.format("language=%s&all=%s&stay=%s", getString(R.string.locale), Uri.encode(AppHelper.getUserId(this)), Uri.encode(AppHelper.getUserPass(this)));
		}
		
		// This first request only exchanges the credentials for a "booking" value. The rows
		// themselves are fetched by loadReservations.
		HttpRequest booksLoadRequest = new HttpRequest(AppCenter.memberRootAddress + "/reservation/list", paramsForGetBookings, true);
		booksLoadRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
			
			public void didFinishConnectionWithDoc(String doc) {
				
				// A null or empty response is ignored and no alert is shown.
				if( doc != null && TextUtils.isEmpty(doc) == false )
				{
					try {
						JSONObject json = new JSONObject(doc);
						
						String result = json.getJSONObject("result").getString("message");
						// Any message other than "success" is treated as a login failure.
						// Confirming the dialog closes this screen with the pop animation used
						// everywhere this screen closes.
						if( result.equals("success") )
						{
							String booking = json.getString("booking");
							loadReservations(booking);
						}
						else
						{
							AlertDialog.Builder b = new AlertDialog.Builder( MyBookingList.this, AlertDialog.THEME_HOLO_LIGHT );
							b.setTitle(R.string.alerttitle);
							b.setMessage( "Login failed. Please check your login information");
							b.setNeutralButton(R.string.alert_confirm, new AlertDialog.OnClickListener() {

								public void onClick(DialogInterface arg0, int arg1) {

									finish();
									overridePendingTransition(R.anim.popedview, R.anim.popview);
								}
							});
							b.show();
						}
					} catch (JSONException e) {
						AppHelper.showAlertWithMessage( MyBookingList.this, getString(R.string.alert_load_failed) );
						e.printStackTrace();
					}
				}
			}
			
			public void didFailedConnectionWithError(int errorCode) {
				
				AppHelper.showAlertWithMessage( MyBookingList.this, getString(R.string.alert_load_failed) );
			}
			
		});
		booksLoadRequest.start_ssl();
	}
	
	void loadReservations(String booking)
	{
		// Results are appended below, so clearing first keeps a reload, such as one after a status
		// change, from duplicating earlier rows.
		bookings.clear();
		adapter.notifyDataSetChanged();
		
		// The booking value goes into the URL without Uri.encode, unlike the credentials sent in
		// loadMyBookings.
		String urlForGetBookings = String.format(AppCenter.memberRootAddress + "/reservation/list?language=%s&booking=%s", getString(R.string.locale), booking);
		HttpRequest booksLoadRequest = new HttpRequest(urlForGetBookings, null, true);
		
		booksLoadRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() 
		{
			public void didFinishConnectionWithDoc(String doc) {
				
				if( doc != null && TextUtils.isEmpty(doc) == false )
				{
					try {
						JSONObject json = new JSONObject(doc);
						
						String result = json.getJSONObject("result").getString("message");
						// For a non-success message no alert is shown, but the spinner below is
						// still hidden.
						if( result.equals("success") )
						{
							JSONArray bookings_arr = json.getJSONArray("data");
							
							for( int i = 0; i < bookings_arr.length(); i++ )
							{
								// Rows are added in the order the server returns them.
								bookings.add(bookings_arr.getJSONObject(i));
							}
							
							// An empty result shows an alert whose wording depends on
							// AppHelper.isLogin, and confirming it closes the screen instead of
							// showing an empty list.
							if( bookings.size() == 0 )
							{
								AlertDialog.Builder b = new AlertDialog.Builder( MyBookingList.this, AlertDialog.THEME_HOLO_LIGHT );
								b.setTitle(R.string.alerttitle);
								
								if( AppHelper.isLogin(MyBookingList.this) == true )
									b.setMessage( getString(R.string.no_rev_list_alert_login) );
								else
									b.setMessage( getString(R.string.no_rev_list_alert_no_login) );
								
								b.setNeutralButton(R.string.alert_confirm, new AlertDialog.OnClickListener() {

									public void onClick(DialogInterface arg0, int arg1) {

										finish();
										overridePendingTransition(R.anim.popedview, R.anim.popview);
									}
								});
								b.show();
							}
							else
								adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						AppHelper.showAlertWithMessage( MyBookingList.this, getString(R.string.alert_load_failed) );
						e.printStackTrace();
					}
					
					((ProgressBar)findViewById(R.id.progressBar2)).setVisibility(View.INVISIBLE);
				}
			}
			
			public void didFailedConnectionWithError(int errorCode) {
				
				AppHelper.showAlertWithMessage( MyBookingList.this, getString(R.string.alert_load_failed) );
				((ProgressBar)findViewById(R.id.progressBar2)).setVisibility(View.INVISIBLE);
			}
			
		});
		booksLoadRequest.start_ssl();
	}

	/**
	 * Renders each booking JSON object as a cell, reading from the list passed to the constructor,
	 * which is the activity's bookings list. getItemId simply returns the position.
	 */
	public class ReservationAdapter extends BaseAdapter
	{
		public class ViewHolder
		{
			TextView nameView;
			TextView termView;
			TextView addressView;
			ImageSyncVIew_booking logoView;
			TextView statusView;
			TextView revNoView;
		}
		
		ArrayList<JSONObject> bookings = null;
		
		Activity context;
		LayoutInflater inflater;
		
		/**
		 * Holds the holder of whichever row getView is currently binding. It is overwritten on
		 * every call, so it is only meaningful inside one getView call.
		 */
		ReservationAdapter.ViewHolder holder;
		
		public ReservationAdapter(Activity context, ArrayList<JSONObject> bookings)
		{
			this.context = context;
			// The inflater comes from the enclosing activity's getSystemService, not from the
			// context argument.
			this.inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			
			this.bookings = bookings;
		}
		
		@Override
		public int getCount() {
			
			return bookings.size();
		}

		@Override
		public JSONObject getItem(int position) {
			
			return bookings.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// A recycled view is reused only if its tag is a ViewHolder. Otherwise a new cell is
			// inflated, its fonts are set, and it is tagged so it can be reused later.
			boolean needToInitCell = true;
			if( view != null)
			{
				Object tag = view.getTag();
				if( tag instanceof ReservationAdapter.ViewHolder )
				{
					holder = (ReservationAdapter.ViewHolder)view.getTag();
					needToInitCell = false;
				}
			}
			
			if( needToInitCell )
			{
				holder = new ReservationAdapter.ViewHolder();
				
				view = inflater.inflate(R.layout.listcell_mybooking, parent, false);
				
				holder.logoView = (ImageSyncVIew_booking)view.findViewById(R.id.listcell_hotellist_logo);
				holder.termView = (TextView)view.findViewById(R.id.listcell_mybooking_term);
				holder.nameView = (TextView)view.findViewById(R.id.listcell_mybooking_name);
				holder.addressView = (TextView)view.findViewById(R.id.listcell_mybooking_address);
				holder.statusView = (TextView)view.findViewById(R.id.listcell_mybooking_status);
				holder.revNoView = (TextView)view.findViewById(R.id.listcell_mybooking_revno);
				
				holder.termView.setTypeface( Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.ttf") );
				holder.nameView.setTypeface( Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.ttf") );
				holder.addressView.setTypeface( Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.ttf") );
				holder.statusView.setTypeface( Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.ttf") );
				holder.revNoView.setTypeface( Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.ttf") );
				
				holder.logoView.IMAGE_TYPE = ImageSyncVIew_booking.IMAGE_TYPE_HOTEL_LIST;
				
				view.setTag(holder);
			}
			
			JSONObject booking = bookings.get(position);
			try {
				
				String term = String.format("%s ~ %s", booking.getString("arrivalDate"), booking.getString("departureDate"));
				holder.termView.setText(term);
				holder.nameView.setText(booking.getString("hotel_name"));
				holder.addressView.setText(booking.getString("address"));

				// Only "0" gets the login_btn background with the brand colour, and "3", "4" and
				// "5" share the gray style. Any other result keeps the styling the recycled cell
				// last had. For example, a cell reused from a "3" booking stays gray when it is
				// bound to a "1" booking.
				if( booking.getString("result").equals("0") ){
					holder.statusView.setBackgroundResource(R.drawable.login_btn);
					holder.statusView.setTextColor(context.getResources().getColor(R.color.evratroColor));
				}
				else if( booking.getString("result").equals("3") ){
					holder.statusView.setBackgroundResource(R.drawable.rev_status_gray);
					holder.statusView.setTextColor(context.getResources().getColor(R.color.text_light));
				}
				else if( booking.getString("result").equals("4") ){
					holder.statusView.setBackgroundResource(R.drawable.rev_status_gray);
					holder.statusView.setTextColor(context.getResources().getColor(R.color.text_light));
				}
				else if( booking.getString("result").equals("5") ){
					holder.statusView.setBackgroundResource(R.drawable.rev_status_gray);
					holder.statusView.setTextColor(context.getResources().getColor(R.color.text_light));
				}
				// status label comes from the string resource "rev_status<result>"
				String id_str = String.format("rev_status%s", booking.getString("result"));
				// For example, result "3" resolves to the string resource named rev_status3 in
				// this package.
				int res_id = getResources().getIdentifier(id_str, "string", getPackageName());
				holder.statusView.setText(res_id);
				holder.revNoView.setText( context.getString(R.string.rev_no) + " : " + booking.getString("reservation_code") );
				
				holder.logoView.loadImageFromURL(booking.getString("hotel_photo"), position);
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			return view;
		}
		
	}
	
	/**
	 * After the base class's handling, the whole list is reloaded with the current credentials,
	 * the guest's if a guest login happened, otherwise the stored member's.
	 */
	public void didChanceBookingListStatus()
	{
		super.didChanceBookingListStatus();
		loadMyBookings();
	}
	
	/**
	 * The detail screen receives the booking's "id" and "url_id". The guest's id and password are
	 * added only when a guest login has happened.
	 */
	void openBookingDetail(JSONObject booking)
	{
		Intent i = new Intent(this, MyBookingDetail.class);
		
		try {
			// If either key is missing, the exception is caught below and no screen opens.
			i.putExtra("rev_id", booking.getString("id"));
			i.putExtra("source", booking.getString("url_id"));
			
			if( nonMemberUser != null )
			{
				i.putExtra("non_member_id", nonMemberUser.getString("id"));
				i.putExtra("non_member_pass", nonMemberUser.getString("password"));
			}
			startActivity(i);
			overridePendingTransition(R.anim.pushview, R.anim.pushedview);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the member login screen on top of this one, with the push animation.
	 */
	public void onLoginAction(View v)
	{
		startActivity( new Intent(this, LoginView.class) );
		overridePendingTransition(R.anim.pushview, R.anim.pushedview);
	}

	public void onConfirmAction(View v)
	{		
		String email = emailEditText.getText().toString();
		String phone = phoneEditText.getText().toString();		

		if( email.length() < 5 || AppHelper.isValidTextWithPatternAndText("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$", email) == false )
		{
			AppHelper.showAlertWithMessage( MyBookingList.this, R.string.alert_emailisinvalid );
		}
		else if( phone.length() < 3 )
		{
			AppHelper.showAlertWithMessage( MyBookingList.this, R.string.alert_please_enter_phone );
		}
		else
		{
			loginConnection(email, phone);
		}
	}

	public void loginConnection(String email, String phone)
	{
		String url = AppCenter.memberRootAddress + "/member/non_member_login";
		// The email and phone go into the query string without encoding, and join=0 is always
		// sent.
		String params = String.format("email=%s&phone=%s&join=0", email, phone);
		
		HttpRequest request = new HttpRequest( url+"?"+params, null, true );
		request.setOnCompleteListener(new HttpRequest.OnCompleteListener() 
		{
			
			public void didFinishConnectionWithDoc(String doc) 
			{
				if( doc != null && TextUtils.isEmpty(doc) == false )
				{
					try 
					{
						JSONObject json = new JSONObject(doc);
						String code = json.getString("code");
						
						// Code "1" means success. The "user_id" object must contain the "id" and
						// "password" that loadMyBookings and openBookingDetail read.
						if( code.equals("1") )
						{
							nonMemberUser = json.getJSONObject("user_id");
							
							// The keyboard is hidden for both fields before the list loads, so it
							// does not cover the results.
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
							imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);					
							imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
							
							loadMyBookings();
						}
						else
						{
							AppHelper.showAlertWithMessage( MyBookingList.this, getString(R.string.alert_nonmember_login_failed) );
						}
						
					} catch (JSONException e) 
					{
						AppHelper.showAlertWithMessage( MyBookingList.this, getString(R.string.alert_load_failed) );
						e.printStackTrace();
					}
				}
			}
			
			public void didFailedConnectionWithError(int errorCode) 
			{
				AppHelper.showAlertWithMessage( MyBookingList.this, getString(R.string.alert_load_failed) );
			}
		});
		request.start_ssl();
	}

	/**
	 * Click handling is done through the onLoginAction and onConfirmAction methods, so this method
	 * does nothing.
	 */
	public void onClick(View v) {
		
	}
	
	/**
	 * Back closes the screen with the same pop animation used by the dialogs' confirm buttons.
	 */
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.popedview, R.anim.popview);
	}
}
