// Stand-in for Google Play services (Maps) CameraUpdate: records where the camera should go, a
// point at a zoom or bounds with a padding in pixels; GoogleMap works out the position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLng latLng;
	final float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng latLng, float zoom, LatLngBounds bounds, int padding) {
		this.latLng = latLng;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
