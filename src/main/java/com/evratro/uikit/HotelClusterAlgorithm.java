package com.evratro.uikit;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups hotel markers by their distance on screen at the map's zoom: taking the items in order,
 * each item not yet grouped starts a cluster holding every ungrouped item within CLUSTER_RADIUS
 * map pixels of it. The cluster sits at the mean position of its items.
 */
public class HotelClusterAlgorithm<T extends ClusterItem> implements Algorithm<T> {

	/**
	 * Radius in the map's pixels (256 per world tile at zoom 0).
	 */
	private static final double CLUSTER_RADIUS = 60;

	private final List<T> items = new ArrayList<>();

	@Override
	public void addItems(Collection<T> newItems) {
		items.addAll(newItems);
	}

	@Override
	public void clearItems() {
		items.clear();
	}

	@Override
	public Set<? extends Cluster<T>> getClusters(double zoom) {
		double worldSize = 256 * Math.pow(2, zoom);
		int count = items.size();
		double[] x = new double[count];
		double[] y = new double[count];
		for (int i = 0; i < count; i++) {
			LatLng position = items.get(i).getPosition();
			x[i] = (position.longitude + 180) / 360 * worldSize;
			double sin = Math.sin(Math.toRadians(position.latitude));
			sin = Math.max(-0.9999, Math.min(0.9999, sin));
			y[i] = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
		}

		Set<HotelCluster<T>> clusters = new LinkedHashSet<>();
		boolean[] grouped = new boolean[count];
		for (int i = 0; i < count; i++) {
			if (grouped[i]) {
				continue;
			}
			HotelCluster<T> cluster = new HotelCluster<>();
			for (int j = i; j < count; j++) {
				if (!grouped[j] && Math.hypot(x[j] - x[i], y[j] - y[i]) <= CLUSTER_RADIUS) {
					grouped[j] = true;
					cluster.items.add(items.get(j));
				}
			}
			clusters.add(cluster);
		}
		return clusters;
	}

	static class HotelCluster<T extends ClusterItem> implements Cluster<T> {
		final List<T> items = new ArrayList<>();

		@Override
		public LatLng getPosition() {
			double latitude = 0, longitude = 0;
			for (T item : items) {
				latitude += item.getPosition().latitude;
				longitude += item.getPosition().longitude;
			}
			return new LatLng(latitude / items.size(), longitude / items.size());
		}

		@Override
		public Collection<T> getItems() {
			return items;
		}

		@Override
		public int getSize() {
			return items.size();
		}
	}
}
