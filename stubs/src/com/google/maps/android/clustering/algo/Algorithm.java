// Stand-in for the Maps clustering utility's Algorithm: groups the items it is given into
// clusters for a zoom level (the app's HotelClusterAlgorithm does the work).
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

public interface Algorithm<T extends ClusterItem> {
	void addItems(Collection<T> items);

	void clearItems();

	Set<? extends Cluster<T>> getClusters(double zoom);
}
