package com.evratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evratro.detail.HotelDetail;
import com.google.android.gms.maps.model.Marker;
import com.squareup.timessquare.CalendarCellView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class HotelListTest extends ServerTest {

    Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and restart the results screen around the calendar and guests
     * screens.
     */
    ActivityController<HotelListView> results;

    MainActivity home(String type, String code, String name) throws Exception {
        // A null type leaves whatever the history preferences already hold.
        if (type != null)
            context.getSharedPreferences("history", 0).edit().putString("selected_dict",
                    new JSONObject().put("type", type).put("code", code).put("name", name).toString()).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // a user searches once the logo has given way to the home, after the server's main info
        waitFor(() -> home.findViewById(R.id.mainview_logoview).getVisibility() != View.VISIBLE);
        return home;
    }

    static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> cls) {
        // A null component fails here with a NullPointerException before any activity is built.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue and gives null if nothing started,
        // which fails in open.
        return open(shadowOf(from).getNextStartedActivity(), cls).get();
    }

    HotelListView search(String type, String code, String name) throws Exception {
        MainActivity home = home(type, code, name);
        home.findViewById(R.id.new_main_search_btn).performClick();
        results = open(shadowOf(home).getNextStartedActivity(), HotelListView.class);
        return results.get();
    }

    String pref(String key) {
        return context.getSharedPreferences("cache", 0).getString(key, null);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static List<String> tabs(HotelListView list) {
        List<String> titles = new ArrayList<>();
        // The tab strip is the first child of navig_tab, and each of its children is a tab
        // TextView, so the titles come in on-screen order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) list.findViewById(R.id.navig_tab)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++)
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        return titles;
    }

    static ListView listView(int tab) {
        // Tab fragments come from TablePagerAdapter's static table_dict by tab index, not through
        // any activity.
        return (ListView) TablePagerAdapter.table_dict.get(tab).getView().findViewById(R.id.mainview_hotellist_listview);
    }

    /** Rows of the tab: "name|price|site". */
    static List<String> rows(int tab) {
        ListView view = listView(tab);
        List<String> rows = new ArrayList<>();
        // Skips the first row and the last one, the footer under the hotels, so the size counts
        // hotels only; five hotels span rows 1 to 5.
        for (int i = 1; i < view.getAdapter().getCount() - 1; i++) {
            View cell = view.getAdapter().getView(i, null, view);
            rows.add(text(cell, R.id.listcell_hotellist_name) + "|" + text(cell, R.id.listcell_hotellist_price) + "|" + text(cell, R.id.listcell_hotellist_lowest_ota));
        }
        return rows;
    }

    static void loaded(HotelListView list, int n) throws Exception {
        // The wait needs n hotel rows in the first tab and no "+" in any tab title.
        waitFor(() -> rows(0).size() == n && !tabs(list).toString().contains("+"));
    }

    static List<String> places(ListView list) throws Exception {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((JSONObject) list.getAdapter().getItem(i)).getString("type") + ":" + ((JSONObject) list.getAdapter().getItem(i)).getString("name"));
        return rows;
    }

    /**
     * Gives today plus fromToday days in yyyyMMdd form, the form the cache's checkin and checkout
     * take, as the asserts below compare; day(-1) is yesterday.
     */
    static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    static boolean tapDay(View v, String day) throws Exception {
        String tag = String.valueOf(v.getTag());
        // The tag text must hold the Date's toString after "{date=" and mark the cell as in the
        // current month, so the same day shown in a neighbouring month is skipped.
        if (v instanceof CalendarCellView && tag.contains("{date=" + new SimpleDateFormat("yyyyMMdd").parse(day) + ",") && tag.contains("isCurrentMonth=true"))
            return v.performClick();
        // Depth-first through the children; true means a click happened somewhere below.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (tapDay(((ViewGroup) v).getChildAt(i), day))
                return true;
        return false;
    }

    static void pickDates(CalendarView calendar, int in, int out) throws Exception {
        // Idling first lets the calendar lay out its cells before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tapDay(calendar.findViewById(R.id.calendar_view), day(in)) && tapDay(calendar.findViewById(R.id.calendar_view), day(out)));
        calendar.findViewById(R.id.calendar_confirm).performClick();
        // Confirming must set result code 100 and finish the calendar.
        assertTrue(shadowOf(calendar).getResultCode() == 100 && calendar.isFinishing());
    }

    /** Taps the button of the room (the buttons carry their room index as tag). */
    static void tapRoom(Activity a, int id, int room) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) a.findViewById(R.id.conditionview_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View b = list.getChildAt(i).findViewById(id);
            // performClick returns false when the view has no click listener, so the search goes
            // on to later rows.
            if (b != null && String.valueOf(room).equals(b.getTag()) && b.performClick())
                return;
        }
        throw new AssertionError("no button of room " + room);
    }

    @Test
    public void calendarAndConditionFromHomeWriteTheStay() throws Exception {
        MainActivity home = home(null, null, null);
        home.findViewById(R.id.new_calendar_layout).performClick();
        pickDates(next(home, CalendarView.class), 3, 5);
        assertEquals(day(3) + day(5), pref("checkin") + pref("checkout"));

        home.findViewById(R.id.new_rooms_layout).performClick();
        ConditionView condition = next(home, ConditionView.class);
        condition.findViewById(R.id.add).performClick();
        condition.findViewById(R.id.add).performClick();
        tapRoom(condition, R.id.button2, 2);
        tapRoom(condition, R.id.btn_conditionview_head_minus, 0);
        tapRoom(condition, R.id.btn_conditionview_head_plus, 1);
        tapRoom(condition, R.id.btn_conditionview_child_plus, 1);
        condition.findViewById(R.id.conditionview_confirm).performClick();
        // Confirm sets result code 200 and writes both rooms_info and totals: 1 + 3 adults make 4,
        // with one child, over 2 rooms.
        assertEquals(200, shadowOf(condition).getResultCode());
        assertEquals("[{\"items\":[],\"adult_count\":\"1\",\"child_count\":\"0\"},{\"items\":[\"7\"],\"adult_count\":\"3\",\"child_count\":\"1\"}]", pref("rooms_info"));
        assertEquals("2|4|1", pref("rooms") + "|" + pref("adults") + "|" + pref("children"));
    }

    @Test
    public void linkWithoutRoomsOnFirstUseListsAndOpensGuestsAndEarlierDatesOpenTheCalendar() throws Exception {
        HotelListView list = open(viewLink("evratro://hotellist?suggest_type=city&suggest_code=SEL&destination=Seoul&checkin=" + day(2) + "&checkout=" + day(3)), HotelListView.class).get();
        loaded(list, 5);
        list.findViewById(R.id.hotellistview_nav_condition).performClick();
        ConditionView condition = next(list, ConditionView.class);
        tapRoom(condition, R.id.btn_conditionview_head_plus, 0);
        condition.findViewById(R.id.conditionview_confirm).performClick();
        // One tap on room 0's adult plus gives 3 adults in 1 room, so a first-use stay starts with
        // 2 adults.
        assertEquals("1|3|0", pref("rooms") + "|" + pref("adults") + "|" + pref("children"));

        // Past dates are stored first. The schedule box then opens the calendar for a result, and
        // days 1 and 2 replace them.
        context.getSharedPreferences("cache", 0).edit().putString("checkin", day(-2)).putString("checkout", day(-1)).commit();
        list.findViewById(R.id.hotellistview_nav_schedule).performClick();
        pickDates(open(shadowOf(list).getNextStartedActivityForResult().intent, CalendarView.class).get(), 1, 2);
        assertEquals(day(1) + day(2), pref("checkin") + pref("checkout"));
    }

    @Test
    public void searchShowsTabsWithCountsPricedRowsAndOpensAHotel() throws Exception {
        HotelListView list = search("city", "SEL", "Seoul");
        loaded(list, 5);
        // The tab titles carry counts: 2 + 2 + 1 = 5 hotels in All.
        assertEquals("[All(5), Hotels(2), Guesthouses(2), Apartments(1)]", tabs(list).toString());
        assertEquals("[Bukchon Hanok Guesthouse|$52.38|Agoda, Hangang Riverside Hotel|$122.22|Agoda, Myeongdong Central Stay|$82.93|Agoda, "
                + "Gangnam Urban Suites|$108|Booking.com, Namsan View Hostel|$30.55|Agoda]", rows(0).toString());
        // the footer row below the last hotel opens nothing
        listView(0).performItemClick(null, 6, 6);
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        // Position 5 is the fifth hotel, Namsan View Hostel in the order above, since row 0 is not
        // a hotel.
        listView(0).performItemClick(null, 5, 5);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(HotelDetail.class.getName() + "|1005|Namsan View Hostel",
                detail.getComponent().getClassName() + "|" + detail.getStringExtra("hotel_id") + "|" + detail.getStringExtra("hotel_name"));
        // The detail intent carries the hotel's JSON and the rate parameters built from the stay.
        assertTrue(detail.getStringExtra("hotel_dict").contains("\"hotel_id\":\"1005\"") && detail.getStringExtra("rate_param").contains("&checkin="));
    }

    @Test
    public void scrollingShowsMoreRowsAndTheMapClustersHotels() throws Exception {
        HotelListView list = search("city", "SIN", "Singapore");
        // The first page shows 20 of the 26 hotels, and selecting the last row brings in the other
        // six.
        loaded(list, 20);
        assertEquals("All(26)", tabs(list).get(0));
        listView(0).setSelection(listView(0).getAdapter().getCount() - 1);
        waitFor(() -> rows(0).size() == 26);

        list.findViewById(R.id.hotellistview_bottom_map_btn).performClick();
        waitFor(() -> list.mapDrawer.isOpened());
        // Markers at a hotel's position are hotel markers; any other with a nonzero latitude
        // counts as a cluster bubble, and exactly one is expected.
        Set<String> hotels = list.mapItems.stream().map(item -> item.getPosition().toString()).collect(Collectors.toSet());
        List<Marker> bubbles = list.googleMap.getMarkers().stream().filter(m -> !hotels.contains(m.getPosition().toString()) && m.getPosition().latitude != 0).collect(Collectors.toList());
        assertEquals(1, bubbles.size());
        // Tapping the bubble, then idling, shows at least 20 hotel markers.
        list.googleMap.performMarkerClick(bubbles.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<Marker> single = list.googleMap.getMarkers().stream().filter(m -> hotels.contains(m.getPosition().toString())).collect(Collectors.toList());
        assertTrue(single.size() >= 20);
        list.googleMap.performMarkerClick(single.get(0));
        // Tapping a hotel marker fills hotelCellView, and tapping that opens the hotel page with
        // from=map.
        String name = text(list.hotelCellView, R.id.listcell_hotellist_name);
        assertTrue(name, name.startsWith("Marina Bay Lodge ") && text(list.hotelCellView, R.id.listcell_hotellist_price).startsWith("$"));
        list.hotelCellView.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(name + "|map", detail.getStringExtra("hotel_name") + "|" + detail.getStringExtra("from"));
    }

    @Test
    public void hotelWithoutScoreIsListed() throws Exception {
        HotelListView list = search("city", "TYO", "Tokyo");
        loaded(list, 5);
        assertTrue(rows(0).toString(), rows(0).toString().contains("Ueno Park Inn|$"));
    }

    void submitFilter(HotelListView list, int facility, int... buttons) throws Exception {
        list.findViewById(R.id.hotellistview_bottom_filter_btn).performClick();
        // Buttons are tapped only after the drawer is open, then facility's button when facility
        // is not negative, then submit.
        waitFor(list.filterDrawer::isOpened);
        for (int id : buttons)
            list.findViewById(id).performClick();
        if (facility >= 0)
            ((ViewGroup) list.findViewById(R.id.filter_contents_view_facilities_box)).getChildAt(facility).findViewById(R.id.listcell_filter_facility_btn).performClick();
        list.findViewById(R.id.hotellistview_slidingDrawer_filter_content_bottom_box_submit_btn).performClick();
    }

    @Test
    public void filterDrawerSortsAndNarrowsTheListOrFindsNone() throws Exception {
        HotelListView list = search("city", "SEL", "Seoul");
        loaded(list, 5);
        submitFilter(list, 4, R.id.filter_contents_view_sort_btn2, R.id.filter_contents_view_star3, R.id.filter_contents_view_star4);
        // Sort option 2, stars 3 and 4 and facility 4 leave two hotels, in the order checked next.
        loaded(list, 2);
        assertEquals("[Myeongdong Central Stay|$82.93|Agoda, Hangang Riverside Hotel|$122.22|Agoda]", rows(0).toString());

        // The range 90 to 130 keeps only the $122.22 hotel, since the other, at $82.93, falls
        // below 90.
        list.priceRangeBar.setSelectedMinValue(90);
        list.priceRangeBar.setSelectedMaxValue(130);
        list.findViewById(R.id.hotellistview_slidingDrawer_filter_content_bottom_box_submit_btn).performClick();
        loaded(list, 1);
        assertEquals("[All(1), Hotels(1)][Hangang Riverside Hotel|$122.22|Agoda]", tabs(list).toString() + rows(0));
        assertEquals("Total 1 hotels, Available 1 hotels", text(TablePagerAdapter.table_dict.get(0).footerView, R.id.footer_title1));

        submitFilter(list, -1, R.id.filter_contents_view_star3, R.id.filter_contents_view_star4, R.id.filter_contents_view_star5);
        // This filter matches no hotel. The alert comes once the drawer has closed, and its
        // neutral button finishes the results screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !list.filterDrawer.isOpened());
        assertEquals(context.getString(R.string.alert_no_list), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void newDestinationDatesAndGuestsReloadTheList() throws Exception {
        HotelListView list = search("city", "SEL", "Seoul");
        loaded(list, 5);
        // The destination text opens the search inside the results screen, and the pending
        // transaction must run before its views exist.
        list.findViewById(R.id.hotellistview_destination_tv).performClick();
        list.getSupportFragmentManager().executePendingTransactions();
        EditText field = (EditText) list.findViewById(R.id.mainview_searching_et);
        ListView found = (ListView) list.findViewById(R.id.mainview_searching_listview);
        field.requestFocus();
        field.setText("Busan");
        waitFor(() -> places(found).contains("city:Busan, South Korea"));
        int busan = places(found).indexOf("city:Busan, South Korea");
        found.performItemClick(null, busan, busan);
        // Picking Busan reloads the list in place with three hotels.
        loaded(list, 3);
        assertEquals("[All(3), Hotels(2), Apartments(1)]", tabs(list).toString());
        assertTrue(rows(0).get(0), rows(0).get(0).startsWith("Haeundae Beach Resort|$183.33|"));

        // New dates plus one adult raise the first price from $183.33 to $439.99; kept dates plus
        // another adult raise it to $513.32.
        oneMoreAdultThroughTheDatesBox(list, 1, 3);
        waitFor(() -> rows(0).size() == 3 && rows(0).get(0).startsWith("Haeundae Beach Resort|$439.99|"));
        // the same dates kept: the new guests alone reload the list
        oneMoreAdultThroughTheDatesBox(list, 0, 0);
        waitFor(() -> rows(0).size() == 3 && rows(0).get(0).startsWith("Haeundae Beach Resort|$513.32|"));
    }

    /** The dates box: the calendar (new dates when in > 0, else kept), then one more adult in the first room. */
    void oneMoreAdultThroughTheDatesBox(HotelListView list, int in, int out) throws Exception {
        list.findViewById(R.id.hotellistview_nav_schedule).performClick();
        IntentForResult calendar = shadowOf(list).getNextStartedActivityForResult();
        // The results screen is paused and stopped while the calendar and guests screens are in
        // front, and restarted once both results are delivered.
        results.pause().stop();
        CalendarView dates = open(calendar.intent, CalendarView.class).get();
        if (in > 0)
            pickDates(dates, in, out);
        else
            dates.findViewById(R.id.calendar_confirm).performClick();
        // Results go back by hand with the codes those screens set: 100 for the calendar, then 200
        // for guests.
        shadowOf(list).receiveResult(calendar.intent, 100, null);
        // The guests screen is started for a result only after the calendar result has been
        // received.
        IntentForResult guests = shadowOf(list).getNextStartedActivityForResult();
        ConditionView condition = open(guests.intent, ConditionView.class).get();
        tapRoom(condition, R.id.btn_conditionview_head_plus, 0);
        condition.findViewById(R.id.conditionview_confirm).performClick();
        shadowOf(list).receiveResult(guests.intent, 200, null);
        results.restart().start().resume();
    }

    @Test
    public void euroSearchesShowTheirHotelsInEuro() throws Exception {
        // EUR is stored once for all three searches, and each first row must show "€".
        context.getSharedPreferences("cache", 0).edit().putString("currency", "EUR").commit();
        for (String[] city : new String[][]{{"SEL", "Seoul"}, {"BKK", "Bangkok"}, {"SIN", "Singapore"}}) {
            HotelListView list = search("city", city[0], city[1]);
            waitFor(() -> rows(0).size() > 0 && !tabs(list).toString().contains("+"));
            assertTrue(rows(0).get(0), rows(0).get(0).contains("€"));
        }
    }

    @Test
    public void linkWithRoomsAndDatesListsForThatStay() throws Exception {
        Intent link = viewLink("evratro://hotellist?suggest_type=city&suggest_code=BKK&destination=Bangkok&checkin="
                + day(2) + "&checkout=" + day(4) + "&room%5B%5D=2,7&room%5B%5D=1");
        loaded(open(link, HotelListView.class).get(), 3);
        assertEquals("Chao Phraya Riverside Resort|$549.99|Agoda", rows(0).get(0));
        // Rooms "2,7" and "1" give 2 rooms, 2 + 1 = 3 adults and one child.
        assertEquals("2|3|1", pref("rooms") + "|" + pref("adults") + "|" + pref("children"));
    }

    @Test
    public void countryListsPlacesAndOpensResultsOrAHotel() throws Exception {
        MainActivity home = home("country", "TH", "Thailand");
        home.findViewById(R.id.new_main_search_btn).performClick();
        CountryView country = next(home, CountryView.class);
        ListView list = (ListView) country.findViewById(R.id.mainview_countrylist_listview);
        // The country list holds nine places, with cities and spots before hotels.
        waitFor(() -> list.getAdapter().getCount() == 9);
        List<String> names = places(list);
        assertEquals("[city:Bangkok, Thailand, city:Phuket, Thailand, spot:Sukhumvit, Bangkok, Thailand]", names.subList(0, 3).toString());
        list.performItemClick(null, 0, 0);
        Intent results = shadowOf(country).getNextStartedActivity();
        // A city row opens the results with q_type and q_code taken from the row.
        assertEquals(HotelListView.class.getName() + "|city|BKK", results.getComponent().getClassName() + "|" + results.getStringExtra("q_type") + "|" + results.getStringExtra("q_code"));

        int hotel = names.indexOf("hotel:Chao Phraya Riverside Resort");
        list.performItemClick(null, hotel, hotel);
        // peek leaves the intent queued, so getNextStartedActivity can still take it.
        waitFor(() -> shadowOf(country).peekNextStartedActivity() != null);
        Intent detail = shadowOf(country).getNextStartedActivity();
        assertEquals(HotelDetail.class.getName() + "|1016|country", detail.getComponent().getClassName() + "|" + detail.getStringExtra("hotel_id") + "|" + detail.getStringExtra("from"));
    }

    LocationManager gps() {
        // Grants fine location and turns on GPS in the shadow manager, which is returned so a test
        // can post a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    static Intent fix(MainActivity home, LocationManager lm, double lat, double lng) {
        // The finding dialog must already be showing when the fix is posted.
        assertEquals("Finding...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(lm).simulateLocation(fix);
        // Idling lets the location listener run and start the results screen.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void myLocationSearchListsHotelsNearTheFixForTheChosenDates() throws Exception {
        LocationManager lm = gps();
        // With consent stored and dates 5 and 6 days ahead, no consent screen opens, and isToday
        // comes out false.
        context.getSharedPreferences("cache", 0).edit().putBoolean("gps_agree", true).putString("checkin", day(5)).putString("checkout", day(6)).commit();
        MainActivity home = home("search", "near", "My location");
        home.findViewById(R.id.new_main_search_btn).performClick();
        Intent near = fix(home, lm, 34.6687, 135.5013);
        assertEquals("search|near|false", near.getStringExtra("q_type") + "|" + near.getStringExtra("q_code") + "|" + near.getBooleanExtra("isToday", false));
        loaded(open(near, HotelListView.class).get(), 3);
        assertTrue(rows(0).toString(), rows(0).get(0).startsWith("Dotonbori Canal Hotel|") && day(5).equals(pref("checkin")));
    }

    @Test
    public void nearMeTonightAsksConsentThenListsHotelsNearTheFix() throws Exception {
        LocationManager lm = gps();
        MainActivity home = home(null, null, null);
        home.findViewById(R.id.mainview_mylocation_hotels_btn).performClick();
        // Without stored consent, the tonight button opens GPS_Agree for a result first.
        IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        GPS_Agree agree = open(consent.intent, GPS_Agree.class).get();
        assertTrue(shadowOf((WebView) agree.findViewById(R.id.gps_agree_webview)).getLastLoadedUrl().startsWith(server.root() + "/pages/gps_agree?"));
        assertTrue(ServiceCenterTest.confirmAnsweredOnBack((WebView) agree.findViewById(R.id.gps_agree_webview)));
        agree.findViewById(R.id.btn_gps_agree).performClick();
        // Agreeing must return 100 and store gps_agree in the cache preferences.
        assertTrue(shadowOf(agree).getResultCode() == 100 && context.getSharedPreferences("cache", 0).getBoolean("gps_agree", false));

        // Delivering the consent result lets the home screen go on to locate.
        shadowOf(home).receiveResult(consent.intent, 100, null);
        Intent near = fix(home, lm, 13.745, 100.534);
        assertEquals("search|near|true", near.getStringExtra("q_type") + "|" + near.getStringExtra("q_code") + "|" + near.getBooleanExtra("isToday", false));
        loaded(open(near, HotelListView.class).get(), 3);
        assertTrue(rows(0).toString(), rows(0).get(0).startsWith("Siam Square Serviced Apartments|") && rows(0).get(2).startsWith("Chao Phraya Riverside Resort|"));
        // The first hotel row shows a distance of 0km from the fix.
        assertEquals("0km", text(listView(0).getAdapter().getView(1, null, listView(0)), R.id.listcell_hotellist_distance));
    }
}
