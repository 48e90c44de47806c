/*
 * Shows one reservation as a five-row list and lets the user cancel it. On creation, initViews
 * calls loadBookings(false), which sends the stored or non-member credentials to the reservation
 * list endpoint and receives a booking value. loadBookingDetail then fetches the reservation view,
 * stores bookingData, sourceData and bookingId, and refreshes the adapter, whose rows read those
 * fields directly. Cancelling takes two taps on the row-4 button: the first reveals the reason
 * choices, and the second, once a reason is chosen and any penalty prompt is accepted, calls
 * loadBookings(true), which fetches a new booking value and hands it to cancelBooking. Fields such
 * as cancelReasonIndex, cancelSelectShown, cancelPercent and cancelButton are shared between the
 * adapter and the network callbacks, so rows must be bound before the cancel flow reads them.
 */
package com.evratro.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.detail.HotelDetail;
import com.evratro.uikit.BaseActivity;
import com.evratro.uikit.ImageSyncView;
import com.evratro.util.AppHelper;
import com.evratro.util.HotelUtils;
import com.evratro.util.HttpRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the booking state and the network calls, while its inner adapter turns that
 * state into rows and drives the cancel buttons.
 */
public class MyBookingDetail extends BaseActivity implements View.OnClickListener {
    /**
     * The "data" object of the reservation view response; it stays null until loadBookingDetail
     * succeeds, and every row checks it before filling in values.
     */
    JSONObject bookingData;
    /**
     * The object in the view response stored under the key named by the "source" intent extra; it
     * supplies the email and the optional cancelPercent.
     */
    JSONObject sourceData;
    /**
     * The reservation "id" from bookingData, later sent as the "id" field of the cancel request;
     * it is empty until the detail load succeeds.
     */
    String bookingId = "";

    /**
     * The list shows the five rows of BookingListAdapter and stays invisible until the detail
     * request finishes.
     */
    ListView listView;
    /**
     * Points at the button in the most recently built row 4, so the cancel callbacks enable and
     * disable the button that is on screen.
     */
    Button cancelButton;
    /**
     * Set while binding row 4: false when the booking "result" is "0", true for any other value.
     */
    boolean cancelled;
    boolean nonRefundable;
    /**
     * Penalty value read from sourceData while row 2 is bound; 0 when the key is absent, and above
     * 0 it makes the cancel button ask for confirmation first.
     */
    int cancelPercent;

    /**
     * False until the first tap on the cancel button; once true, row 4 shows the reason select box
     * and the next tap submits.
     */
    boolean cancelSelectShown;
    /**
     * Index of the chosen cancellation reason button, or -1 when none is chosen; cancelBooking
     * maps it to a reason code.
     */
    int cancelReasonIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mybookinglist);

        // Reports a screen view named "mybookingdetail" to the analytics tracker and turns on its
        // exception reporting.
        Tracker t = AppCenter.getTracker(this);
        t.setScreenName("mybookingdetail");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        t.enableExceptionReporting(true);

        // initViews also starts the first network load, so the list data arrives after onCreate
        // returns.
        initViews();

        ((TextView) findViewById(R.id.faq_nav_title)).setText(R.string.my_booking);
        ((TextView) findViewById(R.id.faq_nav_title)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
    }

    /**
     * Closes the screen with its own transition animations, without calling the superclass method.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.popedview, R.anim.popview);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Nothing is handled here; each click is handled by listeners set up in initViews and in the
     * adapter.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Second step of loading: fetches the reservation view for the locale, the "rev_id" intent
     * extra and the booking value returned by loadBookings.
     */
    void loadBookingDetail(final String booking) {
        // Example: with locale "en", rev_id "12" and booking "abc" the path ends in
        // /reservation/view/en/12/abc, joined to memberRootAddress.
        String url = String.format(AppCenter.memberRootAddress + "/reservation/view/%s/%s/%s", getString(R.string.locale), getIntent().getStringExtra("rev_id"), booking);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            // A transport or HTTP failure hides the spinner and shows an alert whose button closes
            // the activity.
            @Override
            public void onFailure(int code, Header[] headers, byte[] body, Throwable error) {
                ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.INVISIBLE);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyBookingDetail.this, AlertDialog.THEME_HOLO_LIGHT);
                alertDialog.setTitle(R.string.alerttitle);
                alertDialog.setMessage("Login failed. Please check your login information");
                alertDialog.setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.show();
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] data) {
                // Decodes the response bytes with the platform default charset before parsing them
                // as JSON.
                String str = new String(data, 0, data.length);
                JSONObject dict;
                try {
                    dict = new JSONObject(str);

                    // Only a "result.message" of exactly "success" fills the booking fields; any
                    // other message shows an alert that closes the screen.
                    if (dict.getJSONObject("result").getString("message").equals("success")) {
                        // The response holds an object keyed by the source name passed in the
                        // intent, read here into sourceData.
                        sourceData = dict.getJSONObject(getIntent().getStringExtra("source"));
                        bookingData = dict.getJSONObject("data");
                        // Stores the reservation id for the "id" field of a later cancel request.
                        bookingId = bookingData.getString("id");

                        // Refreshing the adapter rebinds all five rows from the fields just
                        // stored.
                        adapter.notifyDataSetChanged();
                    } else {
                        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(MyBookingDetail.this, AlertDialog.THEME_HOLO_LIGHT);
                        alertDialog.setTitle(R.string.alerttitle);
                        alertDialog.setMessage("Login failed. Please check your login information.");
                        alertDialog.setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    // A JSON parse failure shows a load-failed alert but does not close the
                    // screen.
                    AppHelper.showAlertWithMessage(MyBookingDetail.this, getString(R.string.alert_load_failed));
                    e.printStackTrace();
                }

                ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.INVISIBLE);
                // The spinner is hidden and the list shown after every parsed or unparsed
                // response, so the rows appear even if the fields stayed null.
                listView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Final step of cancelling: sends the chosen reason, the fresh booking value and bookingId to
     * the cancel endpoint, then reports the result.
     */
    void cancelBooking(final String booking) {
        String url;
        // "HOC" is the default, so index -1 or any value outside 0 to 6 sends the same code as
        // index 0.
        String reason = "HOC";
        // Each index from 0 to 6 matches one reason button by its tag; for example index 2 sends
        // "FBP".
        if (cancelReasonIndex == 0)
            reason = "HOC";
        else if (cancelReasonIndex == 1)
            reason = "COP";
        else if (cancelReasonIndex == 2)
            reason = "FBP";
        else if (cancelReasonIndex == 3)
            reason = "FBH";
        else if (cancelReasonIndex == 4)
            reason = "CNL";
        else if (cancelReasonIndex == 5)
            reason = "NSY";
        else if (cancelReasonIndex == 6)
            reason = "OTH";
        // The request data travels as one JSON object in the "json" query parameter: url_id is the
        // source extra, id is bookingId, and language comes from AppHelper.getLocale.
        url = String.format(AppCenter.memberRootAddress + "/reservation/cancel?json={\"url_id\":\"%s\",\"booking\":\"%s\",\"reason\":\"%s\",\"id\":\"%s\",\"language\":\"%s\"}",
                getIntent().getStringExtra("source"), booking, reason, bookingId, AppHelper.getLocale(this));

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int code, Header[] headers, byte[] data, Throwable error) {
                AppHelper.showAlertWithMessage(MyBookingDetail.this, getString(R.string.alert_load_failed));
                cancelButton.setEnabled(true);
                ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int code, Header[] headers, byte[] data) {
                String str = new String(data, 0, data.length);
                JSONObject dict;
                try {
                    dict = new JSONObject(str);
                    // The outcome is judged by "result.code", not by the "message" checked in the
                    // other callbacks.
                    String result = dict.getJSONObject("result").getString("code");
                    // A code passes when it is a substring of "0389", so the one-character codes
                    // 0, 3, 8 and 9 take this path.
                    if ("0389".contains(result)) {
                        // Builds a string resource name from the code, e.g. code "3" gives
                        // booking_cancel_alert_3, and looks it up by name at run time.
                        String alert = String.format("booking_cancel_alert_%s", result);
                        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(MyBookingDetail.this, AlertDialog.THEME_HOLO_LIGHT);
                        // The dialog can't be dismissed without its button, and that button closes
                        // the screen.
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle(R.string.alerttitle);
                        alertDialog.setMessage(getResources().getIdentifier(alert, "string", getPackageName()));
                        alertDialog.setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        alertDialog.show();

                        // Tells AppCenter that the booking list changed, at the same time the
                        // dialog is shown rather than after it is dismissed.
                        AppCenter.defaultCenter().notifyBookingListStatusChanged();
                    } else {
                        // Every code outside the accepted set shows one fixed message,
                        // booking_cancel_alert_4, and the screen stays open.
                        AppHelper.showAlertWithMessage(MyBookingDetail.this, getString(R.string.booking_cancel_alert_4));
                    }
                } catch (JSONException e) {
                    AppHelper.showAlertWithMessage(MyBookingDetail.this, getString(R.string.alert_load_failed));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * First step of both flows: sends the credentials to the list endpoint to get the booking
     * value, then calls loadBookingDetail when cancel is false or cancelBooking when it is true.
     */
    void loadBookings(final boolean cancel) {
        String params;

        // Non-member credentials from the intent take priority; without them the stored user id
        // and password are used. Uri.encode escapes both values for the form string.
        if (getIntent().getStringExtra("non_member_id") != null) {
            params = String.format("language=%s&all=%s&stay=%s", getString(R.string.locale), Uri.encode(getIntent().getStringExtra("non_member_id")), Uri.encode(getIntent().getStringExtra("non_member_pass")));
        } else {
            params = String.format("language=%s&all=%s&stay=%s", getString(R.string.locale), Uri.encode(AppHelper.getUserId(this)), Uri.encode(AppHelper.getUserPass(this)));
        }

        // In the cancel flow the button is disabled and the spinner shown, which blocks a second
        // tap until a failure enables the button again or the success dialog closes the screen.
        if (cancel) {
            cancelButton.setEnabled(false);
            ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.VISIBLE);
        }
        // HttpRequest reports back through the listener set below, and the request only begins
        // when start_ssl is called at the end.
        HttpRequest request = new HttpRequest(AppCenter.memberRootAddress + "/reservation/list", params, true);
        request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
            @Override
            public void didFailedConnectionWithError(int errorCode) {
                // A connection error shows a load-failed alert and, in the cancel flow, enables
                // the button again.
                AppHelper.showAlertWithMessage(MyBookingDetail.this, getString(R.string.alert_load_failed));
                if (cancel)
                    cancelButton.setEnabled(true);
            }

            @Override
            public void didFinishConnectionWithDoc(String doc) {
                // An empty document leads to no alert and no next request.
                if (TextUtils.isEmpty(doc) == false) {
                    try {
                        JSONObject obj = new JSONObject(doc);
                        if (obj.getJSONObject("result").getString("message").equals("success")) {
                            // The "booking" string is passed on unchanged as the last path segment
                            // or as the cancel request's booking field.
                            String booking = obj.getString("booking");
                            if (cancel) {
                                cancelBooking(booking);
                            } else {
                                loadBookingDetail(booking);
                            }
                        } else {
                            // A non-success message shows an alert whose button closes the
                            // activity.
                            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(MyBookingDetail.this, AlertDialog.THEME_HOLO_LIGHT);
                            alertDialog.setTitle(R.string.alerttitle);
                            alertDialog.setMessage("Login failed. Please check your login information");
                            alertDialog.setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        // A parse failure shows a load-failed alert and, in the cancel flow,
                        // enables the button again.
                        AppHelper.showAlertWithMessage(MyBookingDetail.this, getString(R.string.alert_load_failed));
                        if (cancel)
                            cancelButton.setEnabled(true);
                        e.printStackTrace();
                    }
                }
            }
        });
        // Starts the request built above; its callbacks run later.
        request.start_ssl();
    }

    /**
     * The single row adapter; the network callbacks refresh it after storing new data.
     */
    BookingListAdapter adapter;

    /**
     * Prepares the shared list layout, shows the spinner, starts loadBookings(false) and makes row
     * 0 open the hotel page.
     */
    void initViews() {
        ((RelativeLayout) findViewById(R.id.nonmember_loginview)).setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.mybookinglist_listview);
        adapter = new BookingListAdapter(this);
        listView.setAdapter(adapter);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar2);
        pb.setVisibility(View.VISIBLE);
        // The list stays hidden until loadBookingDetail finishes, so the empty rows built before
        // any data arrives are never seen.
        listView.setVisibility(View.INVISIBLE);
        Drawable drawable = pb.getIndeterminateDrawable();
        // Tints the spinner by multiplying its drawable with the app color.
        drawable.setColorFilter(getResources().getColor(R.color.evratroColor), android.graphics.PorterDuff.Mode.MULTIPLY);
        loadBookings(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the header row (position 0) responds to taps; it fetches hotel info using
                // the reservation "id" with the "&from=my_resv" suffix.
                if (position == 0) {
                    try {
                        HotelUtils.getHotelInfo(MyBookingDetail.this, bookingData.getString("id"), "&from=my_resv", new MemberCallbacks.ActionCallback() {
                            @Override
                            public void didFinishAction(int resultCode, JSONObject object) {
                                Intent intent = new Intent(MyBookingDetail.this, HotelDetail.class);

                                try {
                                    // Copies "id" into "hotel_id" in the returned object, so the
                                    // dictionary passed to HotelDetail carries both keys.
                                    object.put("hotel_id", object.getString("id"));

                                    intent.putExtra("hotel_id",  object.getString("hotel_id"));
                                    intent.putExtra("hotel_name", object.getString("name"));
                                    intent.putExtra("hotel_dict", object.toString());
                                    intent.putExtra("from", "search");
                                    // The rate parameter comes from AppHelper's stored search
                                    // settings, not from this booking's dates.
                                    intent.putExtra("rate_param", AppHelper.get_param_Chekin_Chekout_Root_Head_Children(MyBookingDetail.this, false));
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds five fixed rows: hotel header, booking summary, guest details, cancellation policy
     * and the cancel controls, each filled from bookingData when it is set.
     */
    private class BookingListAdapter extends BaseAdapter {
        Activity activity;
        LayoutInflater inflater;

        /**
         * Rows 0 to 3 are inflated once, kept in these fields and rebound on every getView call;
         * convertView is never reused.
         */
        View headerCell;
        View bookingInfoCell;
        View guestInfoCell;
        View policyCell;
        /**
         * Row 4 is inflated again on every getView call; this field holds the latest copy, which
         * mClickListener searches.
         */
        View cancelCell;

        BookingListAdapter(Activity act) {
            activity = act;
            inflater = (LayoutInflater) MyBookingDetail.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count is always 5, whether or not data has loaded; the rows with no data show
            // only their static labels.
            return 5;
        }

        @Override
        public JSONObject getItem(int position) {
            // No item objects exist; rows read bookingData and sourceData directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Makes the seven reason buttons act as a single choice: it clears the selection on every
         * other button, selects the tapped one and stores its tag as the chosen index.
         */
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i: cancelReasonButtonIds) {
                    if (cancelCell.findViewById(i) != v && ((ImageButton) cancelCell.findViewById(i)).isSelected()) {
                        ((ImageButton) cancelCell.findViewById(i)).setSelected(false);
                    }
                }

                ImageButton btn = (ImageButton) v;
                btn.setSelected(true);

                // The tag is parsed as an integer, so each reason button needs a numeric tag that
                // matches the index mapping in cancelBooking.
                cancelReasonIndex = Integer.parseInt(v.getTag().toString());
            }
        };

        /**
         * The seven reason button ids, walked by mClickListener to clear selections and by row 4
         * binding to attach listeners and restore the choice.
         */
        int[] cancelReasonButtonIds = {
                R.id.listcell_mybookingdetail5_cancellation_reason_btn0,
                R.id.listcell_mybookingdetail5_cancellation_reason_btn1,
                R.id.listcell_mybookingdetail5_cancellation_reason_btn2,
                R.id.listcell_mybookingdetail5_cancellation_reason_btn3,
                R.id.listcell_mybookingdetail5_cancellation_reason_btn4,
                R.id.listcell_mybookingdetail5_cancellation_reason_btn5,
                R.id.listcell_mybookingdetail5_cancellation_reason_btn6,
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView lb;

            // Header row: typefaces and image types are set once at inflation, and the text and
            // images are set each time data is present.
            if (position == 0) {
                if (headerCell == null) {
                    headerCell = inflater.inflate(R.layout.listcell_mybookingdetail1, parent, false);

                    lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_top);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_address);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Light.ttf"));
                    lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_hotel_name);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Bold.ttf"));
                    lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_room_name);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Bold.ttf"));
                    lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_room_value);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Light.ttf"));

                    ((ImageSyncView) headerCell.findViewById(R.id.listcell_mybookingdetail1_logo)).IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_HOTEL_LIST;
                    ((ImageSyncView) headerCell.findViewById(R.id.listcell_mybookingdetail1_room_img)).IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_HOTEL_LIST;
                }

                if (bookingData != null) {
                    try {
                        String comment = "";

                        // For the "ko" locale only the text before the first "<br>" is used,
                        // followed by a line with the site's English name and phone number when
                        // source_table_name_keys has an entry for the booking's url_id.
                        if (getString(R.string.locale).equals("ko")) {
                            try {
                                comment = AppCenter.defaultCenter().comments.get("mybooking_detail_top").split("<br>")[0] + ((AppCenter.defaultCenter().source_table_name_keys.get(bookingData.getString("url_id")) != null) ? String.format("\r\n%s 고객센터 : %s", (AppCenter.defaultCenter().source_table_name_keys.get(bookingData.getString("url_id")).get("site_name_en")), (AppCenter.defaultCenter().source_table_name_keys.get(bookingData.getString("url_id")).get("tel"))) : "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Other locales show the whole comment, with each "<br>" turned into a
                            // line break.
                            comment = AppCenter.defaultCenter().comments.get("mybooking_detail_top").replace("<br>", "\r\n");
                        }
                        lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_top);
                        lb.setText(comment);

                        lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_address);
                        lb.setText(bookingData.getString("address"));
                        lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_hotel_name);
                        lb.setText(bookingData.getString("hotel_name"));
                        lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_room_name);
                        lb.setText(bookingData.getString("room_info"));
                        lb = (TextView) headerCell.findViewById(R.id.listcell_mybookingdetail1_room_value);
                        lb.setText(bookingData.getString("room_addvalue"));
                        ((ImageSyncView) headerCell.findViewById(R.id.listcell_mybookingdetail1_logo)).loadImageFromURL(bookingData.getString("hotel_photo"), 0);

                        // The room image loads only when "room_img" exists and starts with "http";
                        // otherwise the image view is hidden.
                        if (bookingData.has("room_img")) {
                            if (bookingData.getString("room_img").startsWith("http")) {
                                ((ImageSyncView) headerCell.findViewById(R.id.listcell_mybookingdetail1_room_img)).loadImageFromURL(bookingData.getString("room_img"), 0);
                            } else {
                                ((ImageSyncView) headerCell.findViewById(R.id.listcell_mybookingdetail1_room_img)).setVisibility(View.GONE);
                            }
                        } else {
                            ((ImageSyncView) headerCell.findViewById(R.id.listcell_mybookingdetail1_room_img)).setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                convertView = headerCell;
            } else if (position == 1) {
                if (bookingInfoCell == null) {
                    bookingInfoCell = inflater.inflate(R.layout.listcell_mybookingdetail2, parent, false);

                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_revno_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_revno);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Bold.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_bookingdate_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_bookingdate);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_checkin_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_checkin);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_checkout_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_checkout);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_nights_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_nights);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_rooms_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_rooms);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_total_price_detail);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_total_price_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_total_price);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_discount_price_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_discount_price);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_booking_price_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Bold.ttf"));
                    lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_booking_price);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Bold.ttf"));
                }

                if (bookingData != null) {
                    try {
                        lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_revno);
                        lb.setText(bookingData.getString("reservation_code"));

                        // The server sends dates as yyyy-MM-dd, and they are shown in the
                        // localized pattern from the dateformat resource.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.dateformat));
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        Date created, checkin, checkout;
                        created = formatter.parse(bookingData.getString("created_at"));
                        checkin = formatter.parse(bookingData.getString("arrivalDate"));
                        checkout = formatter.parse(bookingData.getString("departureDate"));

                        lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_bookingdate);

                        lb.setText(dateFormat.format(created));
                        lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_checkin);
                        lb.setText(dateFormat.format(checkin));
                        lb = (TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_checkout);
                        lb.setText(dateFormat.format(checkout));

                        Calendar checkinCal = new GregorianCalendar();
                        Calendar checkoutCal = new GregorianCalendar();
                        checkinCal.setTime(checkin);
                        checkoutCal.setTime(checkout);
                        // Nights are the millisecond difference divided by one day with integer
                        // division; dates three days apart give 259,200,000 / 86,400,000 = 3.
                        String nights =  ((checkoutCal.getTimeInMillis() - checkinCal.getTimeInMillis()) / (24 * 60 * 60 * 1000)) + " " + getString(R.string.term);
                        lb = ((TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_nights));
                        lb.setText(nights);

                        // The rooms unit is appended with no space, unlike nights and prices,
                        // which get a space before their unit.
                        String roomCount = bookingData.getString("numberOfRoomsBooked") + getString(R.string.roomsunit);
                        lb = ((TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_rooms));
                        lb.setText(roomCount);

                        lb = ((TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_total_price_detail));
                        // The detail line repeats the two strings above, for example "3 nights,
                        // 2rooms" when the resources read that way.
                        lb.setText(nights + ", " + roomCount);

                        String total = bookingData.getString("price") + " " + getString(R.string.currency);
                        lb = ((TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_total_price));
                        lb.setText(total);

                        String discount = bookingData.getString("discount_point") + " " + getString(R.string.currency);
                        lb = ((TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_discount_price));
                        lb.setText(discount);

                        String payment = bookingData.getString("payment_amount") + " " + getString(R.string.currency);
                        lb = ((TextView) bookingInfoCell.findViewById(R.id.listcell_mybookingdetail2_booking_price));
                        lb.setText(payment);

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }

                convertView = bookingInfoCell;
            } else if (position == 2) {
                // Guest row: it shows the name as last/first, the home phone and the email from
                // sourceData, and stores cancelPercent for the cancel button.
                if (guestInfoCell == null) {
                    guestInfoCell = inflater.inflate(R.layout.listcell_mybookingdetail3, parent, false);

                    lb = (TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Bold.ttf"));
                    lb = (TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_uname_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_uname);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));

                    String name1, name2;
                    // The name label pair is chosen once, when the cell is first inflated:
                    // "hoteljoin" gets its own resources, and every other source gets the ean
                    // resources.
                    if (getIntent().getStringExtra("source").equals("hoteljoin")) {
                        name1 = getString(R.string.name1_hoteljoin);
                        name2 = getString(R.string.name2_hoteljoin);
                    } else {
                        name1 = getString(R.string.name1_ean);
                        name2 = getString(R.string.name2_ean);
                    }
                    ((TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_uname_title)).setText(name1 + "/" + name2);
                    lb = (TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_phone_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_phone);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_email_title);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                    lb = (TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_email);
                    lb.setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                }

                if (bookingData != null) {
                    try {
                        String name = bookingData.getString("lastName") + "/" + bookingData.getString("firstName");
                        lb = ((TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_uname));
                        lb.setText(name);

                        String tel = bookingData.getString("homePhone");
                        lb = ((TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_phone));
                        lb.setText(tel);

                        // The email comes from sourceData, not from bookingData like the other
                        // fields in this row.
                        String email = sourceData.getString("email");
                        lb = ((TextView) guestInfoCell.findViewById(R.id.listcell_mybookingdetail3_email));
                        lb.setText(email);

                        // cancelPercent is only updated here, so the cancel button reads the value
                        // from the last time this row was bound.
                        if (sourceData.has("cancelPercent") == false) {
                            cancelPercent = 0;
                        } else {
                            cancelPercent = Integer.parseInt(sourceData.getString("cancelPercent"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                convertView = guestInfoCell;
            } else if (position == 3) {
                if (policyCell == null) {
                    policyCell = inflater.inflate(R.layout.listcell_mybookingdetail4, parent, false);

                    ((TextView) policyCell.findViewById(R.id.listcell_mybookingdetail4_title)).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Bold.ttf"));
                    ((TextView) policyCell.findViewById(R.id.listcell_mybookingdetail4_contents)).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                }

                if (bookingData != null) {
                    try {
                        // "||" becomes a newline, a fixed phrase's trailing comma becomes a line
                        // break, and the literal text "/r/n", with forward slashes, becomes a real
                        // line break.
                        String str = bookingData.getString("room_cancel_policy").replace("||", "\n").replace("취소수수료 부과,", "취소수수료 부과\r\n").replaceAll("/r/n", "\r\n");
                        ((TextView) policyCell.findViewById(R.id.listcell_mybookingdetail4_contents)).setText(str);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                convertView = policyCell;
            } else if (position == 4) {
                cancelCell = inflater.inflate(R.layout.listcell_mybookingdetail5, parent, false);

                ((TextView) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancellation_reason0)).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                ((TextView) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancellation_reason1)).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                ((TextView) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancellation_reason2)).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                ((TextView) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancellation_reason3)).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                ((TextView) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancellation_reason4)).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                ((TextView) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancellation_reason5)).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                ((TextView) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancellation_reason6)).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));
                (((Button) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancel_btn))).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Bold.ttf"));
                (((TextView) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancelled_txt))).setTypeface(Typeface.createFromAsset(MyBookingDetail.this.getAssets(), "Montserrat-Regular.ttf"));

                // Every reason button gets the shared listener, and the one whose tag equals
                // cancelReasonIndex is selected again.
                for (int j: cancelReasonButtonIds) {
                    ((ImageButton) cancelCell.findViewById(j)).setOnClickListener(mClickListener);

                    if (cancelReasonIndex == (Integer.parseInt(((ImageButton) cancelCell.findViewById(j)).getTag().toString())))
                        ((ImageButton) cancelCell.findViewById(j)).setSelected(true);
                }

                if (bookingData != null) {
                    try {
                        // Non-refundable only when "nonRefundable" is exactly the string "true".
                        nonRefundable = bookingData.getString("nonRefundable").equals("true");
                        if (bookingData.getString("result").equals("0")) {
                            cancelled = false;
                        } else {
                            cancelled = true;
                        }

                        // A cancelled booking hides the form and shows the panel with its default
                        // text; this check runs before nonRefundable, so a cancelled
                        // non-refundable booking shows the default text.
                        if(cancelled) {
                            ((LinearLayout) cancelCell.findViewById(R.id.listcell_mybookingdetail5_body)).setVisibility(View.GONE);
                            ((RelativeLayout) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancelled)).setVisibility(View.VISIBLE);
                        } else {
                            // A non-refundable booking shows the same panel with the nonrefundable
                            // message in place of the form.
                            if(nonRefundable) {
                                ((LinearLayout) cancelCell.findViewById(R.id.listcell_mybookingdetail5_body)).setVisibility(View.GONE);
                                ((RelativeLayout) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancelled)).setVisibility(View.VISIBLE);
                                (((TextView) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancelled_txt))).setText(getString(R.string.nonrefundable));
                            } else {
                                ((LinearLayout) cancelCell.findViewById(R.id.listcell_mybookingdetail5_body)).setVisibility(View.VISIBLE);
                                ((RelativeLayout) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancelled)).setVisibility(View.GONE);

                                // The reason select box shows only after the first tap on the
                                // cancel button.
                                if (cancelSelectShown) {
                                    (((LinearLayout) cancelCell.findViewById(R.id.listcell_mybookingdetail5_body_selectbox))).setVisibility(View.VISIBLE);
                                } else {
                                    (((LinearLayout) cancelCell.findViewById(R.id.listcell_mybookingdetail5_body_selectbox))).setVisibility(View.GONE);
                                }
                            }
                        }

                        // Two-stage handler: the first tap reveals the reasons; the next tap needs
                        // a chosen reason and then starts cancelling at once, or after a yes on
                        // the penalty prompt.
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (cancelSelectShown) {
                                    // With no reason chosen (index -1) an alert asks for one and
                                    // nothing is sent.
                                    if (cancelReasonIndex < 0) {
                                        AppHelper.showAlertWithMessage(MyBookingDetail.this, getString(R.string.cancel_selectbox_txt));
                                    } else {
                                        if (cancelPercent > 0) {
                                            // The penalty value fills the percent message; for the
                                            // "woori" source the same number fills the
                                            // cancel_penalty_won message.
                                            String message = String.format(getString(R.string.cancel_penalty_percent), cancelPercent);
                                            if (getIntent().getStringExtra("source").equals("woori")) {
                                                message = String.format(getString(R.string.cancel_penalty_won), cancelPercent);
                                            }

                                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    loadBookings(true);
                                                }
                                            };
                                            // This notification is sent each time the penalty
                                            // prompt is shown, before the user answers it.
                                            AppCenter.defaultCenter().notifyLoginStatusObservers(true);
                                            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(MyBookingDetail.this, AlertDialog.THEME_HOLO_LIGHT);
                                            alertDialog.setTitle(R.string.alerttitle);
                                            alertDialog.setMessage(message);
                                            // Choosing no only closes the dialog; the chosen
                                            // reason and the visible select box stay as they are.
                                            alertDialog.setNegativeButton(R.string.alert_no, null);
                                            alertDialog.setPositiveButton(R.string.alert_yes, listener);
                                            alertDialog.show();
                                        } else {
                                            // With no penalty (cancelPercent 0 or below)
                                            // cancelling starts with no confirmation.
                                            loadBookings(true);
                                        }
                                    }
                                } else {
                                    // Setting the flag and refreshing rebuilds row 4 with the
                                    // select box visible, then the list scrolls so the row is in
                                    // view.
                                    cancelSelectShown = true;
                                    adapter.notifyDataSetChanged();
                                    listView.smoothScrollToPosition(4);
                                }
                            }
                        };

                        // The field is updated to this copy's button, so loadBookings and
                        // cancelBooking enable or disable the button on screen.
                        cancelButton = ((Button) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancel_btn));
                        (((Button) cancelCell.findViewById(R.id.listcell_mybookingdetail5_cancel_btn))).setOnClickListener(listener);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                convertView = cancelCell;
            }

            // Each position from 0 to 4 replaces convertView with its own cell, so the view passed
            // in is never returned.
            return convertView;
        }
    }
}
