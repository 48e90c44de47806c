/*
 * Shows one search tab's hotels as a paged list and fills in each hotel's lowest price as the
 * price sources answer. showTableData stores the search, bumps requestGeneration and calls
 * connectServer. connectServer fetches one page of hotels by offset, tags each hotel with its page
 * and sort fields, and then, on the UI thread, asks for prices through connectServerPrice, one
 * source at a time or in groups. reportedByPage counts, per page start offset, how many sources
 * have reported. prefetchIfNeeded uses that count to fetch the next page early, and
 * check_rate_status compares the totals with the number of known sources to decide when loading is
 * done and to tell the HotelListListener. Callbacks that belong to an older search or come after
 * clearTable are dropped by comparing saved counters.
 */
package com.evratro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evratro.detail.HotelDetail;
import com.evratro.member.MemberCallbacks;
import com.evratro.model.GroupItem;
import com.evratro.util.AppHelper;
import com.evratro.util.HotelUtils;
import com.evratro.util.HttpRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelListFragment extends BaseFragment2 {

    /**
     * Sent as the list URL's order value. "low", "high" and "distance" raise the page size, and
     * connectServerPrice picks the re-sort from it; while it is null the adapter reports no rows.
     */
    String sortOrder;
    /**
     * Appended to the list URL directly after the order value with no separator added, so a
     * non-empty value has to carry its own leading '&'.
     */
    String extraFilter;
    String extraParam;
    /**
     * Compared with the HotelListView cell type constants in getView to decide whether a row shows
     * a distance from the device, from the region centre, or the address.
     */
    int distanceMode;
    /**
     * Becomes the path part before ".json". "near" adds the device position from AppCenter, and
     * "near1" adds searchLocation and is rewritten to "near" in the URL.
     */
    String searchType;
    String pathSegment;
    /**
     * Passed to every listener callback; only table 0 reports hotel counts and sends the no-room
     * markers.
     */
    int tableIndex = 0;
    /**
     * The search values read from paramsDict in showTableData. Only checkIn and checkOut reach the
     * list URL, and the price request reads its dates again through AppHelper.
     */
    String roomsCount;
    String headsCount;
    String childrenCount;
    String checkIn;
    String checkOut;
    /**
     * Bumped by every showTableData. Each request saves the value it started with and drops its
     * response if the two no longer match, so answers from an earlier search never mix into the
     * current one.
     */
    int requestGeneration = 0;
    boolean firstLoad = true;
    /**
     * All hotels fetched for the current search, in display order. The adapter shares this same
     * list object, and connectServerPrice re-sorts it in place after prices arrive.
     */
    ArrayList<JSONObject> hotels = new ArrayList<>();

    HotelListAdapter adapter;
    View footerView;
    View headerView;
    RelativeLayout loadingBox;
    /**
     * Cleared on each new search and copied into the final addMarker call of updateFooter.
     */
    ArrayList<JSONObject> noRoomHotels = new ArrayList<>();
    /**
     * hotel_id to that hotel's rates array, filled from the activity's cache or by
     * HotelUtils.rateProcess. getView reads it to find the lowest price and its source.
     */
    HashMap<String, JSONArray> ratesByHotel = new HashMap<>();
    /**
     * hotel_id to hotel object for the current search, used to build marker lists and handed to
     * setHotelCount.
     */
    HashMap<String, JSONObject> hotelsById = new HashMap<>();
    /**
     * Ids of hotels known to have a price. getCount sizes the list from this set, so the number of
     * rows grows as prices come in, not as hotels arrive.
     */
    Set<String> hotelIds = new HashSet<>();
    /**
     * The hotelIds size last reported through setHotelCount; it is reset to 0 on a new search so
     * the first priced hotel is reported again.
     */
    int lastHotelCount = 0;
    /**
     * Position used for the lat and lng parameters when searchType is "near1".
     */
    LatLng searchLocation;

    /**
     * True while a list page request is expected to answer; the delayed scroll handler checks it
     * so that only one page load runs at a time.
     */
    boolean loadingMore = false;
    /**
     * How many blocks of 20 rows the adapter shows; it restarts at 1 on each search and grows as
     * the list is scrolled to the end.
     */
    int pageNumber = 1;
    /**
     * Price bounds passed unchanged to every price request and to HotelUtils.rateProcess.
     */
    int priceFilterMin = 0;
    int priceFilterMax = 0;


    /**
     * Set when a page returns fewer hotels than were asked for. After that no list page is
     * fetched, and scrolling only reveals more rows of hotels already held.
     */
    boolean allLoaded;
    /**
     * Start offset of the next list request. It is advanced by the page size as soon as a URL is
     * built, and 0 marks a new search, which makes connectServer clear all per-search data.
     */
    int offset;
    /**
     * prefetchIfNeeded fetches a further page only while offset is at most this value. It is reset
     * to 3000 on each search and lowered to 200 by any failed price request.
     */
    int offsetLimit;
    /**
     * Total hotel count from the "cnt" field of the latest list response. connectServer sends
     * nothing once offset has passed it.
     */
    int totalCount;
    /**
     * Counts price requests that failed with error code 0 during the current search; resending
     * stops once it reaches 30.
     */
    int retryCount;
    Gson gson;

    /**
     * Stores the tab position in the arguments bundle, where onCreateView reads it back on every
     * call.
     */
    public static HotelListFragment newInstance(int position) {
        HotelListFragment f = new HotelListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    /**
     * Sets up the spinner colour, list, header, footer, adapter and listeners. onCreateView calls
     * it once, when the view is first inflated.
     */
    void initViews(){

        AppCenter.defaultCenter();
        gson = new Gson();

        ProgressBar spinner = (ProgressBar) view.findViewById(R.id.progressBar2);
        spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.evratroColor), PorterDuff.Mode.MULTIPLY);

        loadingBox = (RelativeLayout) view.findViewById(R.id.mainview_hotellist_loading_box);
        listView = (android.widget.ListView) view.findViewById(R.id.mainview_hotellist_listview);
        listView.setSelector(R.drawable.selector_suggest_item);
        listView.setDrawSelectorOnTop(true);

        // The adapter receives the fragment's own hotels list, so anything added, cleared or
        // sorted here is what the adapter shows after notifyDataSetChanged.
        adapter = new HotelListAdapter(this, hotels);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer and header are added before setAdapter, which older ListView versions
        // require. The footer's two titles switch between a loading line and the totals line.
        footerView = inflater.inflate(R.layout.listcell_data_load_footer, null);
        listView.addFooterView(footerView);

        headerView = inflater.inflate(R.layout.hotellist_header, null);
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);

        listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int inPosition, long id) {

                // Position 0 is the header row, so list rows are offset by one into hotels; the
                // footer row follows the adapter's last row.
                if (inPosition != 0 && inPosition <= adapter.getCount() && hotels.size() != 0) {

                    // Row n of the list maps to hotels index n-1 because of the header row.
                    JSONObject hotelJSON = hotels.get(inPosition-1);

                    // Sends an analytics event whose label carries the zero-based index of the
                    // tapped hotel.
                    AppCenter.getTracker(getActivity()).send(new HitBuilders.EventBuilder()
                            .setCategory("UI_ACTION")
                            .setAction("BUTTON_PRESS")
                            .setLabel("hotellist - detail cell click" + (inPosition-1))
                            .build());

                    Intent intent = new Intent(getActivity(), HotelDetail.class);
                    // If the hotel lacks hotel_id or name, the exception is only logged and the
                    // detail screen still opens with whatever extras were already put.
                    try {
                        intent.putExtra("hotel_id", hotelJSON.getString("hotel_id"));
                        intent.putExtra("hotel_name", hotelJSON.getString("name"));
                        intent.putExtra("hotel_dict", hotelJSON.toString());
                        // Reads the isToday flag from the host activity's intent. The cast
                        // requires the host to be a HotelListView.
                        Boolean isToday = ((HotelListView)getActivity()).getIntent().getBooleanExtra("isToday",false);
                        intent.putExtra("rate_param",AppHelper.get_param_Chekin_Chekout_Root_Head_Children(getActivity(), isToday));

                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                }
            }
        });
        // At the end of the list, either reveals the next 20 rows of hotels already held (when
        // every page has been fetched) or, after a 150 ms delay, starts the next page.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (listScrollListener != null) {
                    listScrollListener.onListViewScroll(view,firstVisibleItem,visibleItemCount,totalItemCount,position);
                }
                // Fires only when the last row is visible, no delayed load is waiting, and at
                // least one hotel is priced, so an empty or still-unpriced list never pages.
                if (totalItemCount > 0 && ((firstVisibleItem + visibleItemCount) == totalItemCount) && !scrollPending && hotelIds.size() > 0) {

                    if (allLoaded) {
                        // Example: pageNumber 2 and 55 hotels held, 55 > 40, so pageNumber becomes
                        // 3 and up to 60 rows may show, still capped by the priced count.
                        if (hotels.size() > pageNumber * 20) {
                            pageNumber++;
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // Blocks further scroll events from queuing more loads until the delayed
                        // runnable below has run.
                        scrollPending = true;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollPending = false;
                                // No page load is in flight, so one is started. offset is not 0
                                // here, so connectServer keeps the hotels already loaded and
                                // appends to them.
                                if (!loadingMore) {
                                    loadingMore = true;

                                    pageNumber++;
                                    connectServer(true);
                                    adapter.notifyDataSetChanged();
                                }
                                else {

                                    // A page is already loading, so only rows already held are
                                    // revealed, 20 more at a time.
                                    if (hotels.size() > pageNumber * 20) {
                                        pageNumber++;
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }, 150);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept across calls. A reused view is detached from its old parent so it can
        // be returned for the new container, and initViews runs only on first inflation.
        position = getArguments().getInt("position");

        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null && parent != container) {
                parent.removeView(view);
            }
        }
        else {
            view = inflater.inflate(R.layout.hotellist, container, false);
            initViews();
        }

        return view;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Callbacks to the host screen. setHotelCount's last flag is true only when every page is
     * fetched and every page's count has reached the number of sources; addMarker's flag is true
     * only for the final call from updateFooter.
     */
    public interface HotelListListener {
        void didFinishLoadPriceWithTableIdx(int tableIdx);

        void willLoadingPriceWithTableIdx(int tableIdx);

        void setHotelCount(Set<String> hotelIds, HashMap<String, JSONObject> hotelsById, int tableIdx, boolean lastCallback);

        void addMarker(ArrayList<JSONObject> hotels, boolean lastMarker);

        void didStartLoadingWithTableIdx(int tableIndex);

        void didSelectCellLocationWithDict(JSONObject hotelDict);
    }

    /**
     * Null until setOnHotellistFinish is called.
     */
    private HotelListListener listener = null;

    public void setOnHotellistFinish(HotelListListener listener) {

        this.listener = listener;
    }

    /**
     * True between scheduling the delayed load-more in the scroll listener and that runnable
     * running.
     */
    boolean scrollPending = false;

    /**
     * Starts a new search. offset 0 makes connectServer wipe all earlier results, and the
     * requestGeneration bump makes responses still in flight from the previous search drop
     * themselves. The list stays disabled behind the loading box until a non-empty list response
     * or a priced hotel arrives.
     */
    public void showTableData(String sortOrder, final int distanceMode, String extraFilter,
                              String extraParam, HashMap<String, String> paramsDict, boolean isCurrentTab,
                              int priceFilterMin, int priceFilterMax) {

        // Both footer titles are hidden until the new search has a priced hotel or has finished.
        footerView.findViewById(R.id.footer_title).setVisibility(View.GONE);
        footerView.findViewById(R.id.footer_title1).setVisibility(View.GONE);

        // paramsDict keys read here are roomscnt, heads, children, checkin and checkout; a missing
        // key leaves the field null.
        roomsCount = paramsDict.get("roomscnt");
        headsCount = paramsDict.get("heads");
        childrenCount = paramsDict.get("children");
        checkIn = paramsDict.get("checkin");
        checkOut = paramsDict.get("checkout");

        this.sortOrder = sortOrder;
        this.extraFilter = extraFilter;
        this.extraParam = extraParam;
        this.distanceMode = distanceMode;
        this.priceFilterMin = priceFilterMin;
        this.priceFilterMax = priceFilterMax;
        this.pageNumber = 1;

        this.lastHotelCount = 0;
        this.retryCount = 0;
        offset = 0;
        // offsetLimit is reset to 3000 here, undoing any drop to 200 caused by failed price
        // requests in the previous search.
        offsetLimit = 3000;
        if (sortOrder.equals("low") || sortOrder.equals("high") || sortOrder.equals("distance")) {
            offsetLimit = 3000;
        }

        listView.setEnabled(false);
        loadingBox.setVisibility(View.VISIBLE);

        requestGeneration++;
        connectServer(isCurrentTab);
        firstLoad = false;
    }

    public void tableSelected() {
    }

    /**
     * Page start offset to the number of price sources counted for that page, whether they
     * answered, failed, or had no hotel in the page. A page is complete when its count equals the
     * number of keys in AppCenter's source_table_name_keys.
     */
    HashMap<Integer, Integer> reportedByPage = new HashMap<>();

    /**
     * True while any page has fewer than half the sources plus one counted. For example, with 10
     * sources the bar is 6, so a page at 5 is still loading. An empty map gives false.
     */
    public boolean isLoading () {

        boolean isLoading = false;

        for (int loadingCount : reportedByPage.values()) {

            if (loadingCount < ((AppCenter.defaultCenter().source_table_name_keys.size() / 2) + 1)) {
                isLoading = true;
            }
        }
        return isLoading;
    }

    /**
     * Draws rows from the shared hotels list, while the row count comes from the priced hotel set
     * and pageNumber.
     */
    public class HotelListAdapter extends BaseAdapter {

        BaseFragment2 fragment;
        ArrayList<JSONObject> hotels = null;
        LayoutInflater inflater;

        /**
         * One holder field is shared across calls; getView assigns it before each use.
         */
        ViewHolder holder;

        HotelListAdapter(BaseFragment2 fragment, ArrayList<JSONObject> hotels) {
            this.fragment = fragment;
            inflater = (LayoutInflater) this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.hotels = hotels;
        }


        /**
         * Caches the row's view lookups and is stored as the row's tag, so a recycled row skips
         * findViewById.
         */
        private class ViewHolder {
            LinearLayout cell;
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
            ImageView locationButton;
            TextView reviewText;
            TextView distanceText;
            TextView nameText;
            TextView priceText;
            TextView lowestOtaText;
        }

        /**
         * Gives 0 when there are no hotels or no search has run. Otherwise it gives the smaller of
         * the priced count and pageNumber*20, or 3 when nothing is priced yet. Example: pageNumber
         * 2 with 35 priced gives 35, with 50 priced gives 40, and with none priced gives 3 rows
         * drawn blank.
         */
        @Override
        public int getCount() {

            if (hotels.size() == 0 || sortOrder == null) {
                return 0;
            }
            else {

                if (pageNumber == 1) {

                    return hotelIds.size() > 20 ? 20 : (hotelIds.size() == 0 ? 3 : hotelIds.size());
                }
                else {

                    return hotelIds.size() > (pageNumber * 20) ? (pageNumber * 20) : (hotelIds.size() == 0 ? 3 : hotelIds.size());
                }
            }
        }

        @Override
        public JSONObject getItem(int position) {

            return hotels.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }


        /**
         * A recycled row is reused only when its tag is a ViewHolder; otherwise a new row is
         * inflated and its lookups cached.
         */
        public View getView(final int position, View cell, ViewGroup parent) {

            boolean reuse = true;

            if (cell == null) {

                reuse = false;
            }
            else {

                Object tag = cell.getTag();
                if (tag instanceof ViewHolder) {

                    holder = (ViewHolder)tag;
                }
                else {

                    reuse = false;
                }
            }

            if (!reuse) {
                holder = new ViewHolder();

                cell = inflater.inflate(R.layout.listcell_hotellist, parent, false);

                holder.cell = (LinearLayout) cell.findViewById(R.id.listcell);
                holder.priceBox = (RelativeLayout) cell.findViewById(R.id.listcell_hotellist_price_box);
                holder.body = (RelativeLayout)cell.findViewById(R.id.listcell_hotellist_body);
                holder.logo = (ImageView)cell.findViewById(R.id.listcell_hotellist_logo);
                holder.star1 = (ImageView)cell.findViewById(R.id.listcell_hotellist_star1);
                holder.star2 = (ImageView)cell.findViewById(R.id.listcell_hotellist_star2);
                holder.star3 = (ImageView)cell.findViewById(R.id.listcell_hotellist_star3);
                holder.star4 = (ImageView)cell.findViewById(R.id.listcell_hotellist_star4);
                holder.star5 = (ImageView)cell.findViewById(R.id.listcell_hotellist_star5);
                holder.review1 = (ImageView)cell.findViewById(R.id.listcell_hotellist_review1);
                holder.review2 = (ImageView)cell.findViewById(R.id.listcell_hotellist_review2);
                holder.review3 = (ImageView)cell.findViewById(R.id.listcell_hotellist_review3);
                holder.review4 = (ImageView)cell.findViewById(R.id.listcell_hotellist_review4);
                holder.review5 = (ImageView)cell.findViewById(R.id.listcell_hotellist_review5);
                holder.locationButton = (ImageView)cell.findViewById(R.id.listcell_hotellist_location);
                holder.reviewText = (TextView)cell.findViewById(R.id.listcell_hotellist_review);
                holder.distanceText = (TextView)cell.findViewById(R.id.listcell_hotellist_distance);
                holder.nameText = (TextView)cell.findViewById(R.id.listcell_hotellist_name);
                holder.priceText = (TextView)cell.findViewById(R.id.listcell_hotellist_price);
                holder.lowestOtaText = (TextView)cell.findViewById(R.id.listcell_hotellist_lowest_ota);

                // Typefaces are loaded from the app assets each time a new row is inflated.
                holder.reviewText.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
                holder.distanceText.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
                holder.distanceText.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
                holder.nameText.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-SemiBold.ttf"));
                holder.priceText.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-SemiBold.ttf"));
                holder.lowestOtaText.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));

                holder.locationButton.setVisibility(View.VISIBLE);
                cell.setTag(holder);
            }

            // Rows at or past the priced count are drawn with the body and rating icons hidden,
            // for example the three rows getCount gives before any price arrives.
            if (hotelIds.size() <= position) {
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
            }
            else {

                holder.body.setVisibility(View.VISIBLE);

                // The row indexes hotels, not hotelIds, so it depends on the order of hotels after
                // connectServerPrice's re-sort.
                final JSONObject hotel = hotels.get(position);

                String hotelId = "";
                String address = "";
                String hotelName = "";
                float starRating = 0;
                float reviewRating = 0;
                int pageNo = 0;
                String thumbnail = "";

                double longi = 0;
                double lati = 0;
                double regionLatitude = 0;
                double regionLongitude = 0;


                // A missing key stops parsing at that field, so that field and all later ones keep
                // their defaults; a rating that is missing or null reads as 0.
                try {
                    hotelId = hotel.getString("hotel_id");
                    address = hotel.getString("address");
                    hotelName = hotel.getString("name");
                    starRating = (float) hotel.optDouble("star_rating", 0);
                    reviewRating = (float) hotel.optDouble("hotel_rating", 0);
                    // page_no is the start offset stamped by connectServer; it is used below to
                    // look up the page's count in reportedByPage.
                    pageNo = hotel.getInt("page_no");
                    if (!hotel.isNull("thumbnail")) {

                        thumbnail = hotel.getString("thumbnail");
                    }

                    longi = Double.parseDouble(hotel.getString("longitude"));
                    lati = Double.parseDouble(hotel.getString("latitude"));

                    // The region fields exist only when connectServer copied a latitude and
                    // longitude from the list response onto the hotel.
                    if (hotel.has("region_latitude") && hotel.has("region_longitude")) {
                        regionLongitude = Double.parseDouble(hotel.getString("region_longitude"));
                        regionLatitude = Double.parseDouble(hotel.getString("region_latitude"));
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // A new click listener is set on every bind so that it captures this row's hotel
                // rather than the hotel of the row's earlier use.
                holder.locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        listener.didSelectCellLocationWithDict(hotel);
                    }
                });


                // An empty thumbnail loads the local no-image drawable resized to 250 by 300;
                // otherwise the URL loads with that drawable as placeholder, fitted and
                // centre-cropped. Both get corners rounded by 15 with no margin.
                Picasso picassoInstance = Picasso.with(getContext());
                picassoInstance.setLoggingEnabled(true);

                if (thumbnail.isEmpty()) {
                    picassoInstance.load(R.drawable.list_noimage).resize(250, 300)
                            .transform(new jp.wasabeef.picasso.transformations.RoundedCornersTransformation(15, 0)).into(holder.logo);
                }
                else {

                    picassoInstance.load(thumbnail).placeholder(R.drawable.list_noimage).fit()
                            .centerCrop().transform(new jp.wasabeef.picasso.transformations.RoundedCornersTransformation(15, 0)).into(holder.logo);
                }

                holder.nameText.setText("" + hotelName);

                // Only the integer part is shown, so 87.6 reads "87/100", and any value below 1
                // leaves the text blank.
                if ((int) reviewRating == 0) {
                    holder.reviewText.setText("");
                } else {
                    holder.reviewText.setText(String.format("%d/100", (int) reviewRating));
                }

                HotelUtils.star_rating(new ImageView[]{
                        holder.star1, holder.star2, holder.star3, holder.star4, holder.star5
                }, starRating);
                HotelUtils.review_rating(new ImageView[]{
                        holder.review1, holder.review2, holder.review3, holder.review4, holder.review5
                }, reviewRating);


                // A null array means no price answer has been stored for this hotel yet, so both
                // price texts are blanked.
                JSONArray rates = ratesByHotel.get(hotelId);

                holder.lowestOtaText.setVisibility(View.INVISIBLE);

                if (rates != null) {

                    ArrayList<JSONObject> rateData = new ArrayList<>();

                    for (int j=0; j<rates.length(); j++) {

                        try {
                            JSONObject rateDataJSON = rates.getJSONObject(j);

                            rateData.add(rateDataJSON);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (rateData.size() > 0) {

                        // rateData is sorted ascending by price so the lowest valid price is met
                        // first. Equal prices are then decided by display order below.
                        Collections.sort(rateData, new PriceComparator());

                        // Negative prices are skipped and the first non-negative one seeds the
                        // minimum. Example with sorted prices -1, 120, 120, 150: -1 is skipped,
                        // the first 120 sets the site, the second 120 wins only if its source has
                        // a smaller disp_order, and 150 changes nothing.
                        double minPrice = 0;
                        String lowestSiteKey = "";
                        for (JSONObject item : rateData) {
                            try {
                                double price = item.getDouble("price");
                                if (price < 0) {
                                    continue;
                                }
                                if (minPrice == 0) {
                                    minPrice = price;
                                    lowestSiteKey = item.getString("source_table_name_key");
                                }
                                if (price < minPrice) {
                                    minPrice = price;
                                    lowestSiteKey = item.getString("source_table_name_key");
                                }
                                else if (price == minPrice) {
                                    // On equal prices the site with the lower display order wins
                                    String siteKey = item.getString("source_table_name_key");
                                    // disp_order comes from AppCenter's per-source map as a
                                    // string. A value that does not parse is logged and the
                                    // current choice is kept.
                                    int minSiteOrder = Integer.parseInt(AppCenter.defaultCenter().source_table_name_keys.get(lowestSiteKey).get("disp_order"));
                                    int siteOrder = Integer.parseInt(AppCenter.defaultCenter().source_table_name_keys.get(siteKey).get("disp_order"));
                                    if (siteOrder < minSiteOrder) {
                                        lowestSiteKey = item.getString("source_table_name_key");
                                    }
                                }
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // A positive minimum shows the formatted price and the English site name
                        // of the source that offered it.
                        if (minPrice > 0) {
                            holder.priceText.setText(
                                    AppHelper.getPriceFormatWithPrice(getActivity(), minPrice));

                            String siteName = AppCenter.defaultCenter().source_table_name_keys.get(lowestSiteKey).get("site_name_en");

                            holder.lowestOtaText.setText(siteName);
                            holder.lowestOtaText.setVisibility(View.VISIBLE);
                        }
                        else {

                            // With no usable price, the noprice text appears only once every
                            // source has been counted for this hotel's page; until then the price
                            // stays blank.
                            if (AppCenter.defaultCenter().source_table_name_keys.size() ==
                                    reportedByPage.get(pageNo)) {
                                holder.priceText.setText(getResources().getString(R.string.noprice));
                            }
                            else {
                                holder.priceText.setText("");
                            }
                        }
                    }
                    else {

                        if (AppCenter.defaultCenter().source_table_name_keys.size() ==
                                reportedByPage.get(pageNo)) {
                            holder.priceText.setText(getResources().getString(R.string.noprice));
                        }
                        else {
                            holder.priceText.setText("");
                        }
                    }
                } else {
                    holder.priceText.setText("");
                    holder.lowestOtaText.setText("");
                }

                // Distance from the device position held in AppCenter to the hotel. distanceTo
                // gives metres, which are divided by 1000 and formatted as km, so 2450 m is
                // formatted from 2.45.
                if (distanceMode == HotelListView.ListCellTypeMyLocation) {

                    android.location.Location currentLocation = new android.location.Location("a");
                    currentLocation.setLatitude(
                            AppCenter.defaultCenter().lati);
                    currentLocation.setLongitude(
                            AppCenter.defaultCenter().longi);

                    android.location.Location hotelLocation = new android.location.Location("b");
                    hotelLocation.setLatitude(lati);
                    hotelLocation.setLongitude(longi);

                    double distanceDouble = currentLocation.distanceTo(hotelLocation);
                    holder.distanceText.setVisibility(View.VISIBLE);
                    holder.distanceText.setText(String.format("%skm", HotelUtils.getNumberFormatWithDouble(distanceDouble / 1000.0f)));
                }
                else {

                    // Without the device mode, distance is measured from the region centre of the
                    // list response. Spot mode shows plain km, City mode uses the h_distance
                    // string, and any other mode hides the text. If the centre has a zero
                    // coordinate, the address is shown instead.
                    if (regionLongitude != 0 && regionLatitude != 0) {

                        android.location.Location currentLocation = new android.location.Location("a");
                        currentLocation.setLatitude(regionLatitude);
                        currentLocation.setLongitude(regionLongitude);

                        android.location.Location hotelLocation = new android.location.Location("b");
                        hotelLocation.setLatitude(lati);
                        hotelLocation.setLongitude(longi);

                        double distanceDouble = currentLocation.distanceTo(hotelLocation);
                        holder.distanceText.setVisibility(View.VISIBLE);
                        holder.distanceText.setText(String.format("%skm", HotelUtils.getNumberFormatWithDouble(distanceDouble / 1000.0f)));

                        if (distanceMode == HotelListView.ListCellTypeSpot) {
                            holder.distanceText.setText(String.format("%skm", HotelUtils.getNumberFormatWithDouble(distanceDouble / 1000.0f)));
                        }
                        else if (distanceMode == HotelListView.ListCellTypeCity) {
                            holder.distanceText.setText(String.format(getActivity().getString(R.string.h_distance), HotelUtils.getNumberFormatWithDouble(distanceDouble / 1000.0f)));
                        }
                        else {
                            holder.distanceText.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {

                        holder.distanceText.setVisibility(View.VISIBLE);
                        holder.distanceText.setText(address);
                    }
                }
            }

            return cell;
        }
    }

    /**
     * Requests one page of hotels for the current search and, on success, starts that page's price
     * requests. Each call builds one URL from the current offset and advances offset past it.
     */
    public void connectServer(final boolean isToday) {

        if (getActivity() == null)
            return;

        // offset 0 marks a new search, so all per-search collections are emptied before the first
        // page is requested.
        if(offset == 0) {

            allLoaded = false;
            hotels.clear();
            hotelsById.clear();
            ratesByHotel.clear();
            hotelIds.clear();
            noRoomHotels.clear();

            // On a new search the page counts of the last one are dropped; each page starts again
            // at 0 when its hotel list arrives.
            reportedByPage.clear();
            loadingMore = true;
        }


        // Page size depends on offset and sort. Below 450 it is 50, then 100 up to half of
        // totalCount, then 150, while "low", "high" and "distance" always use 150. Example: sort
        // "score" at offset 0 asks for 50, and at offset 500 with totalCount 2000 asks for 100.
        int cntPerPage = 0;

        // Nothing is requested once offset has passed a known totalCount; the first request, with
        // totalCount still 0, always goes out.
        if (totalCount <= 0 || offset <= totalCount) {

            AppCenter.defaultCenter();

            if (offset < 150) {

                cntPerPage = 50;
                if (sortOrder.equals("low") || sortOrder.equals("high") || sortOrder.equals("distance")) {
                    cntPerPage = 150;
                }
            }
            else if (offset < 450) {

                cntPerPage = 50;
                if (sortOrder.equals("low") || sortOrder.equals("high") || sortOrder.equals("distance")) {
                    cntPerPage = 150;
                }
            }
            else if (offset >= 450 && offset <= (totalCount / 2)){
                 cntPerPage = 100;
                if (sortOrder.equals("low") || sortOrder.equals("high") || sortOrder.equals("distance")) {
                    cntPerPage = 150;
                }
            }
            else {

                cntPerPage = 150;
            }

            // pageNo is this request's start offset; it keys reportedByPage and is stamped on
            // every hotel of the page.
            final int pageNo = offset;
            final int count = cntPerPage;

            // Saved so the response can tell whether a newer search has started since.
            final int generation = requestGeneration;

            String urlString = "";

            // Room setup is stored as JSON in the "cache" preferences and read with Gson into
            // GroupItem objects. An empty string gives null, which the loop below allows.
            SharedPreferences pref = getActivity().getSharedPreferences("cache", Activity.MODE_MULTI_PROCESS);

            String rooms = pref.getString("rooms_info", "");

            Type groupType = new TypeToken<List<GroupItem>>() {
            }.getType();

            List<GroupItem> roomsInfo = gson.fromJson(rooms, groupType);

            StringBuffer roomParams = new StringBuffer();

            // Each room becomes "&room[]=" plus its adult count and then its items, comma-joined;
            // adult_count 2 with items "5" and "7" gives "&room[]=2,5,7". With no rooms stored yet
            // (a link on first use) none is sent, and the server takes one room of two adults.
            for (int i = 0; roomsInfo != null && i < roomsInfo.size(); i++) {

                GroupItem item = roomsInfo.get(i);
                roomParams.append("&room[]=" + item.adult_count);

                for (String subitem : item.items) {
                    roomParams.append("," + subitem);
                }
            }

            // The URL is API root, pathSegment, the locale and currency path, then searchType plus
            // ".json". extraFilter and extraParam follow the order value verbatim.
            urlString = String.format("%s/%s/%s/%s.json?order=%s%s%s&offset=%d&count_per_page=%d&user_id=%s&checkin=%s&checkout=%s%s",
                        AppCenter.apiRootAddress, pathSegment,
                        AppHelper.getLocaleCurrencyURLPath(getActivity()),
                        searchType, sortOrder, extraFilter, extraParam, offset, cntPerPage, AppHelper.getUserIdNotNull(getActivity()),
                        checkIn, checkOut, roomParams.toString());

                // offset moves forward as soon as the URL is built, so pageNo keeps this page's
                // start and the next call, including one from prefetchIfNeeded, continues after
                // it.
                offset += cntPerPage;


            if (searchType.equals("near")) {

                AppCenter appcnt = AppCenter.defaultCenter();

                urlString = String.format("%s&lat=%f&lng=%f", urlString, appcnt.lati, appcnt.longi);
            }
            else if (searchType.equals("near1")) {

                // The replace runs on the whole URL string and turns the "near1" segment into
                // "near".
                urlString = String.format("%s&lat=%f&lng=%f", urlString, searchLocation.latitude, searchLocation.longitude).replace("near1", "near");
            }

            if (listener != null) {
                listener.didStartLoadingWithTableIdx(tableIndex);
            }

            HttpRequest request = new HttpRequest(urlString, null, true);

            request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
                @Override
                public void didFinishConnectionWithDoc(final String doc) {

                    // A response for an earlier search is dropped before it touches any view or
                    // list.
                    if (generation != requestGeneration)
                        return;

                    if (getActivity() == null)
                        return;

                    // An empty body is dropped; the loading box and loadingMore are left as they are.
                    if (TextUtils.isEmpty(doc)) {
                        return;
                    }

                    // The list is usable again, and parsing moves to a background thread; results
                    // are handed back through runOnUiThread.
                    loadingBox.setVisibility(View.GONE);
                    listView.setEnabled(true);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                // arr_idx counts from the page's start offset, so each hotel keeps
                                // its absolute place in the server order; a page at offset 150
                                // gives 150, 151 and so on. ArrIdxComparator sorts on it.
                                int arrIdx = pageNo;

                                JSONObject jObjRoot = new JSONObject(doc);

                                String totalCountString = jObjRoot.getString("cnt");
                                totalCount = Integer.parseInt(totalCountString);

                                JSONArray dataArr = jObjRoot.getJSONArray("data");

                                final ArrayList<String> pageHotelIds = new ArrayList<String>();
                                final Set<String> pageSourceKeys = new HashSet<String>();
                                final ArrayList<JSONObject> resultHotels = new ArrayList<JSONObject>();
                                final HashMap<String, JSONObject> resultHotelsById = new HashMap<String, JSONObject>();

                                for (int i=0; i<dataArr.length(); i++) {

                                    JSONObject dataItem = dataArr.getJSONObject(i);

                                    // no price sort
                                    dataItem.put("page_no", pageNo);
                                    // Before any price is known, each hotel gets no_room 1 and
                                    // min_rate 0 for "high" order or a large fixed value for the
                                    // others. HotelUtils.setMinrateAtHotelInfo is later handed the
                                    // real minimum.
                                    double sortPrice = 1.410065408E9;
                                    if (sortOrder.equals("high")) {
                                        sortPrice = 0;
                                    }
                                    dataItem.put("arr_idx", arrIdx);
                                    dataItem.put("no_room", 1);
                                    dataItem.put("min_rate", sortPrice);

                                    if (!jObjRoot.isNull("latitude") && !jObjRoot.isNull("longitude")) {

                                        dataItem.put("region_latitude", jObjRoot.getString("latitude"));
                                        dataItem.put("region_longitude", jObjRoot.getString("longitude"));
                                    }

                                    // pageSourceKeys collects only the sources that list at least one
                                    // hotel of this page; the others have nothing to fetch.
                                    if (dataItem.has("source_table_name_key")) {

                                        JSONArray keyArr = dataItem.getJSONArray("source_table_name_key");
                                        for (int j=0; j<keyArr.length(); j++) {

                                            pageSourceKeys.add(keyArr.getString(j));
                                        }
                                    }

                                    // The description is removed from each hotel object, so it is
                                    // not carried in hotel_dict when a row opens the detail
                                    // screen.
                                    dataItem.remove("description");
                                    arrIdx++;
                                    resultHotels.add(dataItem);
                                    // If a page repeats a hotel_id, the list keeps both objects
                                    // while the map keeps the later one.
                                    resultHotelsById.put(dataItem.getString("hotel_id"), dataItem);

                                    pageHotelIds.add(""+dataItem.getString("hotel_id"));
                                }

                                final int length = dataArr.length();

                                Activity activity = getActivity();
                                // The generation is checked again because parsing ran on another
                                // thread, during which a new search may have started.
                                if (generation == requestGeneration && activity != null) {

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The parsed hotels are merged on the UI thread, so
                                            // the adapter's list only changes there.
                                            hotels.addAll(resultHotels);
                                            hotelsById.putAll(resultHotelsById);

                                            // A short page means the server has no more hotels;
                                            // for example, asking for 50 and getting 32 sets
                                            // allLoaded.
                                            if (length < count) {

                                                allLoaded = true;
                                            }
                                            if (allLoaded) {

                                                footerView.findViewById(R.id.footer_title).setVisibility(View.GONE);
                                                footerView.findViewById(R.id.footer_title1).setVisibility(View.VISIBLE);
                                            }

                                            loadingMore = false;

                                            reportedByPage.put(pageNo, 0);
                                            if (listener != null)
                                                listener.willLoadingPriceWithTableIdx(tableIndex);

                                            Iterator iter = AppCenter.defaultCenter().source_table_name_keys.keySet().iterator();

                                            // This tests the already advanced offset, so the first
                                            // page of 50 or 150 takes this branch. Each source
                                            // with hotels in the page gets its own request, and
                                            // each other source is counted at once and may trigger
                                            // a prefetch.
                                            if (offset < 200) {

                                                while (iter.hasNext()) {
                                                    String key = (String)iter.next();
                                                    if (pageSourceKeys.contains(key)) {

                                                        String[] sources = {key};
                                                        connectServerPrice(sources, pageHotelIds, pageNo,
                                                                priceFilterMin, priceFilterMax);
                                                    }
                                                    else {

                                                        int loadingCount = reportedByPage.get(pageNo) + 1;
                                                        reportedByPage.put(pageNo, loadingCount);

                                                        prefetchIfNeeded(pageNo, loadingCount);
                                                    }
                                                }
                                            }
                                            else {

                                                // Later pages split the sources into those with
                                                // hotels in the page, which are queued for requests,
                                                // and the rest, which are counted at once.
                                                ArrayList<String> pendingKeys = new ArrayList<>();
                                                int pending = 0;

                                                {
                                                    while (iter.hasNext()) {

                                                        String key = (String) iter.next();

                                                        if (pageSourceKeys.contains(key)) {
                                                            pendingKeys.add(key);
                                                        } else {
                                                            pending += 1;
                                                        }
                                                    }
                                                }

                                                // An empty page has nothing to price, so every
                                                // source is counted as reported and no price request
                                                // is sent.
                                                if (length == 0) {
                                                    pending = AppCenter.defaultCenter().source_table_name_keys.size();
                                                    pendingKeys.clear();
                                                }

                                                if (pending > 0) {

                                                    int pendingCount = reportedByPage.get(pageNo) + pending;
                                                    reportedByPage.put(pageNo, pendingCount);

                                                    // prefetchIfNeeded is called once for each new count
                                                    // value because several of its tests match one exact
                                                    // count. Example: at 3 with 4 pending, the count
                                                    // becomes 7 and it is called with 4, 5, 6 and 7.
                                                    for (int j = 0; j < pending; j++) {

                                                        prefetchIfNeeded(pageNo, pendingCount - pending + 1 + j);
                                                    }
                                                }

                                                if (pendingKeys.size() > 0) {
                                                    // Below offset 500, fixed groups of two or three
                                                    // source keys share one request, each only when all
                                                    // of its members are pending. Every key left over
                                                    // gets its own request.
                                                    if (offset < 500) {

                                                        if (pendingKeys.contains("bookingcom") && pendingKeys.contains("agoda")) {
                                                            pendingKeys.remove("bookingcom");
                                                            pendingKeys.remove("agoda");

                                                            String[] sources = {"bookingcom", "agoda"};
                                                            connectServerPrice(sources, pageHotelIds, pageNo,
                                                                    priceFilterMin, priceFilterMax);
                                                        }

                                                        if (pendingKeys.contains("hotelscom") && pendingKeys.contains("expedia")) {
                                                            pendingKeys.remove("hotelscom");
                                                            pendingKeys.remove("expedia");

                                                            String[] sources = {"hotelscom", "expedia"};
                                                            connectServerPrice(sources, pageHotelIds, pageNo,
                                                                    priceFilterMin, priceFilterMax);
                                                        }

                                                        if (pendingKeys.contains("jto") &&
                                                                pendingKeys.contains("jtb") &&
                                                                pendingKeys.contains("jalan")) {

                                                            pendingKeys.remove("jto");
                                                            pendingKeys.remove("jtb");
                                                            pendingKeys.remove("jalan");

                                                            String[] sources = {"jto", "jtb", "jalan"};
                                                            connectServerPrice(sources, pageHotelIds, pageNo,
                                                                    priceFilterMin, priceFilterMax);
                                                        }

                                                        if (pendingKeys.contains("hostelsclub") &&
                                                                pendingKeys.contains("hostelworld")) {

                                                            pendingKeys.remove("hostelsclub");
                                                            pendingKeys.remove("hostelworld");

                                                            String[] sources =  {"hostelsclub", "hostelworld"};
                                                            connectServerPrice(sources, pageHotelIds, pageNo,
                                                                    priceFilterMin, priceFilterMax);
                                                        }

                                                        for (String key : pendingKeys) {

                                                            String[] sources = {key};
                                                            connectServerPrice(sources, pageHotelIds, pageNo,
                                                                    priceFilterMin, priceFilterMax);
                                                        }
                                                    }
                                                    else {

                                                        // From offset 500, more than five keys are split
                                                        // into two requests. count is half rounded down, so
                                                        // 7 keys give a first request of 3 and a second of
                                                        // 4. Five or fewer go in one request.
                                                        if (pendingKeys.size() > 5) {

                                                            int count = (pendingKeys.size() - (pendingKeys.size() % 2)) / 2;
                                                            String[] keys1 = pendingKeys.subList(0, count).toArray(new String[count]);

                                                            String[] keys2 = pendingKeys.subList(count, pendingKeys.size()).toArray(new String[pendingKeys.size() - count]);

                                                            connectServerPrice(keys1, pageHotelIds, pageNo,
                                                                    priceFilterMin, priceFilterMax);

                                                            connectServerPrice(keys2, pageHotelIds, pageNo,
                                                                    priceFilterMin, priceFilterMax);
                                                        }
                                                        else {

                                                            String[] sources = pendingKeys.toArray(new String[pendingKeys.size()]);
                                                            connectServerPrice(sources, pageHotelIds, pageNo,
                                                                    priceFilterMin, priceFilterMax);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }

                @Override
                public void didFailedConnectionWithError(int err_code) {

                    // On a failed list request the loading box is hidden and loadingMore is
                    // cleared, so scrolling can ask again.
                    if (getActivity() == null) return;

                    loadingBox.setVisibility(View.GONE);
                    listView.setEnabled(true);
                    loadingMore = false;
                }
            });
            request.start();
        }
    }

    // Loads the next page once enough price sources of a page have reported
    void prefetchIfNeeded(final int pageNo, final int loadingCount) {

        int keysCnt = AppCenter.defaultCenter().source_table_name_keys.size();
        int margin = 3;

        if (keysCnt > 5) {
            margin = 5;

            if (keysCnt > 10) {
                if (keysCnt <= 15) {
                    margin = 10;
                }
                else if (keysCnt <= 20) {
                    margin = 15;
                }
            }
        }


        // Later pages need more sources before the next page is fetched. With 12 sources (margin
        // 10), page 0 fires at count 2 or 3, a page below offset 100 at 3, below 300 at 4, below
        // 500 at 11 or more, and beyond that only at 12.
        boolean proc = false;
        if (pageNo == 0) {

            if (loadingCount == keysCnt - margin) {
                proc = true;
            }
            else if (loadingCount == keysCnt - (margin-1)) {
                proc = true;
            }
        }
        else if (pageNo < 100) {

            if (loadingCount ==  keysCnt - (margin-1)) {
                proc = true;
            }
        }
        else if (pageNo < 300) {

            if (loadingCount ==  keysCnt - (margin-2)) {
                proc = true;
            }
        }
        else if (pageNo < 500) {

            if (loadingCount >  keysCnt - 2) {
                proc = true;
            }
        }
        else {

            if (loadingCount >  keysCnt - 1) {
                proc = true;
            }
        }


        // Only fetches while offset is within offsetLimit and more hotels remain; loadingMore is
        // set before connectServer so the scroll handler does not start a second load.
        if (offset <= offsetLimit) {

            if (proc && !allLoaded) {

                loadingMore = true;

                connectServer(true);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each price request saves this value and drops its response if it has changed.
     */
    int clearCount = 0;
    /**
     * Bumping clearCount makes price responses still in flight be ignored, and clearing
     * reportedByPage drops all page counts.
     */
    public void clearTable() {

        // hotelIds and hotelsById are left as they are, so getCount may still report rows while
        // hotels is empty until the next search clears them.
        listView.smoothScrollToPosition(0);

        hotels.clear();
        ratesByHotel.clear();
        clearCount++;

        reportedByPage.clear();

        adapter.notifyDataSetChanged();


    }
    public static class PriceComparator implements java.util.Comparator<JSONObject> {

        /**
         * Orders ascending by "price". If the first object has no numeric price, both stay 0 and
         * compare equal; if only the second lacks it, the second counts as 0.
         */
        public int compare(JSONObject o1, JSONObject o2) {

            double p1 = 0;
            double p2 = 0;

            try {
                p1 = o1.getDouble("price");
                p2 = o2.getDouble("price");
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }

            if (p1 < p2) {
                return -1;
            } else if (p1 > p2) {
                return 1;
            }
            return 0;
        }
    }


    /**
     * Asks the given sources for prices of the listed hotels of one page. Hotels already in the
     * activity's hotelRatesById cache are priced from it without a request; only the rest are
     * sent. If none remain, the sources are counted as reported at once and the list is re-sorted.
     */
    public void connectServerPrice(final String[] checkKeys, final ArrayList<String> hotelIdList, final int pageNo,
                            final int priceFilterMin, final int priceFilterMax) {

        if (getActivity() == null)
            return;

        // Puts a zero count for the page when none exists, so the get-and-add steps below always
        // find a value.
        if (!reportedByPage.containsKey(pageNo)) {
            reportedByPage.put(pageNo, 0);
        }

        StringBuffer sb = new StringBuffer();
        int hotelIdCnt = 0;

        for (String hotelId : hotelIdList) {

            // The cache lives on the host activity, so the cast requires a HotelListView host, and
            // cached rates survive across searches on this screen.
            HashMap<String, JSONArray> rates = ((HotelListView)getActivity()).hotelRatesById;
            if (rates.containsKey(hotelId)) {
                JSONArray ratesArr = rates.get(hotelId);
                ratesByHotel.put(hotelId, ratesArr);

                ArrayList<JSONObject> rateData = new ArrayList<>();

                for (int j=0; j<ratesArr.length(); j++) {

                    try {
                        JSONObject rateDataJSON = ratesArr.getJSONObject(j);

                        rateData.add(rateDataJSON);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // Same lowest-price rule as getView: negative prices are skipped and the first
                // non-negative one seeds the minimum.
                double minPrice = 0;
                for (JSONObject item : rateData) {
                    try {
                        double price = item.getDouble("price");
                        if (price < 0) {
                            continue;
                        }
                        if (minPrice == 0) {
                            minPrice = price;
                        }
                        if (price < minPrice) {
                            minPrice = price;
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // Only a positive minimum marks the hotel as priced and writes its min_rate, which
                // makes it count toward the rows shown.
                if (minPrice > 0) {
                    HotelUtils.setMinrateAtHotelInfo(sortOrder, hotels, hotelId, minPrice, false);
                    hotelIds.add(hotelId);
                }
            }
            else {
                sb.append("&hotel_id[]=" + hotelId);
                hotelIdCnt += 1;
            }
        }

        if (hotelIds.size() > 0) {

            loadingBox.setVisibility(View.GONE);
        }

        // Every hotel came from the cache, so all of checkKeys count as reported now and
        // prefetchIfNeeded sees each new count in turn.
        if (hotelIdCnt == 0) {

            int loadingCount = reportedByPage.get(pageNo) + checkKeys.length;
            reportedByPage.put(pageNo, loadingCount);

            for (int i = 0; i < checkKeys.length; i++) {

                prefetchIfNeeded(pageNo, loadingCount - checkKeys.length + 1 + i);
            }

            check_rate_status();

            ((TextView)footerView.findViewById(R.id.footer_title1)).setText(String.format("%s %d%s, %s %d%s",
                    getString(R.string.list_total), totalCount, getString(R.string.count),
                    getString(R.string.list_selling), hotelIds.size(), getString(R.string.count)));

            // "low" sorts by min_rate; "high" sorts the same way and reverses. The other named
            // orders sort by arr_idx and then by no_room; Collections.sort is stable, so hotels
            // with equal no_room keep server order. Any other order is left as it is.
            switch (sortOrder) {
                case "low": {
                    Collections.sort(hotels, new HotelUtils.MinRateComparator());
                    break;
                }
                case "high": {
                    Collections.sort(hotels, new HotelUtils.MinRateComparator());
                    Collections.reverse(hotels);
                    break;
                }
                case "score":
                case "star":
                case "distance":
                case "rate": {
                    Collections.sort(hotels, new HotelUtils.ArrIdxComparator());
                    Collections.sort(hotels, new HotelUtils.NoRoomComparator());
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
        else {

            // Saved so a response or failure for an earlier search is ignored.
            final int generation = requestGeneration;

            String urlString = "";

            SharedPreferences pref = getActivity().getSharedPreferences("cache", Activity.MODE_MULTI_PROCESS);
            String rooms = pref.getString("rooms_info", "");
            Type groupType = new TypeToken<List<GroupItem>>() {
            }.getType();
            List<GroupItem> roomsInfo = gson.fromJson(rooms, groupType);
            StringBuffer roomParams = new StringBuffer();

            for (int i = 0; roomsInfo != null && i < roomsInfo.size(); i++) {

                GroupItem item = roomsInfo.get(i);
                roomParams.append("&room[]=" + item.adult_count);

                for (String subitem : item.items) {
                    roomParams.append("," + subitem);
                }
            }

            StringBuffer keysStr = new StringBuffer();

            for (String key : checkKeys) {
                keysStr.append("&source[]=" + key);
            }


            // The search dates are re-read through AppHelper in yyyyMMdd form and sent as
            // yyyy-MM-dd. A date that fails to parse is logged and sent empty.
            SimpleDateFormat storedDateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            HashMap<String, String> paramsDict = AppHelper.getSearchingInfo(getActivity());

            String checkIn = paramsDict.get("checkin");
            String checkOut = paramsDict.get("checkout");

            Date fromDate;

            String fromDateString = "";
            String toDateString = "";

            try {
                fromDate = storedDateFormat.parse(checkIn);
                fromDateString = newDateFormat.format(fromDate);

                fromDate = storedDateFormat.parse(checkOut);
                toDateString = newDateFormat.format(fromDate);
            }
            catch (ParseException ex) {
                ex.printStackTrace();
            }

            String params = String.format("&checkin=%s&checkout=%s%s%s&locale=%s&currency=%s&only_min=1",
                    fromDateString, toDateString, roomParams.toString(), keysStr.toString(), AppHelper.getLocale(getActivity()),
                    AppHelper.getCurrency(getActivity()));

            sb.append(params);

                // The query starts with the uncached hotel ids, followed by dates, rooms, sources,
                // locale and currency.
                urlString = String.format("%s/data/block_availability?%s", AppCenter.rateRootAddress, sb.toString());

            final int clear = clearCount;
            HttpRequest request = new HttpRequest(urlString, null, true);

            request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
                @Override
                public void didFinishConnectionWithDoc(final String doc) {
                    if (generation != requestGeneration)
                        return;

                    if (getActivity() == null)
                        return;

                    if (TextUtils.isEmpty(doc)) {
                        return;
                    }
                    // A response that arrives after clearTable is dropped, so it cannot refill the
                    // emptied table.
                    if (clear != clearCount) {
                        return;
                    }

                    // All of checkKeys count as answered. isPrice is true only when this response
                    // brings the page's count to the full number of sources.
                    int loadingCount = reportedByPage.get(pageNo) + checkKeys.length;
                    reportedByPage.put(pageNo, loadingCount);

                    boolean isPrice = AppCenter.defaultCenter().source_table_name_keys.size() == loadingCount;

                    // HotelUtils.rateProcess parses the response into ratesByHotel, hotelIds and
                    // hotels, and the completion callback's view work is posted to the UI thread.
                    HotelUtils.rateProcess(sortOrder, doc, ratesByHotel, hotelIds, hotels, hotelIdList, isPrice, priceFilterMin, priceFilterMax, new MemberCallbacks.HotelPriceCallback() {

                        @Override
                        public void didFinishProcessWithNoPriceHotelIds() {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (hotelIds.size() > 0) {

                                        loadingBox.setVisibility(View.GONE);
                                    }

                                    // This reads the count already raised above, so the loop
                                    // passes the values this response added, in order.
                                    int loadingCount = reportedByPage.get(pageNo);

                                    for (int i = 0; i < checkKeys.length; i++) {

                                        prefetchIfNeeded(pageNo, loadingCount - checkKeys.length + 1 + i);
                                    }

                                    check_rate_status();

                                    // Once the page has all sources counted, each of its hotels'
                                    // rates is copied into the activity cache, so later price
                                    // requests for those ids skip the network. The priced ones are
                                    // sent as markers.
                                    if (loadingCount == AppCenter.defaultCenter().source_table_name_keys.size()) {

                                        HashMap<String, JSONArray> rates = ((HotelListView)getActivity()).hotelRatesById;
                                        ArrayList<JSONObject> addedHotels = new ArrayList<>();

                                        for (String hotelId : hotelIdList) {

                                            rates.put(hotelId, ratesByHotel.get(hotelId));

                                            if (hotelIds.contains(hotelId)) {
                                                addedHotels.add(hotelsById.get(hotelId));
                                            }
                                        }
                                        if (listener != null)
                                            listener.addMarker(addedHotels, false);
                                    }

                                    ((TextView)footerView.findViewById(R.id.footer_title1)).setText(String.format("%s %d%s, %s %d%s",
                                            getString(R.string.list_total), totalCount, getString(R.string.count),
                                            getString(R.string.list_selling), hotelIds.size(), getString(R.string.count)));

                                    adapter.notifyDataSetChanged();

                                    if (hotelIds.size() > 0) {

                                        if (allLoaded) {

                                            footerView.findViewById(R.id.footer_title).setVisibility(View.GONE);
                                            footerView.findViewById(R.id.footer_title1).setVisibility(View.VISIBLE);
                                        }
                                        else {

                                            footerView.findViewById(R.id.footer_title).setVisibility(View.VISIBLE);
                                            footerView.findViewById(R.id.footer_title1).setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void didFailedConnectionWithError(int err_code) {

                    if (getActivity() == null)
                        return;

                    if (generation != requestGeneration)
                        return;

                    // Error code 0 resends the same request while retryCount, shared by the whole
                    // search, stays under 30. Any other code, or hitting the limit, counts the
                    // sources as reported so the page can still complete.
                    if (err_code == 0) {

                        retryCount++;
                    }

                    if (err_code == 0 &&
                            retryCount < 30) {

                        connectServerPrice(checkKeys, hotelIdList, pageNo,
                                priceFilterMin, priceFilterMax);
                    }
                    else {

                        int loadingCount = reportedByPage.get(pageNo) + checkKeys.length;
                        reportedByPage.put(pageNo, loadingCount);

                        for (int i = 0; i < checkKeys.length; i++) {

                            prefetchIfNeeded(pageNo, loadingCount - checkKeys.length + 1 + i);
                        }
                    }
                    // Any price failure lowers offsetLimit to 200, so prefetchIfNeeded stops
                    // fetching pages once offset passes 200.
                    if (offsetLimit > 30) {

                        offsetLimit = 200;
                    }
                }
            });
            request.start_ssl();
        }
    }

    /**
     * check_rate_status calls this when every page is fully counted and allLoaded is set. For
     * table 0 it tags each unpriced hotel in hotels with noroom_marker "1", then sends a copy of
     * noRoomHotels as the final marker batch.
     */
    void updateFooter() {

        if (listener != null)
            listener.didFinishLoadPriceWithTableIdx(tableIndex);

        if (tableIndex == 0) {

            ArrayList<JSONObject> noHotels = new ArrayList<JSONObject>(noRoomHotels);

            try {
                for (JSONObject hotel : hotels) {

                    if (!hotelIds.contains(hotel.getString("hotel_id"))) {
                        hotel.put("noroom_marker", "1");
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            if (listener != null)
                listener.addMarker(noHotels, true);
        }

        // With at least one priced hotel, the footer shows the totals line once all pages are
        // fetched and the loading line otherwise.
        if (hotelIds.size() > 0) {

            if (allLoaded) {

                footerView.findViewById(R.id.footer_title).setVisibility(View.GONE);
                footerView.findViewById(R.id.footer_title1).setVisibility(View.VISIBLE);
            }
            else {

                footerView.findViewById(R.id.footer_title).setVisibility(View.VISIBLE);
                footerView.findViewById(R.id.footer_title1).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sums every page's count and treats loading as done when the sum equals pages times sources.
     * Example: 2 pages with 8 sources and counts 8 and 5 give 13 against 16, so not done. An empty
     * map gives 0 against 0, so done.
     */
    public void check_rate_status() {

        // The view hierarchy is not ready yet. Stop refreshing UI.
        if (view == null)
            return;

        boolean loadDone;

        int loadingCount = 0;
        for (int loadingValue : reportedByPage.values()) {
            loadingCount += loadingValue;
        }

        if (loadingCount == reportedByPage.size() * AppCenter.defaultCenter().source_table_name_keys.size()) {

            loadDone = true;

            if (allLoaded) {
                updateFooter();
            }
        }
        else {
            loadDone = false;
        }

        // Table 0 reports the hotel count whenever the priced set has grown, and once more at the
        // end even if it has not.
        if (tableIndex == 0 && lastHotelCount < hotelIds.size()) {

            lastHotelCount = hotelIds.size();
            if (listener != null)
                listener.setHotelCount(hotelIds, hotelsById, tableIndex, loadDone && allLoaded);
        }
        else if (tableIndex == 0 && loadDone && allLoaded) {

            listener.setHotelCount(hotelIds, hotelsById, tableIndex, loadDone && allLoaded);
        }


        // When done, the listener is told prices finished and the rows are redrawn, so cells
        // waiting for the last source switch to noprice.
        if (loadDone) {

            if (listener != null)
                listener.didFinishLoadPriceWithTableIdx(tableIndex);

            adapter.notifyDataSetChanged();
        }
    }

}
