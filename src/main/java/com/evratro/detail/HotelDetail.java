/*
 * Hotel detail screen with a collapsing header over two tabs. onCreate gets the hotel and stay
 * dates from intent extras or from a deep link's query, and falls back to search info saved by
 * AppHelper. When no dates are known it runs CalendarView and then ConditionView through
 * onActivityResult. Once global app info is loaded, connectServer fetches the gallery JSON and
 * starts a timer-driven slideshow. didFinishGetHotelInfo fills in the title and the like and share
 * buttons, and likeAction sends favourite requests plus wishlist analytics. checkinParam,
 * checkoutParam, roomsParam, adultsParam, childrenParam and rateParam hold the current search,
 * which onResume resyncs with stored search info.
 */
package com.evratro.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.CalendarView;
import com.evratro.ConditionView;
import com.evratro.R;
import com.evratro.member.LoginView;
import com.evratro.member.MemberCallbacks;
import com.evratro.slidingTab.SlidingTabLayout;
import com.evratro.util.AppHelper;
import com.evratro.util.HotelHistory;
import com.evratro.util.HotelUtils;
import com.evratro.util.HttpRequest;
import com.evratro.util.DisplayUtil;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.scroll.tab.ScrollTabActivity;
import com.scroll.tab.ScrollTabPagerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelDetail extends ScrollTabActivity {

    RelativeLayout nameLayout;

    private ViewPager galleryPager;
    public SlidingTabLayout mNavigBar;
    RateFragment rateFragment;
    /**
     * Index of the gallery page the slideshow moves to next; both the gallery page listener and
     * the timer runnable in connectServer write it.
     */
    int galleryIndex;
    HotelDetailGalleryAdapter galleryAdapter;
    /**
     * Slideshow timer; connectServer replaces it on each gallery load and onDestroy cancels it.
     */
    Timer swipeTimer;
    ArrayList<String> galleryUrls;
    String hotelId;
    String hotelName;
    String hotelSlug;

    Date checkinDate, checkoutDate;
    /**
     * Check-in and check-out are yyyyMMdd strings; rateParam is an ampersand-separated key=value
     * query that likeAction scans for "rooms" and "heads".
     */
    String checkinParam, checkoutParam, rateParam, roomsParam, adultsParam, childrenParam;
    /**
     * Parses checkinParam and checkoutParam back into Dates in onCreate and onActivityResult, so
     * it must match the yyyyMMdd form those strings are stored in.
     */
    SimpleDateFormat dateFormat;
    boolean isFavorite;
    /**
     * Opens the system chooser with a plain-text link built from hotelSlug;
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET keeps the chosen app's screen from staying in this task
     * after a task reset.
     */
    private void shareHotel() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        String text = String.format("http://www.hotel-share.example/theme/hotel/%s?from=app_share", hotelSlug);
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(share, "Share"));
    }
    /**
     * Tab 0 is a RateFragment, which is also kept in rateFragment; every other position gets a
     * HotelDetailRateFragment.
     */
    class HotelPagerAdapter extends ScrollTabPagerAdapter {
        HotelPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm, tabCount);
        }
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                rateFragment = (RateFragment) RateFragment.newInstance(0);
                return rateFragment;
            } else {
                return HotelDetailRateFragment.newInstance(1);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.detail_tab1);
            } else {
                return getString(R.string.detail_tab2);
            }
        }
    }
    /**
     * Last header translation applied by translateHeader, in pixels; zero or negative.
     */
    public float scrollHead;

    public HotelDetail() {
        super();

        hotelName = "";
        galleryIndex = 0;
        galleryUrls = new ArrayList<String>();

        dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        checkinParam = null;
        checkoutParam = null;
        roomsParam = null;
        adultsParam = null;
        childrenParam = null;

        scrollHead = 0.0f;
    }

    @Override
    protected void translateHeader(int scrollY) {
        // Clamps the header between rest (0) and minHeaderTranslation, and then to at most 250 dp
        // upward. For example, scrollY 100 with a minimum of -196 gives -100, and scrollY 1000
        // gives -196.
        float mTranslationY = Math.max(-scrollY, minHeaderTranslation);
        float dpi = AppCenter.defaultCenter().dpi;

        if (mTranslationY < -250 * dpi) {
            mTranslationY = -250 * dpi;
        }

        headerView.setTranslationY(mTranslationY);
        // The gallery moves by the opposite amount to the header, so a header shift of -100 puts
        // the gallery at +100.
        galleryPager.setTranslationY(-mTranslationY);

        // The name strip follows the header exactly, which is why onSaveInstanceState saves one
        // offset for both.
        nameLayout.setTranslationY(mTranslationY);
        scrollHead = mTranslationY;
    }

    @Override
    protected void initDimensions() {
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.hoteldetail_header_height);
        flexibleSpaceHeight = getResources().getDimensionPixelSize(R.dimen.hoteldetail_header_height);

        int nameHeight = getResources().getDimensionPixelSize(R.dimen.hoteldetail_name_height);

        // Lets the header slide up until only the tab bar and name strip are left. For example, a
        // 300 px header with a 48 px tab and a 56 px name strip gives -196.
        minHeaderTranslation = 0 - headerHeight + tabHeight + nameHeight;
        // tabCount is read by setupPager, so initDimensions must run before it.
        tabCount = 2;
    }

    @Override
    protected void setupPager() {
        // The adapter is created only once and reused if setupPager runs again.
        if (tabPagerAdapter == null) {
            tabPagerAdapter = new HotelPagerAdapter(getSupportFragmentManager(), tabCount);
        }
        tabPager.setAdapter(tabPagerAdapter);
        // A limit equal to the tab count keeps both tab fragments in memory, so the fragment kept
        // in rateFragment is not dropped when the user swipes to the other tab.
        tabPager.setOffscreenPageLimit(tabCount);
        // The page change listener is attached to the sliding tab strip, which then binds to
        // tabPager.
        mNavigBar.setOnPageChangeListener(getPageChangeListener());
        mNavigBar.setViewPager(tabPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hoteldetail);

        final Tracker tracker = AppCenter.getTracker(this);
        tracker.setScreenName("hoteldetail_view");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.enableExceptionReporting(true);

        getSupportActionBar().hide();

        // Dimensions must exist before any header translation or pager setup uses them.
        initDimensions();

        nameLayout = (RelativeLayout)findViewById(R.id.hoteldetail_hotelname);

        galleryPager = (ViewPager) findViewById(R.id.image);
        tabPager = (ViewPager) findViewById(R.id.view_pager);
        mNavigBar = (SlidingTabLayout) findViewById(R.id.navig_tab);
        mNavigBar.setCustomTabView(0, 0);

        headerView = findViewById(R.id.header);
        // Restores the header, gallery and name strip offsets saved by onSaveInstanceState; the
        // name strip reuses the header value.
        if (savedInstanceState != null) {
            // Restore translationY
            galleryPager.setTranslationY(savedInstanceState.getFloat(STATE_IMAGE_TRANSLATION_Y));
            headerView.setTranslationY(savedInstanceState.getFloat(STATE_HEADER_TRANSLATION_Y));
            nameLayout.setTranslationY(savedInstanceState.getFloat(STATE_HEADER_TRANSLATION_Y));
        }

        setupPager();

        // Rooms, adults and children always come from the stored search info, whichever path below
        // supplies the hotel.
        HashMap<String, String> searchingInfo = AppHelper.getSearchingInfo(this);
        String adults = searchingInfo.get("adults");
        String rooms = searchingInfo.get("rooms");
        String children = searchingInfo.get("children");

        roomsParam = rooms;
        adultsParam = adults;
        childrenParam = children;

        // Normal launch: the hotel comes from intent extras. A true "no_condition" extra clears
        // the dates, which forces the calendar flow below.
        if (getIntent().hasExtra("hotel_id")) {
            hotelId = getIntent().getStringExtra("hotel_id");
            hotelName = getIntent().getStringExtra("hotel_name");

            if (getIntent().hasExtra("rate_param")) {
                rateParam = getIntent().getStringExtra("rate_param");
            } else {
                rateParam = null;
            }

            if (getIntent().getBooleanExtra("no_condition", false)) {
                checkinParam = null;
                checkoutParam = null;
            } else {
                checkinParam = AppHelper.getSearchingInfo(this).get("checkin");
                checkoutParam = AppHelper.getSearchingInfo(this).get("checkout");
            }
        } else {
            // Check deep link data
            Intent intent = getIntent();

            if (intent != null) {
                // Deep link path: the hotel and stay come from URI query parameters instead of
                // extras.
                Uri uri = getIntent().getData();
                if (uri != null) {
                    hotelId = uri.getQueryParameter("hotel_id");
                    hotelName = uri.getQueryParameter("hotel_name");
                    SharedPreferences prefs = getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Any "room[]" query values are stored through the shared editor before it is
                    // applied.
                    if (uri.getQueryParameter("room[]") != null) {
                        AppHelper.putRoomsInfo(editor, uri.getQueryParameters("room[]"));
                    }
                    editor.apply();
                    // Copies the linked hotel back into the intent extras, because connectServer
                    // and later calls read "hotel_id" from the intent.
                    getIntent().putExtra("hotel_id", hotelId);
                    getIntent().putExtra("hotel_name", hotelName);

                    if (uri.getQueryParameter("checkin") != null && uri.getQueryParameter("checkout") != null) {
                        // Dashes are removed so that a yyyy-MM-dd value becomes yyyyMMdd. If
                        // either value fails that format check, both dates are cleared and the
                        // calendar flow runs.
                        checkinParam = uri.getQueryParameter("checkin").replace("-", "");
                        checkoutParam = uri.getQueryParameter("checkout").replace("-", "");
                        if (AppHelper.isValidDateFormat("yyyyMMdd", checkinParam) && AppHelper.isValidDateFormat("yyyyMMdd", checkoutParam)) {
                            editor.putString("checkin", checkinParam);
                            editor.putString("checkout", checkoutParam);
                            editor.apply();
                            // Builds rateParam only after the new dates are written to
                            // preferences, and stores it in the intent as a normal launch would.
                            rateParam = AppHelper.get_param_Chekin_Chekout_Root_Head_Children(this, false);
                            getIntent().putExtra("rate_param", rateParam);
                        } else {
                            checkinParam = null;
                            checkoutParam = null;
                        }
                    }
                }
            }
        }


        try {
            // Without dates the stay defaults to today through tomorrow, and CalendarView opens
            // with request code 100. onActivityResult then chains to ConditionView.
            if (checkinParam == null || checkoutParam == null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

                checkinDate = new Date();
                Calendar c = new GregorianCalendar();
                c.add(Calendar.DATE, 1);
                checkoutDate = c.getTime();

                checkinParam = formatter.format(checkinDate);
                checkoutParam = formatter.format(checkoutDate);
                Intent intent = new Intent(HotelDetail.this, CalendarView.class);
                startActivityForResult(intent, 100);
                overridePendingTransition(R.anim.bottom_up, 0);
            } else {
                // A value that does not parse as yyyyMMdd throws ParseException, which is only
                // printed, and the Dates keep their previous values.
                checkinDate = dateFormat.parse(checkinParam);
                checkoutDate = dateFormat.parse(checkoutParam);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A non-empty source_table_name_keys list is taken to mean the app's main info is already
        // loaded, so the gallery is fetched at once.
        if (AppCenter.defaultCenter().source_table_name_keys.size() > 0) {
            // The hotel_dict extra, if present, is saved to hotel history as JSON; malformed JSON
            // is only printed.
            if (getIntent().hasExtra("hotel_dict")) {
                try {
                    HotelHistory.save_hotel_dict(
                            this, new JSONObject(getIntent().getStringExtra("hotel_dict")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            connectServer();
        } else {
            // Otherwise the shared AppCenter is filled with device ID, app version and screen
            // density first, and connectServer runs only after getMainInfo reports result 0.
            AppCenter appCenter = AppCenter.defaultCenter(this);

            appCenter.deviceID = android.provider.Settings.System.getString(
                    getContentResolver(), android.provider.Settings.System.ANDROID_ID);

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appCenter.appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            DisplayMetrics displaymetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            appCenter.dpi = displaymetrics.density;
            // Screen width relative to a 320 dp baseline. For example, 1080 px at density 3 gives
            // 1080 / 960 = 1.125.
            appCenter.extendedWidthRatio = DisplayUtil.getScreenWidth(this) / (320 * appCenter.dpi);

            AppHelper.getMainInfo(this, new MemberCallbacks.ActionCallback() {
                @Override
                public void didFinishAction(int result, JSONObject extra) {
                    if (result == 0) {
                        connectServer();
                    }
                }
            });
        }
    }
    public void connectServer() {
        // Clears the list first, so repeated calls do not append a second copy of the images.
        galleryUrls.clear();
        final String param = String.format("user_id=%s",
                AppHelper.getUserIdNotNull(this));
        String galleryRequestURL = String.format(
                "%s/hotel/%s/gallery.json?%s",
                AppCenter.defaultCenter().apiRootAddress, getIntent().getStringExtra("hotel_id"), param);

        HttpRequest galleryHttpRequest = new HttpRequest(galleryRequestURL, null, true);
        galleryHttpRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
            @Override
            public void didFinishConnectionWithDoc(String doc) {
                // An empty response or a failed connection leaves the gallery unchanged. A
                // JSONException, such as a photo without "medium_data", skips adapter setup and
                // the slideshow.
                if (!TextUtils.isEmpty(doc)) {
                    try {
                        JSONArray dataArr = new JSONArray(doc);
                        for (int i = 0; i < dataArr.length(); i++) {
                            JSONObject photo = (JSONObject) dataArr.get(i);
                            String galleryImageURL = photo.getString("medium_data");
                            galleryUrls.add(galleryImageURL);
                        }

                        // An empty array still gives the adapter one empty URL to show and turns
                        // off paging.
                        if (dataArr.length() == 0) {
                            galleryUrls.add("");
                            galleryPager.setEnabled(false);
                        }

                        galleryPager.setVisibility(View.VISIBLE);

                        galleryAdapter = new HotelDetailGalleryAdapter(HotelDetail.this, galleryUrls);
                        // The header gallery type is set before the adapter is attached;
                        // onPostResume applies it again.
                        galleryAdapter.GALLERY_TYPE = HotelDetailGalleryAdapter.GALLERY_TYPE_HEADER;
                        galleryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrollStateChanged(int state) {}
                            @Override
                            public void onPageSelected(int position) {
                                galleryIndex = position;
                            }
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }
                        });
                        galleryAdapter.setonHotelDetailGalleryAdapterListener(new HotelDetailGalleryAdapter.OnGalleryImageClickListener() {

                            @Override
                            public void didClickImageWithIndex(int index) {
                                AppCenter.getTracker(HotelDetail.this).send(new HitBuilders.EventBuilder()
                                        .setCategory("UI_ACTION")
                                        .setAction("BUTTON_PRESS")
                                        .setLabel("hoteldetail - gallery click")
                                        .build());
                                Intent intent = new Intent(HotelDetail.this, HotelDetailGalleryView.class);

                                // Copies the URL list into an array because the full-screen viewer
                                // reads it as a String array extra under "img_arr", with the
                                // tapped position under "idx".
                                String[] imgArr = new String[galleryUrls.size()];

                                for(int count = 0; count < galleryUrls.size(); count++)
                                    imgArr[count] = galleryUrls.get(count);

                                intent.putExtra("img_arr", imgArr);
                                intent.putExtra("idx", index);

                                startActivity(intent);
                            }
                        });
                        galleryPager.setAdapter(galleryAdapter);

                        /**
                         * target시작
                         */
                        galleryPager.setCurrentItem(galleryUrls.size());

                        final Handler handler = new Handler();
                        // Shows galleryIndex and then increments it, going back to 0 when the
                        // index equals the last image. For example, with 3 images an index of 2 is
                        // reset to 0, page 0 is shown and the index becomes 1.
                        final Runnable showNextPhoto = new Runnable() {
                            public void run() {
                                if (galleryIndex == galleryAdapter.getImgArr().size() - 1) {
                                    galleryIndex = 0;
                                }
                                galleryPager.setCurrentItem(galleryIndex++, true);
                            }
                        };

                        // A gallery loaded again replaces the running timer; onDestroy cancels it.
                        if (swipeTimer != null)
                            swipeTimer.cancel();
                        swipeTimer = new Timer();
                        // The timer fires every 3000 ms after a 3000 ms delay on its own thread,
                        // so each step is posted through the Handler instead of touching the pager
                        // from that thread.
                        swipeTimer.schedule(new TimerTask() {
                            public void run() {
                                handler.post(showNextPhoto);
                            }
                        }, 3000, 3000);

                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }

            @Override
            public void didFailedConnectionWithError(int errorCode) {}

        });
        galleryHttpRequest.start();
    }
    /**
     * Applies server hotel info to the header. The like button's selected state is set from
     * "favorite" only for a logged-in user. A missing "favorite" or "name" key throws
     * JSONException, which skips the rest, including the button listeners.
     */
    public void didFinishGetHotelInfo(JSONObject hotelInfo) {
        try {
            if (AppHelper.isLogin(HotelDetail.this)) {
                isFavorite = hotelInfo.getBoolean("favorite");
                if (isFavorite) {
                    ImageButton likeBtn = (ImageButton) findViewById(R.id.hoteldetail_like_btn);
                    likeBtn.setSelected(true);
                } else {
                    ImageButton likeBtn = (ImageButton) findViewById(R.id.hoteldetail_like_btn);
                    likeBtn.setSelected(false);
                }
            }
            Typeface face= Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf");
            ((TextView) findViewById(R.id.hoteldetail_nav_title)).setTypeface(face);


            // Keeps a name that came from the intent or deep link; the server name only fills an
            // empty one. The title, however, always shows the server name.
            if (TextUtils.isEmpty(hotelName)) {
                hotelName = hotelInfo.getString("name");
            }
            ((TextView) findViewById(R.id.hoteldetail_nav_title)).setText(hotelInfo.getString("name"));

            ImageButton likeBtn = (ImageButton) findViewById(R.id.hoteldetail_like_btn);
            likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppHelper.isLogin(HotelDetail.this)) {
                        // A selected button means the hotel is already a favourite, so the tap
                        // removes it; otherwise it adds it. Logged-out users are sent to
                        // LoginView.
                        if (v.isSelected()) {
                            likeAction(false);
                        } else {
                            likeAction(true);
                        }
                    } else {
                        startActivity(new Intent(HotelDetail.this, LoginView.class));
                        overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                    }
                }
            });

            ImageButton shareBtn = (ImageButton) findViewById(R.id.hoteldetail_share_btn);
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareHotel();
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Adds (true) or removes (false) this hotel as a favourite. The button's selected state
     * changes only when the request callback reports result 0. Adding also logs a wishlist event
     * to Facebook and AppsFlyer.
     */
    public void likeAction(boolean is_like) {
        if (is_like == true) {
            HashMap<String, String> searchingInfo = AppHelper.getSearchingInfo(this);
            // The favourite request uses the stored search dates, not checkinParam and
            // checkoutParam.
            HotelUtils.likeAction(this, hotelId, searchingInfo.get("checkin"), searchingInfo.get("checkout"), new MemberCallbacks.ActionCallback() {
                @Override
                public void didFinishAction(int result, JSONObject extra) {
                    if (result == 0) {
                        isFavorite = true;
                        ((ImageButton) findViewById(R.id.hoteldetail_like_btn)).setSelected(isFavorite);
                    }
                }
            });

            /**
             * Facebook AppEvent(즐겨찾기 추가) Add
             */
            try {
                String rooms = "";
                String adults = "";
                // Reads counts out of rateParam. For example, "rooms=1&heads=2&children=0" gives
                // rooms "1" and adults "2"; keys that are missing leave the fields empty.
                String[] params = rateParam.split("&");
                for (String param : params) {
                    if (param.split("=")[0].equals("rooms")) {
                        rooms = (param.split("=")[1]);
                    } else if (param.split("=")[0].equals("heads")) {
                        adults = (param.split("=")[1]);
                    }
                }

                String city_name = "";
                // The city is taken from the hotel_dict extra when present and otherwise stays
                // empty.
                if (getIntent().hasExtra("hotel_dict")) {
                    JSONObject hotelDict = null;
                    try {
                        hotelDict = new JSONObject(getIntent().getStringExtra("hotel_dict"));
                        city_name = hotelDict.getString("city_name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                Bundle eventParams = new Bundle();
                eventParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, hotelId);
                eventParams.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, hotelName);
                eventParams.putString("Location", city_name);
                eventParams.putString("number_of_rooms", rooms);
                eventParams.putString("number_of_adults", adults);
                logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_WISHLIST, eventParams);

                /**
                 * appsFlyer 즐겨찾기 추가 이벤트
                 */
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, hotelId);
                eventValue.put(AFInAppEventParameterName.SEARCH_STRING, hotelName);
                eventValue.put("Location", city_name);
                eventValue.put("af_param_1", rooms);
                eventValue.put("af_param_2", adults);
                AppsFlyerLib.getInstance().trackEvent(this, AFInAppEventType.ADD_TO_WISH_LIST, eventValue);

            }catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Removal needs only the hotel id; on result 0 the button is deselected.
            HotelUtils.likeCancelAction(this, hotelId, new MemberCallbacks.ActionCallback() {
                @Override
                public void didFinishAction(int result, JSONObject extra) {
                    if (result == 0) {
                        isFavorite = false;
                        ((ImageButton) findViewById(R.id.hoteldetail_like_btn)).setSelected(isFavorite);
                    }
                }
            });
        }
    }
    @Override
    public void onBackPressed() {
        // finish() comes before overridePendingTransition so the custom pop animation applies to
        // this exit.
        finish();
        overridePendingTransition(R.anim.popedview, R.anim.popview);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the calendar step: it reads back the dates CalendarView stored and then
        // opens ConditionView as request 200.
        if (requestCode == 100) {
            String checkIN = AppHelper.getSearchingInfo(this).get("checkin");
            String checkOUT = AppHelper.getSearchingInfo(this).get("checkout");

            try {
                checkinDate = dateFormat.parse(checkIN);
                checkoutDate = dateFormat.parse(checkOUT);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // create intent
            Intent intent = new Intent(HotelDetail.this, ConditionView.class);
            startActivityForResult(intent, 200);
            overridePendingTransition(R.anim.bottom_up, 0);
        } else if (requestCode == 200) {
            // setting rooms, adults, child variables
            adultsParam = AppHelper.getSearchingInfo(this).get("adults");
            roomsParam = AppHelper.getSearchingInfo(this).get("rooms");
            childrenParam = AppHelper.getSearchingInfo(this).get("children");
            rateParam = AppHelper.get_param_Chekin_Chekout_Root_Head_Children(this, false);
            getIntent().putExtra("rate_param", rateParam);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onResume() {
        // Resyncs with the stored search info, which other screens may have changed while this one
        // was paused. If any of the five values differ, all are replaced and rateParam is rebuilt
        // before super.onResume runs.
        HashMap<String, String> searchingInfo = AppHelper.getSearchingInfo(this);

        String checkinNew = null, checkoutNew = null;
        String adults = searchingInfo.get("adults");
        String rooms = searchingInfo.get("rooms");
        String children = searchingInfo.get("children");
        checkinNew = searchingInfo.get("checkin");
        checkoutNew = searchingInfo.get("checkout");
        if (!checkinParam.equals(checkinNew) || !checkoutParam.equals(checkoutNew)
                || !adultsParam.equals(adults) || !roomsParam.equals(rooms)
                || !childrenParam.equals(children)) {
            roomsParam = rooms;
            adultsParam = adults;
            checkinParam = checkinNew;
            checkoutParam = checkoutNew;
            childrenParam = children;
            rateParam = AppHelper.get_param_Chekin_Chekout_Root_Head_Children(this, false);
        }
        super.onResume();
    }
    /**
     * Bundle keys shared by onSaveInstanceState and the restore step in onCreate.
     */
    static final String STATE_IMAGE_TRANSLATION_Y = "image_translation_y";
    static final String STATE_HEADER_TRANSLATION_Y = "header_translation_y";
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the gallery's own offset, which translateHeader keeps as the negative of the
        // header offset.
        outState.putFloat(STATE_IMAGE_TRANSLATION_Y, galleryPager.getTranslationY());
        // The name strip moves with the header (translateHeader), so one offset restores both.
        outState.putFloat(STATE_HEADER_TRANSLATION_Y, headerView.getTranslationY());
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after every resume; the null check covers the time before the first gallery
        // response arrives.
        if (galleryAdapter != null) {
            galleryAdapter.GALLERY_TYPE = HotelDetailGalleryAdapter.GALLERY_TYPE_HEADER;
        }

    }
    @Override
    protected void onDestroy() {
        // Stops the slideshow so that no more page changes are posted after the activity is
        // destroyed.
        if (swipeTimer != null)
            swipeTimer.cancel();
        super.onDestroy();
    }
    public void notifyRateDataArrayChanged(JSONObject roomDict) { }
    public void notifyRateDataNull() {
    }
}
