/*
 * Lists event banners fetched from the member server and opens the tapped banner's event_url in
 * EventLink. onCreate styles the title, then calls setupView (analytics, adapter and click
 * handler) and then loadEvents. That order matters, because loadEvents notifies the adapter that
 * setupView creates. The activity and the adapter share one ArrayList, so adding to it and
 * notifying the adapter is what fills the list. An empty result shows an alert whose button closes
 * the screen.
 */
package com.evratro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evratro.uikit.ImageSyncView_round;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.evratro.util.HttpRequest.OnCompleteListener;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Events extends Activity{
    
    ListView listView;
    EventAdapter adapter;
    
    /**
     * Passed to EventAdapter as its data, so list positions index straight into this list.
     */
    ArrayList<JSONObject> events = new ArrayList<JSONObject>();
    
    private void setupView() {
        
        Tracker t = AppCenter.getTracker(this);
        t.setScreenName("event_view");
        t.send(new ScreenViewBuilder().build());
        t.enableExceptionReporting(true);
        
        listView = (ListView)findViewById(R.id.eventview_listview);
        
        adapter = new EventAdapter(events);
        
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = events.get(position);
                
                try {
                	String url = item.getString("event_url");
                	// A banner without event_url throws, and the tap opens nothing.
                	openEventLink(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        
    }
    
    /**
     * Hands the URL to EventLink through the "event_url" extra it reads on creation.
     */
    private void openEventLink(String eventUrl) {
        Intent i = new Intent(Events.this, EventLink.class);
        i.putExtra("event_url", eventUrl);
        startActivity(i);
        overridePendingTransition(R.anim.pushview, R.anim.pushedview);
    }
    
    private void loadEvents() {
        // Cleared and notified first so the list is empty while the request runs.
        events.clear();
        adapter.notifyDataSetChanged();
        
        // The query carries the locale, a fixed device kind and the app version, added to the URL
        // without encoding.
        String url = AppCenter.memberRootAddress + "/event/bannerlist?locale=" + AppHelper.getLocale(this) + "&device_kind=D02&app_version=" + AppCenter.defaultCenter().appVersion;
        HttpRequest req = new HttpRequest(url, null, true);
        
        req.setOnCompleteListener(new OnCompleteListener() {

            @Override
            public void didFailedConnectionWithError(int errCode) {
                // On a connection error the list is hidden.
                listView.setVisibility(View.GONE);
            }

            @Override
            public void didFinishConnectionWithDoc(String doc) {
                if(!TextUtils.isEmpty(doc)) {
                    try {
                        // The body must be an object with a "data" array; if either is missing the
                        // parse throws and nothing is shown.
                        JSONObject jo = new JSONObject(doc);
                        JSONArray jarr = jo.getJSONArray("data");
                        
                        // With no banners an alert is shown. Its button finishes the screen, while
                        // dismissing the alert with back leaves the empty screen open.
                        if(jarr.length() == 0) {
                            new AlertDialog.Builder(Events.this)
                            .setTitle(R.string.alerttitle)
                            .setMessage(R.string.alert_noevent)
                            .setNeutralButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                                }
                            })
                            .show();
                        } else {
                            // Notifying and showing the list inside the loop gives the same end
                            // state as doing it once after the last item.
                            for(int i=0; i<jarr.length(); i++) {
                                JSONObject item = jarr.getJSONObject(i);
                                
                                events.add(item);
                                adapter.notifyDataSetChanged();
                                
                                listView.setVisibility(View.VISIBLE);
                            }
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
            
        });
        req.start();
    }
    
    @Override
    public void onBackPressed() {
        // Lets the default back handling finish the screen, then applies the slide animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.pushview, R.anim.pushedview);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventview);
        
        TextView mTitle = (TextView)findViewById(R.id.eventview_title);
        mTitle.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
        
        setupView();
        loadEvents();
    }
    
    /**
     * Binds each banner row to an image cell whose picture comes from the item's event_banner_img
     * URL.
     */
    private class EventAdapter extends BaseAdapter {
        
        ArrayList<JSONObject> events;
        LayoutInflater inflater;
        ViewHolder holder;
        
        private EventAdapter(ArrayList<JSONObject> event) {
            this.events = event;
            // Uses the enclosing activity's inflater service.
            this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
            return events.size();
        }
        
        @Override
        public Object getItem(int position) {
            return events.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            boolean createView = true;
            if (convertView != null) {
                if (convertView.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder) convertView.getTag();
                    createView = false;
                }
            }
            
            if (createView) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listcell_event, parent, false);
                
                holder.cellImage = (ImageSyncView_round)convertView.findViewById(R.id.eventview_image);
                holder.cellImage.IMAGE_TYPE = ImageSyncView_round.IMAGE_TYPE_OTALOGO;
                // Storing the holder as the tag lets getView reuse this cell when it is recycled.
                convertView.setTag(holder);
            }
            JSONObject item = events.get(position);
            
            // The text "--" is passed to the image loader when event_banner_img is missing.
            String imgUrl = "--";
            try {
                imgUrl = item.getString("event_banner_img");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.cellImage.loadImageFromURL(imgUrl, position);
            return convertView;
        }
        
        private class ViewHolder {
            ImageSyncView_round cellImage;
        }
        
    }
}
