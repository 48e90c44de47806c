/*
 * Shows one hotel's room rates in a list inside a scroll-tab page, fetching the rates per source
 * from the rate server. onCreateView builds the navigator header and the list, then calls
 * connectServer, either at once or after AppHelper.getMainInfo succeeds. connectServer clears the
 * three rate lists and starts one getPriceListFromOTA request per source key. Each response adds
 * rows to allRates, lowestRates and displayedRates, then reports to didFinishGettingPrice, which
 * compares finished requests with pendingRequests, re-sorts the lists and refreshes the adapter.
 * The lowest-price checkbox switches displayedRates between lowestRates and allRates, and onResume
 * reloads everything when the saved search conditions differ from the ones held.
 */
package com.evratro.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.CalendarView;
import com.evratro.ConditionView;
import com.evratro.member.MemberCallbacks;
import com.evratro.model.GroupItem;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scrolltab.holder.ScrollTabHolderFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateFragment extends ScrollTabHolderFragment
{
    public static final String TAG = RateFragment.class.getSimpleName();    // Class name for log
    
    View rootView;
    
    RelativeLayout conditionLayout, buttonLayout;
    RelativeLayout headerLayout;
    View headerView;
    TextView noPriceView;
    
    /**
     * Bound to displayedRates in setupListView; its ota_complete_cnt is raised once per finished
     * request in didFinishGettingPrice.
     */
    HotelDetailRoomAdapter adapter;
    
    /**
     * Every rate with a price above zero from all sources, each tagged with its source's
     * disp_order.
     */
    ArrayList<JSONObject> allRates = new ArrayList<JSONObject>();
    /**
     * The first entry of each source's response array, whatever its price, so at most one row per
     * source.
     */
    ArrayList<JSONObject> lowestRates = new ArrayList<JSONObject>();
    /**
     * The exact list object handed to the adapter, so it is refilled in place with clear/addAll
     * and never reassigned; reassigning it would leave the adapter showing the old list.
     */
    ArrayList<JSONObject> displayedRates = new ArrayList<JSONObject>();
    
    /**
     * Raised before each request starts; didFinishGettingPrice treats the load as done only when
     * adapter.ota_complete_cnt reaches this value.
     */
    int pendingRequests = 0;
    
    // navigator
    String roomsCount = null;
    /**
     * These hold the search values the navigator currently shows; onResume compares fresh values
     * against them to decide whether to reload.
     */
    String adultsCount = null;
    String childrenCount = null;
    String checkinText = null;
    String checkoutText = null;
    /**
     * Rebuilt in onResume when the search changes and copied into the activity intent, where the
     * item click listener reads "rate_param".
     */
    String rateParam = null;
    
    Date checkinDate, checkoutDate;
    /**
     * Parses the eight-digit year-month-day strings that AppHelper.getSearchingInfo returns for
     * checkin and checkout.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    
    /**
     * Stores the page index under "position"; onCreateView reads it back into pagePosition, which
     * the scroll listener passes on to scrollTabHolder.
     */
    public static Fragment newInstance(int id)
    {
        RateFragment instance = new RateFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", id);
        instance.setArguments(bundle);
        return instance;
    }
    
    /**
     * Logs an analytics event and opens CalendarView with request code 100; onActivityResult then
     * opens ConditionView when that code comes back.
     */
    private void openCalendar()
    {
        AppCenter.getTracker(getContext()).send(new HitBuilders.EventBuilder()
                .setCategory("UI_ACTION")
                .setAction("BUTTON_PRESS")
                .setLabel(String.format("hotellist - navi bar click")).build());
        
        Intent intent = new Intent(getActivity(), CalendarView.class);
        startActivityForResult(intent, 100);
        getActivity().overridePendingTransition(com.evratro.R.anim.bottom_up, 0);
    }
    
    private void openConditions()
    {
        Intent intent = new Intent(getActivity(), ConditionView.class);
        startActivity(intent);
        getActivity().overridePendingTransition(com.evratro.R.anim.bottom_up, 0);
    }
    
    /**
     * Only while the list's first visible row is row 0, the header view, does headerLayout follow
     * HotelDetail.scrollHead; after scrolling past it, the last translation stays. This casts the
     * activity, so it must be a HotelDetail.
     */
    private void updateHeaderPosition()
    {
        if ((listView != null) && (listView.getFirstVisiblePosition() == 0))
        {
            headerLayout.setTranslationY(((HotelDetail)getActivity()).scrollHead);
        }
        
    }
    
    protected void setupListView()
    {
        // The adapter shares displayedRates, so a change to that list followed by
        // notifyDataSetChanged is enough to refresh the rows.
        adapter = new HotelDetailRoomAdapter(this, displayedRates, getContext());
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                      @Override
                                      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                      {
                                          // skip the list header
                                          if (position == 0)
                                              return;
                                          // Row 0 is the header view added in onCreateView, so the
                                          // index is shifted down by one: clicking row 3 opens
                                          // displayedRates.get(2).
                                          position--;
                                          
                                          // google analytics
                                          AppCenter.getTracker(getActivity()).send(new HitBuilders.EventBuilder()
                                                  .setCategory("UI_ACTION")
                                                  .setAction("BUTTON_PRESS")
                                                  .setLabel("hoteldetail - ota click" + position).build());
                                          
                                          final JSONObject rate = displayedRates.get(position);

                                          try
                                          {
                                              String hotelId = getActivity().getIntent().getStringExtra("hotel_id");
                                              Intent intent = new Intent(getActivity(), OTALink.class);
                                              // Rates from these three source keys open
                                              // OTALink_Hanatour; every other source opens OTALink
                                              // with the same extras.
                                              if(rate.getString("source_table_name_key").equals("hanatour") || rate.getString("source_table_name_key").equals("tripbtoz") || rate.getString("source_table_name_key").equals("monkeytravel"))
                                              {
                                                  intent = new Intent(getActivity(), OTALink_Hanatour.class);

                                              }

                                              intent.putExtra("hotel_id", hotelId);
                                              intent.putExtra("hotel_name", getActivity().getIntent().getStringExtra("hotel_name"));
                                              intent.putExtra("hotel_code", ((HotelDetail)getActivity()).hotelSlug);
                                              intent.putExtra("source_table_name_key", rate.getString("source_table_name_key"));
                                              intent.putExtra("channel_hotel_id", rate.getString("channel_hotel_id"));
                                              intent.putExtra("hotel_price", rate.getString("price"));
                                              // A rate without "target_url" still sends the extra,
                                              // as an empty string.
                                              String target_url = "";
                                              if(rate.has("target_url"))
                                              {
                                                  target_url = rate.getString("target_url");
                                              }
                                              // This reads the activity intent's "rate_param",
                                              // which onResume overwrites whenever the search
                                              // conditions change.
                                              intent.putExtra("rate_param", getActivity().getIntent().getStringExtra("rate_param"));
                                              intent.putExtra("target_url", target_url);

                                              startActivity(intent);
                                          }
                                          catch (JSONException e)
                                          {
                                              // A rate missing any key read with getString lands
                                              // here, and nothing is opened.
                                              e.printStackTrace();
                                          }
                                      }
                                  }
        );
        
    }
    
    @Override
    protected void setupScrollListener()
    {
        // Each scroll is forwarded to scrollTabHolder together with pagePosition, and then the
        // overlay header is moved to match.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (scrollTabHolder != null)
                    scrollTabHolder.onListViewScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, pagePosition);
                updateHeaderPosition();
            }
        });
    }
    
    public void connectServer()
    {
        // The lists are emptied and the adapter notified before any request starts, so rows from
        // an earlier search disappear at once instead of mixing with the new responses.
        allRates.clear();
        lowestRates.clear();
        displayedRates.clear();
        adapter.notifyDataSetChanged();
        // With a "hotel_dict" extra, only the sources named in its source_table_name_key array are
        // queried; without it, every source key known to AppCenter is queried.
        if(getActivity().getIntent().hasExtra("hotel_dict"))
        {
            try
            {
                JSONObject hotelDict = new JSONObject(getActivity().getIntent().getStringExtra("hotel_dict"));
                JSONArray sourceNameKeys = hotelDict.getJSONArray("source_table_name_key");
                ArrayList<String> source_table_name_keys = new ArrayList<>();
                for(int i = 0; i < sourceNameKeys.length(); i++)
                {
                    // A key that AppCenter's source map does not know is skipped, because the
                    // response handler looks up that key's disp_order in the same map.
                    if(AppCenter.defaultCenter().source_table_name_keys.keySet().contains((String) sourceNameKeys.get(i)))
                        source_table_name_keys.add((String) sourceNameKeys.get(i));
                }

                for (String source_table_name_key : source_table_name_keys)
                {
                    String rate_param = "";
                    SharedPreferences parameters = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
                    Gson gson = new Gson();
                    // Room settings are read from the "cache" preferences as a JSON list of
                    // GroupItem, once per source key.
                    List<GroupItem> rooms_info = gson.fromJson(parameters.getString("rooms_info", ""), new TypeToken<List<GroupItem>>() {
                    }.getType());
                    StringBuffer room_num = new StringBuffer();
                    // Nothing saved yet parses to null, and then no room[] is sent.
                    for (int i = 0; rooms_info != null && i < rooms_info.size(); i++)
                    {
                        GroupItem each_rooms_info = rooms_info.get(i);
                        // Each room adds its adult count followed by its children's entries. With
                        // two rooms, 2 adults plus one child entry "5" and 1 adult alone, the
                        // result is "&room[]=2,5&room[]=1".
                        room_num.append("&room[]=" + each_rooms_info.adult_count);
                        for (String child : each_rooms_info.items)
                        {
                            room_num.append("," + child);
                        }
                    }
                    // The query is the base search parameters from AppHelper, the room part, one
                    // source[] and the locale and currency, so each request asks for exactly one
                    // source.
                    rate_param = String.format("%s%s&source[]=%s&locale=%s&currency=%s", AppHelper.get_param_from_rooms_info(getContext(), false), room_num.toString(), source_table_name_key, AppHelper.getLocale(getActivity()), AppHelper.getCurrency(getActivity()));
                    getPriceListFromOTA(source_table_name_key, getActivity().getIntent().getStringExtra("hotel_id"), rate_param);
                }

            }
            catch (JSONException e)
            {
                // A hotel_dict that fails to parse, or one without a source_table_name_key array,
                // ends up here before any request has started.
                e.printStackTrace();
            }
        }
        else
        {
            // This branch builds the same per-source query as above, once for each key in
            // AppCenter's source map.
            for (String source_table_name_key : AppCenter.defaultCenter().source_table_name_keys.keySet())
            {
                String rate_param = "";
                SharedPreferences parameters = getActivity().getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
                Gson gson = new Gson();
                List<GroupItem> rooms_info = gson.fromJson(parameters.getString("rooms_info", ""), new TypeToken<List<GroupItem>>() {}.getType());
                StringBuffer room_num = new StringBuffer();
                for(int i = 0 ; rooms_info != null && i < rooms_info.size() ; i ++)
                {
                    GroupItem each_rooms_info = rooms_info.get(i);
                    room_num.append("&room[]=" + each_rooms_info.adult_count);
                    for(String child : each_rooms_info.items)
                    {
                        room_num.append("," + child);
                    }
                }
                rate_param = String.format("%s%s&source[]=%s&locale=%s&currency=%s", AppHelper.get_param_from_rooms_info(getContext(), false), room_num.toString(), source_table_name_key, AppHelper.getLocale(getActivity()), AppHelper.getCurrency(getActivity()));
                getPriceListFromOTA(source_table_name_key, getActivity().getIntent().getStringExtra("hotel_id"), rate_param);
            }
        }

    }
    
    /**
     * Called once per request, whether it succeeded, came back empty or failed, but only while the
     * fragment is attached. If the adapter field is unset, it falls back to the list's adapter.
     */
    public void didFinishGettingPrice(String source_table_name_key)
    {
        if (adapter == null)
            adapter = (HotelDetailRoomAdapter) listView.getAdapter();
        
        adapter.ota_complete_cnt++;
        
        // The no-price text appears only when every started request has reported and none of them
        // produced a positive price. With 3 requests and no rates, it stays hidden after the first
        // and second reports and shows after the third.
        if ((allRates.size() == 0) && (adapter.ota_complete_cnt == pendingRequests))
        {
            adapter.hasNotRoom();
            if (getActivity() != null) ((HotelDetail)getActivity()).notifyRateDataNull();
            noPriceView.setVisibility(View.VISIBLE);
        }
        else noPriceView.setVisibility(View.GONE);
        
        // sort
        Collections.sort(allRates, new PriceStringComparator());
        Collections.sort(lowestRates, new PriceStringComparator());
        Collections.sort(displayedRates, new PriceStringComparator());
        
        // notify
        new Thread(new Runnable() {
            public void run()
            {
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
        
        if (getActivity() != null)
        {
            // When there are rates, the checkbox listener is installed; otherwise HotelDetail is
            // told with null that there is no rate data.
            if (allRates.size() > 0)
                notifyDataArrayShow();
            else
                ((HotelDetail)getActivity()).notifyRateDataArrayChanged(null);
        }
    }
    
    public void getPriceListFromOTA(final String source_table_name_key, final String hotel_key, String rate_param)
    {
        // The count goes up before the request is sent, so it already includes this request before
        // any response can arrive.
        pendingRequests++;
        StringBuffer params = new StringBuffer();
        params.append(String.format("hotel_id[]=%s", hotel_key));
        params.append(rate_param);
        // The query begins with hotel_id[]=<hotel_key>; rate_param supplies the rest, starting
        // with its own '&'.
        String jsonUrl = String.format("%s/data/block_availability?%s", AppCenter.rateRootAddress, params.toString());
        
        Log.d("jsonUrl", jsonUrl);
        
        HttpRequest request = new HttpRequest(jsonUrl, null, true);
        request.setOnCompleteListener(new HttpRequest.OnCompleteListener()
        {
            @Override
            public void didFinishConnectionWithDoc(String doc)
            {
                // A response that arrives after the fragment is detached is dropped; one with an
                // empty body only counts as finished.
                if ((getActivity() != null) && !TextUtils.isEmpty(doc))
                {
                    try
                    {
                        JSONObject priceDict = new JSONObject(doc);
                        // The response is keyed by hotel id; a missing or null entry means this
                        // source has no rates, and the request still counts as finished.
                        if (!priceDict.isNull(hotel_key))
                        {
                            JSONArray sourceRates = priceDict.getJSONArray(hotel_key);
                            for (int i = 0; i < sourceRates.length(); i++)
                            {
                                JSONObject rate = sourceRates.getJSONObject(i);
                                // Only rates with a price above zero go into allRates; the price
                                // is read as a string and parsed.
                                if (Float.parseFloat(rate.getString("price")) > 0)
                                {
                                    // disp_order is copied from the source map onto each rate so
                                    // that DispOrderComparator can group rates by source.
                                    rate.put("disp_order", AppCenter.defaultCenter().source_table_name_keys.get(source_table_name_key).get("disp_order"));
                                    allRates.add(rate);
                                }
                            }
                            // The first entry goes into the lowest and displayed lists regardless
                            // of price. An empty array throws here and is caught, leaving both
                            // lists unchanged for this source.
                            lowestRates.add(sourceRates.getJSONObject(0));
                            displayedRates.add(sourceRates.getJSONObject(0));
                        }
                    }
                    catch (JSONException e) { e.printStackTrace(); }
                    
                    // Sorting by price and then by disp_order with a stable sort groups the rates
                    // by source, cheapest first within each group. For example, (order 2, 50),
                    // (order 1, 80), (order 1, 60) becomes (1, 60), (1, 80), (2, 50).
                    Collections.sort(allRates, new PriceComparator());
                    Collections.sort(allRates, new DispOrderComparator());
                    Collections.sort(displayedRates, new PriceComparator());
                    Collections.sort(displayedRates, new DispOrderComparator());
                    Collections.sort(lowestRates, new PriceComparator());
                    Collections.sort(lowestRates, new DispOrderComparator());
                    
                    didFinishGettingPrice(source_table_name_key);
                }
                else if (getActivity() != null) didFinishGettingPrice(source_table_name_key);
            }
            
            @Override
            public void didFailedConnectionWithError(int error)
            {
                // A failed connection still counts as finished, so the no-price check can still
                // reach pendingRequests.
                if (getActivity() != null) didFinishGettingPrice(source_table_name_key);
            }
        });
        request.start_ssl();
    }
    
    /**
     * Parses "price" as a string into a double. If a parse or lookup fails, that side and any side
     * not yet read stay at 0, so such rows sort as the cheapest.
     */
    static class PriceStringComparator implements Comparator<JSONObject>
    {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs)
        {
            double price1 = 0.0f, price2 = 0.0f;
            try { price1 = Double.parseDouble(lhs.getString("price")); price2 = Double.parseDouble(rhs.getString("price")); }
            catch (NumberFormatException e) { e.printStackTrace(); }
            catch (JSONException e) { e.printStackTrace(); }
            if(price1 < price2) return -1;
            else if(price1 > price2) return 1;
            else return 0;
        }
    }
    
    /**
     * A rate without a readable "disp_order" compares as 0, so it sorts before every source with a
     * positive order.
     */
    static class DispOrderComparator implements Comparator<JSONObject>
    {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs)
        {
            int order1 = 0, order2 = 0;
            try { order1 = lhs.getInt("disp_order"); order2 = rhs.getInt("disp_order"); }
            catch (NumberFormatException e) { e.printStackTrace(); }
            catch (JSONException e) { e.printStackTrace(); }
            if(order1 < order2) return -1;
            else if (order1 > order2) return 1;
            else return 0;
        }
    }
    
    /**
     * Reads "price" with getDouble, which also accepts numeric strings. Values that cannot be read
     * count as 0, as in PriceStringComparator.
     */
    static class PriceComparator implements Comparator<JSONObject>
    {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs)
        {
            double price1 = 0.0f, price2 = 0.0f;
            try { price1 = lhs.getDouble("price"); price2 = rhs.getDouble("price"); }
            catch (NumberFormatException e) { e.printStackTrace(); }
            catch (JSONException e) { e.printStackTrace(); }
            if(price1 < price2) return -1;
            else if(price1 > price2) return 1;
            else return 0;
        }
    }
    
    /**
     * Finds the checkbox in the activity's view hierarchy, not in rootView, and replaces its
     * listener on every call. The list changes only when the box is toggled: checked shows one
     * rate per source from lowestRates, and unchecked shows every positive rate from allRates.
     */
    public void notifyDataArrayShow()
    {
        CheckBox checkbox = (CheckBox)getActivity().findViewById(com.evratro.R.id.hoteldetail_lowest_price);
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                                {
                                                    if (buttonView.getId() == com.evratro.R.id.hoteldetail_lowest_price)
                                                    {
                                                        if(isChecked)
                                                        {
                                                            displayedRates.clear();
                                                            displayedRates.addAll(lowestRates);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                        else
                                                        {
                                                            displayedRates.clear();
                                                            displayedRates.addAll(allRates);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                }
                                            }
        );
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 comes only from openCalendar, so returning from the calendar always opens the
        // condition screen next, whatever the result code.
        if (requestCode == 100)
        {
            Intent intent = new Intent(getActivity(), ConditionView.class);
            startActivity(intent);
            getActivity().overridePendingTransition(com.evratro.R.anim.bottom_up, 0);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        pagePosition = getArguments().getInt("position");
        rootView = inflater.inflate(com.evratro.R.layout.hoteldetail_ratefragment, container, false);
        conditionLayout = (RelativeLayout)rootView.findViewById(com.evratro.R.id.hoteldetail_ratefragment_condition);
        buttonLayout = (RelativeLayout)rootView.findViewById(com.evratro.R.id.hoteldetail_ratefragment_btn);
        listView = (ListView)(rootView.findViewById(com.evratro.R.id.listview));
        listView.setDividerHeight(0);
        // The header is row 0 of the list, which is why the item click listener subtracts one from
        // the position.
        headerView = inflater.inflate(com.evratro.R.layout.hoteldetail_rate_header, listView, false);
        listView.addHeaderView(headerView);
        
        // This separate overlay sits above the list; bringToFront keeps it drawn on top, and
        // updateHeaderPosition moves it as the list scrolls.
        headerLayout = (RelativeLayout)rootView.findViewById(com.evratro.R.id.hotellistview_ratefragment_header);
        headerLayout.bringToFront();

        // A clickable view consumes the touches that land on it, so taps on the overlay do not
        // reach the list rows beneath it.
        headerLayout.setClickable(true);
        
        // checkbox
        Button lowestPrice = (Button)rootView.findViewById(com.evratro.R.id.hoteldetail_lowest_price);
        lowestPrice.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-UltraLight.otf"));
        
        // navigator
        HashMap<String, String> info = AppHelper.getSearchingInfo(getContext());
        // These values are kept in fields so that onResume can tell whether the search has changed
        // since the view was built.
        adultsCount = info.get("adults");
        roomsCount = info.get("rooms");
        childrenCount = info.get("children");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat(getString(com.evratro.R.string.dateformat2));
        
        String checkin = AppHelper.getSearchingInfo(getContext()).get("checkin");
        String checkout = AppHelper.getSearchingInfo(getContext()).get("checkout");
        checkinText = checkin;
        checkoutText = checkout;
        try
        {
            // The stored dates are parsed here and then shown in the format given by the
            // dateformat2 string resource.
            checkinDate = dateFormat.parse(checkin);
            checkoutDate = dateFormat.parse(checkout);
        }
        catch (ParseException e) { e.printStackTrace(); }
        
        TextView textView = null;
        
        textView = (TextView)rootView.findViewById(com.evratro.R.id.hotellistview_nav_rooms);
        String guests = String.format("%s%s, %s%s, %s%s", getString(com.evratro.R.string.rooms), roomsCount, getString(com.evratro.R.string.adults), adultsCount, getString(com.evratro.R.string.children), childrenCount);
        textView.setText(guests);
        
        textView = (TextView)rootView.findViewById(com.evratro.R.id.hotellistview_nav_schedule);
        String schedule = String.format("%s - %s", dateFormat2.format(checkinDate), dateFormat2.format(checkoutDate));
        textView.setText(schedule);
        
        // The same two views are looked up again to set their typeface after their text has been
        // set.
        textView = (TextView)rootView.findViewById(com.evratro.R.id.hotellistview_nav_rooms);
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        
        textView = (TextView)rootView.findViewById(com.evratro.R.id.hotellistview_nav_schedule);
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        
        noPriceView = (TextView)rootView.findViewById(com.evratro.R.id.hoteldetail_ratefragment_view_noprice);
        noPriceView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        // The no-price text stays hidden until didFinishGettingPrice finds that every request has
        // finished with no rates.
        noPriceView.setVisibility(View.GONE);
        
        Button button = (Button)rootView.findViewById(com.evratro.R.id.hotellistview_nav_schedule_btn_ratefragment);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCalendar();
            }
        });
        
        button = (Button)rootView.findViewById(com.evratro.R.id.hotellistview_nav_condition_btn_ratefragment);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                // google analytics
                AppCenter.getTracker(getContext()).send(new HitBuilders.EventBuilder()
                        .setCategory("UI_ACTION")
                        .setAction("BUTTON_PRESS")
                        .setLabel(String.format("hotellist - navi bar click")).build());
                
                openConditions();
            }
        });
        
        // The adapter must exist before connectServer runs, because connectServer calls
        // notifyDataSetChanged on it first.
        setupListView();
        setupScrollListener();
        
        // fetch hotel rate from ota
        if (AppCenter.defaultCenter().source_table_name_keys.size() > 0)
            connectServer();
        else
        {
            // When no source keys are known yet, the main info is loaded first, and rates are
            // requested only when it returns result code 0; any other code leaves the list empty.
            AppHelper.getMainInfo(getActivity(), new MemberCallbacks.ActionCallback()
            {
                @Override
                public void didFinishAction(int resultCode, JSONObject resultData)
                {
                    if(resultCode == 0)
                        connectServer();
                }
            });
        }
        
        return rootView;
    }
    
    /**
     * Reloads only when a search value saved elsewhere, for example by the calendar or condition
     * screens, differs from the held copy. equals is called on the held values, so they must not
     * be null after onCreateView.
     */
    @Override
    public void onResume()
    {
        // navigator
        HashMap<String, String> info = AppHelper.getSearchingInfo(getContext());
        String adults = info.get("adults");
        String rooms = info.get("rooms");
        String children = info.get("children");
        String checkin = info.get("checkin");
        String checkout = info.get("checkout");

        // reload only when the search conditions changed
        if((!checkinText.equals(checkin)) || (!checkoutText.equals(checkout)) || (!adultsCount.equals(adults)) || (!roomsCount.equals(rooms)) || (!childrenCount.equals(children)))
        {
            roomsCount = rooms;
            adultsCount = adults;
            checkinText = checkin;
            checkoutText = checkout;
            childrenCount = children;
            // The new rate_param is written into the activity intent so that later rate clicks
            // forward the updated search.
            rateParam = AppHelper.get_param_Chekin_Chekout_Root_Head_Children(getContext(), false);
            getActivity().getIntent().putExtra("rate_param", rateParam);
            TextView textView = null;

            textView = (TextView)rootView.findViewById(com.evratro.R.id.hotellistview_nav_rooms);
            String guests = String.format("%s%s, %s%s, %s%s", getString(com.evratro.R.string.rooms), roomsCount, getString(com.evratro.R.string.adults), adultsCount, getString(com.evratro.R.string.children), childrenCount);
            textView.setText(guests);

            try
            {
                // The same year-month-day pattern as dateFormat, but this parser uses the default
                // locale.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
                Date newCheckinDate = fmt.parse(checkinText);
                Date newCheckoutDate = fmt.parse(checkoutText);
                SimpleDateFormat fmt2 = new SimpleDateFormat(getString(com.evratro.R.string.dateformat2));
                textView = (TextView)rootView.findViewById(com.evratro.R.id.hotellistview_nav_schedule);
                String schedule = String.format("%s - %s", fmt2.format(newCheckinDate), fmt2.format(newCheckoutDate));
                textView.setText(schedule);
            }
            catch (ParseException e) { e.printStackTrace(); }
            // Reruns every source request; connectServer clears the old rows first.
            connectServer();
        }
        super.onResume();
    }
}
