package com.evratro.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONObject;

/**
 * One hotel on the map. Equality is identity: HotelListView swaps items in and out of the
 * ClusterManager by reference. The name and icon id that the callers pass are not kept.
 */
public class HotelMarkerItem implements ClusterItem {
	public final JSONObject h_dict;
	public final boolean isSelectedMarker;
	private final LatLng position;

	public HotelMarkerItem(String name, double lat, double lng, int iconResId, JSONObject h_dict, boolean isSelectedMarker) {
		this.h_dict = h_dict;
		this.isSelectedMarker = isSelectedMarker;
		this.position = new LatLng(lat, lng);
	}

	@Override
	public LatLng getPosition() {
		return position;
	}
}
