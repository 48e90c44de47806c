// Stand-in for Google Play services (Places) AutocompletePredictionBuffer: the predictions a
// getAutocompletePredictions found.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result, Iterable<AutocompletePrediction> {
	private final Status status;
	private final List<AutocompletePrediction> predictions;

	AutocompletePredictionBuffer(boolean success, List<AutocompletePrediction> predictions) {
		this.status = new Status(success);
		this.predictions = predictions;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public Iterator<AutocompletePrediction> iterator() {
		return predictions.iterator();
	}

	public void release() {
		// Nothing is held outside the Java heap.
	}
}
