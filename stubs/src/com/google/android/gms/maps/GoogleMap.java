// Stand-in for Google Play services (Maps) GoogleMap: records the markers added and the camera
// position (worked out in Web Mercator from the map view's size, or the screen's before layout),
// and calls the listeners the code sets: camera idle after each camera change, marker clicks
// when performMarkerClick is asked for (the info-window listener is not kept).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnMarkerClickListener markerClickListener;
	private OnCameraIdleListener cameraIdleListener;

	GoogleMap() {
	}

	public void setMapType(int type) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * The markers on the map now (removed ones are dropped).
	 */
	public List<Marker> getMarkers() {
		for (Iterator<Marker> it = markers.iterator(); it.hasNext(); ) {
			if (it.next().isRemoved()) {
				it.remove();
			}
		}
		return new ArrayList<>(markers);
	}

	/**
	 * A tap on the marker: the click listener, and when it does not consume the tap, the info window.
	 */
	public void performMarkerClick(Marker marker) {
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	/**
	 * Goes there at once; the callback's onFinish and the camera-idle listener follow on the main
	 * looper.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		if (update.bounds == null) {
			camera = new CameraPosition(update.latLng, clampZoom(update.zoom));
		} else {
			camera = fit(update.bounds, update.padding);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onFinish();
				}
				if (cameraIdleListener != null) {
					cameraIdleListener.onCameraIdle();
				}
			}
		});
	}

	public Projection getProjection() {
		double world = 256 * Math.pow(2, camera.zoom);
		double halfWidth = widthDp() / 2 / world, halfHeight = heightDp() / 2 / world;
		double x = x(camera.target.longitude), y = y(camera.target.latitude);
		double west = -180, east = 180;
		if (halfWidth < 0.5) {
			west = longitude(x - halfWidth);
			east = longitude(x + halfWidth);
		}
		LatLng southwest = new LatLng(latitude(Math.min(y + halfHeight, 1)), west);
		LatLng northeast = new LatLng(latitude(Math.max(y - halfHeight, 0)), east);
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	// The centre of the bounds, at the largest zoom that shows them inside the padding.
	private CameraPosition fit(LatLngBounds bounds, int padding) {
		double west = x(bounds.southwest.longitude), east = x(bounds.northeast.longitude);
		if (east < west) {
			east += 1;
		}
		double north = y(bounds.northeast.latitude), south = y(bounds.southwest.latitude);
		double paddingDp = padding / density();
		double width = Math.max(widthDp() - 2 * paddingDp, 1), height = Math.max(heightDp() - 2 * paddingDp, 1);
		double scale = Math.min(width / (256 * (east - west)), height / (256 * (south - north)));
		LatLng centre = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
		return new CameraPosition(centre, clampZoom((float) (Math.log(scale) / Math.log(2))));
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double y(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double longitude(double x) {
		return (x - Math.floor(x)) * 360 - 180;
	}

	private static double latitude(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
	}

	private static float density() {
		return Resources.getSystem().getDisplayMetrics().density;
	}

	private double widthDp() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return (view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels) / density();
	}

	private double heightDp() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return (view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels) / density();
	}
}
