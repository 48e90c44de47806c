// Stand-in for Google Play services (Places) AutocompletePrediction: a place of the table that
// matched the typed text; primary text is its name, secondary its address.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
	private final Place place;

	AutocompletePrediction(Place place) {
		this.place = place;
	}

	// The style would mark the matched text; the app passes null.
	public CharSequence getFullText(CharacterStyle matchStyle) {
		return place.getName() + ", " + place.getAddress();
	}

	public CharSequence getPrimaryText(CharacterStyle matchStyle) {
		return place.getName();
	}

	public CharSequence getSecondaryText(CharacterStyle matchStyle) {
		return place.getAddress();
	}

	public String getPlaceId() {
		return place.getId();
	}
}
