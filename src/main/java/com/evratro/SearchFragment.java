/*
 * Drives a destination search screen. Each edit of the text field schedules a debounced suggestion
 * request to the app's server, whose JSON rows replace the list, and then asks Google Places
 * autocomplete for address rows that are appended to the same list. The shared suggestions list is
 * filled by those callbacks and by saved history at view creation, and SuggestAdapter reads it,
 * picking a row layout by each item's type. The sequence counters requestSeq and
 * latestResponseSeq, together with the searchEnabled flag, decide which requests run and which
 * responses are applied. Tapping a row either saves it to history or logs the Google pick, then
 * passes the item to SearchCallback.
 */
package com.evratro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evratro.uikit.ImageSyncView;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Search mode read by the server filter, the Google step and the selection handler: 1 keeps
     * every server row, 2 keeps only city and spot rows, and any other value keeps no server rows,
     * while 5 also skips Google lookups. initViews reads it to show the my-location row only for
     * 1, so set it before the view is created.
     */
    public int SEARCHING_TYPE = 1;
    /**
     * Shows the recent-history header above row 0. It turns false when the first accepted server
     * response arrives, and nothing here sets it back to true.
     */
    boolean historyVisible = true;
    /**
     * Receives cancel and selection events. The click handlers call it without a null check, so
     * setOnCallback must run before the user can tap back or a row.
     */
    SearchCallback callback;

    /**
     * Stays -2 until a choice is made, becomes -1 after the my-location row is picked, and
     * otherwise holds the tapped list position.
     */
    int selectedIndex = -2;

    /**
     * Day-precision stamp written into saved history entries; RecentFirstComparator sorts on these
     * values read as numbers.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    EditText searchField;
    ListView listView;
    /**
     * The single backing list shared by the adapter, history loading and both network callbacks.
     * It is created in initViews, which is why the adapter's count treats null as empty.
     */
    ArrayList<JSONObject> suggestions;
    SuggestAdapter adapter;
    private GoogleApiClient apiClient;

    /**
     * Gates the text watcher. It is false after a row is chosen or when the field loses focus, so
     * writing the chosen name into the field does not start a new search; focus or the clear
     * button sets it true again.
     */
    boolean searchEnabled = true;

    TextWatcher textWatcher = new TextWatcher() {
        // Each edit bumps requestSeq and posts a check 50 ms later that carries the sequence it
        // saw; requestSuggestions drops the check if another edit bumped the counter in the
        // meantime. Typing three letters quickly gives sequences 1, 2 and 3, and only 3 still
        // matches when its delay ends, so one request goes out.
        public void afterTextChanged(Editable s) {
            // The clear button appears once text exists; this listener does not hide it again when
            // the text becomes empty.
            if (searchField.getText().toString().length() > 0) {
                ((ImageButton) view.findViewById(R.id.mainview_searching_et_clear_btn)).setVisibility(View.VISIBLE);
            }

            if (searchEnabled) {
                requestSeq++;
                searchVersion++;
                final String seq = "" + requestSeq;
                // A Handler created here binds to the calling thread's looper, which for text
                // watcher callbacks is the UI thread, so requestSuggestions also runs there and
                // can read the field.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestSuggestions(seq);
                    }
                }, 50);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };
    /**
     * Incremented once per edit while searchEnabled is true, and compared with the sequence
     * carried by each scheduled request and each response.
     */
    int requestSeq;
    /**
     * Highest sequence whose server response passed the first age check; any later response with a
     * lower sequence is ignored.
     */
    int latestResponseSeq;

    int searchVersion = 0;

    /**
     * Redraws the list from the current contents of suggestions. Callers change the list first and
     * then call this.
     */
    synchronized void refreshList(final String source) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Entry point of a scheduled search. With text in the field, it sends that text as the
     * destination parameter to the server's suggest endpoint under the locale and currency path.
     * With an empty field, it empties the list at once, which is how the clear button resets the
     * results.
     */
    void requestSuggestions(final String seq) {

        // Skip requests superseded by newer input
        if (Integer.parseInt(seq) != requestSeq) {
            return;
        }

        if (searchField.getText().length() > 0) {
            String urlString = AppCenter.apiRootAddress + "/search/" + AppHelper.getLocaleCurrencyURLPath(getActivity()) + "/suggest";
            String paramStr = String.format(Locale.KOREA, "destination=%s", searchField.getText());
            HttpRequest request = new HttpRequest(urlString, paramStr, true);
            request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {

                @Override
                public void didFailedConnectionWithError(
                        int errorReason) {
                    // Responses that arrive after the fragment has left its activity are dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // On a server error the list is not cleared, so Google rows are added to
                    // whatever is already shown (type 5 adds none).
                    if (SEARCHING_TYPE != 5) {
                        getGoogleAutoComplete(searchField.getText().toString(), searchVersion);
                    }
                }

                @Override
                public void didFinishConnectionWithDoc(String doc) {
                    // An empty body counts as no answer: the list and the sequence counters stay
                    // as they are, and no Google lookup follows.
                    if (getActivity() == null || TextUtils.isEmpty(doc)) {
                        return;
                    }

                    try {
                        // Only accept responses newer than the last one and not too far behind the latest request
                        if (latestResponseSeq <= Integer.parseInt(seq)) {
                            latestResponseSeq = Integer.parseInt(seq);
                            // Worked example: a response for sequence 5 is applied when requestSeq
                            // is 5, 6 or 7 and dropped at 8. latestResponseSeq has already been
                            // raised to 5 before this check, so a later response for 4 is ignored
                            // even if this one was dropped.
                            if (requestSeq - Integer.parseInt(seq) <= 2) {
                                JSONArray result = new JSONArray(doc);
                                // The server rows replace the whole list, including history rows
                                // and earlier Google rows, before the type filter refills it.
                                suggestions.clear();

                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject item = result.getJSONObject(i);
                                    // getString throws when an item has no type. The loop then
                                    // ends in the catch below after the list was already cleared,
                                    // leaving only the rows added so far and skipping the refresh
                                    // and the Google step.
                                    String type = item.getString("type");
                                    if (SEARCHING_TYPE == 1) {
                                        suggestions.add(item);
                                    } else if (SEARCHING_TYPE == 2) {
                                        if (type.equals("city") || type.equals("spot")) {
                                            suggestions.add(item);
                                        }
                                    }
                                }

                                // From here on, the history header no longer shows above the first
                                // row.
                                historyVisible = false;
                                refreshList("1");

                                // The Google lookup uses the field's current text rather than the
                                // request's text, so its rows match what the user sees now.
                                if (SEARCHING_TYPE != 5) {
                                    getGoogleAutoComplete(searchField.getText().toString(), searchVersion);
                                }

                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            request.start();
        } else {
            suggestions.clear();
            refreshList("1");
        }
    }

    /**
     * Returns the location-consent flag saved by the allow button of the GPS dialog, or false when
     * it was never stored.
     */
    public boolean getGPSCache() {
        SharedPreferences cache = getActivity().getSharedPreferences("cache", getActivity().MODE_MULTI_PROCESS);
        return cache.getBoolean("gps_agree", false);
    }

    /**
     * Queries Places autocomplete for searchedStr inside a fixed bounds box with no filter. On
     * success, each prediction is appended as a JSON row of type google, shaped like server rows
     * so the adapter and the selection handler can handle it with the same fields. The callback
     * waits up to TIME_OUT seconds.
     */
    public void getGoogleAutoComplete(final String searchedStr, final int version) {
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(-60.0000000000000, -29.99999999999),
                new LatLng(81.00000000000000, -30));
        PendingResult<AutocompletePredictionBuffer> result =
                Places.GeoDataApi.getAutocompletePredictions(apiClient, searchedStr,
                        bounds, null);
        final long TIME_OUT = 60;
        result.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
            @Override
            public void onResult(AutocompletePredictionBuffer autocompletePredictions) {
                if (autocompletePredictions != null) {
                    if (autocompletePredictions.getStatus().isSuccess()) {

                        // If a google row is already in the list, the whole batch is skipped. At
                        // most one batch therefore sits in the list until a server response or an
                        // empty field clears it.
                        boolean googleExisted = false;
                        for (int x = 0; x < suggestions.size(); x++) {
                            try {
                                JSONObject item = suggestions.get(x);
                                if (item.getString("type").equals("google")) {
                                    googleExisted = true;
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!googleExisted) {
                            Iterator<AutocompletePrediction> iter = autocompletePredictions.iterator();

                            while (iter.hasNext()) {
                                AutocompletePrediction prediction = iter.next();
                                // The full text becomes name, which is written into the field on
                                // selection; the primary and secondary parts feed the row's two
                                // lines. Passing null as the style span returns plain text.
                                String fullText = prediction.getFullText(null).toString();
                                String primaryText = prediction.getPrimaryText(null).toString();
                                String secondaryText = prediction.getSecondaryText(null).toString();
                                try {
                                    JSONObject item = new JSONObject();

                                    item.put("place_id", prediction.getPlaceId());
                                    item.put("name", fullText);
                                    item.put("name_keyword", primaryText);
                                    item.put("name_addr", secondaryText);
                                    item.put("code", "near1");
                                    item.put("type", "google");

                                    // A prediction is kept only if the field still holds the text
                                    // it was requested for, so results for text the user has since
                                    // changed are discarded, and the refresh below is skipped for
                                    // the same reason.
                                    if (searchedStr.equals(searchField.getText().toString())) {
                                        suggestions.add(item);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }


                            if (searchedStr.equals(searchField.getText().toString())) {
                                refreshList("2");
                            }


                        }
                    }

                    // Release the prediction buffer to prevent a memory leak
                    autocompletePredictions.release();
                }
            }
        }, TIME_OUT, TimeUnit.SECONDS);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated. On a later call it is detached
        // from a stale parent so the container can attach it again, and initViews, the API client,
        // the listeners and the list data are not rebuilt.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null && parent != container)
                parent.removeView(view);
        } else {
            // Inflated without a parent; the fragment framework attaches the returned view to the
            // container.
            view = inflater.inflate(R.layout.searching, null);
            initViews();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping focus and hiding the soft keyboard here keeps the keyboard from staying open
        // after the view is gone.
        searchField.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // apiClient already exists here because onCreateView, which calls initViews, runs before
        // onStart in the fragment lifecycle.
        apiClient.connect();
    }

    @Override
    public void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

    /**
     * Returns this so the caller can chain it onto construction.
     */
    public SearchFragment setOnCallback(SearchCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Builds everything once per inflated view: the Places client, the control listeners, the
     * adapter over suggestions, and the history rows that fill the list before any search runs.
     */
    void initViews() {

        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        ImageButton btnBack = (ImageButton) view.findViewById(R.id.nav_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.didCancel();
            }
        });

        searchField = (EditText) view.findViewById(R.id.mainview_searching_et);
        searchField.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus re-enables searching and shows the clear button; losing focus
                // stops edits from triggering requests.
                if (hasFocus) {
                    searchEnabled = true;
                    ((ImageButton) view.findViewById(R.id.mainview_searching_et_clear_btn)).setVisibility(View.VISIBLE);
                } else {
                    searchEnabled = false;
                }
            }
        });
        searchField.addTextChangedListener(textWatcher);
        AppHelper.setKeyboardFocus(searchField);

        ImageButton clearBtn = (ImageButton) view.findViewById(R.id.mainview_searching_et_clear_btn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters here. searchEnabled and focus are set before the text is emptied,
                // so the resulting edit passes the watcher's gate, and requestSuggestions then
                // sees an empty field and clears the list.
                searchEnabled = true;
                searchField.requestFocus();
                searchField.setText("");
            }
        });

        listView = (ListView) view.findViewById(R.id.mainview_searching_listview);
        listView.setSelector(R.drawable.selector_suggest_item);
        listView.setDividerHeight(0);

        suggestions = new ArrayList<>();
        adapter = new SuggestAdapter(this);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The tapped position is recorded and searchEnabled is turned off first, so the
                // setText of the chosen name below does not start a search.
                selectedIndex = position;
                searchEnabled = false;
                Date date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                // Every selected row gets a second-precision date. Rows that go to history then
                // have it replaced by the day-precision dateFormat value, while google rows keep
                // the longer stamp.
                String dateStr = df.format(date.getTime());
                try {
                    JSONObject item = suggestions.get(selectedIndex);
                    item.put("date", dateStr);

                    if (!item.getString("type").equals("google")) {
                        item.put("date", dateFormat.format(date));
                        // History lives in the history preferences file as a string set whose
                        // entries are JSON objects in text form.
                        SharedPreferences history = getActivity().getSharedPreferences("history", getActivity().MODE_MULTI_PROCESS);
                        Set<String> history_saved = history.getStringSet("history_searching1", new HashSet<String>());
                        Set<String> history_replaced = new HashSet<>();
                        try {
                            // Keep every saved entry except one with the same name, which is replaced below
                            JSONArray historyJson = new JSONArray(history_saved.toString());
                            for (int i = 0; i < historyJson.length(); i++) {
                                // Matching is by name only, so picking the same place again keeps
                                // one entry that carries the new date.
                                if (historyJson.getJSONObject(i).getString("name").equals(item.getString("name"))) {
                                    history_saved.remove(historyJson.getJSONObject(i).toString());
                                } else {
                                    history_replaced.add(historyJson.getJSONObject(i).toString());
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        history_replaced.add(item.toString());

                        SharedPreferences.Editor editor = history.edit();
                        // clear removes every key in the history file, not just
                        // history_searching1, before the new set is stored and committed.
                        editor.clear();
                        editor.commit();
                        editor.putStringSet("history_searching1", history_replaced);
                        editor.commit();
                    } else {

                        // Google picks are not saved to history. Instead, a click-log request
                        // carries the typed text, the prediction's primary text and its place id,
                        // and its listener ignores both outcomes.
                        String clickLogUrl = String.format(AppCenter.clickRootAddress + "/suggestlog?keyword=%s&destination=%s&placeid=%s",
                                ((EditText) view.findViewById(R.id.mainview_searching_et)).getText().toString(),
                                item.getString("name_keyword"), item.getString("place_id"));


                        HttpRequest request = new HttpRequest(clickLogUrl, null, true);
                        request.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
                            @Override
                            public void didFailedConnectionWithError(int errorReason) {
                                if (getActivity() == null) {
                                    return;
                                }
                            }

                            @Override
                            public void didFinishConnectionWithDoc(String doc) {
                                if (getActivity() == null) {
                                    return;
                                }

                            }
                        });
                        request.start();
                    }

                    ((EditText) view.findViewById(R.id.mainview_searching_et)).setText(item.getString("name"));
                    callback.didSelectItemWithDict(item);
                    searchField.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    // Type 1 closes the screen after a selection; other types stay open with the
                    // chosen name in the field.
                    if (SEARCHING_TYPE == 1) {
                        getActivity().onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        TextView titleTextView = (TextView) view.findViewById(R.id.listcell_searching_suggest_item_title);
        titleTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));

        if (SEARCHING_TYPE == 1) {
            RelativeLayout mylocation = (RelativeLayout) view.findViewById(R.id.listcell_searching_suggest_item_mylocation);
            mylocation.setVisibility(View.VISIBLE);
        } else {
            ((RelativeLayout) view.findViewById(R.id.listcell_searching_suggest_item_mylocation)).setVisibility(View.GONE);
        }

        ((RelativeLayout) view.findViewById(R.id.listcell_searching_suggest_item_mylocation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With stored consent, the row acts as a selection. It builds a search item coded
                // near with the localized my-location name, hands it to the callback, and closes
                // the screen for any search type.
                if (getGPSCache()) {
                    selectedIndex = -1;
                    searchEnabled = false;
                    ((EditText) view.findViewById(R.id.mainview_searching_et)).setText(getResources().getString(R.string.mylocation));

                    JSONObject item = new JSONObject();

                    try {
                        item.put("type", "search");
                        item.put("code", "near");
                        item.put("name", getActivity().getString(R.string.mylocation));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.didSelectItemWithDict(item);
                    searchField.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    getActivity().onBackPressed();
                } else {
                    // Without consent, a non-cancelable dialog asks for it. Allowing stores
                    // gps_agree and starts a GPS lookup through the host activity, which must be a
                    // MainActivity for the cast to succeed. The row is not selected, so the user
                    // taps it again.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setTitle(getResources().getString(R.string.alerttitle));
                    alertBuilder.setMessage(getResources().getString(R.string.alert_gps));

                    alertBuilder.setCancelable(false);

                    alertBuilder.setPositiveButton(getResources().getString(R.string.alert_allow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences cache = getActivity().getSharedPreferences("cache", getActivity().MODE_MULTI_PROCESS);
                            SharedPreferences.Editor editor = cache.edit();
                            editor.putBoolean("gps_agree", true);
                            editor.commit();
                            ((MainActivity) getActivity()).findLocationFromGPS();
                        }
                    });
                    alertBuilder.setNegativeButton(getResources().getString(R.string.alert_notallow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertBuilder.show();
                }
            }
        });

        // Keeps the list from taking focus away from the search field.
        listView.setFocusable(false);

        // Loads saved history as the initial list, showing only city and spot entries. An
        // unparseable store or an entry without a type stops loading at that point.
        SharedPreferences history = getActivity().getSharedPreferences("history", getActivity().MODE_MULTI_PROCESS);
        Set<String> history_saved = history.getStringSet("history_searching1", new HashSet<String>());
        try {
            JSONArray historyJson = new JSONArray(history_saved.toString());
            for (int i = 0; i < historyJson.length(); i++) {
                JSONObject item = historyJson.getJSONObject(i);
                String type = item.getString("type");
                if (type.equals("city") || type.equals("spot")) {
                    suggestions.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The preference set has no order, so entries are sorted newest first by their stored
        // date.
        Collections.sort(suggestions, new RecentFirstComparator());

        refreshList("0");
    }

    /**
     * Orders items by their date field read as a long, larger values first: a stamp of 30 against
     * 12 returns -1, which places the 30 item earlier. If lhs has no numeric date, neither side is
     * parsed and the pair compares as equal. If only rhs fails, rhs counts as 0 and sorts after
     * any positive date.
     */
    static class RecentFirstComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            long i = 0;
            long j = 0;

            try {
                i = Long.parseLong(lhs.getString("date"));
                j = Long.parseLong(rhs.getString("date"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return i < j ? 1 : (i > j ? -1 : 0);
        }
    }

    /**
     * Renders the enclosing fragment's suggestions list without keeping a copy, so each change the
     * fragment makes to that list shows after notifyDataSetChanged.
     */
    public class SuggestAdapter extends BaseAdapter {

        BaseFragment fragment;
        LayoutInflater inflater;

        public SuggestAdapter(BaseFragment fragment) {
            this.fragment = fragment;
            // Needs the fragment to be attached, because it reads the activity's inflater;
            // initViews creates it.
            inflater = (LayoutInflater) this.fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (suggestions == null) ? 0 : suggestions.size();
        }

        @Override
        public JSONObject getItem(int pos) {
            return suggestions.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Holds the row's subviews in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        public class ViewHolder {
            RelativeLayout historyRow;
            RelativeLayout bodyLayout;
            TextView titleView;
            TextView staysCountView;
            TextView subtitleView;
            TextView centerTitleView;
            TextView typeView;
            ImageSyncView imageSync;
            ImageView iconView;
        }

        /**
         * A shared scratch reference reassigned on every getView call; it holds only the holder of
         * the row being bound.
         */
        ViewHolder holder;

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            try {
                JSONObject item = suggestions.get(pos);

                boolean isLast = suggestions.size() - 1 == pos;

                boolean createdView = false;

                if (convertView == null) {
                    createdView = true;
                } else {
                    // A recycled view is reused only if its tag is a ViewHolder; otherwise a fresh
                    // row is inflated.
                    if (convertView.getTag() instanceof ViewHolder == false) {
                        createdView = true;
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                }

                if (createdView) {
                    holder = new ViewHolder();

                    convertView = inflater.inflate(R.layout.listcell_searching_suggest_item, parent, false);
                    holder.historyRow = (RelativeLayout) convertView.findViewById(R.id.listcell_searching_suggest_item_history);
                    holder.bodyLayout = (RelativeLayout) convertView.findViewById(R.id.listcell_searching_suggest_item_body);
                    holder.titleView = (TextView) convertView.findViewById(R.id.listcell_searching_suggest_item_title);
                    holder.staysCountView = (TextView) convertView.findViewById(R.id.listcell_searching_suggest_item_stays_cnt);
                    holder.subtitleView = (TextView) convertView.findViewById(R.id.listcell_searching_suggest_item_subtitle);
                    holder.centerTitleView = (TextView) convertView.findViewById(R.id.listcell_searching_suggest_item_title_center);
                    holder.typeView = (TextView) convertView.findViewById(R.id.listcell_searching_suggest_item_type);
                    holder.imageSync = (ImageSyncView) convertView.findViewById(R.id.listcell_searching_suggest_item_img);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.imageView13);

                    holder.titleView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
                    holder.staysCountView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Light.ttf"));
                    holder.subtitleView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
                    holder.centerTitleView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
                    holder.typeView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));


                    convertView.setTag(holder);
                }

                // Every optional part is reset to hidden before binding, because a recycled row
                // may still show parts from an item of another type.
                holder.iconView.setVisibility(View.GONE);

                // Only the first row can carry the history header, and only while historyVisible
                // is true.
                if (pos == 0) {
                    holder.historyRow.setVisibility(historyVisible ? View.VISIBLE : View.GONE);
                } else {
                    holder.historyRow.setVisibility(View.GONE);
                }

                holder.titleView.setVisibility(View.GONE);
                holder.staysCountView.setVisibility(View.GONE);
                holder.subtitleView.setVisibility(View.GONE);
                holder.centerTitleView.setVisibility(View.GONE);
                holder.imageSync.setVisibility(View.GONE);

                String name = item.getString("name");

                holder.typeView.setText(item.getString("type"));
                holder.typeView.setAllCaps(true);

                holder.bodyLayout.setBackgroundColor(getResources().getColor(R.color.clear_color));

                // Layout depends on type. A country shows a centered name when hotel_cnt is empty,
                // and otherwise the name plus a stays count. City, airport and spot split the
                // name. A hotel shows its name with its city, and a google row shows the
                // prediction's two parts. Any other type keeps only the type label.
                if (item.getString("type").equals("country")) {

                    if (isEmptyOrNull(item.getString("hotel_cnt"))) {
                        holder.centerTitleView.setVisibility(View.VISIBLE);
                        holder.centerTitleView.setText("" + item.getString("name"));
                    } else {
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.staysCountView.setVisibility(View.VISIBLE);
                        holder.subtitleView.setVisibility(View.VISIBLE);

                        holder.titleView.setText(item.getString("name"));
                        holder.staysCountView.setText("");
                        holder.subtitleView.setText(item.getString("hotel_cnt") + " stays");
                    }
                } else if (item.getString("type").equals("city") || item.getString("type").equals("airport") ||
                        item.getString("type").equals("spot")) {

                    // For a name "A, B, C", the title is A and the second line is "B, C": the
                    // parts after the first are rejoined with commas, and the leading space is
                    // trimmed.
                    if (name.contains(",")) {

                        // First part is the title, the remaining parts form the subtitle
                        String[] keyword = name.split(",");

                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.staysCountView.setVisibility(View.VISIBLE);
                        holder.subtitleView.setVisibility(View.VISIBLE);


                        holder.titleView.setText("" + keyword[0]);

                        StringBuffer buffer = new StringBuffer();

                        for (int i = 0; i < keyword.length; i++) {
                            if (i > 0) {
                                if (i == 1) {
                                    buffer.append("" + keyword[i]);
                                } else {
                                    buffer.append("," + keyword[i]);
                                }
                            }
                        }

                        holder.staysCountView.setText(buffer.toString().trim());

                        if (isEmptyOrNull(item.getString("hotel_cnt"))) {
                            holder.subtitleView.setText("0 stays");
                        } else {

                            holder.subtitleView.setText(item.getString("hotel_cnt") + " stays");
                        }

                    } else {
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.staysCountView.setVisibility(View.VISIBLE);
                        holder.subtitleView.setVisibility(View.VISIBLE);


                        holder.titleView.setText("" + item.getString("name"));
                        holder.staysCountView.setText("");

                        if (isEmptyOrNull(item.getString("hotel_cnt"))) {
                            holder.subtitleView.setText("0 stays");
                        } else {
                            holder.subtitleView.setText(item.getString("hotel_cnt") + " stays");
                        }
                    }
                } else if (item.getString("type").equals("hotel")) {

                    // isNull is true both for a missing city_name and for a JSON null, so either
                    // case gets the centered name.
                    if (item.isNull("city_name")) {
                        holder.centerTitleView.setVisibility(View.VISIBLE);
                        holder.centerTitleView.setText("" + item.getString("name"));
                    } else {
                        String city_name = item.getString("city_name");
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.staysCountView.setVisibility(View.VISIBLE);

                        holder.titleView.setText("" + item.getString("name"));
                        holder.staysCountView.setText(city_name);
                    }
                } else if (item.getString("type").equals("google")) {
                    holder.bodyLayout.setBackgroundColor(getResources().getColor(R.color.listcell_select_color));

                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.staysCountView.setVisibility(View.VISIBLE);

                    holder.titleView.setText(item.getString("name_keyword"));
                    holder.staysCountView.setText(item.getString("name_addr"));

                    holder.typeView.setAllCaps(false);
                    holder.typeView.setText("address");

                    // The icon appears only when the google row is the last row of the list.
                    if (isLast) {
                        holder.iconView.setVisibility(View.VISIBLE);
                    }
                }
                return convertView;
            } catch (JSONException e) {
                e.printStackTrace();
                return convertView;
            }
        }

        /**
         * Replaces the list contents with arr, or empties the list when arr is null, then redraws.
         */
        public void refreshAdapter(ArrayList<JSONObject> arr) {
            suggestions.clear();
            if (arr != null) {
                suggestions.addAll(arr);
            }
            notifyDataSetChanged();
        }

    }


    /**
     * Connection events are not acted on; autocomplete calls are made without waiting for
     * onConnected.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    /**
     * didCancel follows the back button. didSelectItemWithDict receives the chosen server, history
     * or google row, or the built my-location item, after history has been updated.
     */
    public interface SearchCallback {
        void didCancel();

        void didSelectItemWithDict(JSONObject item);
    }


}
