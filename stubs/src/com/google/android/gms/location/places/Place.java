// Stand-in for Google Play services (Places) Place: one row of the stand-in's place table (see
// Places). Type codes are the table's own: 1 city area, 2 station or airport, 3 sight.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

public class Place {
	private final String id;
	private final String name;
	private final String address;
	private final LatLng latLng;
	private final List<Integer> types;

	Place(String id, String name, String address, double lat, double lng, Integer... types) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.latLng = new LatLng(lat, lng);
		this.types = Arrays.asList(types);
	}

	public String getId() {
		return id;
	}

	public CharSequence getName() {
		return name;
	}

	public CharSequence getAddress() {
		return address;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public List<Integer> getPlaceTypes() {
		return types;
	}
}
