/*
 * Shows the signed-in user's favourite hotels as a list, with the lowest current price found for
 * each one. onCreate builds the header labels and list through initViews. onResume then calls
 * connectServer, which downloads the favourites into likedHotels and starts one price request per
 * source through connectServerPrice. Each price reply merges into hotelPrices and increments
 * pricesLoaded. HotelListAdapter, an inner class, reads these shared fields on every redraw to
 * pick the cheapest source per hotel, breaking ties by disp_order. It shows the no-price text only
 * once every source has reported.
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
import com.evratro.util.HotelUtils;
import com.evratro.util.HttpRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLikedHotels extends BaseActivity implements View.OnClickListener {
    ListView myviewHotelListView;
    HotelListAdapter adapter;
    /**
     * The adapter is given this same list instance, so clearing or filling it and then calling
     * notifyDataSetChanged is what updates the screen. Its order also maps list positions to
     * hotels for item clicks.
     */
    ArrayList<JSONObject> likedHotels = new ArrayList<JSONObject>();

    /**
     * Keyed by hotel_id. Each source reply adds at most one price object per hotel. An empty array
     * means a source answered without a price for that hotel, while a missing key means no reply
     * has covered it yet.
     */
    HashMap<String, JSONArray> hotelPrices = new HashMap<String, JSONArray>();
    /**
     * rooms, adults and children are filled by initViews and later sent in every price query, so
     * initViews must run before connectServerPrice.
     */
    String rooms = null;
    String adults = null;
    String children = null;
    /**
     * Counts the source requests that have reported back, whether they failed or succeeded.
     * getView compares it with the number of sources to choose between a blank price and the
     * no-price text.
     */
    int pricesLoaded = 0;

    /*
        Make List Views
     */
    void initViews() {

        // The map is read for the keys rooms, adults, children, checkin and checkout.
        HashMap<String, String> searchInfo = AppHelper.getSearchingInfo(this);
        rooms = searchInfo.get("rooms");
        adults = searchInfo.get("adults");
        children = searchInfo.get("children");
        final TextView roomtext = (TextView) findViewById(R.id.hotellistview_nav_rooms);
        // Each resource label is placed directly before its value, with no space added by the
        // format string, and the three pairs are separated by a comma and a space.
        final String roomString = String.format("%s%s, %s%s, %s%s",getString(R.string.rooms), rooms, getString(R.string.adults),adults, getString(R.string.children), children);
        roomtext.setText(roomString);
        roomtext.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));

        try {
            // Stored dates are eight digits in year, month, day order. They are re-rendered in the
            // localized pattern from the dateformat2 resource.
            SimpleDateFormat storedFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat displayFormat = new SimpleDateFormat(getString(R.string.dateformat2));
            String checkin = searchInfo.get("checkin");
            String checkout = searchInfo.get("checkout");
            Date chkin = storedFormat.parse(checkin);
            Date chkout = storedFormat.parse(checkout);
            String chkin_str = displayFormat.format(chkin);
            String chkout_str = displayFormat.format(chkout);
            final TextView scheduleText = (TextView) findViewById(R.id.hotellistview_nav_schedule);
            scheduleText.setText(String.format("%s - %s", chkin_str, chkout_str));
            scheduleText.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));

        } catch (ParseException e1) {
            // A parse failure only leaves the schedule label unset; the rest of the setup still
            // runs.
            e1.printStackTrace();
        }

        myviewHotelListView = (ListView) findViewById(R.id.mainview_hotellist_listview);
        myviewHotelListView.setSelector(R.drawable.selector_suggest_item);

        // The divider is 10 density-independent units; for example, a dpi factor of 2.0 gives 20
        // pixels, with the cast dropping any fraction.
        float dpi = AppCenter.defaultCenter().dpi;
        myviewHotelListView.setDividerHeight((int) (10 * dpi));
        // The adapter shares likedHotels by reference rather than copying it.
        adapter = new HotelListAdapter(this, likedHotels);
        myviewHotelListView.setAdapter(adapter);
        myviewHotelListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        myviewHotelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // The list has no header rows, so the clicked index is also the index into
                // likedHotels.
                JSONObject dict = likedHotels.get(index);

                showHotelDetailWithDict(dict);
            }
        });
    }


    /**
     * Runs on every onResume, so the favourites and prices are fetched again each time the screen
     * comes back into view.
     */
    public void connectServer() {

        // Emptying the list first removes old rows while the new request is in flight.
        likedHotels.clear();
        adapter.notifyDataSetChanged();
        // The user id is sent as a form-style body to the favourites endpoint, whose path includes
        // the locale and currency segment.
        String post_method_param = "user_id=" + AppHelper.getUserId(this);
        HttpRequest request = new HttpRequest(AppCenter.apiRootAddress + "/member/" +  AppHelper.getLocaleCurrencyURLPath(this) + "/get_favorite", post_method_param, true);
        request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {

            @Override
            public void didFailedConnectionWithError(int errorCode) {
                ((RelativeLayout) findViewById(R.id.myviewhotels_loadingView)).setVisibility(View.GONE);
            }

            @Override
            public void didFinishConnectionWithDoc(String doc) {

                // An empty reply adds no rows and starts no price requests, but still falls
                // through to hide the loading overlay.
                if (TextUtils.isEmpty(doc) == false) {

                    try {
                        // The reply must be a JSON array of hotel objects; the whole array fails
                        // if the text is not one.
                        JSONArray dicHotels = new JSONArray(doc);


                        ArrayList<String> hotelIds = new ArrayList<String>();

                        for (int i = 0; i < dicHotels.length(); i++) {


                            JSONObject dic = dicHotels.getJSONObject(i);

                            // The hotel is added before its id is read, so a hotel without
                            // hotel_id still appears. It is left out of the price queries,
                            // however.
                            likedHotels.add(dic);
                            try {
                                String hotelId = dic.getString("hotel_id");
                                hotelIds.add(hotelId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        adapter.notifyDataSetChanged();

                        // Starts one price request for each configured source. The counter is
                        // reset before they are fired, so completions from this round are counted
                        // from zero.
                        Iterator<String> it = AppCenter.defaultCenter().source_table_name_keys.keySet().iterator();
                        pricesLoaded = 0;
                        while (it.hasNext()) {
                            String source_table_name_key = it.next();
                            connectServerPrice(source_table_name_key, hotelIds);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                ((RelativeLayout) findViewById(R.id.myviewhotels_loadingView)).setVisibility(View.GONE);
            }
        });

        request.start();

    }


    /**
     * As an inner class, the adapter reads the activity's hotelPrices and pricesLoaded directly on
     * each getView call.
     */
    public class HotelListAdapter extends BaseAdapter {
        Activity activity = null;
        LayoutInflater inflater = null;
        ArrayList<JSONObject> hotels = null;
        ViewHolder holder;

        public HotelListAdapter(Activity paramActivity,
                                ArrayList<JSONObject> paramStuff) {
            activity = paramActivity;
            // The inflater comes from the enclosing activity's getSystemService, not from
            // paramActivity.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            hotels = paramStuff;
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
            // The id is just the position, matching how item clicks index likedHotels.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            boolean bNeedInit;

            // A recycled row is reused only when its tag holds a ViewHolder; otherwise a fresh row
            // is inflated and its views are looked up once.
            if (view == null) bNeedInit = true;
            else if (view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
                bNeedInit = false;
            } else {
                bNeedInit = true;
            }

            if (bNeedInit) {

                holder = new ViewHolder();
                view = inflater.inflate(R.layout.listcell_hotellist, parent, false);
                holder.priceBox = (RelativeLayout) view.findViewById(R.id.listcell_hotellist_price_box);
                holder.body = (RelativeLayout) view.findViewById(R.id.listcell_hotellist_body);
                holder.logo = (ImageView) view.findViewById(R.id.listcell_hotellist_logo);
                holder.star1 = (ImageView) view.findViewById(R.id.listcell_hotellist_star1);
                holder.star2 = (ImageView) view.findViewById(R.id.listcell_hotellist_star2);
                holder.star3 = (ImageView) view.findViewById(R.id.listcell_hotellist_star3);
                holder.star4 = (ImageView) view.findViewById(R.id.listcell_hotellist_star4);
                holder.star5 = (ImageView) view.findViewById(R.id.listcell_hotellist_star5);
                holder.review1 = (ImageView) view.findViewById(R.id.listcell_hotellist_review1);
                holder.review2 = (ImageView) view.findViewById(R.id.listcell_hotellist_review2);
                holder.review3 = (ImageView) view.findViewById(R.id.listcell_hotellist_review3);
                holder.review4 = (ImageView) view.findViewById(R.id.listcell_hotellist_review4);
                holder.review5 = (ImageView) view.findViewById(R.id.listcell_hotellist_review5);
                holder.reviewText = (TextView) view.findViewById(R.id.listcell_hotellist_review);
                holder.distanceText = (TextView) view.findViewById(R.id.listcell_hotellist_distance);
                holder.nameText = (TextView) view.findViewById(R.id.listcell_hotellist_name);
                holder.priceText = (TextView) view.findViewById(R.id.listcell_hotellist_price);
                holder.lowestOtaText = (TextView) view.findViewById(R.id.listcell_hotellist_lowest_ota);


                // The font is loaded from assets each time a new row is inflated, not for recycled
                // rows.
                Typeface typeFt = Typeface.createFromAsset(activity.getAssets(), "Montserrat-Regular.ttf");

                // Fonts
                holder.reviewText.setTypeface(typeFt);
                holder.distanceText.setTypeface(typeFt);
                holder.distanceText.setTypeface(typeFt);
                holder.nameText.setTypeface(typeFt);
                holder.priceText.setTypeface(typeFt);
                holder.lowestOtaText.setTypeface(typeFt);


                view.setTag(holder);
            }

            // Guards a position past the end of the list by hiding the stars, review icons and
            // body instead of reading a missing entry.
            if (hotels.size() <= position) {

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

            } else {

                holder.body.setVisibility(View.VISIBLE);

                JSONObject dict = hotels.get(position);

                // These defaults remain when a key is missing, because a JSONException stops the
                // reads that follow it. A missing hotel_id leaves the id empty, so no price entry matches.
                String hotelId ="";
                String hotelName = "--";
                String address = "--";
                String thumbnail = "--";


                float starRating =0.0f;
                float reviewRating = 0.0f;
                try {
                    // optString gives an empty string and optDouble gives 0 when these keys are
                    // absent, so neither can throw.
                    hotelId = dict.optString("hotel_id");
                    reviewRating = (float) dict.optDouble("hotel_rating", 0);

                    // The thumbnail keeps its "--" default when the value is JSON null. The
                    // bundled no-image branch below is taken only for an empty string.
                    if (!dict.isNull("thumbnail")) {
                        thumbnail = dict.getString("thumbnail");
                    }

                    // getString throws when name or address is absent, which also skips the
                    // star_rating read.
                    hotelName = dict.getString("name");
                    address = dict.getString("address");
                    starRating = (float) dict.optDouble("star_rating", 0);

                } catch (JSONException e2) {
                    e2.printStackTrace();
                }


                Picasso picasso = Picasso.with(MyLikedHotels.this);
                picasso.setLoggingEnabled(true);



                if (thumbnail.isEmpty()) {
                    // The bundled image is resized to 250 by 300 pixels and given corners of
                    // radius 15 with no margin.
                    picasso.load(R.drawable.list_noimage).resize(250, 300).transform(new RoundedCornersTransformation(15, 0)).into(holder.logo);
                } else {
                    picasso.load(thumbnail).placeholder(R.drawable.list_noimage).fit().centerCrop().transform(new RoundedCornersTransformation(15, 0)).into(holder.logo);
                }

                holder.nameText.setText(hotelName);

                // The cast truncates, so 8.7 shows as 8. Any rating below 1 becomes 0 and leaves
                // the review text blank.
                int reviewScore = (int) reviewRating;

                if (reviewScore ==0) {
                    holder.reviewText.setText("");
                } else {
                    holder.reviewText.setText(String.format("%d", reviewScore));
                }

                // The five star views and five review views are passed in display order, with the
                // raw float ratings.
                HotelUtils.star_rating(new ImageView[]{holder.star1, holder.star2, holder.star3, holder.star4, holder.star5}, starRating);
                HotelUtils.review_rating(new ImageView[]{holder.review1, holder.review2, holder.review3, holder.review4, holder.review5}, reviewRating);


                // Null until some source reply has covered this id; it is also null when hotelId
                // is empty.
                JSONArray hotelPrice = hotelPrices.get(hotelId);


                // Hidden by default and shown below only when the cheapest source has no web
                // banner.
                holder.lowestOtaText.setVisibility(View.INVISIBLE);

                // Get the lowest price
                if (hotelPrice != null) {

                    int sourceCount = AppCenter.defaultCenter().source_table_name_keys.size();

                    if (sourceCount == pricesLoaded) {


                    }

                    ArrayList<JSONObject> prices = new ArrayList<JSONObject>();

                    // Copies the JSON array into a list so it can be sorted; entries that are not
                    // objects are skipped.
                    for (int i = 0; i < hotelPrice.length(); ++i) {

                        try {
                            JSONObject priceDict = hotelPrice.getJSONObject(i);
                            prices.add(priceDict);
                        } catch (JSONException e1) {
                            e1.printStackTrace();

                        }

                    }

                    if (prices.size() > 0) {

                        // The comparator comes from MyViewdHotels.
                        Collections.sort(prices, new MyViewdHotels.PriceComparator());

                        // A lowestPrice of 0.0 doubles as "nothing chosen yet", so a price of
                        // exactly 0 never wins. For example, A at 120 with disp_order 2, B at 100
                        // with order 3 and C at 100 with order 1 end with C at 100.
                        double lowestPrice = 0.0;
                        String lowestOTA = "";

                        for (JSONObject dic : prices) {
                            try {
                                double price = dic.getDouble("price");

                                if (price < 0.0) {
                                    // Negative prices are skipped entirely.
                                    continue;
                                }

                                try {
                                    // The first usable price seeds the choice. On that same pass
                                    // the equal-price branch compares the source with itself and
                                    // changes nothing.
                                    if (lowestPrice == 0.0) {
                                        lowestOTA = dic.getString("source_table_name_key");
                                        lowestPrice = price;
                                    }
                                    if (price < lowestPrice) {
                                        lowestOTA = dic.getString("source_table_name_key");
                                        lowestPrice = price;
                                    } else if (price == lowestPrice) {
                                        String key = dic.getString("source_table_name_key");
                                        // Ties go to the source with the smaller disp_order,
                                        // parsed from the strings in the source table.
                                        int lowestDispOrder = Integer.parseInt(AppCenter.defaultCenter().source_table_name_keys.get(lowestOTA).get("disp_order"));
                                        int dispOrder = Integer.parseInt(AppCenter.defaultCenter().source_table_name_keys.get(key).get("disp_order"));


                                        if (dispOrder < lowestDispOrder) {
                                            lowestOTA = dic.getString("source_table_name_key");
                                            lowestPrice = price;
                                        }
                                    }

                                } catch (NumberFormatException e) {
                                    // If this inner step fails, the current price is still taken
                                    // as lowestPrice, while lowestOTA keeps its earlier value.
                                    e.printStackTrace();
                                    lowestPrice = price;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    lowestPrice = price;
                                }

                            } catch (NumberFormatException e1) {
                                // An entry whose price is missing or not numeric is skipped.
                                e1.printStackTrace();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }

                        // A price is shown only when a positive one was chosen.
                        if (lowestPrice > 0.0) {

                            String currencyFormattedPrice = AppHelper.getPriceFormatWithPrice(MyLikedHotels.this, lowestPrice);

                            holder.priceText.setText(currencyFormattedPrice);

                            // The source's banner_img is used, falling back to large_banner_img
                            // when it is empty.
                            String banner_img = AppCenter.defaultCenter().source_table_name_keys.get(lowestOTA).get("banner_img");

                            if (banner_img.length() == 0) {
                                banner_img = AppCenter.defaultCenter().source_table_name_keys.get(lowestOTA).get("large_banner_img");
                            }

                            // When the banner is not an http URL, the source's English site name
                            // is shown as text instead.
                            if (!banner_img.startsWith("http")) {
                                String siteName = AppCenter.defaultCenter().source_table_name_keys.get(lowestOTA).get("site_name_en");
                                holder.lowestOtaText.setText(siteName);
                                holder.lowestOtaText.setVisibility(View.VISIBLE);
                            }

                        } else {

                            if (sourceCount == pricesLoaded) {
                                // The no-price text appears only after every source has reported.
                                // Until then the price stays blank so a later reply can still fill
                                // it.
                                holder.priceText.setText(MyLikedHotels.this.getResources().getString(R.string.noprice));

                            } else {
                                holder.priceText.setText("");
                            }

                        }

                    } else {

                        if (sourceCount == pricesLoaded) {
                            holder.priceText.setText(MyLikedHotels.this.getResources().getString(R.string.noprice));

                        } else {

                            holder.priceText.setText("");
                        }
                    }

                } else {
                    // No source has covered this hotel yet, so both price labels are cleared for
                    // the recycled row.
                    holder.priceText.setText("");
                    holder.lowestOtaText.setText("");
                }

                holder.distanceText.setVisibility(View.VISIBLE);
                // The distance label is used to display the hotel's address.
                holder.distanceText.setText(address);

            }

            return view;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        public class ViewHolder {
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
            TextView reviewText;
            TextView nameText;
            TextView priceText;
            TextView distanceText;
            TextView lowestOtaText;

            RelativeLayout priceBox;
            RelativeLayout body;
        }
    }


    /*
        Requests the lowest prices of the given hotels from one source
     */
    public void connectServerPrice(String source_table_name_key, ArrayList<String> hotelCodes) {
        // Builds the query by repeating hotel_id[] once per id; for example, ids 11 and 12 give
        // "&hotel_id[]=11&hotel_id[]=12", followed by the rate parameters.
        StringBuffer params = new StringBuffer();

        for (String code : hotelCodes) {

            String hotelCodeString = "&hotel_id[]=" + code;
            params.append(hotelCodeString);
        }

        // Each request names exactly one source and sets only_min=1, alongside the rooms info,
        // party sizes, locale and currency.
        String rateParam = String.format("%s&rooms=%s&heads=%s&children=%s&source[]="+source_table_name_key+"&locale=%s&currency=%s&only_min=1",
                AppHelper.get_param_from_rooms_info(this, false), rooms, adults, children, AppHelper.getLocale(this), AppHelper.getCurrency(this));


        params.append(rateParam);

        String requestURL = String.format("%s/data/foreign_capital_allplan_world?%s", AppCenter.rateRootAddress, params.toString());

        // No body is passed; all parameters travel in the URL.
        HttpRequest request = new HttpRequest(requestURL, null, true);

        request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {

            @Override
            public void didFailedConnectionWithError(int errorCode) {
                // A failed source still counts as reported, so the no-price state can be reached.
                pricesLoaded += 1;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void didFinishConnectionWithDoc(String doc) {

                if (TextUtils.isEmpty(doc) == false) {
                    try {
                        // The reply is an object keyed by hotel id, each holding an array of
                        // prices. Only its first element is kept, so one source adds at most one
                        // entry per hotel.
                        JSONObject dic = new JSONObject(doc);

                        Iterator<String> it = dic.keys();

                        while (it.hasNext()) {
                            String key = it.next();
                            JSONArray ar = dic.getJSONArray(key);

                            if (ar.length() > 0) {

                                // The first source to answer for a hotel creates its array, and
                                // later sources append to it.
                                if (hotelPrices.containsKey(key) == false) {
                                    ArrayList<JSONObject> als = new ArrayList<JSONObject>();
                                    als.add(ar.getJSONObject(0));
                                    JSONArray array = new JSONArray(als);
                                    hotelPrices.put(key, array);
                                } else {
                                    hotelPrices.get(key).put(ar.getJSONObject(0));
                                }
                            }

                        }

                        // Ids the reply omitted get an empty array, so getView sees a non-null
                        // entry and can show the no-price text once all sources are done.
                        Iterator<String> itCode = hotelCodes.iterator();
                        while (itCode.hasNext()) {
                            String code = itCode.next();
                            if (hotelPrices.containsKey(code) == false) {
                                hotelPrices.put(code, new JSONArray());
                            }
                        }

                        // The count rises only after the merge, so the redraw that follows sees
                        // the new prices.
                        pricesLoaded += 1;
                        adapter.notifyDataSetChanged();


                    } catch (JSONException e) {
                        // A malformed reply is not counted, so pricesLoaded stays below the source
                        // count and affected rows keep a blank price.
                        e.printStackTrace();

                    }
                } else {
                    // An empty reply counts as a reported source with no prices.
                    pricesLoaded += 1;
                    adapter.notifyDataSetChanged();
                }
            }

        });


        request.start_ssl();

    }


    @Override
    public void onBackPressed() {
        // Finishes first, then applies the pop animation pair for the closing transition.
        finish();
        overridePendingTransition(R.anim.popedview, R.anim.popview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myviewdhotel);


        // ANALYTICS
        Tracker tracker = AppCenter.getTracker(this);
        // Records a screen view under a fixed name and turns on exception reporting for this
        // tracker.
        tracker.setScreenName("mylikedhotels_view");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.enableExceptionReporting(true);

        TextView titleView = ((TextView) (this.findViewById(R.id.faq_nav_title)));
        titleView.setText(R.string.liked_hotels);
        titleView.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));

        // Must run here, before onResume calls connectServer, which relies on the adapter and the
        // room fields set up by initViews.
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reloads both the favourites and their prices.
        connectServer();

    }

    @Override
    public void onClick(View paramView) {

    }

    public void showHotelDetailWithDict(JSONObject dict) {
        // Passes the hotel id, name, the full JSON object as text, and the current check-in and
        // guest parameters.
        Intent intent = new Intent(this, HotelDetail.class);
        try {
            intent.putExtra("hotel_id", dict.getString("hotel_id"));
            intent.putExtra("hotel_name", dict.getString("name"));
            intent.putExtra("hotel_dict", dict.toString());
            intent.putExtra("rate_param", AppHelper.get_param_Chekin_Chekout_Root_Head_Children(this, false));
        } catch (JSONException e) {
            // If name is missing, hotel_id is already set but the remaining extras are skipped,
            // and the detail screen still opens.
            e.printStackTrace();
        }
        startActivity(intent);
        overridePendingTransition(R.anim.pushview, R.anim.pushedview);
    }




}
