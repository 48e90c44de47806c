/*
 * Shows the search suggestions (cities, spots, airports, hotels) that the server returns for a
 * search type and code passed in the launching intent, and opens the matching next screen when a
 * row is tapped. onCreate copies the intent extras into fields, sets the title and then calls
 * initList. initList builds the adapter and the click handler, then calls connectServer, which
 * fetches a JSON array and appends its rows. The activity and the adapter hold the same `items`
 * array, so appending to it and notifying the adapter is what makes rows appear. Row positions
 * index straight into that array.
 */
package com.evratro;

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

import com.evratro.detail.HotelDetail;
import com.evratro.member.MemberCallbacks.ActionCallback;
import com.evratro.uikit.ImageSyncView;
import com.evratro.util.AppHelper;
import com.evratro.util.HotelUtils;
import com.evratro.util.HttpRequest;
import com.evratro.util.HttpRequest.OnCompleteListener;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class CountryView extends Activity{
    
    ListView listView;
    CountryAdapter adapter;
    /**
     * Shared with CountryAdapter as its data; only connectServer adds to it and nothing clears it,
     * so a second fetch would append the same rows again.
     */
    JSONArray items = new JSONArray();
    
    /**
     * Filled from intent extras in onCreate; searchType and searchCode build the request URL, and
     * the rest are passed on to the next screen.
     */
    String searchType;
    String searchCode;
    String roomsCount;
    String heads;
    String children;
    String checkin;
    String checkout;
    String areaName;
    
    /**
     * Needs setContentView to have run and the fields to be set, because it looks up the list view
     * and ends by starting the network request.
     */
    void initList() {
        
        listView = (ListView)findViewById(R.id.mainview_countrylist_listview);
        listView.setSelector(R.drawable.selector_suggest_item);
        listView.setDividerHeight(0);
        
        adapter = new CountryAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position maps directly into items because the adapter renders the same
                    // array.
                    JSONObject item = items.getJSONObject(position);
                    Intent intent = null;
                    // city and spot rows build an intent here; hotel rows fetch details first; any
                    // other type, such as airport, leaves intent null so the tap does nothing.
                    if(item.getString("type").equals("city") || item.getString("type").equals("spot")) {
                        intent = new Intent(CountryView.this, HotelListView.class);
                    } else if(item.getString("type").equals("hotel")) {
                        // For hotels the outer intent stays null, so the shared extras block below
                        // is skipped and the detail screen is started from this callback instead.
                        HotelUtils.getHotelInfo(CountryView.this, item.getString("hotel_id"), "&from=c_list", new ActionCallback() {
                            @Override
                            public void didFinishAction(int rcode, JSONObject jo) {
                                Intent intent = new Intent(CountryView.this, HotelDetail.class);
                                
                                try {
                                    // Writes the tapped row's hotel_id into the response before
                                    // reading it back, so the extra always carries the row's id
                                    // even if the response lacks one.
                                    jo.put("hotel_id", item.getString("hotel_id"));
                                    intent.putExtra("hotel_id", jo.getString("hotel_id"));
                                    intent.putExtra("hotel_name", jo.getString("name"));
                                    intent.putExtra("hotel_dict", jo.toString());
                                    intent.putExtra("from", "country");
                                    intent.putExtra("rate_param", AppHelper.get_param_Chekin_Chekout_Root_Head_Children(CountryView.this, false));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                startActivity(intent);
                                overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                                
                            }
                        });
                    }
                    // Reached only for city and spot rows.
                    if(intent != null) {
                        intent.putExtra("roomscnt", roomsCount);
                        intent.putExtra("heads", heads);
                        intent.putExtra("children", children);
                        intent.putExtra("checkin", checkin);
                        intent.putExtra("checkout", checkout);
                        // getString throws if name, type or code is missing, which jumps to the
                        // catch before startActivity, so the tap opens nothing.
                        intent.putExtra("area_str", item.getString("name"));
                        intent.putExtra("q_type", item.getString("type"));
                        intent.putExtra("q_code", item.getString("code"));
                        // isToday is passed on from this screen's own intent and defaults to
                        // false.
                        intent.putExtra("isToday", getIntent().getBooleanExtra("isToday", false));
                        startActivity(intent);
                        overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
        });
        
        connectServer();
    }
    
    /**
     * Builds root/searchType/currency-locale path/searchCode.json plus coordinates and user id.
     * The %f fields print six decimals with a point in every locale, so a latitude of 37.5 becomes "37.500000".
     */
    public void connectServer() {
        // Holds the current latitude and longitude read into the query string.
        AppCenter mCenter = AppCenter.defaultCenter();
        
        final String url = String.format(Locale.US, "%s/%s/%s/%s.json?lat=%f&lng=%f&user_id=%s",
                                    AppCenter.apiRootAddress,
                                    searchType,
                                    AppHelper.getLocaleCurrencyURLPath(this),
                                    searchCode,
                                    mCenter.lati,
                                    mCenter.longi,
                                    AppHelper.getUserIdNotNull(CountryView.this));
        
        HttpRequest mReq = new HttpRequest(url, null, true);
        
        mReq.setOnCompleteListener(new OnCompleteListener(){

            // Failures are ignored: the list keeps whatever rows it already has.
            @Override
            public void didFailedConnectionWithError(int errCode) {
            }

            @Override
            public void didFinishConnectionWithDoc(String doc) {
                
                // A null or empty body is skipped, leaving the list unchanged.
                if(!TextUtils.isEmpty(doc)) {
                    try {
                        // The body must be a top-level JSON array. If an element is not an object,
                        // the rows appended before it stay in items but the adapter is not
                        // notified.
                        JSONArray jar = new JSONArray(doc);
                        for(int i=0;i<jar.length();i++) {
                            JSONObject jo = jar.getJSONObject(i);
                            // Rows without a type are treated as spots, so they render with a stay
                            // count and open the hotel list when tapped.
                            if(!jo.has("type")) {
                                jo.put("type", "spot");
                            }
                            items.put(jo);
                        }
                        
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
            
        });
        
        mReq.start();
    }
    
    /**
     * Also treats the text "null" as empty, which is what getString yields for a JSON null, so
     * hotel_cnt shows "0 stays" in that case.
     */
    public boolean isEmptyOrNull(String str){
        return str == null || str.length() == 0 || str.equals("null");
    }
    @Override
    public void onBackPressed() {
        // Finishes without calling super so the reverse slide animation can be applied right
        // after.
        finish();
        overridePendingTransition(R.anim.popedview, R.anim.popview);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.countryview);
        
        // Records a screen view under "country_view" and turns on exception reporting for this
        // tracker.
        Tracker t = AppCenter.getTracker(this);
        t.setScreenName("country_view");
        t.send(new ScreenViewBuilder().build());
        t.enableExceptionReporting(true);
        
        // Any missing extra stays null; a null searchType or searchCode becomes the text "null" in
        // the request path.
        searchType = getIntent().getStringExtra("q_type");
        searchCode = getIntent().getStringExtra("q_code");
        roomsCount = getIntent().getStringExtra("roomscnt");
        heads = getIntent().getStringExtra("heads");
        children = getIntent().getStringExtra("children");
        checkin = getIntent().getStringExtra("checkin");
        checkout = getIntent().getStringExtra("checkout");
        areaName = getIntent().getStringExtra("area_str");
        // The on-screen back button takes the same path as the system back key, including the exit
        // animation.
        findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        ((TextView)findViewById(R.id.hotellistview_nav_desti)).setText(areaName);
        
        // Runs last because it starts the request that reads searchType and searchCode.
        initList();
        
    }
    
    /**
     * Renders rows from the JSONArray passed in, using one cell layout for every type and toggling
     * its subviews by the row's type.
     */
    public class CountryAdapter extends BaseAdapter {

        LayoutInflater inflater;
        /**
         * A single holder is kept on the adapter and reassigned on each getView call, so it only
         * describes the row being bound at that moment.
         */
        ViewHolder holder;
        Activity context;
        JSONArray data = null;

        CountryAdapter(Activity context, JSONArray jarr) {
            this.context = context;
            this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = jarr;
        }

        @Override
        public int getCount() {
            // A null array shows as an empty list.
            return  (this.data == null ? 0 : this.data.length());
        }

        @Override
        public JSONObject getItem(int position) {
            // Returns null rather than throwing when the element cannot be read as an object.
            JSONObject jo = null;
            try {
                jo = this.data.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            try {
                boolean createView = true;
                final JSONObject item = this.data.getJSONObject(position);
                // A recycled view is reused only if its tag is a ViewHolder; otherwise a new cell
                // is inflated.
                if (convertView != null) {
                    if (convertView.getTag() instanceof ViewHolder) {
                        this.holder = (ViewHolder) convertView.getTag();
                        createView = false;
                    }
                }
    
                if (createView) {
                    this.holder = new ViewHolder();
                    convertView = this.inflater.inflate(R.layout.listcell_searching_suggest_item, parent, false);
                    
                    this.holder.titleView = (TextView)convertView.findViewById(R.id.listcell_searching_suggest_item_title);
                    this.holder.staysCountView = (TextView)convertView.findViewById(R.id.listcell_searching_suggest_item_stays_cnt);
                    this.holder.subtitleView = (TextView)convertView.findViewById(R.id.listcell_searching_suggest_item_subtitle);
                    this.holder.titleCenterView = (TextView)convertView.findViewById(R.id.listcell_searching_suggest_item_title_center);
                    this.holder.typeView = (TextView)convertView.findViewById(R.id.listcell_searching_suggest_item_type);
                    this.holder.historyLayout = (RelativeLayout)convertView.findViewById(R.id.listcell_searching_suggest_item_history);
                    // Fonts are loaded from the asset files each time a cell is created.
                    this.holder.titleView.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
                    this.holder.staysCountView.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
                    this.holder.subtitleView.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
                    this.holder.titleCenterView.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
                    this.holder.typeView.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Bold.ttf"));
                    this.holder.thumbnailView = (ImageSyncView)convertView.findViewById(R.id.listcell_searching_suggest_item_img);
                    this.holder.iconView = (ImageView)convertView.findViewById(R.id.imageView13);
                }
    
                // Every optional subview is hidden first so a recycled cell keeps nothing from its
                // previous row; the branches below show only what the type needs.
                this.holder.iconView.setVisibility(View.GONE);
                this.holder.historyLayout.setVisibility(View.GONE);
                
                
                this.holder.titleView.setVisibility(View.GONE);
                this.holder.staysCountView.setVisibility(View.GONE);
                this.holder.subtitleView.setVisibility(View.GONE);
                this.holder.titleCenterView.setVisibility(View.GONE);
                this.holder.thumbnailView.setVisibility(View.GONE);
                
                final String fullName = item.getString("name");
                // The raw type string is shown as the row's label.
                this.holder.typeView.setText(item.getString("type"));
                // city, airport and spot rows share the title, second line and stay count layout.
                if(item.getString("type").equals("city") || item.getString("type").equals("airport") || item.getString("type").equals("spot")) {
                    // Comma-separated names: the first part is the title, the rest goes on the second line
                    if(fullName.contains(",")){
                        // Example: "Paris, Ile-de-France, France" splits into "Paris", "
                        // Ile-de-France", " France"; the title is "Paris" and the loop rebuilds "
                        // Ile-de-France, France", which trim turns into "Ile-de-France, France".
                        // For "Paris," split drops the trailing empty part, so the second line is
                        // empty.
                        String[] nameParts = fullName.split(",");
                        
                        this.holder.titleView.setVisibility(View.VISIBLE);
                        this.holder.staysCountView.setVisibility(View.VISIBLE);
                        this.holder.subtitleView.setVisibility(View.VISIBLE);
                        this.holder.titleView.setText(nameParts[0]);
                        
                        StringBuffer sb = new StringBuffer();
                        for(int i=0; i<nameParts.length;i++){
                            if(i>0){
                                if(i==1){
                                    sb.append(nameParts[i]);
                                }else{
                                    sb.append("," + nameParts[i]);
                                }
                            }
                        }
                        this.holder.staysCountView.setText(sb.toString().trim());
                        // A missing hotel_cnt key throws and leaves the cell partly filled. "12"
                        // shows "12 stays"; an empty value or "null" shows "0 stays".
                        if(!CountryView.this.isEmptyOrNull(item.getString("hotel_cnt"))){
                            this.holder.subtitleView.setText(item.getString("hotel_cnt") + " stays");
                        }else{
                            this.holder.subtitleView.setText("0 stays");
                        }
                    }else{
                        this.holder.titleView.setVisibility(View.VISIBLE);
                        this.holder.staysCountView.setVisibility(View.VISIBLE);
                        this.holder.subtitleView.setVisibility(View.VISIBLE);
                        
                        this.holder.titleView.setText(item.getString("name"));
                        // Cleared explicitly so a recycled cell does not keep another row's second
                        // line.
                        this.holder.staysCountView.setText("");
                        if(!CountryView.this.isEmptyOrNull(item.getString("hotel_cnt"))){
                            this.holder.subtitleView.setText(item.getString("hotel_cnt") + " stays");
                        }else{
                            this.holder.subtitleView.setText("0 stays");
                        }
                    }
                }else if(item.getString("type").equals("hotel")){
                    this.holder.titleView.setVisibility(View.VISIBLE);
                    this.holder.staysCountView.setVisibility(View.VISIBLE);
                    this.holder.titleView.setText(item.getString("name"));
                }
                
                
            } catch (JSONException e) {
                // On any JSON error the view is returned in whatever state it reached.
                e.printStackTrace();
            }
            
            return convertView;
        }

        /**
         * Swaps the backing array. CountryView's click handler still reads its own items field, so
         * rows and taps line up only while both refer to the same array.
         */
        public void setJarr(JSONArray jarr) {
            this.data = jarr;
            this.notifyDataSetChanged();
        }
        
        /**
         * Caches the cell's subviews so they are looked up once per inflated cell.
         */
        class ViewHolder {
            TextView titleView;
            TextView staysCountView;
            TextView subtitleView;
            TextView titleCenterView;
            TextView typeView;
            RelativeLayout historyLayout;
            ImageSyncView thumbnailView;
            ImageView iconView;
        }
        
    }
}
