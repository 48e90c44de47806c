/*
 * Robolectric tests of the destination search opened from the home screen. type opens the search
 * and enters text, and rows turns each suggestion into a "type:name" string. Each test waits on
 * those rows before it acts. One test picks a city and checks that the home shows it; the other
 * checks that unmatched text empties the list.
 */
package com.evratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class DestinationSearchTest extends ServerTest {

    MainActivity activity;
    ListView list;

    /** Opens the destination search from the home and types the text. */
    void type(String text) {
        // A new activity on every call, so each test starts from the home screen with nothing
        // typed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.new_destination_lb).performClick();
        // The click only queues the fragment transaction; until it runs, the container may still
        // hold the earlier fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        View search = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        list = (ListView) search.findViewById(R.id.mainview_searching_listview);
        EditText field = (EditText) search.findViewById(R.id.mainview_searching_et);
        field.requestFocus();
        field.setText(text);
    }

    List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            JSONObject item = (JSONObject) list.getAdapter().getItem(i);
            // Every item must carry both "type" and "name", or getString throws JSONException and
            // the test fails.
            rows.add(item.getString("type") + ":" + item.getString("name"));
        }
        return rows;
    }

    @Test
    public void typingShowsServerAndPlacesSuggestionsAndPickingSetsTheDestination() throws Exception {
        type("Seoul");
        // Both kinds must have come: the exact server city row, and any google row whose name
        // starts with Seoul, such as "google:Seoul, South Korea".
        waitFor(() -> rows().contains("city:Seoul, South Korea") && rows().toString().contains("google:Seoul"));

        int city = rows().indexOf("city:Seoul, South Korea");
        // The row index also serves as the item id passed to the click.
        list.performItemClick(null, city, city);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertEquals("Seoul, South Korea", ((TextView) activity.findViewById(R.id.new_destination_lb)).getText().toString());
    }

    @Test
    public void textMatchingNothingShowsNoSuggestion() throws Exception {
        type("Seoul");
        // Waiting for the Seoul rows first means the later empty list comes from the new text, not
        // from results that had not arrived yet.
        waitFor(() -> list.getAdapter().getCount() > 0);
        ((EditText) activity.findViewById(R.id.mainview_searching_et)).setText("Qwxz");
        waitFor(() -> list.getAdapter().getCount() == 0);
    }
}
