/*
 * Shows hotel search results for one destination as tabbed lists beside a clustered map, with a
 * filter drawer and a map drawer that slide over the lists. onCreate reads the search from intent
 * extras or a deep link and may first send the user to the calendar and condition screens; it then
 * calls set_section_order, which asks the server for the sections, rebuilds the tab keys, titles
 * and pager, and calls connectServer for the visible tabs. Each HotelListFragment reports back
 * through a listener: its hotels become items in mapItems and the cluster manager, and its counts
 * rewrite the tab titles. Tapping a map item redraws it as selected by swapping cluster items, and
 * setMapCell fills the single hotel cell over the map. The caches seenHotelIds, mappedHotelIds,
 * hotelTypeIds and hotelRatesById are shared by these callbacks and are cleared together whenever
 * the search or the filters change.
 */
package com.evratro;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evratro.detail.HotelDetail;
import com.evratro.member.MemberCallbacks;
import com.evratro.slidingTab.SlidingTabLayout;
import com.evratro.uikit.ASSlidingDrawer;
import com.evratro.uikit.HotelClusterAlgorithm;
import com.evratro.uikit.RangeSeekBar;
import com.evratro.util.AppHelper;
import com.evratro.util.HotelUtils;
import com.evratro.util.DisplayUtil;
import com.evratro.util.HotelMarkerItem;
import com.evratro.util.HttpRequest;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.parallax.header.ParallaxPageChangeListener;
import com.parallax.header.ParallaxTabActivity;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the cluster manager in onMapReady for cluster and item taps. The
 * GoogleApiClient callbacks are empty; the client only has to be connected, between onStart and
 * onStop, for the place lookup done after a Google search pick.
 */
public class HotelListView extends ParallaxTabActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<HotelMarkerItem>, ClusterManager.OnClusterItemClickListener<HotelMarkerItem> {

    /**
     * Draws HotelMarkerItem markers: clusters as a count bubble from normalIconGenerator, and
     * single hotels as a price bubble from selectedIconGenerator whose color shows whether the
     * item is the selected one. Its constructor reads the outer googleMap and clusterManager, so
     * it can only be built after both are set, as onMapReady does.
     */
    private class HotelClusterRenderer extends DefaultClusterRenderer<HotelMarkerItem> {

        /**
         * Builds the count bubbles for clusters around normalLabel.
         */
        private final IconGenerator normalIconGenerator;
        /**
         * Builds every single-hotel bubble, selected or not. Its color and selectedLabel are set
         * again before each icon is made, because one label is shared by all items.
         */
        private final IconGenerator selectedIconGenerator;
        private final TextView normalLabel;
        private final int labelWidth;
        private final int labelHeight;
        private final TextView selectedLabel;
        private final int selectedLabelWidth;
        private final int selectedLabelHeight;

        /**
         * Both labels get the same size dimensions, white text and a clear background, so the
         * generator's own color shows as the bubble. They differ only in padding: the count label
         * has separate horizontal and vertical padding, the price label one value on all four
         * sides.
         */
        HotelClusterRenderer() {
            super(getApplicationContext(), googleMap, clusterManager);
            this.normalIconGenerator = new IconGenerator(getApplicationContext());
            this.selectedIconGenerator = new IconGenerator(getApplicationContext());

            // 클러스터 개수 라벨
            this.normalLabel = new TextView(getApplicationContext());
            this.labelWidth = (int)getResources().getDimension(R.dimen.custom_profile_image_width);
            this.labelHeight = (int)getResources().getDimension(R.dimen.custom_profile_image_height);
            this.normalLabel.setLayoutParams(new ViewGroup.LayoutParams(this.labelWidth, this.labelHeight));
            this.normalLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white_color));
            this.normalLabel.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
            this.normalLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.clear_color));
            int padding = (int)getResources().getDimension(R.dimen.custom_profile_padding);
            int horizontalPadding = (int)getResources().getDimension(R.dimen.custom_profile_padding1);
            int verticalPadding = (int)getResources().getDimension(R.dimen.custom_profile_padding2);
            this.normalLabel.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // Count bubbles keep this fixed opaque color; unselected price bubbles are set back to
            // the same value in onBeforeClusterItemRendered.
            this.normalIconGenerator.setColor(0xff303952);
            this.normalIconGenerator.setContentView(this.normalLabel);

            // 호텔 가격 라벨
            this.selectedLabel = new TextView(getApplicationContext());
            this.selectedLabelWidth = (int)getResources().getDimension(R.dimen.custom_profile_image_width);
            this.selectedLabelHeight = (int)getResources().getDimension(R.dimen.custom_profile_image_height);
            this.selectedLabel.setLayoutParams(new ViewGroup.LayoutParams(this.selectedLabelWidth, this.selectedLabelHeight));
            this.selectedLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white_color));
            this.selectedLabel.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
            this.selectedLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.clear_color));
            this.selectedLabel.setPadding(padding, padding, padding, padding);
            // The content view is the shared price label, so whatever text and background it holds
            // when makeIcon runs is what gets drawn.
            this.selectedIconGenerator.setContentView(this.selectedLabel);
            this.selectedIconGenerator.setColor(0xff303952);
        }

        @Override
        protected void onBeforeClusterItemRendered(HotelMarkerItem item, MarkerOptions markerOptions) {
            // A selected item gets the brand color on both label and bubble, and a z-index equal
            // to the number of map items, which draws it above the other markers that keep the
            // default of 0. With 40 items, for example, it sits at z 40.
            if (item.isSelectedMarker) {
                // An item with no price text still gets two spaces, so the bubble keeps a small
                // visible body instead of collapsing to nothing.
                if (getLowestPriceText(item.h_dict).equals("")) {
                    this.selectedLabel.setText("  ");
                    this.selectedLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.evratroColor));
                    this.selectedIconGenerator.setColor(ContextCompat.getColor(getApplicationContext(), R.color.evratroColor));
                    markerOptions.zIndex(mapItems.size());
                } else {
                    this.selectedLabel.setText(getLowestPriceText(item.h_dict));
                    this.selectedLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.evratroColor));
                    this.selectedLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white_color));
                    this.selectedIconGenerator.setColor(ContextCompat.getColor(getApplicationContext(), R.color.evratroColor));
                    markerOptions.zIndex(mapItems.size());
                }
            } else {
                if (getLowestPriceText(item.h_dict).equals("")) {
                    this.selectedLabel.setText("  ");
                    this.selectedLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.clear_color));
                    this.selectedIconGenerator.setColor(0xff303952);
                } else {
                    this.selectedLabel.setText(getLowestPriceText(item.h_dict));
                    this.selectedLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white_color));
                    this.selectedLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.clear_color));
                    this.selectedIconGenerator.setColor(0xff303952);
                }
            }

            // The icon is made after every label change above, because makeIcon draws the label as
            // it stands at this moment.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(selectedIconGenerator.makeIcon()));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<HotelMarkerItem> cluster, MarkerOptions markerOptions) {
            // The bubble shows how many items the cluster holds; 12 hotels close together give one
            // bubble reading 12.
            final int clusters = cluster.getSize();

            this.normalLabel.setText(String.valueOf(clusters));
            Bitmap icon = this.normalIconGenerator.makeIcon(String.valueOf(clusters));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        /**
         * Groups of up to five hotels are drawn as separate price bubbles; from six upward they
         * merge into one count bubble.
         */
        @Override // 클러스트룰 설정
        protected boolean shouldRenderAsCluster(Cluster<HotelMarkerItem> cluster) {
            return cluster.getSize() > 5;
        }

    }

    /**
     * Index of the tab on screen. connectServer loads around it, and the loading callbacks only
     * touch the loading bar when their table index equals it.
     */
    int currentPage = 0;
    LatLng searchLocation;
    /**
     * Grows by the number of map items each time addMarker fits the camera; it is only checked for
     * being above zero.
     */
    private int clusterItemCount = 0;
    /**
     * Page types passed to each table through showTableData, chosen in connectServer from
     * queryType and queryCode.
     */
    public static final int ListCellTypeSpot = 1;
    public static final int ListCellTypeMyLocation = 2;
    public static final int ListCellTypeCity = 3;
    public static final int ListCellTypeGOOGLEMAP = 4;
    int pageType;

    /**
     * Index of the sort button last found selected in connectServer; compared with the distance
     * option for the near and near1 searches.
     */
    int sortOption = HotelUtils.SORT_OPTION_SCORE;
    ArrayList<String> tabTitles;
    /**
     * Rate lists per hotel_id, read by getLowestPriceText and setMapCell; cleared with the other
     * caches whenever a new search starts.
     */
    HashMap<String, JSONArray> hotelRatesById = new HashMap<>();
    LinearLayout loadingBar, loadingBarIndicator;
    /**
     * Endless loading-bar slide started in onCreate, kept so onDestroy can cancel it.
     */
    ObjectAnimator loadingBarAnimator;

    /**
     * queryType is the path segment of the search, such as city, spot or search, and queryCode the
     * code after it; near and near1 are the codes handled as position searches.
     */
    String queryType = null;
    String queryCode = null;
    String roomCount = null;
    String adultCount = null;
    String childCount = null;
    /**
     * Check-in and check-out as yyyyMMdd strings, the form dateFormat parses; they can be null
     * until onCreate fills them from extras, a deep link or the defaults.
     */
    String checkInText = null;
    String checkOutText = null;
    /**
     * Forwarded to AppHelper when building the rate parameters for the detail screen.
     */
    boolean isToday;

    Date checkInDate;
    Date checkOutDate;

    String destinationName = null;
    /**
     * Parses and formats the yyyyMMdd strings; the fixed Locale.ENGLISH keeps the output the same
     * whatever the device language.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    /**
     * Filter query string of the last load. set_section_order compares it with getFilterParams to
     * tell a real filter change from a drawer opened and closed. It starts empty, which never
     * equals getFilterParams because that always adds a range_min part, so the first call always
     * does a full load.
     */
    String lastFilterParams = "";
    /**
     * One section key per tab, index 0 being the All tab with an empty key. connectServer passes
     * tableKeys.get(idx) to each table, and onResume takes a non-empty list as a sign that a load
     * has already happened.
     */
    ArrayList<String> tableKeys = new ArrayList<>();

    /**
     * Sections of the last successful response, in tab order after the All tab.
     */
    JSONArray sectionArray;

    /**
     * Hotel type ids of each section, indexed like sectionArray; setHotelCount sums hotelTypeIds
     * over them to count each section.
     */
    ArrayList<JSONArray> sectionHotelTypes = new ArrayList<>();
    /**
     * Per-section counters zeroed while the tabs are built; the array has room for 20 sections.
     */
    int[] sectionCounts = new int[20];
    /**
     * Hotel ids already counted for the All tab, so setHotelCount files each hotel under its type
     * only once across repeated callbacks.
     */
    Set<String> seenHotelIds = new HashSet<String>();
    /**
     * Hotel ids already on the map, so addMarker adds each hotel once even when several tables
     * report it.
     */
    Set<String> mappedHotelIds = new HashSet<String>();
    /**
     * Hotel ids grouped by their evratro_hotel_type_id as a string; built up by setHotelCount and
     * read back to count each section's tab.
     */
    HashMap<String, ArrayList<String>> hotelTypeIds = new HashMap<>();

    private SlidingTabLayout slidingTabLayout;

    GoogleMap googleMap;
    ClusterManager<HotelMarkerItem> clusterManager;
    /**
     * Every hotel item placed so far. The camera-idle listener refills the cluster manager from it
     * with only the items in view, and replaceSelectedItem swaps entries in it.
     */
    ArrayList<HotelMarkerItem> mapItems = new ArrayList<>();
    /**
     * Marker dropped for a place-picker result; onMarkerClick only bounces this one.
     */
    Marker selectedMarker;
    ASSlidingDrawer mapDrawer;

    LinearLayout hotelBoxLayout;
    FrameLayout hotelBoxFrame;

    ASSlidingDrawer filterDrawer;
    /**
     * Last applied sort index; it restores the sort buttons when the filter drawer opens and is
     * set from the selection on submit.
     */
    int selectedSortIndex = 0;
    /**
     * Price bounds last read from the bar in connectServer and put back on the bar when the filter
     * drawer opens.
     */
    int selectedMaxPrice=0;
    int selectedMinPrice=0;
    /**
     * Star values and facility ids from the last getFilterParams call, used to restore the
     * drawer's buttons on opening.
     */
    ArrayList<Integer> selectedStars = new ArrayList<>();
    ArrayList<Integer> selectedFacilityIds = new ArrayList<>();

    View filterView;
    RangeSeekBar<Integer> priceRangeBar;

    /**
     * A button's position here is its sort index, matching sortOptionKeys in connectServer: 0
     * score, 1 low, 2 high, 3 star, 4 distance, 5 rate.
     */
    final int[] sortButtonIds = new int[]{R.id.filter_contents_view_sort_btn1, R.id.filter_contents_view_sort_btn2, R.id.filter_contents_view_sort_btn3, R.id.filter_contents_view_sort_btn4, R.id.filter_contents_view_sort_btn5,R.id.filter_contents_view_sort_btn6};
    /**
     * A button's position in this array is the star value it sends, from 0 to 5.
     */
    final int[] starButtonIds = new int[]{R.id.filter_contents_view_star0, R.id.filter_contents_view_star1, R.id.filter_contents_view_star2, R.id.filter_contents_view_star3, R.id.filter_contents_view_star4, R.id.filter_contents_view_star5};
    ArrayList<ImageButton> starButtons = new ArrayList<>();
    /**
     * Single hotel cell shown in the box over the map; setMapCell fills it for the tapped hotel
     * and a tap on it opens the detail screen.
     */
    View hotelCellView;
    /**
     * Item currently drawn as selected; replaceSelectedItem demotes it when another item is
     * tapped.
     */
    private HotelMarkerItem selectedClusterItem = null;

    boolean isSearching;
    /**
     * Hotel dict of the last tapped map item, read by setMapCell and by the hotel cell's click
     * handler.
     */
    JSONObject selectedHotelDict;


    /**
     * Cleared the first time a no-result or failure alert leads back, so its cancel and its button
     * can't both call onBackPressed.
     */
    boolean isAlive = true;

    private GoogleApiClient googleApiClient;

    /**
     * Returns the lowest non-negative rate of the hotel, formatted by AppHelper, or an empty
     * string when the hotel has no rates, no price above zero or no hotel_id. On equal prices the
     * site with the lower disp_order in AppCenter's site table wins the tie, though only the price
     * is returned. Rates of 120, 100 and 100 give the text for 100.
     */
    private String getLowestPriceText(JSONObject dict) {
        String text = "";
        try {
            JSONArray rates = hotelRatesById.get(dict.getString("hotel_id"));
            if (rates != null) {
                ArrayList<JSONObject> sortedRates = new ArrayList<>();
                for (int k = 0; k < rates.length(); k++) {
                    try {
                        sortedRates.add(rates.getJSONObject(k));
                    } catch (JSONException e_) {
                        e_.printStackTrace();
                    }
                }
                if (sortedRates.size() > 0) {
                    double minPrice = 0;
                    String minSiteCode = "";
                    // Rates are put in PriceComparator order first: lowest price first, equal prices
                    // in the order they came (the sort is stable). Of equal prices, the site with the
                    // lower disp_order takes the slot below.
                    Collections.sort(sortedRates, new HotelListFragment.PriceComparator());
                    for (JSONObject rp : sortedRates) {
                        try {
                            double price = rp.getDouble("price");
                            // Negative prices are skipped and never count as the minimum.
                            if (price < 0) {
                                continue;
                            }
                            // The first usable price seeds the minimum and its site, so the
                            // comparisons below start from a real value.
                            if (minPrice == 0) {
                                minPrice = price;
                                minSiteCode = rp.getString("source_table_name_key");
                            }
                            if (price < minPrice) {
                                minPrice = price;
                                minSiteCode = rp.getString("source_table_name_key");
                            } else if (price == minPrice) {
                                String rpCode = rp.getString("source_table_name_key");
                                int minSiteOrder = Integer.parseInt(AppCenter.defaultCenter().source_table_name_keys.get(minSiteCode).get("disp_order"));
                                int rpOrder = Integer.parseInt(AppCenter.defaultCenter().source_table_name_keys.get(rpCode).get("disp_order"));
                                if (rpOrder < minSiteOrder) {
                                    minSiteCode = rp.getString("source_table_name_key");
                                    minPrice = price;
                                }
                            }
                        } catch (NumberFormatException e_) {
                            e_.printStackTrace();
                        } catch (JSONException e_) {
                            e_.printStackTrace();
                        }
                    }
                    // A minimum still at zero means no usable price was found, so the text stays
                    // empty.
                    if (minPrice > 0) {
                        text = AppHelper.getPriceFormatWithPrice(this, minPrice);
                    }

                }
            }
            return text;
        } catch (JSONException e_) {
            e_.printStackTrace();
        }
        return text;
    }

    /**
     * Marks item as the selected marker. The selected flag is given when an item is built, so item
     * is removed from the cluster manager and from mapItems and re-added as a new item with the
     * flag set, and the previous selection is swapped back to an unselected copy the same way.
     * Calling it with the item already selected does nothing.
     */
    private void replaceSelectedItem(HotelMarkerItem item) {
        if (item != selectedClusterItem) {
            try {
                this.clusterManager.removeItem(item);
                mapItems.remove(item);

                // The copy takes hotel_id as its title and reads its position from the dict's
                // latitude and longitude strings; a missing key ends the swap in the catch below.
                HotelMarkerItem replaceItem = new HotelMarkerItem(item.h_dict.getString("hotel_id"), Double.parseDouble(item.h_dict.getString("latitude")),
                        Double.parseDouble(item.h_dict.getString("longitude")), 0, item.h_dict, true);
                this.clusterManager.addItem(replaceItem);
                mapItems.add(replaceItem);

                if (selectedClusterItem != null) {
                    this.clusterManager.removeItem(selectedClusterItem);
                    mapItems.remove(selectedClusterItem);
                    HotelMarkerItem unselectedItem = new HotelMarkerItem(selectedClusterItem.h_dict.getString("hotel_id"), Double.parseDouble(selectedClusterItem.h_dict.getString("latitude")),
                            Double.parseDouble(selectedClusterItem.h_dict.getString("longitude")), 0, selectedClusterItem.h_dict, false);
                    this.clusterManager.addItem(unselectedItem);
                    mapItems.add(unselectedItem);
                }
                // Remembered so the next call can demote it, and so a second tap on the same item
                // is ignored.
                selectedClusterItem = replaceItem;

            } catch (JSONException e_) {
                e_.printStackTrace();
            }

            // Clustering again makes the renderer redraw the swapped items, so the new flags show
            // as colors.
            this.clusterManager.cluster();
        }
    }

    /**
     * Slides the hotel box in, records the tapped hotel, redraws it as selected and fills the
     * cell. The loading view shown first is hidden again at the end of setMapCell. Returning true
     * tells the cluster manager the tap is handled.
     */
    @Override
    public boolean onClusterItemClick(final HotelMarkerItem item) {
        findViewById(R.id.mainview_hotellist_view_map_container_hotel_box_loadingview).setVisibility(View.VISIBLE);

        // Animates the box from wherever it sits to translationY 0 over 250 ms with a slight
        // overshoot; the frame is made visible when the animation starts, since onCreate leaves it
        // invisible.
        ObjectAnimator animator = ObjectAnimator.ofFloat(hotelBoxFrame, "translationY", new float[]{0});
        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                hotelBoxFrame.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
        animator.addListener(animatorListener);
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(250);
        animator.start();

        // Must be set before setMapCell, which reads selectedHotelDict.
        this.selectedHotelDict = item.h_dict;
        this.replaceSelectedItem(item);
        setMapCell(false);

        return true;
    }

    /**
     * Moves the camera to fit every hotel in the tapped cluster over 350 ms, with 80 dp of padding
     * scaled by AppCenter's dpi, so a density of 3 gives 240 px. Returning true stops any other
     * handling of the tap.
     */
    @Override
    public boolean onClusterClick(Cluster<HotelMarkerItem> cluster) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (HotelMarkerItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        final int padding = (int) (80 * AppCenter.defaultCenter().dpi);
        LatLngBounds bounds = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        googleMap.animateCamera(cu, 350, null);// 클러스터 아이템들을 감싸는 bounds 영역으로 지도를 이동합니다.
        return true;
    }

    /**
     * Sets up the map and its cluster manager. googleMap and clusterManager must both be assigned
     * before the renderer is built, because its constructor reads them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap_) {
        googleMap = googleMap_;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(true);

        // The manager starts empty; items arrive through addMarker once the tables load.
        clusterManager = new ClusterManager<>(this, googleMap);
        clusterManager.clearItems();
        clusterManager.setRenderer(new HotelClusterRenderer());
        clusterManager.setAlgorithm(new HotelClusterAlgorithm<HotelMarkerItem>());

        // Marker and info-window taps go through the cluster manager, so its cluster and item
        // listeners fire.
        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);

        // This second camera-idle listener replaces the cluster manager set just above. On each
        // camera stop it rebuilds the manager's items from mapItems, keeping only those inside the
        // visible bounds, and then clusters again.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                clusterManager.clearItems();
                for (HotelMarkerItem item : mapItems) {
                    if (googleMap.getProjection().getVisibleRegion().latLngBounds.contains(item.getPosition())) {
                        clusterManager.addItem(item);
                    }
                }
                clusterManager.cluster();
            }
        });

        // Both click callbacks come back to this activity.
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
    }

    /**
     * Bounces the place-picker marker and leaves every other marker alone. Returning false leaves
     * the default marker handling in place.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.equals(selectedMarker)) {
            final Handler handler = new Handler();
            final long startTime = SystemClock.uptimeMillis();
            final BounceInterpolator interpolator = new BounceInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - startTime;
                    // Calculate t for bounce based on elapsed time
                    float t = Math.max(1 - interpolator.getInterpolation((float) elapsed / (1500 * 5 / 3)), 0);

                    marker.setAnchor(0.5f, 1.0f + 6 * t);
                    // Reposting stops as soon as t reaches 0.
                    if (t > 0.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Starts a new load of sections and tables, or only reloads the current page. With forceReload
     * false and unchanged filters it acts only when the filter drawer is open. Otherwise it clears
     * every cache, resets each table and sends two requests; the section response rebuilds the
     * tabs and the pager and then calls connectServer. Callers pass true after the search, dates,
     * guests or filters change.
     */
    public void set_section_order(final boolean forceReload) {

        // An open map drawer is closed first and its list button hidden, so the new results start
        // on the list.
        if (mapDrawer.isOpened()) {
            findViewById(R.id.hotellistview_bottom_map_listbtn).setVisibility(View.GONE);
            findViewById(R.id.hotellistview_bottom_map_listbtn).setEnabled(false);
            mapDrawer.animateClose();
        }

        // Without AppCenter's site table, main info is fetched and this method runs again with the
        // same flag when it arrives; this call still carries on below.
        if (AppCenter.defaultCenter().source_table_name_keys.size() == 0) {
            AppHelper.getMainInfo(this, new MemberCallbacks.ActionCallback() {
                @Override
                public void didFinishAction(int errorCode, JSONObject object) {
                    set_section_order(forceReload);
                }
            });
        }

        // Same filters and no forced reload: the drawer was opened and closed without changes, so
        // only the current page is asked to load, the pager goes to the first tab and the drawer
        // closes.
        if (lastFilterParams.equals(getFilterParams()) && !forceReload) {
            if (filterDrawer.isOpened()) {
                //같은 페이지 인경우 tabselect only
                connectServer(currentPage);
                viewPager.setCurrentItem(0);
                filterDrawer.animateClose();
            }
        } else {

            // The map button stays disabled until addMarker has enough items from the new load.
            findViewById(R.id.hotellistview_bottom_map_disablebtn).setVisibility(View.VISIBLE);
            findViewById(R.id.hotellistview_bottom_map_btn).setVisibility(View.GONE);
            findViewById(R.id.hotellistview_bottom_map_btn).setEnabled(false);

            // The previous search's caches are dropped together, as the callbacks read them as one
            // search's data.
            seenHotelIds.clear();
            hotelRatesById.clear();
            mapItems.clear();
            hotelTypeIds.clear();
            mappedHotelIds.clear();
            // The pager reuses its tables, so each is cleared and loads again, as on filter submit.
            for (HotelListFragment frag : TablePagerAdapter.table_dict.values()) {
                // Each table drops its rows and is marked for a first load, so connectServer
                // starts it again with the new keys.
                frag.clearTable();
                frag.firstLoad = true;
            }

            // Saved before the requests go out, so a second call with the same filters takes the
            // short path above.
            lastFilterParams = this.getFilterParams();//저장

            AppCenter app = AppCenter.defaultCenter();

            // First request, without filter params: only its max_rate is used, rounded up to set
            // the price bar's top, so 349.2 gives 350, with the bottom from AppHelper's currency
            // minimum.
            String getCountUrl = String.format("%s/%s/%s/%s.json?only_count=1&user_id=%s&checkin=%s&checkout=%s",
                    AppCenter.apiRootAddress, this.queryType, AppHelper.getLocaleCurrencyURLPath(this), this.queryCode,
                    AppHelper.getUserIdNotNull(this), this.checkInText, this.checkOutText);
            // near sends the device position from AppCenter; near1 sends searchLocation and the
            // place name with its spaces removed, then rewrites near1 in the URL to near. A name
            // such as Old Town is sent as OldTown.
            if (this.queryCode.equals("near")) {
                getCountUrl = String.format("%s&lat=%f&lng=%f", getCountUrl, app.lati, app.longi);
            } else if (this.queryCode.equals("near1")) {
                getCountUrl = String.format("%s&lat=%f&lng=%f&googleplace_keyword=%s", getCountUrl,
                        this.searchLocation.latitude, this.searchLocation.longitude, this.destinationName.replace(" ", ""));
                getCountUrl = getCountUrl.replace("near1", "near");

            }

            new HttpRequest(getCountUrl, null, true).setOnCompleteListener(new HttpRequest.OnCompleteListener() {
                @Override
                public void didFinishConnectionWithDoc(String doc) {
                    if (!TextUtils.isEmpty(doc)) {
                        try {
                            JSONObject json = new JSONObject(doc);
                            if (json != null) {
                                int maxPrice = (int) Math.ceil(json.getDouble("max_rate"));
                                priceRangeBar.setRangeValues(AppHelper.getCurrencyMinPrice(HotelListView.this), maxPrice);
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }

                @Override
                public void didFailedConnectionWithError(int error) {
                }
            }).start();


            // Second request, the same path with the filter params added after only_count=1; its
            // sections define the tabs.
            String getSectionOrderUrl = String.format("%s/%s/%s/%s.json?only_count=1%s&user_id=%s&checkin=%s&checkout=%s",
                    AppCenter.apiRootAddress, this.queryType, AppHelper.getLocaleCurrencyURLPath(this), this.queryCode,
                    this.getFilterParams(), AppHelper.getUserIdNotNull(this), this.checkInText, this.checkOutText);
            if (this.queryCode.equals("near")) {
                getSectionOrderUrl = String.format("%s&lat=%f&lng=%f", getSectionOrderUrl, app.lati, app.longi);
            } else if (this.queryCode.equals("near1")) {
                getSectionOrderUrl = String.format("%s&lat=%f&lng=%f&googleplace_keyword=%s", getSectionOrderUrl,
                        this.searchLocation.latitude, this.searchLocation.longitude, this.destinationName.replace(" ", ""));
                getSectionOrderUrl = getSectionOrderUrl.replace("near1", "near");

            }

            // Both requests run at once; their responses may arrive in either order.
            HttpRequest sectionOrderRequest = new HttpRequest(getSectionOrderUrl, null, true);
            sectionOrderRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
                @Override
                public void didFinishConnectionWithDoc(String doc) {
                    if (!TextUtils.isEmpty(doc)) {
                        try {
                            JSONObject result = new JSONObject(doc);
                            if (result != null) {
                                // The response must hold a sections array; without it a
                                // JSONException skips everything below, including closing the
                                // drawer.
                                sectionArray = result.getJSONArray("sections");
                                // The search event is logged with the city name when the response
                                // has one, else with the query code.
                                if (result.has("city_name")) {
                                    app_event(result.getString("city_name"));
                                } else {
                                    app_event(queryCode);
                                }
                                // Tab state is rebuilt from scratch, so tableKeys and tabTitles
                                // end one entry longer than sectionHotelTypes, the extra one being
                                // the All tab.
                                hotelRatesById.clear();
                                tableKeys.clear();
                                tabTitles.clear();
                                sectionHotelTypes.clear();

                                // Index 0 is always the All tab with an empty key, then one key per
                                // section. With no sections the All tab stands alone and the alert
                                // below says there is no result.
                                tableKeys.add("");
                                tabTitles.add(HotelListView.this.getResources().getString(R.string.all) + "(0+)");
                                for (int i = 0; i < sectionArray.length(); i++) {
                                    JSONObject section = sectionArray.getJSONObject(i);
                                    JSONArray hotelTypes = section.getJSONArray("evratro_hotel_type");
                                    // A section key joins one hotel_types[] pair per type; types 3
                                    // and 7 give "&hotel_types[]=3&hotel_types[]=7", which
                                    // connectServer hands to that tab's table.
                                    StringBuffer sectionKey = new StringBuffer();
                                    for (int j = 0; j < hotelTypes.length(); j++) {
                                        sectionKey.append(String.format("&hotel_types[]=%s", hotelTypes.getString(j)));
                                    }

                                    tableKeys.add(sectionKey.toString());
                                    // Cleared above on each response, then filled in section order;
                                    // setHotelCount reads it by section index.
                                    sectionHotelTypes.add(hotelTypes);
                                    // Titles start at (0+) and setHotelCount rewrites them as
                                    // counts come in.
                                    String sectionTitle = section.getString("name") + "(0+)";

                                    tabTitles.add(sectionTitle);
                                    sectionCounts[i] = 0;

                                }

                                // The pager is rebuilt before any load, so connectServer finds
                                // tables for the new keys.
                                setupViewPager();
                                if (sectionArray.length() == 0) {
                                    // No sections: the alert only offers leaving the screen,
                                    // whether it is confirmed or cancelled.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(HotelListView.this, AlertDialog.THEME_HOLO_LIGHT);
                                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (isAlive) {
                                                isAlive = false;
                                                onBackPressed();
                                            }
                                        }
                                    });
                                    alert.setTitle(R.string.alerttitle);
                                    alert.setMessage(R.string.alert_no_list);
                                    alert.setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (isAlive) {
                                                isAlive = false;
                                                onBackPressed();
                                            }
                                        }
                                    });
                                    alert.show();
                                } else {
                                    // Loads the tab on screen, and its neighbors when it is not
                                    // the first tab.
                                    connectServer(currentPage);

                                    // A spot search takes its map center from the response's
                                    // latitude and longitude.
                                    if (queryType.equals("spot")) {
                                        searchLocation = new LatLng(result.getDouble("latitude"), result.getDouble("longitude"));

                                    }
                                    clusterManager.cluster();
                                    if (result.has("image_url")) {
                                        String mapBackgroundUrl = result.getString("image_url");
                                        if (mapBackgroundUrl.startsWith("http")) {
                                        }
                                    }

                                }
                            }

                            // The drawer closes only after a response that parsed; a failed
                            // request leaves it to the error alert.
                            if (filterDrawer.isOpened()) {
                                filterDrawer.animateClose();
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }

                // A failed section request shows an alert that leads back to the previous screen,
                // then rebuilds the pager with a fixed key list and a single empty title.
                @Override
                public void didFailedConnectionWithError(int error) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(HotelListView.this, AlertDialog.THEME_HOLO_LIGHT);
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (isAlive) {
                                isAlive = false;
                                onBackPressed();
                            }
                        }
                    });
                    alert.setTitle(R.string.alerttitle);
                    alert.setMessage(R.string.alert_load_failed);
                    alert.setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isAlive) {
                                isAlive = false;
                                onBackPressed();
                            }
                        }
                    });
                    alert.show();
                    tableKeys.clear();


                    tableKeys.add("1");
                    tableKeys.add("4");
                    tableKeys.add("3");
                    tableKeys.add("2");

                    tabTitles = new ArrayList<>();
                    tabTitles.add("");

                    setupViewPager();
                }
            });
            sectionOrderRequest.start();
        }
    }

    /**
     * Whole days between the two dates, truncated toward zero: the millisecond difference divided
     * by 86,400,000. Three days apart at the same time of day gives 3, 36 hours gives 1, and an
     * endDate before startDate gives a negative count.
     */
    public int getTerm(Date startDate, Date endDate) {
        long result = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24);
        return (int) result;

    }

    /**
     * Builds the filter query string from the drawer's current buttons and price bar, and as a
     * side effect refills selectedStars and selectedFacilityIds. Stars come first in button order,
     * then facilities in list order, then the price range; stars 3 and 4 with facility 12, on a
     * 0..500 bar left at 0..500, give
     * "&star_ratings[]=3&star_ratings[]=4&filter_id[]=12&range_min=0".
     */
    public String getFilterParams() {
        selectedStars.clear();
        StringBuffer filterParams = new StringBuffer();
        int starIdx = 0;
        for (int i = 0; i < starButtonIds.length; i++) {
            starIdx = i;
            if (((ImageButton) filterView.findViewById(starButtonIds[i])).isSelected()) {
                filterParams.append(String.format("&star_ratings[]=%d", starIdx));
                selectedStars.add(starIdx);
            }
        }
        selectedFacilityIds.clear();
        LinearLayout facilitiesBox = (LinearLayout) filterView.findViewById(R.id.filter_contents_view_facilities_box);
        for (int i = 0; i < facilitiesBox.getChildCount(); i++) {
            View cell = facilitiesBox.getChildAt(i);
            // Each facility button carries its id as its tag, set in initFilterView, and that tag
            // is parsed as a number here.
            ImageButton btn = (ImageButton) cell.findViewById(R.id.listcell_filter_facility_btn);
            if (btn.isSelected()) {
                String fid = btn.getTag().toString();
                selectedFacilityIds.add(Integer.parseInt(fid));
                filterParams.append(String.format("&filter_id[]=%s", fid));
            }
        }

        // With the max at the top of the bar only the minimum is sent, leaving the top open. On a
        // 0..500 bar, 50..500 gives "&range_min=50"; 50..300 gives "&range_min=50&range_max=300".
        if (priceRangeBar.getSelectedMaxValue().equals(priceRangeBar.getAbsoluteMaxValue())) {
            filterParams.append(String.format("&range_min=%d", priceRangeBar.getSelectedMinValue()));
        } else {
            filterParams.append(String.format("&range_min=%d&range_max=%d", priceRangeBar.getSelectedMinValue(), priceRangeBar.getSelectedMaxValue()));
        }

        return filterParams.toString();
    }

    /**
     * Builds the filter drawer's content once: sort buttons with one selected at a time, toggling
     * star and facility buttons, and the price bar with its label. It must run after queryType and
     * queryCode are known, because the default sort depends on them, and after priceRangeBar has
     * been created.
     */
    public void initFilterView() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        filterView = inflater.inflate(R.layout.filter_contents_view, null);

        ((TextView) filterView.findViewById(R.id.textView0)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Bold.ttf"));
        ((TextView) filterView.findViewById(R.id.textView1)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) filterView.findViewById(R.id.textView2)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) filterView.findViewById(R.id.textView3)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) filterView.findViewById(R.id.textView4)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) filterView.findViewById(R.id.textView5)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) filterView.findViewById(R.id.textView00)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) filterView.findViewById(R.id.textView_starrating)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Bold.ttf"));
        ((TextView) filterView.findViewById(R.id.textView6)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Bold.ttf"));
        ((TextView) filterView.findViewById(R.id.filter_contents_view_price_lb)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        ((TextView) filterView.findViewById(R.id.textView_facilities_lb)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Bold.ttf"));
        ((TextView) filterView.findViewById(R.id.filter_contents_view_close_btn)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) filterView.findViewById(R.id.filter_contents_view_reset_btn)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        ((TextView) filterView.findViewById(R.id.filter_contents_view_reset_btn)).setVisibility(View.INVISIBLE);


        LinearLayout contentView = (LinearLayout) findViewById(R.id.hotellistview_slidingDrawer_filter_content_scrollview_contents);
        // The inflated view is added under the drawer's content box; the activity-level
        // findViewById calls below reach its views only after this.
        contentView.addView(this.filterView);

        Button closeBtn = (Button) findViewById(R.id.filter_contents_view_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDrawer.animateClose();
            }
        });

        ((ScrollView) this.filterView.findViewById(R.id.hotellistview_filter_content_srcollview)).scrollTo(0, ((LinearLayout) this.filterView.findViewById(R.id.hotellistview_filter_content_linearlayout)).getTop());

        // The sort buttons act as a radio group: the listener clears them all before selecting the
        // tapped one.
        this.filterView.findViewById(this.sortButtonIds[0]).setSelected(true);
        View.OnClickListener sortBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int btnId : sortButtonIds) {
                    HotelListView.this.filterView.findViewById(btnId).setSelected(false);
                }

                v.setSelected(true);
            }
        };
        // Position searches (spot, near, near1) default to the distance sort and all others to
        // score; the loop below then selects the matching button.
        selectedSortIndex = HotelUtils.SORT_OPTION_SCORE;
        if (this.queryType.equals("spot")) {
            selectedSortIndex = HotelUtils.SORT_OPTION_DISTANCE;
        } else if (this.queryType.equals("search") && this.queryCode.equals("near")) {
            selectedSortIndex = HotelUtils.SORT_OPTION_DISTANCE;

        } else if (this.queryType.equals("search") && this.queryCode.equals("near1")) {
            selectedSortIndex = HotelUtils.SORT_OPTION_DISTANCE;
        } else {
            selectedSortIndex = HotelUtils.SORT_OPTION_SCORE;
        }

        int sortIdx = 0;
        for (int btnId : sortButtonIds) {
            this.filterView.findViewById(btnId).setOnClickListener(sortBtnListener);
            if (selectedSortIndex == sortIdx) {
                this.filterView.findViewById(btnId).setSelected(true);
            } else {
                this.filterView.findViewById(btnId).setSelected(false);
            }
            sortIdx++;
        }


        // Star buttons toggle on their own, so any mix of star values can be chosen.
        View.OnClickListener starBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        };

        for (int starBtnId : starButtonIds) {
            this.filterView.findViewById(starBtnId).setOnClickListener(starBtnListener);
        }


        final TextView priceLabel = (TextView) this.filterView.findViewById(R.id.filter_contents_view_price_lb);
        priceLabel.setText(this.getString(R.string.no_fliter_price));

        // The bar starts at the currency's full range with both thumbs at the ends, meaning no
        // price filter; set_section_order later narrows the top to the server's max_rate.
        priceRangeBar.setRangeValues(AppHelper.getCurrencyMinPrice(this), AppHelper.getCurrencyMaxPrice(this));
        priceRangeBar.setSelectedMinValue(AppHelper.getCurrencyMinPrice(this));
        priceRangeBar.setSelectedMaxValue(AppHelper.getCurrencyMaxPrice(this));
        priceRangeBar.setNotifyWhileDragging(true);
        priceRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Integer minValue, Integer maxValue) {
                // Label rule: with both thumbs at the ends it shows the no-filter text; with
                // either moved it shows "min unit ~ max unit"; with only the min moved the second
                // check replaces that with "min unit ~" and the no-filter text.
                priceLabel.setText(HotelListView.this.getString(R.string.no_fliter_price));
                if (priceRangeBar.getSelectedMinValue() > priceRangeBar.getAbsoluteMinValue() || priceRangeBar.getSelectedMaxValue() < priceRangeBar.getAbsoluteMaxValue()) {
                    String priceRange = String.format("%s%s ~ %s%s",
                            HotelUtils.getNumberFormatWithDouble1(priceRangeBar.getSelectedMinValue()), AppHelper.getCurrencyUnit(HotelListView.this),
                            HotelUtils.getNumberFormatWithDouble1(priceRangeBar.getSelectedMaxValue()), AppHelper.getCurrencyUnit(HotelListView.this));
                    priceLabel.setText(priceRange);

                }
                if (priceRangeBar.getSelectedMinValue() > priceRangeBar.getAbsoluteMinValue() && priceRangeBar.getSelectedMaxValue().equals(priceRangeBar.getAbsoluteMaxValue())) {
                    String priceRange = String.format("%s%s ~ %s",
                            HotelUtils.getNumberFormatWithDouble1(priceRangeBar.getSelectedMinValue()), AppHelper.getCurrencyUnit(HotelListView.this),
                            getString(R.string.no_fliter_price));
                    priceLabel.setText(priceRange);
                }
            }
        });

        // The bar is built in code in onCreate and placed into the layout's placeholder here.
        LinearLayout seekbarPlaceholder = (LinearLayout) findViewById(R.id.seekbar_placeholder);
        seekbarPlaceholder.addView(priceRangeBar);

        // Facility ids from AppCenter's string keys are parsed, deduplicated and sorted as
        // numbers, so 10 comes after 9; each name is then looked up again by its string key.
        Iterator<String> facilityIdIter = AppCenter.defaultCenter().facility_ids.keySet().iterator();
        Set<Integer> facilityIdSet = new HashSet<>();
        while (facilityIdIter.hasNext()) {
            facilityIdSet.add(new Integer(Integer.parseInt(facilityIdIter.next().toString())));
        }
        List<Integer> facilityIds = new ArrayList<>(facilityIdSet);

        Collections.sort(facilityIds);

        LinearLayout facilitiesBox = (LinearLayout) this.filterView.findViewById(R.id.filter_contents_view_facilities_box);

        for (Integer facilityNum : facilityIds) {

            final String facilityId = facilityNum.toString();
            View facilityCell = inflater.inflate(R.layout.listcell_filter_facility, null);
            View.OnClickListener facilityButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                }
            };
            facilityCell.findViewById(R.id.listcell_filter_facility_btn).setOnClickListener(facilityButtonListener);
            facilityCell.findViewById(R.id.listcell_filter_facility_btn).setTag(facilityId);

            ((TextView) facilityCell.findViewById(R.id.listcell_filter_facility_title)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
            ((TextView) facilityCell.findViewById(R.id.listcell_filter_facility_title)).setText(AppCenter.defaultCenter().facility_ids.get(facilityId));

            facilitiesBox.addView(facilityCell);
        }


    }

    /**
     * Moves the header and nav bar up with the scroll, never beyond minHeaderTranslation and never
     * beyond 160 dp; scrollY 105 gives -105 when that lies within both limits. The compact
     * destination bar fades in as -ty / 210, so at -105 it is half visible, and it becomes
     * tappable.
     */
    @Override
    protected void scrollHeader(int scrollY) {
        float ty = Math.max(-scrollY, minHeaderTranslation);
        float h = AppCenter.defaultCenter().dpi * 160;
        if (ty < -h) ty = -h;
        headerView.setTranslationY(ty);
        navView.setTranslationY(ty);
        findViewById(R.id.hotellistview_nav_desti_top).setAlpha(-ty / 210);
        findViewById(R.id.hotellistview_nav_desti_top_condition).setAlpha(-ty / 210);
        findViewById(R.id.hotellistview_nav_desti_top).setClickable(true);

    }

    /**
     * minHeaderTranslation is the tab height minus the minimum header height, the furthest
     * scrollHeader lets the header rise.
     */
    @Override
    protected void initHeaderDimensions() {
        int tabh = getResources().getDimensionPixelSize(R.dimen.tab_height);
        minHeaderHeight = getResources().getDimensionPixelSize(R.dimen.hotellist_min_header_height);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.hotellist_header_height);
        minHeaderTranslation = tabh - minHeaderHeight;

    }

    /**
     * Starts the first load of the tables around page: for page 0 only table 0, otherwise page - 1
     * to page + 1 within range, so page 2 of 5 tabs loads tables 1, 2 and 3. Tables whose first
     * load is done only set the loading bar from the current table's state. Each load reads the
     * sort, price and filters as they stand in the drawer.
     */
    public void connectServer(final int page) {
        for (int idx = page - 1; idx <= page + 1; idx++) {
            if (idx < 0 || idx >= tableKeys.size() || (page == 0 && idx != page)) continue;
            TablePagerAdapter pagerAdapter = (TablePagerAdapter) tabAdapter;
            final HotelListFragment table = pagerAdapter.getTable(idx);// 해당 프래그먼트
            if (table != null) {
                if (table.firstLoad) {
                    int sortIdx = 0;
                    // The sort index is that of the first selected sort button; the third button
                    // gives index 2 and the key high.
                    for (int btnId : sortButtonIds) {
                        if (filterView.findViewById(btnId).isSelected()) {
                            sortOption = sortIdx;
                            break;
                        }
                        sortIdx++;
                    }
                    // Saved here so the filter drawer can show them again when it opens.
                    selectedMaxPrice=priceRangeBar.getSelectedMaxValue();
                    selectedMinPrice=priceRangeBar.getSelectedMinValue();
                    String[] sortOptionKeys = new String[]{"score", "low", "high", "star", "distance","rate"};
                    String sortKey = sortOptionKeys[sortIdx];
                    // The page type follows the search kind; for near and near1 the distance key
                    // is used whenever the distance option was picked.
                    if (this.queryType.equals("spot")) {
                        pageType = ListCellTypeSpot;
                    } else if(this.queryType.equals("search") && this.queryCode.equals("near")) {
                        pageType = ListCellTypeMyLocation;
                        if(sortOption==HotelUtils.SORT_OPTION_DISTANCE){
                            sortKey = sortOptionKeys[HotelUtils.SORT_OPTION_DISTANCE];
                        }
                    }  else if(this.queryType.equals("search") && this.queryCode.equals("near1")) {
                        pageType = ListCellTypeGOOGLEMAP;
                        if(sortOption==HotelUtils.SORT_OPTION_DISTANCE){
                            sortKey = sortOptionKeys[HotelUtils.SORT_OPTION_DISTANCE];
                        }
                    }else {
                        pageType = ListCellTypeCity;
                    }
                    // Each table gets the search path, code, center and the guest and date params
                    // it needs to build its own requests.
                    table.searchType=queryCode;
                    table.pathSegment=queryType;


                    table.searchLocation=searchLocation;
                    HashMap<String, String> optionalParams = new HashMap<>();
                    optionalParams.put("roomscnt", roomCount);
                    optionalParams.put("heads", adultCount);
                    optionalParams.put("children",childCount);
                    optionalParams.put("checkin",checkInText);
                    optionalParams.put("checkout",checkOutText);
                    String sectionStr = tableKeys.get(idx);
                    // Callbacks from this table. They all act on the activity's shared map and tab
                    // state, so tables loading side by side feed the same caches.
                    table.setOnHotellistFinish(new HotelListFragment.HotelListListener() {
                        @Override
                        public void didStartLoadingWithTableIdx(int idx) {
                            // Loading state only shows for the table on screen.
                            if (currentPage == idx) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void didFinishLoadPriceWithTableIdx(int idx) {
                            if (currentPage == idx) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void addMarker(ArrayList<JSONObject> markerDicts, boolean lastCallBack) {
                            // An empty batch matters only when it is the last one, which may still
                            // have to enable the map button.
                            if (markerDicts.size() == 0 && !lastCallBack) {
                                return;
                            }
                            ArrayList<JSONObject> hotelDicts = new ArrayList<>();

                            // Hotels already mapped from any table are left out, and the new ids
                            // are recorded at once.
                            for (JSONObject hotelDict : markerDicts) {
                                try {
                                    if (!mappedHotelIds.contains(hotelDict.getString("hotel_id"))) {
                                        hotelDicts.add(hotelDict);
                                        mappedHotelIds.add(hotelDict.getString("hotel_id"));
                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }

                            // The fourth HotelMarkerItem argument runs upward from the number of
                            // new hotels, so 3 new hotels get 3, 4 and 5.
                            int idx = hotelDicts.size();
                            ArrayList<HotelMarkerItem> partialMapItems = new ArrayList<>();

                            for (JSONObject hotelDict : hotelDicts) {
                                try {
                                    HotelMarkerItem item = new HotelMarkerItem(hotelDict.getString("name"), hotelDict.getDouble("latitude"),
                                            hotelDict.getDouble("longitude"), idx, hotelDict, false);
                                    partialMapItems.add(item);
                                    idx++;
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                            // The search center gets its own spot marker placed straight on the
                            // map, outside the cluster manager.
                            if (searchLocation != null) {
                                MarkerOptions options = new MarkerOptions();
                                options.position(searchLocation);
                                options.title(destinationName);
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_spot));
                                googleMap.addMarker(options);
                            }
                            // New items go both into the cluster manager and into mapItems, which
                            // the camera-idle listener rebuilds from.
                            clusterManager.addItems(partialMapItems);
                            mapItems.addAll(partialMapItems);

                            // While the map drawer is closed, the camera fits every item so far
                            // with 10 px of padding; while it is open the user's view is left as
                            // it is.
                            if (mapItems.size() > 0) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder(); //중심좌표 설정하는 빌더....
                                for (HotelMarkerItem item : mapItems) {
                                    clusterItemCount++;
                                    builder.include(new LatLng(item.getPosition().latitude, item.getPosition().longitude)); //좌표 추가
                                }
                                if (clusterItemCount > 0 && !mapDrawer.isOpened()) {
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 10);//패딩
                                    googleMap.moveCamera(cu);
                                }
                            }

                            // The map button turns on once more than 20 hotels are mapped or the
                            // last batch arrives, if it is still off and the map drawer is closed.
                            if ((mapItems.size() > 20 || lastCallBack) && !findViewById(R.id.hotellistview_bottom_map_btn).isEnabled() && !mapDrawer.isOpened()) {
                                findViewById(R.id.hotellistview_bottom_map_btn).setEnabled(true);
                                findViewById(R.id.hotellistview_bottom_map_btn).setVisibility(View.VISIBLE);
                                findViewById(R.id.hotellistview_bottom_map_disablebtn).setVisibility(View.GONE);
                            }
                        }

                        // Only section 0, the All table, updates the titles, since its hotel set
                        // spans every section. A '+' marks counts still growing and is dropped on
                        // the last callback. Ids a, b and c with types 3, 3 and 7, and sections of
                        // types [3] and [7], give All(3+) followed by counts 2 and 1.
                        @Override
                        public void setHotelCount(Set<String> hotelIds, HashMap<String, JSONObject> hotelDicts, int sectionIdx, boolean lastCallback) {

                            String suf = "";
                            if (lastCallback) {
                                suf = "";
                            } else {
                                suf = "+";
                            }
                            //상단 tab 업데이트
                            if (sectionIdx == 0) {

                                // Only ids new since the last callback are filed by type, so a
                                // hotel reported again is not counted twice.
                                Set<String> partialHotelIds = new HashSet<String>(hotelIds);
                                partialHotelIds.removeAll(seenHotelIds);
                                seenHotelIds.addAll(hotelIds);
                                // No new ids: on the last callback the titles are set again and
                                // the '+' is taken off the tab strip; otherwise nothing changes.
                                if (partialHotelIds.size() == 0) {
                                    if (lastCallback) {
                                        TablePagerAdapter pagerAdapter = (TablePagerAdapter) tabAdapter;
                                        pagerAdapter.setTitle(tabTitles);

                                        slidingTabLayout.removePlusTabTitle();
                                    }
                                    return;
                                }
                                // The All title shows the full size of this callback's set, not
                                // only the new ids.
                                tabTitles.clear();
                                tabTitles.add(String.format("%s(%d%s)", getResources().getString(R.string.all), hotelIds.size(), suf));

                                try {
                                    for (String hotelId : partialHotelIds) {
                                        // hotelDicts must hold every id in hotelIds. Each hotel is
                                        // filed under its evratro_hotel_type_id as a string.
                                        String hotelTypeId = String.format("%s", hotelDicts.get(hotelId).get("evratro_hotel_type_id"));
                                        if (!hotelTypeIds.containsKey(hotelTypeId)) {
                                            hotelTypeIds.put(hotelTypeId, new ArrayList<String>());
                                        }
                                        hotelTypeIds.get(hotelTypeId).add(hotelId);
                                    }

                                    // Each section's count is the sum, over its hotel types, of
                                    // the hotels filed under that type.
                                    for (int section = 0; section < sectionArray.length(); section++) {
                                        JSONArray sectionTypeIds = sectionHotelTypes.get(section);
                                        int count = 0;
                                        for (int typeIdx = 0; typeIdx < sectionTypeIds.length(); typeIdx++) {
                                            String hotelTypeId = sectionTypeIds.getString(typeIdx);
                                            if (hotelTypeIds.containsKey(hotelTypeId)) {
                                                count += hotelTypeIds.get(hotelTypeId).size();
                                            }
                                        }

                                        JSONObject s = sectionArray.getJSONObject(section);
                                        String title = String.format("%s(%d%s)", s.getString("name"), count, suf);
                                        tabTitles.add(title);
                                    }

                                } catch (JSONException je) {
                                    je.printStackTrace();
                                    return;
                                }
                                // Both the adapter and the tab strip get the new titles, so a
                                // rebuilt strip and the one on screen agree.
                                TablePagerAdapter pagerAdapter = (TablePagerAdapter) tabAdapter;
                                pagerAdapter.setTitle(tabTitles);
                                slidingTabLayout.changeTabTitle(tabTitles);

                            }
                        }

                        @Override
                        public void didSelectCellLocationWithDict(JSONObject dict) {
                            for (int i = 0; i < mapItems.size(); i++) {
                                HotelMarkerItem item = mapItems.get(i);
                                try {
                                    String itemHotelId = item.h_dict.getString("hotel_id");
                                    if (dict.getString("hotel_id").equals(itemHotelId)) {
                                        onClusterItemClick(item);
                                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(item.getPosition(), 16);
                                        googleMap.moveCamera(cu);
                                        findViewById(R.id.hotellistview_bottom_map_listbtn).setEnabled(true);
                                        findViewById(R.id.hotellistview_bottom_map_listbtn).setVisibility(View.VISIBLE);
                                        findViewById(R.id.hotellistview_bottom_map_btn).setVisibility(View.GONE);
                                        mapDrawer.animateOpen();
                                        return;
                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void willLoadingPriceWithTableIdx(int idx) {
                        }

                    });
                    // The last flag tells the table whether it is the tab on screen. As in
                    // getFilterParams, a max at the top of the bar leaves the prices open above.
                    table.showTableData(sortKey, pageType, this.getFilterParams(), sectionStr, optionalParams, idx == currentPage, selectedMinPrice,
                            priceRangeBar.getSelectedMaxValue().equals(priceRangeBar.getAbsoluteMaxValue()) ? Integer.MAX_VALUE : selectedMaxPrice);
                } else {
                    // Already loaded: the loading bar only follows whether the current table is
                    // still loading.
                    if (TablePagerAdapter.table_dict.get(currentPage).isLoading()) {
                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        loadingBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Creates a new pager adapter from tabTitles and attaches it; the page count equals the title
     * count, so tabTitles must be filled first. All pages are kept alive off screen, and selecting
     * a page loads it and its neighbors through connectServer and tells its table it was selected.
     */
    @Override
    protected void setupViewPager() {
        tabAdapter = new TablePagerAdapter(getSupportFragmentManager(), tabTitles.size(), tabTitles);
        pageCount = tabTitles.size();
        if (viewPager != null) {
            viewPager.setAdapter(tabAdapter);
            viewPager.setOffscreenPageLimit(pageCount);
            ParallaxPageChangeListener pageListener = new ParallaxPageChangeListener(viewPager, tabAdapter, headerView, navView) {
                @Override
                public void onPageSelected(int i) {
                    super.onPageSelected(i);
                    // Set before connectServer, which loads around currentPage and marks that
                    // table as the one on screen.
                    currentPage = i;

                    connectServer(currentPage);
                    TablePagerAdapter.table_dict.get(currentPage).tableSelected();
                }
            };

            slidingTabLayout.setOnPageChangeListener(pageListener);
            slidingTabLayout.setViewPager(viewPager);
            // Always starts on the All tab.
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Logs one search event with the same values to Facebook app events and AppsFlyer: the search
     * string with hyphens as spaces, the dates, rooms, adults, days until check-in and nights.
     * Both day counts come from getTerm, so a check-in tomorrow, read as midnight, seen at noon
     * today is 0 days ahead. Dates that don't parse skip the logging.
     */
    public void app_event(String search_string) {
        Date today = new Date();
        try {
            Date startDate = dateFormat.parse(checkInText);
            Date endDate = dateFormat.parse(checkOutText);
            int term = getTerm(startDate, endDate);

            int booking = getTerm(today, startDate);

            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            Bundle params = new Bundle();

            params.putString("fb_search_string", search_string.replace("-", " "));
            params.putString("check_in", this.checkInText);// 체크인 날짜
            params.putString("check_out", this.checkOutText);// 체크아웃 날짜
            params.putString("number_of_rooms", this.roomCount);
            params.putString("number_of_adults", this.adultCount);
            params.putString("advance_booking_window", booking + "");// 현재 날짜로부터 체크인까지 일수
            params.putString("length_of_stay", term + "");// 총 숙박 일수
            logger.logEvent("fb_mobile_search", params);

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_search_string", search_string.replace("-", " "));
            eventValue.put("af_date_a", this.checkInText);// 체크인 날짜
            eventValue.put("af_date_b", this.checkOutText);// 체크아웃 날짜
            eventValue.put("af_param_1", this.roomCount);
            eventValue.put("af_param_2", this.adultCount);
            eventValue.put("af_param_3", booking + "");// 현재 날짜로부터 체크인까지 일수
            eventValue.put("af_param_4", term + "");// 총 숙박 일수
            AppsFlyerLib.getInstance().trackEvent(this, "af_search", eventValue);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Handles three results: 10, a place-picker pick, drops and bounces a marker at the place;
     * 100, the calendar, reads the new dates and chains on to the condition screen as 200; 200,
     * the condition screen, reads guests and dates and forces a reload. Other codes go to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(data, this);
            CharSequence name = place.getName();
            CharSequence address = place.getAddress();
            CharSequence attributions = PlacePicker.getAttributions(data);
            if (attributions == null) {
            }


            // The anchor's y of 6 draws the marker high above its point before onMarkerClick's
            // bounce takes over.
            MarkerOptions mapOption = new MarkerOptions();
            mapOption.position(place.getLatLng());
            mapOption.title(name.toString());
            mapOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_spot));
            mapOption.anchor(0.5f, 6.0f);
            selectedMarker = googleMap.addMarker(mapOption);
            // The camera moves to the place and keeps the current zoom.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), this.googleMap.getCameraPosition().zoom));


            onMarkerClick(selectedMarker);
        } else if (requestCode == 100) {
            // The calendar leaves its choice in the saved search info, read back here whatever the
            // result code.
            String checkinDateStr = (String) AppHelper.getSearchingInfo(this).get("checkin");
            String checkoutDateStr = (String) AppHelper.getSearchingInfo(this).get("checkout");
            try {
                this.checkInDate = dateFormat.parse(checkinDateStr);
                this.checkOutDate = dateFormat.parse(checkoutDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat f_dateFormat = new SimpleDateFormat(getString(R.string.dateformat2));
            TextView scheduleBox = (TextView) findViewById(R.id.hotellistview_nav_schedule);
            scheduleBox.setText(String.format("%s - %s", f_dateFormat.format(this.checkInDate), f_dateFormat.format(this.checkOutDate)));

            // Guests are asked for right after the dates; that result, 200, starts the reload.
            Intent nextIntent = new Intent(this, ConditionView.class);
            startActivityForResult(nextIntent, 200);
            this.overridePendingTransition(R.anim.bottom_up, 0);
        } else if (requestCode == 200) {
            super.onActivityResult(requestCode, resultCode, data);

            this.adultCount = (String) AppHelper.getSearchingInfo(this).get("adults");
            this.roomCount = (String) AppHelper.getSearchingInfo(this).get("rooms");
            this.childCount = (String) AppHelper.getSearchingInfo(this).get("children");
            this.checkInText = (String) AppHelper.getSearchingInfo(this).get("checkin");
            this.checkOutText = (String) AppHelper.getSearchingInfo(this).get("checkout");
            ((TextView) findViewById(R.id.hotellistview_nav_condition)).setText(String.format("%s%s, %s%s, %s%s",
                    getString(R.string.rooms), roomCount, getString(R.string.adults), adultCount, getString(R.string.children), childCount));

            SimpleDateFormat f_dateFormat = new SimpleDateFormat(getString(R.string.dateformat2));
            ((TextView) findViewById(R.id.hotellistview_nav_desti_top_condition)).setText(String.format("%s - %s  %s%s, %s%s, %s%s",
                    f_dateFormat.format(this.checkInDate), f_dateFormat.format(this.checkOutDate),
                    getString(R.string.rooms), roomCount, getString(R.string.adults), adultCount, getString(R.string.children), childCount));
            // With AppCenter's site table present the reload starts at once, otherwise after main
            // info arrives.
            if (AppCenter.defaultCenter().source_table_name_keys.size() > 0) {
                set_section_order(true);
            } else {
                if (AppCenter.defaultCenter().source_table_name_keys.size() == 0) {
                    AppHelper.getMainInfo(this, new MemberCallbacks.ActionCallback() {
                        @Override
                        public void didFinishAction(int errorCode, JSONObject object) {
                            set_section_order(true);
                        }
                    });
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets up the screen and starts the first load. The search comes from intent extras when
     * q_type is present, else from a deep link's query. Order matters: priceRangeBar is created
     * before initFilterView and getFilterParams use it, the map arrives later through onMapReady,
     * and set_section_order runs here only when both dates are known; otherwise the calendar and
     * condition screens come first and their results start the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotellistview);

        getSupportActionBar().hide();
        this.priceRangeBar = new RangeSeekBar<Integer>(this);

        ((TextView) findViewById(R.id.hotellistview_nav_schedule)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));

        // Get tracker.
        Tracker t = AppCenter.getTracker(this);

        // Set screen name.
        t.setScreenName("hotellist_view");

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        t.enableExceptionReporting(true);

        if (getIntent().hasExtra("q_type")) {
            this.queryType = getIntent().getStringExtra("q_type");
            this.queryCode = getIntent().getStringExtra("q_code");

            // no_condition drops the saved dates, which later sends the user to the calendar.
            boolean noCondition = getIntent().getBooleanExtra("no_condition", false);
            if (noCondition) {
                this.checkInText = null;
                this.checkOutText = null;
            } else {
                this.checkInText = (String) AppHelper.getSearchingInfo(this).get("checkin");
                this.checkOutText = (String) AppHelper.getSearchingInfo(this).get("checkout");
            }

            HashMap<String, String> params = AppHelper.getSearchingInfo(this);
            this.childCount = params.get("children");
            this.roomCount = params.get("rooms");
            this.adultCount = params.get("adults");

            this.destinationName = getIntent().getStringExtra("area_str");
            // Without coordinates in the extras the center is 0,0.
            this.searchLocation = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
            this.isToday = getIntent().getBooleanExtra("isToday", false);


        } else {
            if (getIntent() != null) {
                Uri data_ = getIntent().getData();
                if (data_ != null) {

                    // Deep-link path: every value comes from query parameters, and valid ones are
                    // saved to the cache preferences.
                    this.queryType = data_.getQueryParameter("suggest_type");
                    this.queryCode = data_.getQueryParameter("suggest_code");

                    SharedPreferences.Editor fm = this.getSharedPreferences("cache", MODE_MULTI_PROCESS).edit();
                    if (data_.getQueryParameter("room[]") != null) {
                        // putRoomsInfo returns rooms, adults and children in that order.
                        String[] counts = AppHelper.putRoomsInfo(fm, data_.getQueryParameters("room[]"));
                        this.roomCount = counts[0];
                        this.adultCount = counts[1];
                        this.childCount = counts[2];


                    }
                    if (data_.getQueryParameter("checkin") != null && data_.getQueryParameter("checkout") != null) {
                        // Dashes are removed so a yyyy-MM-dd value fits yyyyMMdd; if either date
                        // fails the check, both are dropped.
                        this.checkInText = data_.getQueryParameter("checkin").replace("-", "");
                        this.checkOutText = data_.getQueryParameter("checkout").replace("-", "");
                        if (AppHelper.isValidDateFormat("yyyyMMdd", this.checkInText) && AppHelper.isValidDateFormat("yyyyMMdd", this.checkOutText)) {
                            fm.putString("checkin", this.checkInText);
                            fm.putString("checkout", this.checkOutText);
                        } else {
                            this.checkInText = null;
                            this.checkOutText = null;
                        }

                    }
                    // Applied once, after all edits.
                    fm.apply();


                    this.destinationName = data_.getQueryParameter("destination");
                    if (data_.getQueryParameter("latitude") != null && data_.getQueryParameter("longitude") != null) {
                        this.searchLocation = new LatLng(Double.parseDouble(data_.getQueryParameter("latitude")), Double.parseDouble(data_.getQueryParameter("longitude")));
                    }
                    this.isToday=false;
                }
            }
        }

        ((FrameLayout) findViewById(R.id.hotellistview_searching_container)).setVisibility(View.GONE);
        findViewById(R.id.hotellistview_searching_container).setVisibility(View.GONE);
        // Opens the search screen in its container unless one is already open or the map drawer is
        // up; a pick replaces the search and forces a reload.
        findViewById(R.id.hotellistview_destination_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isSearching && !mapDrawer.isOpened()) {
                    isSearching = true;
                    SearchFragment searchFragment = new SearchFragment();
                    searchFragment.SEARCHING_TYPE = 2;
                    searchFragment.setOnCallback(new SearchFragment.SearchCallback() {
                        @Override
                        public void didCancel() {
                            ((FrameLayout) findViewById(R.id.hotellistview_searching_container)).setVisibility(View.GONE);
                        }

                        @Override
                        public void didSelectItemWithDict(JSONObject dict) {
                            try {
                                queryType = dict.getString("type");
                                queryCode = dict.getString("code");

                                // Google picks show name_keyword as the destination, other picks
                                // name; both are saved as the last selected dict.
                                if(!queryType.equals("google")){
                                    SharedPreferences.Editor fm = getSharedPreferences("history", MODE_MULTI_PROCESS).edit();
                                    fm.putString("selected_dict", dict.toString());
                                    fm.apply();
                                    destinationName = dict.getString("name");
                                }
                                else{
                                    SharedPreferences.Editor fm = getSharedPreferences("history", MODE_MULTI_PROCESS).edit();
                                    fm.putString("selected_dict", dict.toString());
                                    fm.apply();
                                    destinationName = dict.getString("name_keyword");
                                }
                                ((TextView) findViewById(R.id.hotellistview_nav_desti_top_desti)).setText(destinationName);
                                ((Button) findViewById(R.id.hotellistview_destination_tv)).setText(destinationName);

                            } catch (JSONException je) {
                                je.printStackTrace();
                            }

                            // City and spot picks reload at once; a Google pick becomes a search
                            // and first looks up the place by id for its position.
                            if (queryType.equals("city")) {
                                set_section_order(true);
                            } else if (queryType.equals("spot")) {
                                set_section_order(true);
                            }
                            else if (queryType.equals("google")) {
                                queryType = "search";
                                String place_id = null;
                                try {
                                    place_id = dict.getString("place_id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The lookup needs googleApiClient connected, which onStart does.
                                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, place_id);
                                placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                                    @Override
                                    public void onResult(PlaceBuffer places) {
                                        // On failure the previous center stays; the buffer is
                                        // released and the reload runs either way.
                                        if (places.getStatus().isSuccess()) {
                                            Place place = places.get(0);
                                            getIntent().putExtra("latitude", place.getLatLng().latitude);
                                            getIntent().putExtra("longitude", place.getLatLng().longitude);
                                            searchLocation = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
                                            ArrayList<Integer> googlePlaceTypes = new ArrayList<>(place.getPlaceTypes());
                                            getIntent().putIntegerArrayListExtra("googleplace_types", googlePlaceTypes);
                                        }
                                        places.release();
                                        set_section_order(true);
                                    }
                                });

                            }
                            ((FrameLayout) findViewById(R.id.hotellistview_searching_container)).setVisibility(View.GONE);
                        }
                    });

                    // Added to the back stack, so system back pops the search screen.
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    searchFragment.parentViewID = R.id.hotellistview_searching_container;
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                    transaction.replace(R.id.hotellistview_searching_container, searchFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                ((FrameLayout) findViewById(R.id.hotellistview_searching_container)).setVisibility(View.VISIBLE);

            }
        });

        // Opens the calendar with request 100, whose result goes on to the condition screen.
        findViewById(R.id.hotellistview_nav_schedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker t = AppCenter.getTracker(HotelListView.this);

                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI_ACTION")
                        .setAction("BUTTON_PRESS")
                        .setLabel("hotellist - navi bar click")
                        .build());
                Intent nextIntent = new Intent(HotelListView.this, CalendarView.class);
                startActivityForResult(nextIntent, 100);
                HotelListView.this.overridePendingTransition(R.anim.bottom_up, 0);


            }
        });
        // Opens the condition screen without waiting for a result; onResume picks up any changed
        // values.
        findViewById(R.id.hotellistview_nav_condition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = AppCenter.getTracker(HotelListView.this);
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("UI_ACTION")
                        .setAction("BUTTON_PRESS")
                        .setLabel("hotellist - navi bar click")
                        .build());
                Intent nextIntent = new Intent(HotelListView.this, ConditionView.class);
                startActivity(nextIntent);
                HotelListView.this.overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
            }
        });


        ((ImageButton) findViewById(R.id.hotellistview_back_arrow)).bringToFront();
        ((ImageButton) findViewById(R.id.hotellistview_back_arrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HotelListView.this.onBackPressed();
            }
        });
        // The compact bar starts untappable; scrollHeader makes it tappable once the header has
        // moved.
        findViewById(R.id.hotellistview_nav_desti_top).setClickable(false);

        findViewById(R.id.hotellistview_nav_desti_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when the header is scrolled up and the map is closed: tapping the compact
                // bar hides it and slides the header back down over 400 ms.
                if (!mapDrawer.isOpened() && findViewById(R.id.hotellistview_nav_desti_top).getBottom() <= findViewById(R.id.hotellistview_nav).getBottom()) {
                    findViewById(R.id.hotellistview_nav_desti_top).setAlpha(0.0f);
                    findViewById(R.id.hotellistview_nav_desti_top_condition).setAlpha(0.0f);
                    headerView.animate().setDuration(400).translationY(0);
                    navView.animate().setDuration(400).translationY(0);
                }
            }
        });
        ((Button) findViewById(R.id.hotellistview_destination_tv)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf"));
        // 컨디션뷰 폰트
        ((TextView) findViewById(R.id.hotellistview_nav_condition)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        // 나타나는 목적지폰트
        ((TextView) findViewById(R.id.hotellistview_nav_desti_top_desti)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf"));

        ((Button) findViewById(R.id.hotellistview_destination_tv)).setText(this.destinationName);
        ((TextView) findViewById(R.id.hotellistview_nav_desti_top_desti)).setText(this.destinationName);
        ((TextView) findViewById(R.id.hotellistview_nav_condition)).setText(String.format("%s%s, %s%s, %s%s", getString(R.string.rooms),
                this.roomCount, getString(R.string.adults), this.adultCount, getString(R.string.children), this.childCount));

        findViewById(R.id.hotellistview_nav_desti_top).setAlpha(0.0f);
        findViewById(R.id.hotellistview_nav_desti_top_condition).setAlpha(0.0f);
        initHeaderDimensions();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.navig_tab);
        slidingTabLayout.setCustomTabView(0, 0);
        slidingTabLayout.setDistributeEvenly(false);

        headerView = findViewById(R.id.header);
        navView = findViewById(R.id.hotellistview_nav);
        topView = findViewById(R.id.hotellistview_top);

        loadingBar = (LinearLayout) findViewById(R.id.loading_bar);
        loadingBarIndicator = (LinearLayout) findViewById(R.id.loading_bar_bar);
        // From the display: AppCenter's dpi is still 0 here when this screen is the first one.
        float dpi = getResources().getDisplayMetrics().density;
        // The indicator slides to 50 dp past the right edge and restarts forever. Its duration
        // scales with width at 1500 ms per 360 dp, so a width of 1080 at density 3 takes 1500 ms.
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(loadingBarIndicator, "translationX", new float[]{DisplayUtil.getScreenWidth(this) + (int) (50.0f * dpi)});// 50dp만큼 더 밀어붙인다.
        anim.setInterpolator(new LinearInterpolator());
        // 로딩바 애니매이션 takeTime
        anim.setDuration((int) (1500 * (DisplayUtil.getScreenWidth(this) / (360 * dpi))));
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);


        anim.start();
        // Kept to be cancelled at onDestroy: it repeats without end.
        loadingBarAnimator = anim;

        // Restores the header position saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            headerView.setTranslationY(savedInstanceState.getFloat("header_translation_y"));
            navView.setTranslationY(savedInstanceState.getFloat("image_translation_y"));
        }


        // One empty title gives the pager a single page until the sections arrive.
        tabTitles = new ArrayList<>();
        tabTitles.add("");
        setupViewPager();

        filterDrawer = (ASSlidingDrawer) findViewById(R.id.hotellistview_slidingDrawer_filter);

        ((TextView) findViewById(R.id.hotellistview_bottom_filter_btn_text)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Bold.ttf"));

        // Opening the drawer first puts its controls back to the last applied values, so edits
        // from an earlier opening that were never submitted are dropped.
        findViewById(R.id.hotellistview_bottom_filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sortIdx = 0;
                for (int btnId : sortButtonIds) {
                    if (sortIdx == selectedSortIndex) {
                        filterView.findViewById(btnId).setSelected(true);
                    } else {
                        filterView.findViewById(btnId).setSelected(false);
                    }
                    sortIdx++;
                }

                int starIdx = 0;
                for (int starBtnId : starButtonIds) {
                    ImageButton btn = (ImageButton) filterView.findViewById(starBtnId);
                    if (selectedStars.contains(starIdx)) {
                        btn.setSelected(true);
                    } else {
                        btn.setSelected(false);
                    }
                    starIdx++;
                }
                priceRangeBar.setSelectedMaxValue(selectedMaxPrice);
                priceRangeBar.setSelectedMinValue(selectedMinPrice);
                final TextView priceLabel = (TextView) filterView.findViewById(R.id.filter_contents_view_price_lb);
                priceLabel.setText(HotelListView.this.getString(R.string.no_fliter_price));
                // Same label rule as the bar's change listener.
                if (priceRangeBar.getSelectedMinValue() > priceRangeBar.getAbsoluteMinValue() || priceRangeBar.getSelectedMaxValue() < priceRangeBar.getAbsoluteMaxValue()) {
                    String priceRange = String.format("%s%s ~ %s%s",
                            HotelUtils.getNumberFormatWithDouble1(priceRangeBar.getSelectedMinValue()), AppHelper.getCurrencyUnit(HotelListView.this),
                            HotelUtils.getNumberFormatWithDouble1(priceRangeBar.getSelectedMaxValue()), AppHelper.getCurrencyUnit(HotelListView.this));
                    priceLabel.setText(priceRange);

                }
                if (priceRangeBar.getSelectedMinValue() > priceRangeBar.getAbsoluteMinValue() && priceRangeBar.getSelectedMaxValue().equals(priceRangeBar.getAbsoluteMaxValue())) {
                    String priceRange = String.format("%s%s ~ %s",
                            HotelUtils.getNumberFormatWithDouble1(priceRangeBar.getSelectedMinValue()), AppHelper.getCurrencyUnit(HotelListView.this),
                            getString(R.string.no_fliter_price));
                    priceLabel.setText(priceRange);
                }
                LinearLayout facilitiesBox = (LinearLayout) filterView.findViewById(R.id.filter_contents_view_facilities_box);
                for (int i = 0; i < facilitiesBox.getChildCount(); i++) {
                    View cell = facilitiesBox.getChildAt(i);
                    ImageButton btn = (ImageButton) cell.findViewById(R.id.listcell_filter_facility_btn);
                    btn.setSelected(false);
                }

                // A facility is selected when its tag matches any of the last applied ids.
                for (int i = 0; i < facilitiesBox.getChildCount(); i++) {
                    View cell = facilitiesBox.getChildAt(i);
                    ImageButton btn = (ImageButton) cell.findViewById(R.id.listcell_filter_facility_btn);

                    loop:
                    for (Integer fid : selectedFacilityIds) {
                        if (fid == Integer.parseInt(btn.getTag().toString())) {
                            btn.setSelected(true);
                            break loop;
                        }

                    }


                }
                filterDrawer.animateOpen();
                AppCenter.getTracker(HotelListView.this).send(new HitBuilders.EventBuilder()
                        .setCategory("UI_ACTION")
                        .setAction("BUTTON_PRESS")
                        .setLabel("hotellist - filter click")
                        .build());
            }
        });

        ((Button) findViewById(R.id.hotellistview_slidingDrawer_filter_content_bottom_box_submit_btn)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Bold.ttf"));
        ((Button) findViewById(R.id.hotellistview_slidingDrawer_filter_content_bottom_box_submit_btn)).setOnClickListener(new View.OnClickListener() {
            // Submitting resets every table, takes the selected sort as the applied one, goes back
            // to the first tab and forces a reload, so the filters are read again even if
            // unchanged.
            @Override
            public void onClick(View v) {

                for (HotelListFragment frag : TablePagerAdapter.table_dict.values()) {
                    frag.clearTable();
                    frag.firstLoad = true;
                }
                int sortIdx = 0;
                for (int btnId : sortButtonIds) {
                    if (((ImageButton) filterView.findViewById(btnId)).isSelected()) {
                        selectedSortIndex = sortIdx;
                        break;
                    }
                    sortIdx++;
                }
                currentPage = 0;
                set_section_order(true);
            }
        });


        // onMapReady runs later, so work that needs googleMap or clusterManager waits for it.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mainview_hotellist_view_map);
        mapFragment.getMapAsync(this);

        ((ImageButton) findViewById(R.id.hotellistview_bottom_map_btn)).setEnabled(false);
        ((ImageButton) findViewById(R.id.hotellistview_bottom_map_disablebtn)).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.hotellistview_bottom_map_listbtn)).setVisibility(View.GONE);

        LayoutInflater inflater = this.getLayoutInflater();

        // The cell starts empty and clear; setMapCell fills it on a tap. Its name margin is given
        // in dp through the display density.
        hotelCellView = inflater.inflate(R.layout.listcell_hotellist, null);
        hotelCellView.setBackgroundColor(this.getResources().getColor(R.color.clear_color));
        TextView nameLabel = ((TextView) hotelCellView.findViewById(R.id.listcell_hotellist_name));
        ((RelativeLayout.LayoutParams) nameLabel.getLayoutParams()).setMargins(0, (int) (11.0f * dpi), (int) (30.0f * dpi), 0);
        hotelCellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing until a map item has been tapped.
                if (selectedHotelDict != null) {
                    JSONObject hotelDict = selectedHotelDict;
                    Intent detailIntent = new Intent(HotelListView.this, HotelDetail.class);
                    try {
                        detailIntent.putExtra("hotel_id", hotelDict.getString("hotel_id"));
                        detailIntent.putExtra("hotel_name", hotelDict.getString("name"));
                        detailIntent.putExtra("hotel_dict", hotelDict.toString());
                        detailIntent.putExtra("from", "map");
                        detailIntent.putExtra("rate_param", AppHelper.get_param_Chekin_Chekout_Root_Head_Children(HotelListView.this, isToday));
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    startActivity(detailIntent);
                    overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                }
            }
        });
        hotelBoxFrame = ((FrameLayout) findViewById(R.id.mainview_hotellist_view_map_container_hotel_box));
        hotelBoxFrame.setVisibility(View.INVISIBLE);
        hotelBoxLayout = ((LinearLayout) findViewById(R.id.mainview_hotellist_view_map_container_hotel_box_sub));
        hotelBoxLayout.addView(hotelCellView, 0);

        mapDrawer = (ASSlidingDrawer) findViewById(R.id.hotellistview_slidingDrawer_map);
        // The map and list buttons swap places as the map drawer opens and closes.
        findViewById(R.id.hotellistview_bottom_map_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.hotellistview_bottom_map_btn).setVisibility(View.GONE);
                findViewById(R.id.hotellistview_bottom_map_btn).setEnabled(false);
                findViewById(R.id.hotellistview_bottom_map_listbtn).setVisibility(View.VISIBLE);
                mapDrawer.animateOpen();

                AppCenter.getTracker(HotelListView.this).send(new HitBuilders.EventBuilder()
                        .setCategory("UI_ACTION")
                        .setAction("BUTTON_PRESS")
                        .setLabel("hotellist - map click")
                        .build());
            }
        });
        findViewById(R.id.hotellistview_bottom_map_listbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.hotellistview_bottom_map_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.hotellistview_bottom_map_btn).setEnabled(true);
                findViewById(R.id.hotellistview_bottom_map_listbtn).setVisibility(View.GONE);
                mapDrawer.animateClose();
            }
        });

        // Runs after the query fields are set above, as the default sort depends on them.
        initFilterView();

        // Create an instance of GoogleAPIClient.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Missing guest counts with known dates open the condition screen first.
        if (this.adultCount == null || this.childCount == null || this.roomCount == null) {
            if (this.checkInText != null && this.checkOutText != null) {
                Intent nextIntent = new Intent(this, ConditionView.class);
                this.startActivityForResult(nextIntent, 200);

                this.overridePendingTransition(R.anim.bottom_up, 0);
            }

        }

        SimpleDateFormat f_dateFormat = new SimpleDateFormat(getString(R.string.dateformat2));
        try {
            // With both dates the load starts now. Without them, check-in today and check-out
            // tomorrow are used as placeholders and the calendar opens, and its result leads on to
            // the load.
            if (this.checkInText != null && this.checkOutText != null) {
                this.checkInDate = dateFormat.parse(this.checkInText);
                this.checkOutDate = dateFormat.parse(this.checkOutText);
                set_section_order(false);
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

                checkInDate = new Date();

                Calendar cal = new GregorianCalendar();
                cal.add(Calendar.DATE, 1);
                checkOutDate = cal.getTime();

                checkInText = dateFormat.format(checkInDate);
                checkOutText = dateFormat.format(checkOutDate);

                Intent calendarIntent = new Intent(this, CalendarView.class);
                this.startActivityForResult(calendarIntent, 100);
            }
            TextView scheduleBox = (TextView) findViewById(R.id.hotellistview_nav_schedule);
            scheduleBox.setText(String.format("%s - %s", f_dateFormat.format(this.checkInDate), f_dateFormat.format(this.checkOutDate)));

            ((TextView) findViewById(R.id.hotellistview_nav_desti_top_condition)).setText(String.format("%s - %s  %s%s, %s%s, %s%s",
                    f_dateFormat.format(this.checkInDate), f_dateFormat.format(this.checkOutDate),
                    getString(R.string.rooms), roomCount, getString(R.string.adults), adultCount, getString(R.string.children), childCount));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // When AppCenter has no site table yet, this screen fills its device id, app version,
        // density and width ratio; the ratio is width over 320 dp, so 1080 at density 3 gives
        // 1.125.
        if (AppCenter.defaultCenter().source_table_name_keys.size() == 0) {
            AppCenter app = AppCenter.defaultCenter(this);

            app.deviceID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                app.appVersion = packageInfo.versionName;//앱버젼
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            app.dpi = dm.density;
            app.extendedWidthRatio = DisplayUtil.getScreenWidth(this) / (320 * app.dpi);
        }


    }


    /**
     * The client is connected while the screen is visible, for the place lookup after a Google
     * pick.
     */
    @Override
    public void onStart() {
        super.onStart();

        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Fills the hotel cell over the map from selectedHotelDict, or blanks it when emptyCell is
     * true; nothing happens while no hotel is selected. The price text comes from
     * getLowestPriceText, and the cheapest site's name is picked from the hotel's rates the same
     * way.
     */
    public void setMapCell(boolean emptyCell) {
        if (this.selectedHotelDict != null) {
            JSONObject selectedHotel = this.selectedHotelDict;

            ImageView mainImage = (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_logo);

            TextView reviewLabel = (TextView) hotelCellView.findViewById(R.id.listcell_hotellist_review);

            TextView addrLabel = (TextView) hotelCellView.findViewById(R.id.listcell_hotellist_distance);
            TextView nameLabel = (TextView) hotelCellView.findViewById(R.id.listcell_hotellist_name);
            TextView priceLabel = (TextView) hotelCellView.findViewById(R.id.listcell_hotellist_price);
            TextView lowestOTALabel = (TextView) hotelCellView.findViewById(R.id.listcell_hotellist_lowest_ota);
            LinearLayout cell = (LinearLayout) hotelCellView.findViewById(R.id.listcell);

            ((ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_location)).setVisibility(View.GONE);
            ((TextView) hotelCellView.findViewById(R.id.listcell_hotellist_review)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
            ((TextView) hotelCellView.findViewById(R.id.listcell_hotellist_distance)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
            ((TextView) hotelCellView.findViewById(R.id.listcell_hotellist_name)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf"));
            ((TextView) hotelCellView.findViewById(R.id.listcell_hotellist_price)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf"));
            ((TextView) hotelCellView.findViewById(R.id.listcell_hotellist_lowest_ota)).setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));

            if (emptyCell) {
                ImageView starImages[] = new ImageView[]{
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star1),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star2),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star3),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star4),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star5),
                };
                ImageView reviewImages[] = new ImageView[]{
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review1),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review2),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review3),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review4),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review5),
                };
                HotelUtils.star_rating(starImages, 0);
                HotelUtils.review_rating(reviewImages, 0);

                mainImage.setImageResource(R.drawable.clear);
                reviewLabel.setText("");
                addrLabel.setText("");
                nameLabel.setText("");
                priceLabel.setText("");
                lowestOTALabel.setText("");
            } else {
                String hotelId = "";// 호텔id
                String thumbnailUrl = "";
                String hotelName = "";
                float hotelRating = 0;
                String h_address = "";
                float h_stars = 0;
                // A missing field leaves it and the fields after it at their defaults.
                try {
                    hotelId = selectedHotel.getString("hotel_id");
                    hotelRating = Float.parseFloat(selectedHotel.getString("hotel_rating"));
                    if (!selectedHotel.isNull("thumbnail")) thumbnailUrl = selectedHotel.getString("thumbnail");
                    hotelName = selectedHotel.getString("name");

                    h_address = selectedHotel.getString("address");
                    h_stars = Float.parseFloat(selectedHotel.getString("star_rating"));
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                Picasso pic = Picasso.with(this);
                pic.setLoggingEnabled(true);
                // No thumbnail: the placeholder is shown resized and rounded; otherwise the image
                // is cropped to fit, with the placeholder until it loads.
                if (thumbnailUrl.isEmpty()) {
                    pic.load(R.drawable.list_noimage).resize(250, 300).transform(new RoundedCornersTransformation(15, 0)).into(mainImage);
                } else {
                    pic.load(thumbnailUrl)
                            .placeholder(R.drawable.list_noimage)
                            .fit()
                            .centerCrop()
                            .transform(new RoundedCornersTransformation(15, 0))
                            .into(mainImage);
                }
                nameLabel.setText(hotelName);//호텔이름
                // The score is shown as its whole part, 8.7 as 8; a score below 1 leaves the label
                // blank.
                if ((int) hotelRating == 0) {
                    reviewLabel.setText("");
                } else {
                    reviewLabel.setText(String.format("%d", (int) hotelRating));
                }

                ImageView starImages[] = new ImageView[]{
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star1),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star2),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star3),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star4),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_star5),
                };
                ImageView reviewImages[] = new ImageView[]{
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review1),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review2),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review3),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review4),
                        (ImageView) hotelCellView.findViewById(R.id.listcell_hotellist_review5),
                };
                HotelUtils.star_rating(starImages, h_stars);
                HotelUtils.review_rating(reviewImages, hotelRating);

                JSONArray hotelRates = this.hotelRatesById.get(hotelId);
                // The site label stays hidden unless a positive lowest price is found below.
                lowestOTALabel.setVisibility(View.INVISIBLE);
                if (this.getLowestPriceText(selectedHotel).equals("")) {

                    priceLabel.setText(R.string.noprice);

                } else {
                    priceLabel.setText(this.getLowestPriceText(selectedHotel));
                }
                if (hotelRates != null) {
                    ArrayList<JSONObject> sortedRates = new ArrayList<>();
                    for (int k = 0; k < hotelRates.length(); k++) {
                        try {
                            sortedRates.add(hotelRates.getJSONObject(k));
                        } catch (JSONException e_) {
                            e_.printStackTrace();
                        }
                    }
                    if (sortedRates.size() > 0) {
                        double minPrice = 0;
                        String minSiteCode = "";// site code
                        Collections.sort(sortedRates, new HotelListFragment.PriceComparator());
                        for (JSONObject rp : sortedRates) {
                            try {
                                double price = rp.getDouble("price");
                                if (price < 0) {
                                    continue;
                                }
                                if (minPrice == 0) {
                                    minPrice = price;
                                    minSiteCode = rp.getString("source_table_name_key");
                                }
                                if (price < minPrice) {
                                    minSiteCode = rp.getString("source_table_name_key");
                                } else if (price == minPrice) {
                                    String rpCode = rp.getString("source_table_name_key");
                                    int minSiteOrder = Integer.parseInt(AppCenter.defaultCenter().source_table_name_keys.get(minSiteCode).get("disp_order"));
                                    int rpOrder = Integer.parseInt(AppCenter.defaultCenter().source_table_name_keys.get(rpCode).get("disp_order"));
                                    if (rpOrder < minSiteOrder) {
                                        minSiteCode = rp.getString("source_table_name_key");
                                        minPrice = price;
                                    }
                                }
                            } catch (NumberFormatException e_) {
                                e_.printStackTrace();
                            } catch (JSONException e_) {
                                e_.printStackTrace();
                            }
                        }
                        // The site's English name comes from AppCenter's site table.
                        if (minPrice > 0) {
                            lowestOTALabel.setText(AppCenter.defaultCenter().source_table_name_keys.get(minSiteCode).get("site_name_en"));
                            lowestOTALabel.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    lowestOTALabel.setText("");
                }

                // The loading view shown by onClusterItemClick is hidden once the cell is filled.
                addrLabel.setVisibility(View.VISIBLE);
                addrLabel.setText(h_address);

                ((RelativeLayout) findViewById(R.id.mainview_hotellist_view_map_container_hotel_box_loadingview)).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Back closes the topmost layer first: the filter drawer, then the map drawer, then the search
     * container, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (filterDrawer.isOpened()) {
            filterDrawer.animateClose();
        } else if (mapDrawer.isOpened()) {
            findViewById(R.id.hotellistview_bottom_map_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.hotellistview_bottom_map_btn).setEnabled(true);
            findViewById(R.id.hotellistview_bottom_map_listbtn).setVisibility(View.GONE);
            mapDrawer.animateClose();
        } else if (findViewById(R.id.hotellistview_searching_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.hotellistview_searching_container).setVisibility(View.GONE);
        } else {
            finish();
            overridePendingTransition(R.anim.popedview, R.anim.popview);
        }
    }

    /**
     * The endless animator is cancelled and the pager adapter detached before teardown.
     */
    @Override
    protected void onDestroy() {
        loadingBarAnimator.cancel();
        viewPager.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Once a load has happened, picks up search values changed elsewhere, such as on the condition
     * screen. If any of the dates, rooms, adults or children differ, the labels are updated and a
     * forced reload starts; a date that no longer parses closes the screen.
     */
    @Override
    protected void onResume() {
        if (this.tableKeys.size() > 0) {
            String strCheckInDate = (String) AppHelper.getSearchingInfo(this).get("checkin");
            String strCheckOutDate = (String) AppHelper.getSearchingInfo(this).get("checkout");
            String adults = (String) AppHelper.getSearchingInfo(this).get("adults");
            String rooms = (String) AppHelper.getSearchingInfo(this).get("rooms");
            String children = (String) AppHelper.getSearchingInfo(this).get("children");
            if (!checkInText.equals(strCheckInDate) || !checkOutText.equals(strCheckOutDate) || !adultCount.equals(adults) || !roomCount.equals(rooms) || !childCount.equals(children)) {
                roomCount = rooms;
                adultCount = adults;
                checkInText = strCheckInDate;
                checkOutText = strCheckOutDate;
                childCount = children;
                try {
                    this.checkInDate = dateFormat.parse(checkInText);
                    this.checkOutDate = dateFormat.parse(checkOutText);
                    SimpleDateFormat f_dateFormat = new SimpleDateFormat(getString(R.string.dateformat2));
                    ((TextView) findViewById(R.id.hotellistview_nav_condition)).setText(String.format("%s%s, %s%s, %s%s", getString(R.string.rooms),
                            roomCount, getString(R.string.adults), adultCount, getString(R.string.children), childCount));
                    ((TextView) findViewById(R.id.hotellistview_nav_schedule)).setText(String.format("%s - %s", f_dateFormat.format(this.checkInDate), f_dateFormat.format(this.checkOutDate)));
                    ((TextView) findViewById(R.id.hotellistview_nav_desti_top_condition)).setText(String.format("%s - %s  %s%s, %s%s, %s%s",
                            f_dateFormat.format(this.checkInDate), f_dateFormat.format(this.checkOutDate),
                            getString(R.string.rooms), roomCount, getString(R.string.adults), adultCount, getString(R.string.children), childCount));
                    set_section_order(true);
                } catch (ParseException e) {
                    e.printStackTrace();
                    this.finish();
                }
            }
        }
        super.onResume();
    }

    /**
     * Keys pair with the reads in onCreate: the nav translation goes under image_translation_y and
     * the header's under header_translation_y.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putFloat("image_translation_y", navView.getTranslationY());
        outState.putFloat("header_translation_y", headerView.getTranslationY());
        super.onSaveInstanceState(outState);
    }

}
