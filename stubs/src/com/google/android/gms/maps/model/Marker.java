// Stand-in for Google Play services (Maps) Marker: records a marker that GoogleMap.addMarker put
// on the map, its anchor, whether its info window shows and whether it was removed.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final float zIndex;
	public final BitmapDescriptor icon;
	private float anchorU, anchorV;
	private boolean infoWindowShown, removed;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		icon = options.icon;
		zIndex = options.zIndex;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public float getZIndex() {
		return zIndex;
	}

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		removed = true;
	}

	public boolean isRemoved() {
		return removed;
	}
}
