// Stand-in for Google Play services (Maps) Marker: records a marker that GoogleMap.addMarker put
// on the map and whether it was removed.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	public final BitmapDescriptor icon;
	private boolean removed;

	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setAnchor(float u, float v) {
	}

	public void showInfoWindow() {
	}

	public void remove() {
		removed = true;
	}

	public boolean isRemoved() {
		return removed;
	}
}
