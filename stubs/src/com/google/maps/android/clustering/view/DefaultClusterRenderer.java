// Stand-in for the Maps clustering utility's DefaultClusterRenderer: replaces the markers it put
// on the GoogleMap stand-in with one marker per cluster (when shouldRenderAsCluster) or per item,
// letting the subclass dress each MarkerOptions first; remembers which marker shows what.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the library's renderer, which clusters off the UI thread and animates markers in and out,
 * this stub swaps every marker synchronously inside onClustersChanged and ignores its Context and
 * ClusterManager arguments.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
	private final GoogleMap map;
	private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
	private final Map<Marker, T> itemMarkers = new HashMap<>();

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		this.map = map;
	}

	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
	}

	protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
		return cluster.getSize() > 1;
	}

	public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
		for (Marker marker : clusterMarkers.keySet()) {
			marker.remove();
		}
		for (Marker marker : itemMarkers.keySet()) {
			marker.remove();
		}
		clusterMarkers.clear();
		itemMarkers.clear();
		for (Cluster<T> cluster : clusters) {
			if (shouldRenderAsCluster(cluster)) {
				MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
				onBeforeClusterRendered(cluster, options);
				clusterMarkers.put(map.addMarker(options), cluster);
			} else {
				for (T item : cluster.getItems()) {
					MarkerOptions options = new MarkerOptions().position(item.getPosition());
					onBeforeClusterItemRendered(item, options);
					itemMarkers.put(map.addMarker(options), item);
				}
			}
		}
	}

	public Cluster<T> getCluster(Marker marker) {
		return clusterMarkers.get(marker);
	}

	public T getClusterItem(Marker marker) {
		return itemMarkers.get(marker);
	}
}
