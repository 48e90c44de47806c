// Stand-in for Google Play services (Places) PlacePicker: reads the picked place back from the
// result Intent (extra "place_id", looked up in Places' table; extra "attributions").
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;

public class PlacePicker {

	public static Place getPlace(Intent data, Context context) {
		String id = data.getStringExtra("place_id");
		for (Place place : Places.TABLE) {
			if (place.getId().equals(id)) {
				return place;
			}
		}
		return null;
	}

	public static CharSequence getAttributions(Intent data) {
		return data.getCharSequenceExtra("attributions");
	}
}
