package com.evratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evratro.detail.HotelDetail;
import com.evratro.detail.HotelDetailGalleryView;
import com.evratro.detail.HotelDetailRateFragment;
import com.evratro.detail.HotelDetail_Map;
import com.evratro.detail.OTALink;
import com.evratro.detail.OTALink_Hanatour;
import com.evratro.detail.RateFragment;
import com.evratro.member.LoginView;
import com.evratro.member.MyBookingList;
import com.evratro.uikit.ImageSyncView;
import com.evratro.util.AppHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotelDetailTest extends ServerTest {
    /**
     * Preferences and settings written through this application context are seen by every activity
     * the tests build.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can drive the page through pause, stop and destroy.
     */
    ActivityController<HotelDetail> detail;

    /** Home with the hotel picked earlier as destination, search pressed: the hotel page it opens. */
    HotelDetail openHotel(String id, String name) throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9f2c41d07ab3e615");
        // A hotel-type destination makes the home's search button start HotelDetail. commit,
        // unlike apply, writes the value before the home activity is built.
        context.getSharedPreferences("history", Context.MODE_PRIVATE).edit()
                .putString("selected_dict", new JSONObject().put("type", "hotel").put("code", id).put("name", name).toString()).commit();
        // The launcher intent, as when the user opens the app from the home screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.new_main_search_btn).performClick();
        Intent intent = started(main, HotelDetail.class);
        assertEquals(id, intent.getStringExtra("hotel_id"));
        detail = Robolectric.buildActivity(HotelDetail.class, intent).setup();
        final HotelDetail activity = detail.get();
        // The method returns only after the nav title shows the hotel's name, so callers get a
        // page whose hotel data has loaded.
        waitFor(() -> name.equals(text(activity.findViewById(R.id.hoteldetail_nav_title))));
        return activity;
    }

    /**
     * Waits until from has started another activity and returns that intent. A chooser is returned
     * before any class check, so cls may be null for a share. Any other intent must name cls.
     */
    static Intent started(Activity from, Class<?> cls) throws Exception {
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait;
        // getNextStartedActivity takes it off the queue, so it cannot be read twice.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (Intent.ACTION_CHOOSER.equals(next[0].getAction()))
            return next[0];
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The texts a view shows, joined by "|". */
    static String text(View v) {
        // A TextView ends the recursion and counts whatever its visibility. A hidden group yields
        // "". Each child of a visible group is followed by "|", so texts A and B give "A|B|".
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(text(((ViewGroup) v).getChildAt(i))).append("|");
        return sb.toString();
    }

    static <T extends Fragment> T tab(HotelDetail activity, Class<T> cls) {
        // Returns the first fragment of the class that is found, and fails the test if none is
        // found.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return cls.cast(f);
        throw new AssertionError(cls.getName());
    }

    static ListView rates(HotelDetail activity) throws Exception {
        final ListView list = (ListView) tab(activity, RateFragment.class).getView().findViewById(R.id.listview);
        // Every test here expects the rate list of its hotel to reach five rows before it is used.
        waitFor(() -> list.getAdapter().getCount() == 5);
        return list;
    }

    /** The rate row of a booking site. */
    static View row(ListView list, String site) throws Exception {
        ListAdapter adapter = list.getAdapter();
        // Starts at 1 because row 0 is the list's header row, not a site's JSON item.
        for (int i = 1; i < adapter.getCount(); i++)
            if (((JSONObject) adapter.getItem(i)).getString("source_table_name_key").equals(site))
                return adapter.getView(i, null, list);
        throw new AssertionError(site);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The "\A" delimiter makes the Scanner return the whole body as one token; an empty
            // body makes next throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    static String link(String page, String id) {
        // Matches only when href directly follows the id attribute, as in id="book" href="...".
        // The page text becomes the failure message when nothing matches.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /** The running java.util.Timer threads. */
    static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Timer-"))
                timers.add(t);
        return timers;
    }

    void login() {
        // Stores a logged-in member with user id 1, the id that the favourites and click-out URLs
        // below carry.
        AppHelper.setLoginInfo(context, "1", "", "Minji Kim", "minji@example.com", "pass1234", "1990-04-12", "1", "0", true, "1");
    }

    @Test
    public void hotelPageShowsGalleryRatesAndInfo() throws Exception {
        // Timers running before the page opens, so the gallery's own timer can be told apart
        // afterwards.
        Set<Thread> earlier = timers();
        final HotelDetail activity = openHotel("1001", "Hangang Riverside Hotel");
        final ViewPager gallery = (ViewPager) activity.findViewById(R.id.image);
        waitFor(() -> gallery.getAdapter() != null && gallery.getChildCount() > 0);
        assertEquals(9, gallery.getAdapter().getCount());
        // After the gallery shows, exactly one new Timer thread is expected: the one that swipes
        // it.
        Set<Thread> swiping = timers();
        swiping.removeAll(earlier);
        assertEquals(1, swiping.size());

        // rates: each site's lowest room, then every room
        ListView list = rates(activity);
        String agoda = text(row(list, "agoda"));
        assertTrue(agoda, agoda.contains("Saver Double") && agoda.contains("Agoda") && agoda.contains("~"));
        ((CheckBox) activity.findViewById(R.id.hoteldetail_lowest_price)).setChecked(false);
        assertEquals(13, list.getAdapter().getCount());

        // info tab
        ListView info = (ListView) tab(activity, HotelDetailRateFragment.class).getView().findViewById(R.id.listview);
        final ListAdapter cells = info.getAdapter();
        // Cell 2 only shows "river views" once the hotel info has come, so this wait also guards
        // the texts read next.
        waitFor(() -> cells.getCount() == 7 && text(cells.getView(2, null, info)).contains("river views"));
        String shown = text(cells.getView(1, null, info)) + text(cells.getView(2, null, info)) + text(cells.getView(3, null, info))
                + text(cells.getView(4, null, info)) + text(cells.getView(5, null, info));
        for (String s : new String[] {"Hotel", "4.0", "84", "is a hotel in Seoul", "12 Riverside-ro", "Parking", "Restaurant", "No pets."})
            assertTrue(s + " in " + shown, shown.contains(s));

        // the static map cell shows the stand-in renderer's picture: the asked 720x360, sampled down by 3
        ImageSyncView staticMap = (ImageSyncView) cells.getView(3, null, info).findViewById(R.id.mainview_hotellist_view_map);
        assertTrue(staticMap.urlStr, staticMap.urlStr.startsWith(server.staticMapRoot() + "/maps/api/staticmap?") && staticMap.urlStr.contains("size=720x360"));
        // This is a reference check: the view must show the very bitmap that AppCenter caches
        // under the view's URL.
        waitFor(() -> ((BitmapDrawable) staticMap.getDrawable()).getBitmap() == AppCenter.defaultCenter().img_dict_hotel.get(staticMap.urlStr));
        Bitmap mapImage = ((BitmapDrawable) staticMap.getDrawable()).getBitmap();
        assertEquals(720 / 3 + "x" + 360 / 3, mapImage.getWidth() + "x" + mapImage.getHeight());

        // the header follows the rate list
        list.setSelectionFromTop(3, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.header).getTranslationY() < 0);

        // full-screen gallery at the tapped photo
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View photo = gallery.getChildAt(i).findViewById(R.id.pagercell_img);
            if (photo.getTag().equals(String.valueOf(gallery.getCurrentItem())))
                photo.performClick();
        }
        Intent photos = started(activity, HotelDetailGalleryView.class);
        assertEquals(3, photos.getStringArrayExtra("img_arr").length);
        HotelDetailGalleryView full = Robolectric.buildActivity(HotelDetailGalleryView.class, photos).setup().get();
        assertEquals(photos.getIntExtra("idx", -1), ((ViewPager) full.findViewById(R.id.view_pager_full)).getCurrentItem());

        // map screen with the hotel's marker
        cells.getView(3, null, info).findViewById(R.id.mainview_hotellist_view_map_btn).performClick();
        HotelDetail_Map mapScreen = Robolectric.buildActivity(HotelDetail_Map.class, started(activity, HotelDetail_Map.class)).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.mainview_hotellist_view_map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);
        assertEquals(37.529, map[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(R.drawable.map_marker_1, map[0].getMarkers().get(0).icon.resourceId);

        // share
        activity.findViewById(R.id.hoteldetail_share_btn).performClick();
        // Sharing starts a chooser, which started returns unchecked; the share intent itself is
        // its EXTRA_INTENT.
        Intent share = started(activity, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.hotel-share.example/theme/hotel/hangang-riverside-hotel?from=app_share", share.getStringExtra(Intent.EXTRA_TEXT));

        // leaving the page stops the gallery's swiping
        detail.pause().stop().destroy();
        // The set holds exactly one thread, as checked earlier, and destroying the page must end
        // it.
        waitFor(() -> !swiping.iterator().next().isAlive());
    }

    @Test
    public void linkWithTwoRoomsOpensHotelPageForThatStay() throws Exception {
        // room%5B%5D is room[] URL-encoded, and each value is one room: adults, then child ages.
        // "2" and "1,5" give two rooms, three adults and one child aged 5, as the stored
        // rooms_info and the nav text show.
        Intent link = viewLink("evratro://hoteldetail?hotel_id=1016&hotel_name=Chao%20Phraya%20Riverside%20Resort&checkin=" + HotelListTest.day(2)
                + "&checkout=" + HotelListTest.day(4) + "&room%5B%5D=2&room%5B%5D=1,5");
        assertEquals(HotelDetail.class.getName(), link.getComponent().getClassName());
        HotelDetail activity = Robolectric.buildActivity(HotelDetail.class, link).setup().get();
        assertEquals("[{\"items\":[],\"adult_count\":\"2\",\"child_count\":\"0\"},{\"items\":[\"5\"],\"adult_count\":\"1\",\"child_count\":\"1\"}]",
                context.getSharedPreferences("cache", Context.MODE_PRIVATE).getString("rooms_info", ""));
        assertEquals("Rooms 2, Adults 3, Children 1", text(activity.findViewById(R.id.hotellistview_nav_rooms)));
        assertTrue(text(row(rates(activity), "agoda")).contains("$549.99~"));

        // a link with dates only, before any rooms were ever chosen: the stay's dates without rooms
        context.getSharedPreferences("cache", Context.MODE_PRIVATE).edit().clear().commit();
        activity = Robolectric.buildActivity(HotelDetail.class, viewLink("evratro://hoteldetail?hotel_id=1016&hotel_name=Chao%20Phraya%20Riverside%20Resort&checkin="
                + HotelListTest.day(2) + "&checkout=" + HotelListTest.day(4))).setup().get();
        String param = activity.getIntent().getStringExtra("rate_param");
        // matches is anchored, so the whole parameter must be the two dashed dates between
        // ampersands; any rooms part would fail it.
        assertTrue(param, param.matches("&checkin=\\d{4}-\\d\\d-\\d\\d&checkout=\\d{4}-\\d\\d-\\d\\d&"));
        assertTrue(text(row(rates(activity), "agoda")).contains("$"));
    }

    @Test
    @Config(qualifiers = "de")
    public void pricesShowOnDeviceWithDecimalComma() throws Exception {
        HotelDetail activity = openHotel("1001", "Hangang Riverside Hotel");
        String agoda = text(row(rates(activity), "agoda"));
        // (?s) lets .* cross line breaks in the joined text. Under the German locale, the price
        // must still use digits and dots after "$", followed by "~".
        assertTrue(agoda, agoda.matches("(?s).*\\$[0-9.]+~.*"));
    }

    @Test
    public void infoTabBindsAllCellsBeforeHotelInfoHasCome() throws Exception {
        // a link to a hotel that the server no longer has: its info never comes
        HotelDetail activity = Robolectric.buildActivity(HotelDetail.class, viewLink("evratro://hoteldetail?hotel_id=1999&hotel_name=Old%20Hotel&checkin="
                + HotelListTest.day(2) + "&checkout=" + HotelListTest.day(4) + "&room%5B%5D=2")).setup().get();
        ListView info = (ListView) tab(activity, HotelDetailRateFragment.class).getView().findViewById(R.id.listview);
        // Waits for AppCenter's site keys, then binds every cell with no view to reuse; the test
        // passes as long as no getView throws.
        waitFor(() -> !AppCenter.defaultCenter().source_table_name_keys.isEmpty());
        for (int i = 0; i < info.getAdapter().getCount(); i++)
            info.getAdapter().getView(i, null, info);
    }

    @Test
    public void noPriceFromAnySiteShowsNoPriceView() throws Exception {
        // Set before the page opens, so every rate request goes to this path and no site returns a
        // price.
        AppCenter.rateRootAddress = server.rateRoot() + "/down";
        final HotelDetail activity = openHotel("1002", "Myeongdong Central Stay");
        final View noPrice = tab(activity, RateFragment.class).getView().findViewById(R.id.hoteldetail_ratefragment_view_noprice);
        waitFor(() -> noPrice.getVisibility() == View.VISIBLE);
        // a tap on the list's header row opens nothing
        ((ListView) tab(activity, RateFragment.class).getView().findViewById(R.id.listview)).performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void likeAddsAndRemovesFavouriteAndAsksLoggedOutUserToLogIn() throws Exception {
        login();
        HotelDetail activity = openHotel("1002", "Myeongdong Central Stay");
        final View like = activity.findViewById(R.id.hoteldetail_like_btn);
        assertTrue(!like.isSelected());
        // The server's favourites for user 1, read over HTTP to check what each tap changed.
        String favourites = server.apiRoot() + "/member/en/USD/get_favorite?user_id=1";
        like.performClick();
        waitFor(like::isSelected);
        assertTrue(get(favourites).contains("Myeongdong Central Stay"));
        like.performClick();
        waitFor(() -> !like.isSelected());
        assertTrue(!get(favourites).contains("Myeongdong Central Stay"));

        // Once logged out, the same button starts the login screen.
        AppHelper.clearLoginInfo(context);
        like.performClick();
        started(activity, LoginView.class);
    }

    @Test
    public void bookingOnSiteIsLoggedAndOpensBookingList() throws Exception {
        login();
        HotelDetail activity = openHotel("1001", "Hangang Riverside Hotel");
        ListView list = rates(activity);
        // Tapping the header row must start nothing.
        list.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // a site that the main info no longer lists shows by its key and still books
        AppCenter.defaultCenter().source_table_name_keys.remove("agoda");
        View agoda = row(list, "agoda");
        assertTrue(text(agoda), text(agoda).contains("|agoda|"));
        agoda.findViewById(R.id.hoteldetail_book_btn).performClick();
        Intent intent = started(activity, OTALink.class);
        OTALink ota = Robolectric.buildActivity(OTALink.class, intent).setup().get();
        WebView web = (WebView) ota.findViewById(R.id.otalink_webview);
        String clickOut = shadowOf(web).getLastLoadedUrl();
        // The stored check-in begins with the year, and the URL must carry it dash-separated, so
        // only the year and the following dash are compared.
        String checkin = AppHelper.getSearchingInfo(context).get("checkin");
        // the member's id and token go over HTTPS only
        assertTrue(clickOut, clickOut.startsWith("https://") && clickOut.startsWith(server.clickRoot() + "/world/link/send/agent2/1001/agoda/AG1001/2?")
                && clickOut.contains("checkin=" + checkin.substring(0, 4) + "-") && clickOut.contains("room[]=2") && clickOut.contains("user_id=1&booking=BK-1-7f3a"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Follows the click-out page to its book link, then reports that URL to the web client as
        // if the WebView had begun loading it.
        String confirm = link(get(clickOut), "book");
        client.onPageStarted(web, confirm, null);
        String bookings = server.memberRoot() + "/reservation/list?booking=BK-1-7f3a";
        // Splitting on reservation_code gives four pieces when it occurs three times, as long as
        // the text does not end with it.
        waitFor(() -> get(bookings).split("reservation_code").length == 4);
        // The ten characters after checkin= in the click-out URL form the yyyy-MM-dd date, and the
        // booking's arrivalDate must equal it.
        assertTrue(get(bookings).contains("\"arrivalDate\":\"" + clickOut.split("checkin=")[1].substring(0, 10) + "\""));

        // Starting the done page must finish the booking screen and open the member's booking
        // list.
        client.onPageStarted(web, link(get(confirm), "done"), null);
        assertTrue(ota.isFinishing());
        started(ota, MyBookingList.class);
    }

    @Test
    @Config(qualifiers = "ko")
    public void directSiteAsksLoggedOutKoreanUserToLogInFirst() throws Exception {
        HotelDetail activity = openHotel("1001", "Hangang Riverside Hotel");
        // Logged out, this site's book button shows an alert, and its negative button goes on to
        // the site's screen anyway.
        row(rates(activity), "tripbtoz").findViewById(R.id.hoteldetail_book_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.alert_detail_book), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        started(activity, OTALink_Hanatour.class);
    }

    @Test
    public void koreanPaymentSiteOpensItsScreenWhichReloadsTheAppLink() throws Exception {
        login();
        HotelDetail activity = openHotel("1001", "Hangang Riverside Hotel");
        row(rates(activity), "tripbtoz").findViewById(R.id.hoteldetail_book_btn).performClick();
        Intent open = started(activity, OTALink_Hanatour.class);
        ActivityController<OTALink_Hanatour> controller = Robolectric.buildActivity(OTALink_Hanatour.class, open).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.otalink_webview);
        String clickOut = shadowOf(web).getLastLoadedUrl();
        assertTrue(clickOut, clickOut.startsWith("https://") && clickOut.contains("user_id=1&booking=BK-1-7f3a"));
        String confirm = link(get(clickOut), "book");

        // the payment app hands the page back through the app's link
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evratro://main?u=" + confirm)));
        // The u parameter of the new intent is loaded back into the same WebView.
        assertEquals(confirm, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, confirm, null);
        String bookings = server.memberRoot() + "/reservation/list?booking=BK-1-7f3a";
        // The reservation recorded for this booking must name tripbtoz as its url_id.
        waitFor(() -> get(bookings).contains("\"url_id\":\"tripbtoz\""));

        // its confirmation page has no "back to the app" link: the user leaves with the close button
        assertTrue(!get(confirm).contains("booking_complete"));
        controller.get().findViewById(R.id.otalink_close_btn).performClick();
        assertTrue(controller.get().isFinishing());

        // opened again once the app has lost its sites (a fresh start), the screen just closes
        AppCenter.defaultCenter().source_table_name_keys.clear();
        // The same opening intent now finishes the screen during setup.
        assertTrue(Robolectric.buildActivity(OTALink_Hanatour.class, open).setup().get().isFinishing());
    }
}
