/*
 * Shows a one-year date-range picker for choosing a check-in and a check-out day, starting from
 * today. onCreate calls setupCalendar first, which binds the views, reads any saved pair of days
 * from the "cache" preferences into selectedDates, and passes that list to the picker as the
 * starting range. The selection listener then rebuilds selectedDates tap by tap. Once the list
 * holds two different days, it shows them and writes them back to the same preferences as yyyyMMdd
 * strings. The confirm button closes the screen with result code 100.
 */
package com.evratro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.DefaultDayViewAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * 달력 보기 부분
 */
public class CalendarView extends Activity {
	private CalendarPickerView calendarPicker;
	Button confirmButton;
	TextView checkIn;
	TextView checkOut;
	TextView checkInText;
	TextView checkOutText;
	/**
	 * Each part is a fixed-width number, with year first, then month, then day. Comparing two
	 * formatted strings therefore orders them the same way as the days they stand for, which the
	 * today check relies on.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Index 0 is check-in and index 1 is check-out. The listener depends on this order and on the
	 * list being emptied between ranges.
	 */
	ArrayList<Date> selectedDates = new ArrayList<>();
	/**
	 * Set only when a second, different day is selected, and read right away to build the stored
	 * strings.
	 */
	private Date checkInDate = null;
	private Date checkOutDate = null;


	/**
	 * The back key does nothing, so this screen is left only through the confirm button.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * 달력 세팅
	 */
	private void setupCalendar() {
		Tracker tracker = AppCenter.getTracker(this);
		tracker.setScreenName("calendar_view");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		tracker.enableExceptionReporting(true);
		// The picker's upper bound: the current moment, one year ahead.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, 1);

		calendarPicker = (CalendarPickerView) findViewById(R.id.calendar_view);
		calendarPicker.setCustomDayView(new DefaultDayViewAdapter());
		calendarPicker.setDecorators(Collections.emptyList());
		calendarPicker.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));

		confirmButton = (Button) findViewById(R.id.calendar_confirm);
		checkInText = (TextView) findViewById(R.id.calendar_checkIntext);
		checkOutText = (TextView) findViewById(R.id.calendar_checkOuttext);
		checkIn = (TextView) findViewById(R.id.calendar_checkIn);
		checkOut = (TextView) findViewById(R.id.calendar_checkOut);

		checkInText.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		checkOutText.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		checkIn.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		checkOut.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
		confirmButton.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));

		// Uses the same file and keys that onDateSelected writes, so a range saved there is
		// restored here.
		SharedPreferences sharedPreferences = getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
		// Stored dates before today are not preselected: the picker takes dates from today on only.
		if (!sharedPreferences.getString("checkin", "").equals("") && !sharedPreferences.getString("checkout", "").equals("")
				&& sharedPreferences.getString("checkin", "").compareTo(dateFormat.format(new Date())) >= 0) {
			//체크인 체크아웃 날짜 컨버팅
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
			Date storedCheckIn;
			Date storedCheckOut;
			try {

				// Both strings are parsed before the list is touched. A malformed value jumps to
				// the catch and leaves selectedDates and the labels as they were.
				storedCheckIn = sdf1.parse(sharedPreferences.getString("checkin", ""));
				storedCheckOut = sdf1.parse(sharedPreferences.getString("checkout", ""));

				// Emptied first so that the stored pair always lands at indices 0 and 1.
				selectedDates.clear();
				selectedDates.add(0, storedCheckIn);
				selectedDates.add(1, storedCheckOut);

				SimpleDateFormat sdf2 = new SimpleDateFormat(getString(R.string.dateformat1));
				String strCheckIn = sdf2.format(selectedDates.get(0));
				String strCheckOut = sdf2.format(selectedDates.get(1));
				checkInText.setText(strCheckIn);
				checkOutText.setText(strCheckOut);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		// Must run after selectedDates is filled, because the list is handed to withSelectedDates
		// here. RANGE mode lets the user pick a span between today and the one-year bound.
		calendarPicker.init(new Date(), calendar.getTime())
				.inMode(CalendarPickerView.SelectionMode.RANGE)
				.withSelectedDates(selectedDates);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_view);

		setupCalendar();

		confirmButton.setClickable(true);
		calendarPicker.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {

				// Each tap appends, so the list size tells the step. One entry means a range has
				// just been started, and confirm is disabled. Two different entries complete the
				// range. Two equal entries, or any size above two, change nothing here.
				selectedDates.add(date);
				if (selectedDates.size() == 2) {
					if (!selectedDates.get(0).equals(selectedDates.get(1))) {
						checkInDate = selectedDates.get(0);
						checkOutDate = selectedDates.get(1);

						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.dateformat1));
						String strCheckIn = simpleDateFormat.format(selectedDates.get(0));
						String strCheckOut = simpleDateFormat.format(selectedDates.get(1));
						checkInText.setText(strCheckIn);
						checkOutText.setText(strCheckOut);

						// Saved only for a completed range, so the next setupCalendar can
						// preselect it.
						SharedPreferences.Editor edit = getSharedPreferences("cache", Context.MODE_MULTI_PROCESS).edit();
						edit.putString("checkin", dateFormat.format(checkInDate));
						edit.putString("checkout", dateFormat.format(checkOutDate));
						edit.apply();

						confirmButton.setClickable(true);
					}
				} else if (selectedDates.size() == 1) {
					confirmButton.setClickable(false);
				}
			}

			@Override
			public void onDateUnselected(Date date) {
				// Any unselection empties the list, so the next tap starts a new range at index 0.
				selectedDates.clear();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the checkIn and checkOut views, not the text views that show the chosen
				// days.
				if (!checkIn.getText().equals("") && !checkOut.getText().equals("")) {
					setResult(100);
					finish();
					overridePendingTransition(0, R.anim.bottom_down);
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
	}
}
