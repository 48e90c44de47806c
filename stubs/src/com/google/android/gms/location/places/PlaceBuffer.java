// Stand-in for Google Play services (Places) PlaceBuffer: the places a getPlaceById found.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer implements Result {
	private final Status status;
	private final List<Place> places;

	PlaceBuffer(boolean success, List<Place> places) {
		this.status = new Status(success);
		this.places = places;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	public Place get(int index) {
		return places.get(index);
	}

	public void release() {
		// Nothing is held outside the Java heap.
	}
}
