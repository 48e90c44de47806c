// Stand-in for Google Play services (Places) GeoDataApi: looks places up in Places' table, by id
// or by the typed text (case-insensitive, in the name or address). The result is made when it is
// delivered, and succeeds only while the client is connected.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {

	GeoDataApi() {
	}

	public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String... placeIds) {
		return new PendingResult<PlaceBuffer>() {
			@Override
			protected PlaceBuffer result() {
				List<Place> found = new ArrayList<>();
				for (String id : placeIds) {
					for (Place place : Places.TABLE) {
						if (place.getId().equals(id)) {
							found.add(place);
						}
					}
				}
				return new PlaceBuffer(client.isConnected() && found.size() == placeIds.length, found);
			}
		};
	}

	/**
	 * The bounds only bias the real service's ranking, and the filter is not used by the app, so
	 * the table is searched whole.
	 */
	public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
			final String query, LatLngBounds bounds, Object filter) {
		return new PendingResult<AutocompletePredictionBuffer>() {
			@Override
			protected AutocompletePredictionBuffer result() {
				String typed = query.toLowerCase(Locale.ROOT);
				List<AutocompletePrediction> found = new ArrayList<>();
				for (Place place : Places.TABLE) {
					if (place.getName().toString().toLowerCase(Locale.ROOT).contains(typed)
							|| place.getAddress().toString().toLowerCase(Locale.ROOT).contains(typed)) {
						found.add(new AutocompletePrediction(place));
					}
				}
				return new AutocompletePredictionBuffer(client.isConnected(), found);
			}
		};
	}
}
