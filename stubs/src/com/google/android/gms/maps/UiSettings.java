// Stand-in for Google Play services (Maps) UiSettings: records the map's control switches.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControls, compass, myLocationButton, allGestures;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGestures = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}

	public boolean isCompassEnabled() {
		return compass;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButton;
	}

	public boolean isAllGesturesEnabled() {
		return allGestures;
	}
}
