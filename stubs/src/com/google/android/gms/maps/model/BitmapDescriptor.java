// Stand-in for Google Play services (Maps) BitmapDescriptor: records the marker image it was made
// from, a Bitmap or a drawable resource id (0 when made from a Bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	public final Bitmap bitmap;
	public final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
