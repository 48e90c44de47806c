/*
 * Robolectric tests for the screens opened from the side drawer: liked and viewed hotel lists, the
 * booking list and booking detail with cancellation, non-member booking lookup and saved cards.
 * `start` launches the home and waits for the server's site keys and, for a member, the login
 * token. `fromDrawer` and `next` build whichever activity was started, `row` and `text` read list
 * rows through the adapter, and `alert` reads the latest dialog message. Several tests confirm
 * server-side effects by fetching test server URLs directly with `get`.
 */
package com.evratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evratro.detail.HotelDetail;
import com.evratro.member.MyBookingDetail;
import com.evratro.member.MyBookingList;
import com.evratro.util.AppHelper;
import com.evratro.util.HotelHistory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

public class MemberListsTest extends ServerTest {
    /**
     * The Robolectric application, shared by every test for preferences, resources and intents.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * With `member` true, login data is stored before launch. The wait covers the site keys the
     * lists depend on and, for a member only, the token the test server hands out, so drawer
     * screens are opened only after both are in place.
     */
    MainActivity start(boolean member) throws Exception {
        if (member)
            AppHelper.setLoginInfo(context, "1", "", "Minji Kim", "minji@example.com", "pass1234", "1990-04-12", "1", "0", true, "1");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitFor(() -> AppCenter.defaultCenter().source_table_name_keys.size() > 0
                && (!member || "BK-1-7f3a".equals(AppHelper.getUserToken(context))));
        return main;
    }

    /** Opens the drawer, presses the button and builds the screen it starts. */
    static Activity fromDrawer(MainActivity main, int button) throws Exception {
        main.findViewById(R.id.menu_button).performClick();
        main.findViewById(button).performClick();
        // Robolectric records a started activity without creating it, so the drawer's target has
        // to be built explicitly.
        return next(main);
    }

    @SuppressWarnings("unchecked")
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is loaded from the intent's component name, and the activity is built with
        // that same intent so its extras reach it.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int i) {
        // Passing a null convert view makes the adapter build a fresh row from its current data,
        // independent of what the ListView has laid out. A row must therefore be fetched again
        // after the adapter changes, because an earlier view does not update.
        return list.getAdapter().getView(i, null, list);
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null result before any dialog has shown lets callers compare with `equals` on a
        // constant string first, without a null check.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so `next()` returns the
            // whole response body as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void likedHotelsListFavouritesWithPricesAndRowOpensDetail() throws Exception {
        Activity liked = fromDrawer(start(true), R.id.sidemenu_btn1);
        ListView list = (ListView) liked.findViewById(R.id.mainview_hotellist_listview);
        // Prices arrive after the names, so the wait covers both the row count and a non-empty
        // price on the last row.
        waitFor(() -> list.getAdapter().getCount() == 2 && !text(row(list, 1), R.id.listcell_hotellist_price).isEmpty());
        assertEquals("Hangang Riverside Hotel", text(row(list, 0), R.id.listcell_hotellist_name));
        assertEquals("Shinjuku Gardenside Hotel", text(row(list, 1), R.id.listcell_hotellist_name));
        for (int i = 0; i < 2; i++)
            assertTrue(text(row(list, i), R.id.listcell_hotellist_price).matches(".*\\d.*"));

        // Clicking position 1 must open HotelDetail for the second liked hotel, whose id is
        // "1009".
        list.performItemClick(row(list, 1), 1, 1);
        Intent detail = shadowOf(liked).getNextStartedActivity();
        assertEquals(HotelDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("1009", detail.getStringExtra("hotel_id"));
    }

    @Test
    public void viewedHotelsListOpenedHotelsNewestFirstWithPrices() throws Exception {
        MainActivity main = start(true);
        Activity liked = fromDrawer(main, R.id.sidemenu_btn1);
        ListView likedList = (ListView) liked.findViewById(R.id.mainview_hotellist_listview);
        waitFor(() -> likedList.getAdapter().getCount() == 2);
        // Opening each liked hotel's detail, first row 0 and then row 1, records it in the viewed
        // history, and `next` builds the detail so the record is made.
        for (int i = 0; i < 2; i++) {
            likedList.performItemClick(row(likedList, i), i, i);
            next(liked);
        }

        Activity viewed = fromDrawer(main, R.id.sidemenu_btn2);
        ListView list = (ListView) viewed.findViewById(R.id.mainview_hotellist_listview);
        // each site's rate answers on its own: the lowest site shows once all have answered
        waitFor(() -> !text(row(list, 1), R.id.listcell_hotellist_price).isEmpty() && "Agoda".equals(text(row(list, 1), R.id.listcell_hotellist_lowest_ota)));
        // The hotel opened last appears first.
        assertEquals("Shinjuku Gardenside Hotel", text(row(list, 0), R.id.listcell_hotellist_name));
        assertEquals("Hangang Riverside Hotel", text(row(list, 1), R.id.listcell_hotellist_name));
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("1009", shadowOf(viewed).getNextStartedActivity().getStringExtra("hotel_id"));
    }

    @Test
    public void viewedHotelWithoutRatingIsListed() throws Exception {
        MainActivity main = start(false);
        // History is saved locally with an empty rating and null stars and thumbnail, and the row
        // is read without waiting because no server answer is involved.
        HotelHistory.save_hotel_dict(context, new JSONObject("{hotel_id:'1003',id:'1003',name:'Myeongdong Central Hotel',address:'3 Myeongdong-gil',hotel_rating:'',star_rating:null,thumbnail:null}"));
        ListView list = (ListView) fromDrawer(main, R.id.sidemenu_btn2).findViewById(R.id.mainview_hotellist_listview);
        assertEquals("Myeongdong Central Hotel", text(row(list, 0), R.id.listcell_hotellist_name));
    }

    static ListView openDetail(MyBookingList bookings, int i) throws Exception {
        ListView list = (ListView) bookings.findViewById(R.id.mybookinglist_listview);
        list.performItemClick(row(list, i), i, i);
        // The detail's own list is returned, and its context is the detail activity, which later
        // code uses to read that activity's started intents.
        ListView cells = (ListView) next(bookings).findViewById(R.id.mybookinglist_listview);
        // The detail list becomes visible only once its booking has loaded.
        waitFor(() -> cells.getVisibility() == View.VISIBLE);
        return cells;
    }

    /** Opens the first booking, checks what it shows and cancels it with the reason "better price". */
    ListView openAndCancel(MyBookingList bookings, String hotel, String guest, String policy) throws Exception {
        ListView cells = openDetail(bookings, 0);
        Activity detail = (Activity) cells.getContext();
        // Detail cells by position: 0 holds hotel and room, 2 the guest, 3 the cancellation policy
        // and 4 the cancel cell.
        assertEquals(hotel, text(row(cells, 0), R.id.listcell_mybookingdetail1_hotel_name));
        assertEquals("Standard Double", text(row(cells, 0), R.id.listcell_mybookingdetail1_room_name));
        assertEquals(guest, text(row(cells, 2), R.id.listcell_mybookingdetail3_uname));
        assertEquals(policy, text(row(cells, 3), R.id.listcell_mybookingdetail4_contents));

        View cancel = row(cells, 4);
        assertEquals(View.VISIBLE, cancel.findViewById(R.id.listcell_mybookingdetail5_body).getVisibility());
        // The first press opens the reason selector; row 4 is fetched again because the old view
        // does not reflect the new state.
        cancel.findViewById(R.id.listcell_mybookingdetail5_cancel_btn).performClick();
        cancel = row(cells, 4);
        assertEquals(View.VISIBLE, cancel.findViewById(R.id.listcell_mybookingdetail5_body_selectbox).getVisibility());
        // Pressing cancel with no reason chosen only shows the "select a reason" alert; the
        // request is sent after reason button 2 is chosen and cancel is pressed again.
        cancel.findViewById(R.id.listcell_mybookingdetail5_cancel_btn).performClick();
        assertEquals(detail.getString(R.string.cancel_selectbox_txt), alert());
        cancel.findViewById(R.id.listcell_mybookingdetail5_cancellation_reason_btn2).performClick();
        cancel.findViewById(R.id.listcell_mybookingdetail5_cancel_btn).performClick();
        return cells;
    }

    @Test
    public void memberBookingShowsDetailAndCancelsOnServer() throws Exception {
        MyBookingList bookings = (MyBookingList) fromDrawer(start(true), R.id.sidemenu_btn0);
        ListView list = (ListView) bookings.findViewById(R.id.mybookinglist_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = row(list, 0);
        assertEquals("2031-07-10 ~ 2031-07-12", text(row, R.id.listcell_mybooking_term));
        assertEquals("Haeundae Beach Resort", text(row, R.id.listcell_mybooking_name));
        assertEquals(context.getString(R.string.rev_status0), text(row, R.id.listcell_mybooking_status));

        ListView cells = openAndCancel(bookings, "Haeundae Beach Resort", "Kim/Minji", "Free cancellation until 3 days before check-in.\nAfter that the first night is charged.");
        waitFor(() -> context.getString(R.string.booking_cancel_alert_0).equals(alert()));
        // After the cancel succeeds, the list reloads and its first booking shows the cancelled
        // status.
        waitFor(() -> list.getAdapter().getCount() == 2 && text(row(list, 0), R.id.listcell_mybooking_status).equals(context.getString(R.string.rev_status3)));
        // Tapping the hotel cell opens the booked hotel, id "1006", and the wait covers the start
        // of that activity.
        cells.performItemClick(row(cells, 0), 0, 0);
        waitFor(() -> shadowOf((Activity) cells.getContext()).peekNextStartedActivity() != null);
        assertEquals("1006", shadowOf((Activity) cells.getContext()).getNextStartedActivity().getStringExtra("hotel_id"));
        assertEquals(View.VISIBLE, row(openDetail(bookings, 0), 4).findViewById(R.id.listcell_mybookingdetail5_cancelled).getVisibility());
        // The test server's booking record now carries result "3" for the member's booking.
        assertTrue(get(server.memberRoot() + "/reservation/list?booking=BK-1-7f3a").contains("\"result\":\"3\""));

        // the non-refundable rate's booking offers no cancel
        ListView saver = openDetail(bookings, 1);
        assertEquals("Saver Double", text(row(saver, 0), R.id.listcell_mybookingdetail1_room_name));
        assertEquals(context.getString(R.string.nonrefundable), text(row(saver, 4), R.id.listcell_mybookingdetail5_cancelled_txt));
        assertEquals(View.GONE, row(saver, 4).findViewById(R.id.listcell_mybookingdetail5_body).getVisibility());
    }

    @Test
    public void memberWhosePasswordHasReservedCharactersSeesBookings() throws Exception {
        // The password is changed on the test server to one containing "&" and "+", sent
        // form-encoded as %26 and %2B.
        HttpURLConnection c = (HttpURLConnection) new URL(server.memberRoot() + "/member/modify_member").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("email=minji@example.com&password=pass1234&name=Minji+Kim&birthday=1990-04-12&gender=1&new_password=p%26ss%2B1234".getBytes("UTF-8"));
        assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"code\":\"1\""));
        // The raw new password is stored locally, so bookings load only if it reaches the server
        // intact. `start(false)` leaves this stored login in place.
        AppHelper.setLoginInfo(context, "1", "", "Minji Kim", "minji@example.com", "p&ss+1234", "1990-04-12", "1", "0", true, "1");
        MyBookingList bookings = (MyBookingList) fromDrawer(start(false), R.id.sidemenu_btn0);
        ListView list = (ListView) bookings.findViewById(R.id.mybookinglist_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Haeundae Beach Resort", text(row(openDetail(bookings, 0), 0), R.id.listcell_mybookingdetail1_hotel_name));
    }

    @Test
    public void bookingScreensShowLoadFailureWhenTheNetworkGoes() throws Exception {
        MyBookingList bookings = (MyBookingList) fromDrawer(start(true), R.id.sidemenu_btn0);
        ListView list = (ListView) bookings.findViewById(R.id.mybookinglist_listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The sleep and idle let the first load's remaining work finish before the reload is
        // triggered.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // a status change reloads the list; the network goes once the login has answered
        AppCenter.defaultCenter().notifyBookingListStatusChanged();
        // After the posted tasks run, the loop waits until new work reaches the main looper, which
        // marks the login answer, and only then stops the server so that just the list request
        // fails.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(Looper.getMainLooper()).isIdle())
            Thread.sleep(10);
        server.stop();
        waitFor(() -> context.getString(R.string.alert_load_failed).equals(alert()));
        // no row of the emptied list is left on screen to tap
        assertEquals(0, list.getChildCount());

        // a booking opened while offline
        ShadowAlertDialog.reset();
        // The detail is opened directly with a booking id and source extra, with the server still
        // stopped, and must also show the load-failure alert.
        Intent open = new Intent(context, MyBookingDetail.class).putExtra("rev_id", "5001").putExtra("source", "agoda");
        Robolectric.buildActivity(MyBookingDetail.class, open).setup();
        waitFor(() -> context.getString(R.string.alert_load_failed).equals(alert()));
    }

    @Test
    public void nonMemberFindsBookingByEmailAndPhoneAndCancelsAfterPenaltyConfirm() throws Exception {
        MyBookingList bookings = (MyBookingList) fromDrawer(start(false), R.id.sidemenu_btn0);
        // Without a stored login, the booking list shows the non-member lookup form.
        assertEquals(View.VISIBLE, bookings.findViewById(R.id.nonmember_loginview).getVisibility());
        ((EditText) bookings.findViewById(R.id.mybookinglist_email_et)).setText("alex@example.com");
        ((EditText) bookings.findViewById(R.id.mybookinglist_phone_et)).setText("010-0000-0000");
        bookings.findViewById(R.id.mybookinglist_confirm_btn).performClick();
        // An email and phone pair the server does not know gives the non-member login failure
        // alert.
        waitFor(() -> context.getString(R.string.alert_nonmember_login_failed).equals(alert()));

        ((EditText) bookings.findViewById(R.id.mybookinglist_phone_et)).setText("010-9876-5432");
        bookings.findViewById(R.id.mybookinglist_confirm_btn).performClick();
        ListView list = (ListView) bookings.findViewById(R.id.mybookinglist_listview);
        // With the matching phone, exactly one booking is listed.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Chao Phraya Riverside Resort", text(row(list, 0), R.id.listcell_mybooking_name));

        openAndCancel(bookings, "Chao Phraya Riverside Resort", "Park/Alex", "Cancelling costs 10% of the booking amount.\nNon-refundable rates can't be cancelled.");
        // This booking's rate charges a penalty, so a confirm dialog showing 10 percent must be
        // accepted before the cancel goes through.
        waitFor(() -> alert() != null && alert().equals(String.format(context.getString(R.string.cancel_penalty_percent), 10)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> context.getString(R.string.booking_cancel_alert_0).equals(alert()));
        waitFor(() -> list.getAdapter().getCount() == 1 && text(row(list, 0), R.id.listcell_mybooking_status).equals(context.getString(R.string.rev_status3)));
    }

    @Test
    public void savedCardIsDeletedOnServerAndNoCardShowsAlert() throws Exception {
        MainActivity main = start(true);
        Activity bill = fromDrawer(main, R.id.sidemenu_btn6);
        ListView list = (ListView) bill.findViewById(R.id.mycreditcard_listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View card = row(list, 0);
        assertEquals("Travel card", text(card, R.id.card_name));
        assertEquals("4321-****-****-8765", text(card, R.id.card_num));

        card.findViewById(R.id.del_btn).performClick();
        // Deleting asks for confirmation, and the positive button sends the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The server's saved-card list for the member's token is now empty.
        assertTrue(get(server.memberRoot() + "/reservation/againList/BK-1-7f3a").contains("\"data\":[]"));

        fromDrawer(main, R.id.sidemenu_btn6);
        // Opening the screen again with no card left shows an alert, checked against a literal
        // string rather than a resource.
        waitFor(() -> "저장된 카드 정보가 없습니다".equals(alert()));
    }
}
