/*
 * Runs the home search screen. It builds its layout once and reuses it when the view is
 * re-created, and fills the destination, dates and room counts from shared preferences on each
 * resume. Two server requests fill the city and event banner strips, load lookup tables into
 * AppCenter.defaultCenter() and run a version check that leads into logincheck, which re-validates
 * a stored email, Facebook or Kakao login before showLogoScreen plays its timed logo. The search
 * button maps the selected destination's type to a target screen, and location searches wait on a
 * GPS fix through a "Finding..." dialog that didChangeLocation or
 * didFailedFindingLocationWithError settles. initViews builds the Google API client, so
 * onCreateView must run before onStart connects it.
 */
package com.evratro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evratro.detail.HotelDetail;
import com.evratro.member.MemberCallbacks;
import com.evratro.model.GroupItem;
import com.evratro.uikit.ImageSyncView;
import com.evratro.uikit.ImageSyncView_round;
import com.evratro.uikit.LogoView;
import com.evratro.util.AppHelper;
import com.evratro.util.HotelUtils;
import com.evratro.util.HttpRequest;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.AuthService;
import com.kakao.auth.network.response.AccessTokenInfoResponse;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Labels for the destination, dates and guest counts. refreshDates and refreshDestination
     * rewrite them on every resume, so text set elsewhere lasts only until the next onResume.
     */
    TextView destinationLabel, checkinLabel, checkoutLabel, roomsLabel, adultsLabel, childLabel;

    ScrollView scrollView;
    /**
     * Horizontal strips that getMainInfo appends banner views to, in the order the server lists
     * them; nothing in this class removes views from them.
     */
    LinearLayout cityGallery, eventGallery;

    /**
     * Built in initViews and connected only between onStart and onStop. The google branch of
     * onClick passes it to getPlaceById, and that branch does not check whether the client is
     * connected.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Gson turns roomGroups into the JSON list stored under "rooms_info", and refreshDates turns
     * that JSON back into GroupItem objects.
     */
    Gson gson;
    List<GroupItem> roomGroups;
    /**
     * Each dialog marks a pending GPS lookup for one flow: locationDialog for the near-me-tonight
     * search and searchDialog for a "search" type destination. didChangeLocation and
     * didFailedFindingLocationWithError act only on a dialog that is non-null and showing, then
     * null it so it is handled once.
     */
    AlertDialog locationDialog, searchDialog;
    /**
     * The destination picked in SearchFragment, also stored as text under "selected_dict" in the
     * "history" preferences. Keys read from it include type, code, name, name_keyword and
     * place_id; which keys exist depends on the type.
     */
    JSONObject selectedDict;

    /**
     * Format for every check-in and check-out value kept in the "cache" preferences and put in
     * intent extras: an eight-digit year, month and day string with no separators.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Null until refreshDates or searchNearMeTonight parses a stored date into them.
     */
    Date checkinDate = null, checkoutDate = null;

    /**
     * The view field survives the fragment's trip to the back stack. A View can have only one
     * parent, so a kept view still attached to an old container is detached before it is returned
     * to the new one. Only the first call inflates and runs initViews, so the setup and network
     * requests made there happen once per fragment instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        if (view != null)
        {
            ViewGroup parentView = (ViewGroup) view.getParent();
            if (parentView != null && parentView != parent)
            {
                parentView.removeView(view);
            }
        }
        else
        {
            // Inflated with no root, so no parent layout params are applied; the container passed
            // in attaches the returned view itself.
            view = inflater.inflate(R.layout.mainview, null);
            initViews();
        }

        return view;
    }

    /**
     * Re-reads dates, room counts and destination from preferences, so values written while
     * another screen was in front appear when this one returns.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        refreshDates();
        refreshDestination();

        // A pending destination search is dropped on resume. Once searchDialog is null,
        // didChangeLocation no longer launches the hotel list for it.
        if (searchDialog != null)
        {
            searchDialog.dismiss();
            searchDialog = null;
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Connecting here and disconnecting in onStop keeps the Places client active only while
        // the fragment is started.
        googleApiClient.connect();
    }

    @Override
    public void onStop()
    {
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Runs once per instance from onCreateView. It seeds the default room setup, creates the
     * Places client, binds labels and fonts, restores the saved destination, wires the click
     * handlers and then starts getMainInfo. The seeding must come before the first onResume,
     * because refreshDates reads "rooms_info" from the same preferences.
     */
    void initViews()
    {
        gson = new Gson();
        roomGroups = new ArrayList<>();

        // The "cache" preferences hold rooms_info, gps_agree, checkin, checkout and the adults,
        // children and rooms counts used across this screen.
        SharedPreferences sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);

        // On first use "rooms_info" is empty, so one room with two adults and no children is
        // written as a one-element JSON list. Counts are kept as strings because GroupItem stores
        // them that way and refreshDates parses them back.
        if (sp.getString("rooms_info", "").equals(""))
        {
            GroupItem group = new GroupItem();
            group.child_count = "0";
            group.adult_count = "2";

            roomGroups.add(group);
            String jsonRoom = gson.toJson(roomGroups);

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("rooms_info", jsonRoom);
            editor.apply();
        }

        // This fragment is registered as both the connection callback and the failure listener,
        // but its three callback methods do nothing.
        googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(Places.GEO_DATA_API).addApi(Places.PLACE_DETECTION_API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        destinationLabel = (TextView) view.findViewById(R.id.new_destination_lb);
        checkinLabel = (TextView) view.findViewById(R.id.new_checkin_lb);
        checkoutLabel = (TextView) view.findViewById(R.id.new_checkout_lb);
        roomsLabel = (TextView) view.findViewById(R.id.new_rooms_lb);
        adultsLabel = (TextView) view.findViewById(R.id.new_adults_lb);
        childLabel = (TextView) view.findViewById(R.id.new_child_lb);

        scrollView = (ScrollView) view.findViewById(R.id.new_main_scrollview);
        cityGallery = (LinearLayout) view.findViewById(R.id.city_gallery);
        eventGallery = (LinearLayout) view.findViewById(R.id.event_gallery);

        // Each typeface is loaded from the app's assets. The Regular font is loaded again further
        // down, once per label, with the same result as reusing this object.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf");
        ((TextView) view.findViewById(R.id.new_box2_left_title)).setTypeface(typeface);
        ((TextView) view.findViewById(R.id.new_box2_right_title)).setTypeface(typeface);
        ((TextView) view.findViewById(R.id.new_box3_left_title)).setTypeface(typeface);
        ((TextView) view.findViewById(R.id.new_box3_right_title)).setTypeface(typeface);
        ((TextView) view.findViewById(R.id.main_textview)).setTypeface(typeface);

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf");
        ((TextView) view.findViewById(R.id.mylocation_long_tv)).setTypeface(typeface);

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf");
        ((TextView) view.findViewById(R.id.new_box3_right_title2)).setTypeface(typeface);
        ((TextView) view.findViewById(R.id.event_city)).setTypeface(typeface);
        ((TextView) view.findViewById(R.id.popular_city)).setTypeface(typeface);

        // The six summary labels and the search button all get the Regular font, each from its own
        // createFromAsset call.
        destinationLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));

        checkinLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        checkoutLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        roomsLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        adultsLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        childLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));

        ((Button) view.findViewById(R.id.new_main_search_btn)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));

        ((LinearLayout) view.findViewById(R.id.mainview_event_layout)).setVisibility(View.GONE);
        ((HorizontalScrollView) view.findViewById(R.id.mainview_city_scrollview)).setHorizontalScrollBarEnabled(false);
        ((HorizontalScrollView) view.findViewById(R.id.mainview_event_scrollview)).setHorizontalScrollBarEnabled(false);

        // Restores the last destination the same way refreshDestination's stored-value branch
        // does. If the text fails to parse, selectedDict stays null. If parsing works but there is
        // no "name" key, selectedDict is set and the label keeps its layout text.
        SharedPreferences history = getActivity().getSharedPreferences("history", Context.MODE_MULTI_PROCESS);
        String selected_dict_str = history.getString("selected_dict", null);

        if (selected_dict_str != null)
        {
            try
            {
                selectedDict = new JSONObject(selected_dict_str);
                destinationLabel.setTextColor(getResources().getColor(R.color.destination_color));
                destinationLabel.setText(selectedDict.getString("name"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // An empty gray label means no destination. The search button checks for empty label
            // text and opens the destination picker instead of searching.
            destinationLabel.setTextColor(getResources().getColor(R.color.gray_color));
            destinationLabel.setText("");
        }

        ((TextView) view.findViewById(R.id.new_destination_lb)).setOnClickListener(this);
        ((LinearLayout) view.findViewById(R.id.new_calendar_layout)).setOnClickListener(this);
        ((LinearLayout) view.findViewById(R.id.new_rooms_layout)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.new_main_search_btn)).setOnClickListener(this);

        // The near-me button needs two things before it searches: GPS consent saved as "gps_agree"
        // and a known position in AppCenter.defaultCenter(). Each missing piece is obtained first,
        // and the search resumes from onActivityResult or didChangeLocation.
        Button mylocation_btn = (Button) view.findViewById(R.id.mainview_mylocation_hotels_btn);
        mylocation_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences alstay_sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
                boolean gpsAgree = alstay_sp.getBoolean("gps_agree", false);

                if (gpsAgree)
                {
                    // A latitude or longitude of exactly 0 counts as no fix, so the search runs at
                    // once only when both coordinates are non-zero.
                    if (AppCenter.defaultCenter().lati != 0 && AppCenter.defaultCenter().longi != 0)
                    {
                        searchNearMeTonight();
                    }
                    else
                    {
                        // The "Finding..." dialog appears only when findLocationFromGPS reports
                        // that a lookup started. If it returns false, no dialog appears and
                        // nothing else happens on this tap.
                        if (((MainActivity) getActivity()).findLocationFromGPS())
                        {
                            locationDialog = new AlertDialog.Builder(getActivity()).create();
                            locationDialog.setCancelable(false);
                            locationDialog.setMessage("Finding...");
                            locationDialog.show();
                        }
                    }
                }
                else
                {
                    // Request code 100 is also the result code that onActivityResult checks before
                    // continuing to the near-me search.
                    Intent intent = new Intent(getActivity(), GPS_Agree.class);
                    startActivityForResult(intent, 100);
                    getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
                }
            }
        });
        // Alpha 0 hides the button only visually. It stays in the layout and still receives taps,
        // because alpha does not affect touch handling.
        mylocation_btn.setAlpha(0.0f);

        // Both banner requests start here, once per fragment instance.
        getMainInfo();

    }

    /**
     * The connection callbacks are empty, so a failed or suspended Places connection is not
     * reported to the user here.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    /**
     * Starts two independent requests back to back, so their replies may arrive in either order.
     * The main-info reply fills the AppCenter lookup tables and the city banners, then runs the
     * version check that decides whether logincheck runs. The event reply only adds event banners
     * and shows their section.
     */
    public void getMainInfo()
    {
        final AppCenter app = AppCenter.defaultCenter();

        // The query carries the locale, the device kind, the app version and the device ID from
        // AppCenter.defaultCenter().
        String strURL = AppCenter.apiRootAddress + "/mobile/" + AppHelper.getLocale(getActivity()) + "/main.json?device_kind=D02&app_version=" + app.appVersion + "&device_id=" + app.deviceID;

        HttpRequest req = new HttpRequest(strURL, null, false);
        req.setOnCompleteListener(new HttpRequest.OnCompleteListener()
        {
            @Override
            public void didFinishConnectionWithDoc(String doc)
            {
                // The reply can arrive after the fragment has left its activity. With no activity,
                // getString, dialogs and getActivity() calls would fail, so the reply is ignored.
                if (getActivity() == null)
                {
                    return;
                }

                // An empty reply returns without showLogoScreen or logincheck, so neither the
                // version check nor the login check runs for this launch.
                if (TextUtils.isEmpty(doc))
                {
                    return;
                }

                try
                {
                    // getJSONObject and getJSONArray throw when a key is missing. A reply missing
                    // one section keeps the tables copied before it, skips everything after it,
                    // and goes to the catch, which shows the logo without a login check.
                    JSONObject dict = new JSONObject(doc);
                    JSONObject facility_ids = dict.getJSONObject("facility_ids");

                    // create the facility table.
                    Iterator<String> iter = facility_ids.keys();
                    // Every key of facility_ids is copied into the shared table with its value
                    // read by getString, which turns a number such as 12 into the text "12". The
                    // same copy loop runs for url_info, evratro_type and comments.
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        AppCenter.defaultCenter().facility_ids.put(key, facility_ids.getString(key));
                    }

                    // create the url table.
                    JSONObject url_info = dict.getJSONObject("url_info");
                    iter = url_info.keys();
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        AppCenter.defaultCenter().url_info.put(key, url_info.getString(key));
                    }

                    // create the evratro hotel type table.
                    JSONObject evratro_hotel_type = dict.getJSONObject("evratro_type");
                    iter = evratro_hotel_type.keys();
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        AppCenter.defaultCenter().evratro_hotel_type.put(key, evratro_hotel_type.getString(key));
                    }

                    // create the comments table.
                    JSONObject comments = dict.getJSONObject("comments");
                    iter = comments.keys();
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        AppCenter.defaultCenter().comments.put(key, comments.getString(key));
                    }

                    // create the city banners array.
                    JSONArray city_banners = dict.getJSONArray("city_banners");

                    // Each banner object becomes one view added at the end of the strip; an empty
                    // array adds nothing.
                    if (city_banners.length() != 0)
                    {
                        for (int i = 0; i < city_banners.length(); i++)
                        {
                            cityGallery.addView(createCityBanner(city_banners.getJSONObject(i)));
                        }
                    }

                    // create the source table name keys.
                    JSONObject source_table_name_keys = dict.getJSONObject("source_table_name_keys");

                    // source_table_name_keys nests one more level. Each top-level key maps to an
                    // object of id to name pairs, copied into a new HashMap and stored under that
                    // key.
                    iter = source_table_name_keys.keys();

                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        JSONObject source_table_name_keys_table = source_table_name_keys.getJSONObject(key);
                        Iterator<String> iter2 = source_table_name_keys_table.keys();
                        HashMap<String, String> table_cache = new HashMap<String, String>();

                        while (iter2.hasNext())
                        {
                            String id = iter2.next();
                            table_cache.put(id, source_table_name_keys_table.getString(id));
                        }

                        AppCenter.defaultCenter().source_table_name_keys.put(key, table_cache);
                    }

                    // app version info.
                    final JSONObject version = dict.getJSONObject("app_version_info");
                    // A code of 1 means the version block carries "lastest_version" and may lead
                    // on to logincheck. Any other code shows the server's "msg" in a dialog whose
                    // only button finishes the activity, and logincheck does not run.
                    if (version.getInt("code") == 1)
                    {
                        String latestVersion = version.getString("lastest_version");
                        AppCenter.defaultCenter().appVersion_market = latestVersion;
                        String oldVersion = AppCenter.defaultCenter().appVersion;

                        // Each dotted version becomes one number with two digits per part. A
                        // single digit gets a leading zero and a missing third part counts as 00.
                        // For example, "1.2.3" gives "010203", or 10203, and "1.10" gives
                        // "011000", or 11000, so 1.10 ranks above 1.2.3.
                        String[] market_vn = latestVersion.split("\\.");
                        String market_compareString1 = (market_vn[0].length() == 1) ? String.format("0%s", market_vn[0]) : market_vn[0];
                        String market_compareString2 = (market_vn[1].length() == 1) ? String.format("0%s", market_vn[1]) : market_vn[1];
                        String market_compareString3 = (market_vn.length > 2) ? ((market_vn[2].length() == 1) ? String.format("0%s", market_vn[2]) : market_vn[2]) : "00";

                        String[] cur_vn = oldVersion.split("\\.");
                        String cur_compareString1 = (cur_vn[0].length() == 1) ? String.format("0%s", cur_vn[0]) : cur_vn[0];
                        String cur_compareString2 = (cur_vn[1].length() == 1) ? String.format("0%s", cur_vn[1]) : cur_vn[1];
                        String cur_compareString3 = (cur_vn.length > 2) ? ((cur_vn[2].length() == 1) ? String.format("0%s", cur_vn[2]) : cur_vn[2]) : "00";

                        int marketVersion = Integer.parseInt(String.format("%s%s%s", market_compareString1, market_compareString2, market_compareString3));
                        int curVersion = Integer.parseInt(String.format("%s%s%s", cur_compareString1, cur_compareString2, cur_compareString3));

                        // The installed version matches or is newer than the market version, so
                        // the login check runs at once with no dialog.
                        if (curVersion >= marketVersion)
                        {
                            logincheck();
                        }
                        else
                        {
                            // Despite its name, this listener is passed as the negative argument
                            // and so sits on the "no" button. Declining the update still continues
                            // to logincheck.
                            DialogInterface.OnClickListener positiveCLK = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    logincheck();
                                }
                            };
                            // This listener is passed as the positive argument and so sits on the
                            // "yes" button. It opens the market link, and logincheck is not run
                            // from this button.
                            DialogInterface.OnClickListener netrualCLK = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Uri uri = Uri.parse(AppCenter.market_url);
                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(it);
                                }
                            };

                            // is_enable 1 offers a choice: "no" continues into the app and "yes"
                            // opens the market. is_enable 0 shows only a confirm button that opens
                            // the market. For any other value no dialog is shown and logincheck is
                            // not called.
                            int is_enable = version.getInt("is_enable");
                            if (is_enable == 1)
                            {// "no" & "yes" buttons
                                showAlertWithMsg(getString(R.string.alert_update_msg2), null, positiveCLK, netrualCLK);
                            }
                            else if (is_enable == 0)
                            {// neutral only button
                                // In the forced-update case, confirming opens the market. The
                                // dialog cannot be cancelled and no button leads to logincheck.
                                netrualCLK = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Uri uri = Uri.parse(AppCenter.market_url);
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                    }
                                };

                                showAlertWithMsg(getString(R.string.alert_update_msg1), netrualCLK, null, null);
                            }
                        }
                    }
                    else
                    {
                        String msg = version.getString("msg");
                        DialogInterface.OnClickListener netrualCLK = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Confirming the server's message closes the hosting activity.
                                getActivity().finish();
                            }
                        };
                        showAlertWithMsg(msg, netrualCLK, null, null);
                    }

                    // Both keys are optional. When a key is absent, the AppCenter value keeps
                    // whatever it already held. multi_request_enable becomes true only for the
                    // exact text "1".
                    if (dict.has("multi_request_enable"))
                    {
                        String multi_request_enable = dict.getString("multi_request_enable");
                        AppCenter.defaultCenter().multi_request_enable = multi_request_enable.equals("1");
                    }

                    if (dict.has("revenue"))
                    {
                        // revenue arrives as text and is stored as an int; for example, "30" is
                        // stored as 30.
                        AppCenter.defaultCenter().revenue = Integer.parseInt(dict.getString("revenue"));
                    }
                }
                catch (JSONException e)
                {
                    // A malformed main info leads on to the home as a failed request does.
                    showLogoScreen();
                }
            }

            @Override
            public void didFailedConnectionWithError(int errorCode)
            {
                // A failed request shows the logo but skips the version and login checks, and the
                // stored login details are left as they are.
                if (getActivity() != null)
                {
                    showLogoScreen();
                }
            }
        });

        req.start();

        // create event banner.
        strURL = AppCenter.memberRootAddress + "/event/bannerlist?locale=" + AppHelper.getLocale(getActivity()) + "&device_kind=D02&app_version=" + AppCenter.defaultCenter().appVersion;

        // The event list comes from the member server rather than the main API root, and uses the
        // locale and app version as query parameters.
        req = new HttpRequest(strURL, null, true);
        req.setOnCompleteListener(new HttpRequest.OnCompleteListener()
        {
            @Override
            public void didFinishConnectionWithDoc(String doc)
            {
                if (getActivity() == null)
                {
                    return;
                }

                if (TextUtils.isEmpty(doc))
                {
                    return;
                }

                try
                {
                    JSONObject res = new JSONObject(doc);
                    if (res != null)
                    {
                        JSONArray event_array = res.getJSONArray("data");

                        // The event section hidden in initViews becomes visible only when the
                        // server returns at least one event.
                        if (event_array.length() != 0)
                        {
                            LinearLayout layout = (LinearLayout) view.findViewById(R.id.mainview_event_layout);
                            layout.setVisibility(View.VISIBLE);
                            for (int i = 0; i < event_array.length(); i++)
                            {
                                eventGallery.addView(createEventBanner(event_array.getJSONObject(i)));
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void didFailedConnectionWithError(int errorCode)
            {
            }
        });
        req.start();
    }

    /**
     * Builds one city banner and wires its tap. A missing "img_url" or "name" skips the image and
     * text but the tap listener is still attached. A tap whose "type", "code" or "name" is missing
     * does nothing beyond printing the exception.
     */
    private View createCityBanner(final JSONObject banner)
    {
        View cityItem = View.inflate(getActivity(), R.layout.main_city_gallery, null);
        ImageSyncView_round imageview = (ImageSyncView_round) cityItem.findViewById(R.id.main_gallery_imageview);
        imageview.IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_MAIN_BANNER;

        TextView textview = (TextView) cityItem.findViewById(R.id.main_gallery_text);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf");
        textview.setTypeface(tf);

        try
        {
            imageview.loadImageFromURL(banner.getString("img_url"), 0);
            textview.setText(banner.getString("name"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        imageview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The type is lower-cased before it is passed on, so a type sent as "City"
                    // reaches HotelListView as "city". The name is sent both as the destination
                    // and as the area label.
                    String type = banner.getString("type").toLowerCase();
                    String code = banner.getString("code");
                    String name = banner.getString("name");

                    Intent intent = new Intent(getActivity(), HotelListView.class);
                    intent.putExtra("q_type", type);
                    intent.putExtra("q_code", code);
                    intent.putExtra("destination", name);
                    intent.putExtra("area_str", name);

                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

        return cityItem;
    }

    /**
     * Builds one event banner in the same way as createCityBanner, but reads the
     * "event_banner_img", "event_name" and "event_url" keys. A tap opens EventLink with the
     * banner's URL.
     */
    private View createEventBanner(final JSONObject banner)
    {
        View eventItem = View.inflate(getActivity(), R.layout.main_event_gallery, null);
        ImageSyncView_round imageview = (ImageSyncView_round) eventItem.findViewById(R.id.main_gallery_imageview);
        imageview.IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_MAIN_BANNER;

        TextView textview = (TextView) eventItem.findViewById(R.id.main_gallery_text);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf");
        textview.setTypeface(tf);

        try
        {
            imageview.loadImageFromURL(banner.getString("event_banner_img"), 0);
            textview.setText(banner.getString("event_name"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        imageview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    String url = banner.getString("event_url");

                    Intent intent = new Intent(getActivity(), EventLink.class);
                    intent.putExtra("event_url", url);

                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

        return eventItem;
    }

    /**
     * Each listener is optional, and a null listener leaves its button out. The arguments map in
     * order to the confirm, "no" and "yes" labels. The dialog cannot be cancelled, so only a
     * button press closes it; at least one listener must be given for the dialog to be closable.
     */
    public void showAlertWithMsg(String msg, DialogInterface.OnClickListener neutralListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.alerttitle);
        builder.setMessage(msg);
        if (neutralListener != null)
            builder.setNeutralButton(R.string.alert_confirm, neutralListener);
        if (negativeListener != null)
            builder.setNegativeButton(R.string.alert_no, negativeListener);
        if (positiveListener != null)
            builder.setPositiveButton(R.string.alert_yes, positiveListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Re-checks the saved login by its stored "user_type": "0" logs in again with email and
     * password, "1" syncs the Facebook profile, and "2" syncs the Kakao profile. The email path
     * shows the logo only after the server answers. The two social paths show the logo first and
     * sync in the background. With no saved login, observers are told false and the logo plays.
     */
    public void logincheck()
    {
        if (getActivity() == null)
        {
            return;
        }

        SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_MULTI_PROCESS);

        if (AppHelper.isLogin(getActivity(), true))
        {// login state
            if (sp.getString("user_type", "0").equals("0"))
            {
                // Email and password come from the "login" preferences and are URL-encoded into a
                // form-style string; for example, "a b" becomes "a%20b". start_ssl sends this
                // request, while the other requests in this class use start.
                String param = String.format("email=%s&password=%s", Uri.encode(sp.getString("email", "")), Uri.encode(sp.getString("password", "")));

                HttpRequest req = new HttpRequest(AppCenter.memberRootAddress + "/member/login?", param, true);
                req.setOnCompleteListener(new HttpRequest.OnCompleteListener()
                {
                    @Override
                    public void didFinishConnectionWithDoc(String doc)
                    {
                        if (getActivity() == null)
                        {
                            return;
                        }

                        if (TextUtils.isEmpty(doc))
                        {
                            return;
                        }

                        try
                        {
                            JSONObject res = new JSONObject(doc);

                            // The result code arrives as text. Only "1" counts as success; the
                            // returned user and booking data are then stored through setLoginInfo
                            // before the logo plays.
                            int login_result = Integer.parseInt(res.getString("code"));
                            if (login_result == 1)
                            {
                                final JSONObject user = res.getJSONObject("user");

                                AppHelper.setLoginInfo(getActivity(), user.getString("id"), res.getString("booking"), user.getString("name"), user.getString("email"), user.getString("password"), user.getString("birthday"), user.getString("gender"), user.getString("user_type"), true, user.getString("email_certification"));

                                showLogoScreen();
                            }
                            else
                            {
                                // On a rejected login, showLoginErrorDialog tells observers true
                                // and clears the login details. These lines clear them again and
                                // send false, so false is the last status observers receive.
                                showLoginErrorDialog(R.string.alert_autologin_failed);
                                AppHelper.clearLoginInfo(getActivity());
                                AppCenter.defaultCenter().notifyLoginStatusObservers(false);
                            }
                        }
                        catch (JSONException e)
                        {
                            // An unreadable reply gets the same dialog, which clears the stored
                            // login. Observers were last told true by that dialog.
                            showLoginErrorDialog(R.string.alert_autologin_failed);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void didFailedConnectionWithError(int errorCode)
                    {
                        if (getActivity() == null)
                        {
                            return;
                        }
                        // A network failure shows the same dialog, which clears the stored login.
                        showLoginErrorDialog(R.string.alert_autologin_failed);
                    }
                });

                req.start_ssl();
            }
            else if (sp.getString("user_type", "0").equals("1"))
            {
                // The logo plays at once for a Facebook login. The Graph request below only
                // updates the server when the profile differs from what is stored.
                showLogoScreen();

                // With no current Facebook token, no profile sync happens and the stored login
                // stays as it is.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null)
                { // logged in via facebook

                    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback()
                    {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response)
                        {
                            if (object != null && getActivity() != null)
                            {
                                final SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_MULTI_PROCESS);

                                // The Graph reply arrives later, so the login and its Facebook
                                // type are checked again before anything is compared or sent.
                                if (AppHelper.isLogin(getActivity()))
                                {
                                    boolean isFacebookLogin = sp.getString("user_type", "0").equals("1");

                                    if (isFacebookLogin)
                                    {
                                        try
                                        {
                                            final String sns_id = object.getString("id");
                                            // Missing Graph fields become empty strings. A
                                            // birthday in month/day/year form is rearranged to
                                            // year-month-day by the regex, and a missing birthday
                                            // becomes "0000-00-00".
                                            final String email_sns = (object.has("email")) ? object.getString("email") : "";
                                            final String name = (object.has("name")) ? object.getString("name") : "";
                                            // Only the exact value "male" maps to gender "0". Any
                                            // other value, or a missing gender, maps to "1".
                                            final boolean isMale = object.optString("gender").equals("male");
                                            final String birthday = (object.has("birthday")) ? object.getString("birthday").replaceAll("(\\d+)/(\\d+)/(\\d+)", "$3-$1-$2") : "0000-00-00";
                                            final String gender = isMale ? "0" : "1";
                                            final String user_type = "1";

                                            // A stored birthday equal to the text "null" never
                                            // counts as a change. Any other stored value that
                                            // differs from the Graph birthday does count.
                                            boolean isBirthdayChanged = (!sp.getString("birthday", "").equals("null") && !sp.getString("birthday", "").equals(birthday));

                                            if (!sp.getString("name", "").equals(name) || !sp.getString("email", "").equals(email_sns) || isBirthdayChanged || !sp.getString("gender", "0").equals(gender))
                                            {
                                                // 데이터 변경이 있는경우 갱신을 함.
                                                String param = String.format("sns_id=%s&name=%s&email_sns=%s&birthday=%s&gender=%s&user_type=%s", sns_id, Uri.encode(name), Uri.encode(email_sns), birthday, gender, user_type);
                                                // Only the name and email are URL-encoded; sns_id,
                                                // birthday, gender and user_type are inserted as
                                                // they are.
                                                HttpRequest req = new HttpRequest(AppCenter.memberRootAddress + "/member/sns_login?", param, true);

                                                req.setOnCompleteListener(new HttpRequest.OnCompleteListener()
                                                {
                                                    @Override
                                                    public void didFinishConnectionWithDoc(String doc)
                                                    {
                                                        if (getActivity() == null)
                                                        {
                                                            return;
                                                        }

                                                        if (TextUtils.isEmpty(doc))
                                                        {
                                                            return;
                                                        }

                                                        try
                                                        {
                                                            JSONObject res = new JSONObject(doc);

                                                            int login_result = Integer.parseInt(res.getString("code"));
                                                            if (login_result == 1)
                                                            {
                                                                final JSONObject user = res.getJSONObject("user");

                                                                // On success the returned user is stored with its
                                                                // social ID. "email_sns" is optional in this reply
                                                                // and defaults to empty. On failure the server's
                                                                // message is shown and the local login is kept.
                                                                AppHelper.setLoginInfo_sns(getActivity(), user.getString("id"), sns_id, res.getString("booking"), user.getString("name"), (user.has("email_sns")) ? user.getString("email_sns") : "", user.getString("password"), user.getString("birthday"), user.getString("gender"), user.getString("user_type"), true, user.getString("email_certification"));
                                                            }
                                                            else
                                                            {
                                                                AppHelper.showAlertWithMessage(getActivity(), res.getString("message"));
                                                            }
                                                        }
                                                        catch (JSONException e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void didFailedConnectionWithError(int errorCode)
                                                    {
                                                        if (getActivity() == null)
                                                        {
                                                            return;
                                                        }

                                                        AppHelper.showAlertWithMessage(getActivity(), "Error code : " + errorCode);
                                                    }
                                                });

                                                req.start();
                                            }
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    });
                    Bundle parameters = new Bundle();
                    // The Graph request asks only for these profile fields, and the callback above
                    // reads them by name.
                    parameters.putString("fields", "id,name,email,gender, birthday");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }
            else if (sp.getString("user_type", "0").equals("2"))
            {
                // For Kakao the logo also plays first. Closed sessions and unregistered users are
                // ignored by the empty callbacks.
                showLogoScreen();
                UserManagement.requestMe(new MeResponseCallback()
                {
                    @Override
                    public void onSessionClosed(ErrorResult errorResult)
                    {
                    }

                    @Override
                    public void onNotSignedUp()
                    {
                    }

                    @Override
                    public void onSuccess(UserProfile result)
                    {
                        if (getActivity() == null)
                            return;

                        final SharedPreferences sp = getActivity().getSharedPreferences("login", Context.MODE_MULTI_PROCESS);

                        if (AppHelper.isLogin(getActivity()))
                        {
                            boolean isKakaoLogin = sp.getString("user_type", "0").equals("2");

                            if (isKakaoLogin)
                            {
                                // The Kakao profile read here gives no gender or birthday, so
                                // gender is compared as "" and the birthday as "0000-00-00". A
                                // stored gender of "0" or "1" therefore counts as a change, and
                                // the update is sent in that case.
                                final String sns_id = String.valueOf(result.getId());
                                final String name = result.getNickname();
                                final String email_sns = result.getEmail();
                                final String gender = "";
                                final String birthday = "0000-00-00";

                                final String user_type = "2";

                                boolean isBirthdayChanged = (!sp.getString("birthday", "").equals("null") && !sp.getString("birthday", "").equals(birthday));

                                if (!sp.getString("name", "").equals(name) || !sp.getString("email", "").equals(email_sns) || isBirthdayChanged || !sp.getString("gender", "0").equals(gender))
                                {
                                    // 데이터 변경이 있는경우 갱신을 함.
                                    String param = String.format("sns_id=%s&name=%s&email_sns=%s&birthday=%s&gender=%s&user_type=%s", sns_id, Uri.encode(name), email_sns == null ? "" : Uri.encode(email_sns), birthday, gender, user_type);
                                    HttpRequest req = new HttpRequest(AppCenter.memberRootAddress + "/member/sns_login?", param, true);

                                    req.setOnCompleteListener(new HttpRequest.OnCompleteListener()
                                    {
                                        @Override
                                        public void didFinishConnectionWithDoc(String doc)
                                        {
                                            if (getActivity() == null)
                                            {
                                                return;
                                            }

                                            if (TextUtils.isEmpty(doc))
                                            {
                                                return;
                                            }

                                            try
                                            {
                                                JSONObject res = new JSONObject(doc);

                                                int login_result = Integer.parseInt(res.getString("code"));
                                                if (login_result == 1)
                                                {
                                                    final JSONObject user = res.getJSONObject("user");

                                                    // Unlike the Facebook branch, "email_sns" must be in
                                                    // this reply; if it is missing, getString throws and
                                                    // nothing is stored.
                                                    AppHelper.setLoginInfo_sns(getActivity(), user.getString("id"), sns_id, res.getString("booking"), user.getString("name"), user.getString("email_sns"), user.getString("password"), user.getString("birthday"), user.getString("gender"), user.getString("user_type"), true, user.getString("email_certification"));
                                                }
                                                else
                                                {
                                                    AppHelper.showAlertWithMessage(getActivity(), res.getString("message"));
                                                }
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void didFailedConnectionWithError(int errorCode)
                                        {
                                            if (getActivity() == null)
                                            {
                                                return;
                                            }

                                            AppHelper.showAlertWithMessage(getActivity(), "Error code : " + errorCode);
                                        }
                                    });

                                    req.start();
                                }
                            }
                        }

                    }
                });

                // The token info result is not used: all three callbacks are empty.
                AuthService.requestAccessTokenInfo(new ApiResponseCallback<AccessTokenInfoResponse>()
                {
                    @Override
                    public void onSessionClosed(ErrorResult errorResult)
                    {
                    }

                    @Override
                    public void onNotSignedUp()
                    {
                    }

                    @Override
                    public void onSuccess(AccessTokenInfoResponse result)
                    {
                    }
                });
            }
        }
        else
        {// not login state
            // With no saved login, observers are told false and the logo plays without any
            // request.
            AppCenter.defaultCenter().notifyLoginStatusObservers(false);
            showLogoScreen();
        }
    }

    /**
     * Both the confirm button and a back-key cancel lead to showLogoScreen. The builder is not
     * made non-cancelable, so the cancel listener is reachable. show returns at once, so the login
     * details are cleared right away rather than when the dialog closes.
     */
    private void showLoginErrorDialog(int msgResId)
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showLogoScreen();
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                showLogoScreen();
            }
        };

        // 네트웍 오류!시 로그인 상태 풀리게 됨.
        AppCenter.defaultCenter().notifyLoginStatusObservers(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.alerttitle);
        builder.setOnCancelListener(cancelListener);
        builder.setMessage(msgResId);
        builder.setNeutralButton(R.string.alert_confirm, listener);
        builder.show();

        AppHelper.clearLoginInfo(getActivity());
    }

    /**
     * Shows the logo over the screen and starts LogoView's init, then after 2500 ms hides the logo
     * and brings back the scroll view. The logo becomes INVISIBLE rather than GONE, so it keeps
     * its place in the layout. Each call schedules its own delayed restore, and nothing cancels
     * it.
     */
    private void showLogoScreen()
    {
        RelativeLayout logo = (RelativeLayout) view.findViewById(R.id.mainview_logoview);
        logo.setVisibility(View.VISIBLE);

        ScrollView scroll = (ScrollView) view.findViewById(R.id.new_main_scrollview);
        scroll.setVisibility(View.GONE);

        LogoView bginView = (LogoView) view.findViewById(R.id.mainview_main_bg);
        bginView.setVisibility(View.VISIBLE);
        bginView.init();

        // The Handler uses the looper of the calling thread, and the delayed runnable runs on that
        // same thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout logo = (RelativeLayout) view.findViewById(R.id.mainview_logoview);
                logo.setVisibility(View.INVISIBLE);
                ScrollView scroll = (ScrollView) view.findViewById(R.id.new_main_scrollview);
                scroll.setVisibility(View.VISIBLE);
            }
        }, 2500);
    }

    /**
     * Continues the near-me flow only when the returned result code is 100. Whichever GPS_Agree
     * launch it came from, the follow-up is searchNearMeTonight or a GPS lookup for it, never the
     * destination search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 100)
        {
            if (AppCenter.defaultCenter().lati != 0 && AppCenter.defaultCenter().longi != 0)
            {
                searchNearMeTonight();
            }
            else
            {
                if (((MainActivity) getActivity()).findLocationFromGPS())
                {
                    locationDialog = new AlertDialog.Builder(getActivity()).create();
                    locationDialog.setCancelable(false);
                    locationDialog.setMessage("Finding...");
                    locationDialog.show();
                }
            }
        }
    }

    /**
     * Searches hotels near the current position for tonight: check-in is today and check-out is
     * tomorrow. The dates are saved to the "cache" preferences and passed as extras with q_type
     * "search", q_code "near" and isToday true, and a button event is sent to the analytics
     * tracker.
     */
    public void searchNearMeTonight()
    {
        Intent realIntent = new Intent(getActivity(), HotelListView.class);

        if (realIntent != null)
        {
            // Calendar.add rolls the day over month and year ends, so the check-out is always the
            // next calendar day.
            Calendar cal = Calendar.getInstance();
            // The English locale keeps the digits ASCII, so dateFormat can parse the text straight
            // back.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            String cin_str = sdf.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
            String cout_str = sdf.format(cal.getTime());

            try
            {
                checkinDate = dateFormat.parse(cin_str);
                checkoutDate = dateFormat.parse(cout_str);

                SharedPreferences alstay_sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = alstay_sp.edit();
                editor.putString("checkin", dateFormat.format(checkinDate));
                editor.putString("checkout", dateFormat.format(checkoutDate));
                // commit writes synchronously, so the new dates are saved before the hotel list
                // starts.
                editor.commit();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            realIntent.putExtra("children", "0");
            realIntent.putExtra("checkin", dateFormat.format(checkinDate));
            realIntent.putExtra("checkout", dateFormat.format(checkoutDate));
            realIntent.putExtra("area_str", getString(R.string.mylocation));
            realIntent.putExtra("q_type", "search");
            realIntent.putExtra("q_code", "near");
            realIntent.putExtra("isToday", true);
            getActivity().startActivity(realIntent);
            getActivity().overridePendingTransition(R.anim.pushview, R.anim.pushedview);

            // google tracker
            Tracker tracker = AppCenter.getTracker(getActivity());
            tracker.send(new HitBuilders.EventBuilder().setCategory("UI_ACTION").setAction("BUTTON_PRESS").setLabel("near by me tonight").build());
        }
    }

    /**
     * Closes whichever GPS wait dialog is showing and tells the user no location was found. Each
     * dialog is nulled after dismissal so a later location callback does not act on it again.
     */
    @Override
    public void didFailedFindingLocationWithError(Error error)
    {
        super.didFailedFindingLocationWithError(error);

        if (locationDialog != null)
        {
            if (locationDialog.isShowing())
            {
                locationDialog.dismiss();
                locationDialog = null;
                AppHelper.showAlertWithMessage(getActivity(), "Can't find location.");
            }
        }

        if (searchDialog != null)
        {
            if (searchDialog.isShowing())
            {
                searchDialog.dismiss();
                searchDialog = null;
                AppHelper.showAlertWithMessage(getActivity(), "Can't find location.");
            }
        }
    }

    /**
     * Resumes the flow that was waiting for a fix. A showing locationDialog leads to
     * searchNearMeTonight, and a showing searchDialog leads to the hotel list for the selected
     * "search" destination. If both are showing, both searches start.
     */
    @Override
    public void didChangeLocation()
    {
        super.didChangeLocation();

        if (locationDialog != null)
        {
            if (locationDialog.isShowing())
            {
                locationDialog.dismiss();
                locationDialog = null;
                searchNearMeTonight();
            }
        }

        if (searchDialog != null)
        {
            if (searchDialog.isShowing())
            {
                searchDialog.dismiss();
                searchDialog = null;

                String type = "";
                String code = "";

                try
                {
                    // Missing keys leave type and code empty; the hotel list is still opened with
                    // those empty values.
                    type = selectedDict.getString("type");
                    code = selectedDict.getString("code");
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                Intent intent = new Intent(getActivity(), HotelListView.class);

                SharedPreferences alstay_sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);

                // The dates come from the "cache" preferences, and the area label is the
                // destination text currently on screen.
                intent.putExtra("children", "0");
                intent.putExtra("checkin", alstay_sp.getString("checkin", null));
                intent.putExtra("checkout", alstay_sp.getString("checkout", null));

                intent.putExtra("area_str", destinationLabel.getText().toString());
                intent.putExtra("q_type", type);
                intent.putExtra("q_code", code);
                intent.putExtra("isToday", false);

                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.pushview, R.anim.pushedview);
            }
        }
    }

    /**
     * Handles the destination picker, calendar, rooms and search taps, telling them apart by view
     * identity or ID.
     */
    @Override
    public void onClick(View v)
    {
        // The picker replaces this fragment in the parentViewID container and is added to the back
        // stack, so back or didCancel returns here. parentViewID is copied to the picker so it can
        // place fragments in the same container.
        if (v.getId() == R.id.new_box1 || v == destinationLabel)
        {
            SearchFragment f = new SearchFragment();
            f.setOnCallback(new SearchFragment.SearchCallback()
            {
                @Override
                public void didSelectItemWithDict(final JSONObject dict)
                {
                    // Every pick is saved to the "history" preferences before the label changes.
                    // The label shows "name", or "name_keyword" for a "google" type pick. A
                    // missing key leaves the label unchanged.
                    selectedDict = dict;
                    try {
                        if (!selectedDict.getString("type").equals("google"))
                        {
                            SharedPreferences.Editor history_editor = getActivity().getSharedPreferences("history", Context.MODE_MULTI_PROCESS).edit();
                            history_editor.putString("selected_dict", selectedDict.toString());
                            history_editor.commit();

                            // runOnUiThread makes the label change run on the main thread,
                            // whichever thread delivers the callback.
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        destinationLabel.setTextColor(getResources().getColor(R.color.destination_color));
                                        destinationLabel.setText(selectedDict.getString("name"));
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            SharedPreferences.Editor history_editor = getActivity().getSharedPreferences("history", Context.MODE_MULTI_PROCESS).edit();
                            history_editor.putString("selected_dict", selectedDict.toString());
                            history_editor.commit();
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        destinationLabel.setTextColor(getResources().getColor(R.color.destination_color));
                                        destinationLabel.setText(selectedDict.getString("name_keyword"));
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void didCancel()
                {
                    // Cancelling pops the picker from the back stack through the activity's back
                    // handling.
                    getActivity().onBackPressed();
                }
            });

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            f.parentViewID = parentViewID;
            transaction.setCustomAnimations(R.anim.fade_in,R.anim.fade_out,R.anim.fade_in,R.anim.fade_out);
            transaction.replace(parentViewID, f);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else if (v.getId() == R.id.new_calendar_layout)
        {
            // The calendar and room screens open with a bottom-up animation; their choices are
            // read back in onResume.
            startActivity(new Intent(getActivity(), CalendarView.class));
            getActivity().overridePendingTransition(R.anim.bottom_up, 0);
        }
        else if (v.getId() == R.id.new_rooms_layout)
        {
            startActivity(new Intent(getActivity(), ConditionView.class));
            getActivity().overridePendingTransition(R.anim.bottom_up, 0);
        }
        else if (v.getId() == R.id.new_main_search_btn)
        {
            // search...
            if (destinationLabel.getText().toString().length() == 0) // when Destination is empty.
            {
                // open destination dialog
                this.onClick(view.findViewById(R.id.new_box1));
            }
            else
            {
                // go to hotel list activity.
                Intent realIntent = null;

                // If selectedDict has no "type" or "code", the exception leaves the value empty.
                // An empty type ends the tap with no action.
                String type = "";
                String code = "";
                try
                {
                    type = selectedDict.getString("type");
                    code = selectedDict.getString("code");
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }

                // Dispatch by type: "city", "spot" and "airport" open HotelListView and "country"
                // opens CountryView, both through the shared extras block at the end. "hotel",
                // "search" and "google" have their own flows, and any other type leaves realIntent
                // null, so nothing happens.
                if (type.equals(""))
                {
                    return;
                }
                else if (type.equals("city") || type.equals("spot") || type.equals("airport"))
                {
                    realIntent = new Intent(getActivity(), HotelListView.class);
                }
                else if (type.equals("country"))
                {
                    realIntent = new Intent(getActivity(), CountryView.class);
                }
                else if (type.equals("hotel"))
                {
                    ((Button) view.findViewById(R.id.new_main_search_btn)).setEnabled(false);

                    // The search button is disabled while the hotel info loads, which blocks
                    // repeat taps. It is enabled again in the callback even when reading the reply
                    // throws. The hotel's "id" is copied to "hotel_id" before the dictionary is
                    // passed on.
                    HotelUtils.getHotelInfo(getActivity(), code, "&from=main", new MemberCallbacks.ActionCallback()
                    {
                        @Override
                        public void didFinishAction(int errorCode, JSONObject dict)
                        {
                            Intent intent = new Intent(getActivity(), HotelDetail.class);
                            try
                            {
                                dict.put("hotel_id", dict.getString("id"));
                                intent.putExtra("hotel_id", dict.getString("hotel_id"));
                                intent.putExtra("hotel_name", dict.getString("name"));
                                intent.putExtra("hotel_dict", dict.toString());
                                intent.putExtra("from", "search");
                                intent.putExtra("rate_param", AppHelper.get_param_Chekin_Chekout_Root_Head_Children(getActivity(), false));

                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                            ((Button) view.findViewById(R.id.new_main_search_btn)).setEnabled(true);
                        }
                    });
                }
                else if (type.equals("search"))
                {
                    // A "search" destination needs GPS consent and a known position. Without a
                    // fix, a lookup starts and the tap ends, and didChangeLocation opens the list
                    // once the fix arrives. Without consent, GPS_Agree opens and its result goes
                    // to onActivityResult.
                    SharedPreferences cache = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
                    if (cache.getBoolean("gps_agree", false))
                    {
                        if (AppCenter.defaultCenter().lati == 0 || AppCenter.defaultCenter().longi == 0)
                        {
                            if (((MainActivity) getActivity()).findLocationFromGPS())
                            {
                                searchDialog = new AlertDialog.Builder(getActivity()).create();
                                searchDialog.setCancelable(false);
                                searchDialog.setMessage("Finding...");
                                searchDialog.show();
                            }

                            return;
                        }
                        realIntent = new Intent(getActivity(), HotelListView.class);
                    }
                    else
                    {
                        realIntent = new Intent(getActivity(), GPS_Agree.class);
                        startActivityForResult(realIntent, 100);

                        return;
                    }
                }
                else if (type.equals("google"))
                {
                    // A "google" destination is looked up by its place_id. The callback builds its
                    // own intent with the first place's latitude, longitude and place types,
                    // forces q_type to "search" and keeps the dictionary's code. If the lookup
                    // fails, nothing is shown.
                    String googleplace_id = "";

                    try
                    {
                        googleplace_id = selectedDict.getString("place_id");

                        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, googleplace_id);
                        placeResult.setResultCallback(new ResultCallback<PlaceBuffer>()
                        {
                            @Override
                            public void onResult(PlaceBuffer places)
                            {
                                if (places.getStatus().isSuccess())
                                {
                                    try
                                    {
                                        String type = selectedDict.getString("type");
                                        String code = selectedDict.getString("code");

                                        Intent realIntent = new Intent(getActivity(), HotelListView.class);

                                        com.google.android.gms.location.places.Place myPlace = places.get(0);
                                        SharedPreferences alstay_sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);

                                        realIntent.putExtra("latitude", myPlace.getLatLng().latitude);
                                        realIntent.putExtra("longitude", myPlace.getLatLng().longitude);
                                        realIntent.putExtra("children", "0");
                                        realIntent.putExtra("checkin", alstay_sp.getString("checkin", null));
                                        realIntent.putExtra("checkout", alstay_sp.getString("checkout", null));
                                        realIntent.putExtra("area_str", destinationLabel.getText().toString());
                                        realIntent.putExtra("q_type", "search");
                                        realIntent.putExtra("q_code", code);
                                        realIntent.putIntegerArrayListExtra("googleplace_types", new ArrayList<>(myPlace.getPlaceTypes()));
                                        realIntent.putExtra("isToday", false);

                                        getActivity().startActivity(realIntent);
                                        getActivity().overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                // The PlaceBuffer is released whether or not the lookup succeeded,
                                // after the place has been read.
                                places.release();
                            }
                        });
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }

                    // Returning here skips the shared extras block, because the asynchronous
                    // callback starts its own activity.
                    return;
                }

                // Shared extras for the types that set realIntent: children is always "0", the
                // dates come from the "cache" preferences, and the area is the label text.
                if (realIntent != null)
                {
                    SharedPreferences sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);

                    realIntent.putExtra("children", "0");
                    realIntent.putExtra("checkin", sp.getString("checkin", null));
                    realIntent.putExtra("checkout", sp.getString("checkout", null));
                    realIntent.putExtra("area_str", destinationLabel.getText().toString());
                    realIntent.putExtra("q_type", type);
                    realIntent.putExtra("q_code", code);
                    realIntent.putExtra("isToday", false);

                    getActivity().startActivity(realIntent);
                    getActivity().overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                }
            }
        }
    }

    /**
     * The stored "selected_dict" takes priority and is shown by its "name". Only when nothing is
     * stored does an in-memory selection show its "name_keyword". With neither, the label goes
     * empty and gray. If the stored dictionary has no "name", selectedDict is already replaced and
     * the label keeps its previous text.
     */
    void refreshDestination()
    {
        SharedPreferences history = getActivity().getSharedPreferences("history", Context.MODE_MULTI_PROCESS);
        String selected_dict_str = history.getString("selected_dict", null);

        if (selected_dict_str != null)
        {
            try
            {
                selectedDict = new JSONObject(selected_dict_str);
                destinationLabel.setTextColor(getResources().getColor(R.color.destination_color));
                destinationLabel.setText(selectedDict.getString("name"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if (selectedDict != null)
            {
                try
                {
                    destinationLabel.setTextColor(getResources().getColor(R.color.destination_color));
                    destinationLabel.setText(selectedDict.getString("name_keyword"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                destinationLabel.setTextColor(getResources().getColor(R.color.gray_color));
                destinationLabel.setText("");
            }
        }
    }

    /**
     * Shows the stored check-in and check-out in the format from the dateformat string resource,
     * then sums the rooms and guests from the "rooms_info" JSON. For example, two stored groups
     * with adults "2" and "1" and children "0" and "1" give 2 rooms, 3 adults and 1 child. The
     * three counts are written back to the "cache" preferences as text.
     */
    void refreshDates()
    {
        HashMap<String, String> searchingInfo = AppHelper.getSearchingInfo(getActivity());

        try
        {
            // If parsing fails, the previous Date values are kept and formatted below.
            checkinDate = dateFormat.parse(searchingInfo.get("checkin"));
            checkoutDate = dateFormat.parse(searchingInfo.get("checkout"));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        SimpleDateFormat sdf = new SimpleDateFormat(getActivity().getString(R.string.dateformat));
        TextView checkinTV = (TextView) view.findViewById(R.id.new_checkin_lb);
        TextView checkoutTV = (TextView) view.findViewById(R.id.new_checkout_lb);
        checkinTV.setText(sdf.format(checkinDate));
        checkoutTV.setText(sdf.format(checkoutDate));

        SharedPreferences sp = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
        String roomsInfo = sp.getString("rooms_info", "");

        // Gson returns null for empty JSON text, so preGroups is used only inside the non-empty
        // check below.
        List<GroupItem> preGroups = gson.fromJson(roomsInfo, new TypeToken<List<GroupItem>>(){}.getType());

        int rooms = 1;
        int adults = 2;
        int child = 0;

        // Defaults of 1 room, 2 adults and no children are shown first and stay only when
        // "rooms_info" is empty.
        roomsLabel.setText(String.valueOf(rooms));
        adultsLabel.setText(String.valueOf(adults));
        childLabel.setText(String.valueOf(child));

        if (!roomsInfo.equals(""))
        {
            adults = 0;
            child = 0;

            for (int i = 0; i < preGroups.size(); i++)
            {
                // Each stored group is copied into a new GroupItem, along with its items, and
                // appended to roomGroups.
                GroupItem group = new GroupItem();
                group.child_count = preGroups.get(i).child_count;
                group.adult_count = preGroups.get(i).adult_count;
                group.items.addAll(preGroups.get(i).items);

                roomGroups.add(group);

                // Counts are stored as text in each group and parsed to int for the totals.
                adults += Integer.parseInt(preGroups.get(i).adult_count);
                child += Integer.parseInt(preGroups.get(i).child_count);
            }

            rooms = preGroups.size();
            roomsLabel.setText(String.valueOf(rooms));
            adultsLabel.setText(String.valueOf(adults));
            childLabel.setText(String.valueOf(child));
        }

        // apply saves the totals in the background, taking them from the label text so the stored
        // values match what the screen shows.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("adults", adultsLabel.getText().toString());
        editor.putString("children", childLabel.getText().toString());
        editor.putString("rooms", roomsLabel.getText().toString());
        editor.apply();

    }
}
