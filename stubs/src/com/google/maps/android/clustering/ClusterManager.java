// Stand-in for the Maps clustering utility's ClusterManager: keeps the items; cluster() asks the
// algorithm set on it for the clusters at the map's zoom and hands them to the renderer, which puts
// the markers on the GoogleMap stand-in. As the map's listener it re-clusters when the camera
// stops and turns marker taps into cluster or item clicks.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	private final GoogleMap map;
	private final List<T> items = new ArrayList<>();
	private Algorithm<T> algorithm;
	private DefaultClusterRenderer<T> renderer;
	private OnClusterClickListener<T> clusterClickListener;
	private OnClusterItemClickListener<T> itemClickListener;

	public ClusterManager(Context context, GoogleMap map) {
		this.map = map;
		this.renderer = new DefaultClusterRenderer<>(context, map, this);
	}

	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer = renderer;
	}

	public void setAlgorithm(Algorithm<T> algorithm) {
		this.algorithm = algorithm;
	}

	public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
		clusterClickListener = listener;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		itemClickListener = listener;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public void addItems(Collection<T> newItems) {
		items.addAll(newItems);
	}

	public void removeItem(T item) {
		items.remove(item);
	}

	public void clearItems() {
		items.clear();
	}

	public void cluster() {
		algorithm.clearItems();
		algorithm.addItems(items);
		renderer.onClustersChanged(algorithm.getClusters(map.getCameraPosition().zoom));
	}

	@Override
	public void onCameraIdle() {
		cluster();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Cluster<T> cluster = renderer.getCluster(marker);
		if (cluster != null) {
			return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
		}
		T item = renderer.getClusterItem(marker);
		return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The app sets no info-window listeners on the clusters or items.
	}
}
