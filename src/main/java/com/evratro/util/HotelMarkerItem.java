package com.evratro.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONObject;

/**
 * One hotel on the map. Equality is identity: HotelListView swaps items in and out of the
 * ClusterManager by reference.
 */
public class HotelMarkerItem implements ClusterItem {
	public final String name;
	public final int iconResId;
	public final JSONObject h_dict;
	public final boolean isSelectedMarker;
	private final LatLng position;

	public HotelMarkerItem(String name, double lat, double lng, int iconResId, JSONObject h_dict, boolean isSelectedMarker) {
		this.name = name;
		this.iconResId = iconResId;
		this.h_dict = h_dict;
		this.isSelectedMarker = isSelectedMarker;
		this.position = new LatLng(lat, lng);
	}

	@Override
	public LatLng getPosition() {
		return position;
	}
}
