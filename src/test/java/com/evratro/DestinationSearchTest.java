package com.evratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    SearchFragment open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.new_destination_lb).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static List<String> rows(ListView list) throws Exception {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            JSONObject item = (JSONObject) list.getAdapter().getItem(i);
            rows.add(item.getString("type") + ":" + item.getString("name"));
        }
        return rows;
    }

    @Test
    public void typingShowsServerAndPlacesSuggestionsAndPickingSetsTheDestination() throws Exception {
        SearchFragment search = open();
        EditText field = (EditText) search.getView().findViewById(R.id.mainview_searching_et);
        final ListView list = (ListView) search.getView().findViewById(R.id.mainview_searching_listview);
        field.requestFocus();
        field.setText("Seoul");
        waitFor(() -> rows(list).contains("city:Seoul, South Korea") && rows(list).toString().contains("google:Seoul"));

        int city = rows(list).indexOf("city:Seoul, South Korea");
        list.performItemClick(null, city, city);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertEquals("Seoul, South Korea", ((TextView) activity.findViewById(R.id.new_destination_lb)).getText().toString());
    }

    @Test
    public void textMatchingNothingShowsNoSuggestion() throws Exception {
        SearchFragment search = open();
        EditText field = (EditText) search.getView().findViewById(R.id.mainview_searching_et);
        final ListView list = (ListView) search.getView().findViewById(R.id.mainview_searching_listview);
        field.requestFocus();
        field.setText("Seoul");
        waitFor(() -> list.getAdapter().getCount() > 0);
        field.setText("Qwxz");
        waitFor(() -> list.getAdapter().getCount() == 0);
    }
}
