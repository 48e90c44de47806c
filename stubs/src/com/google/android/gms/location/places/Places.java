// Stand-in for Google Play services (Places) Places: the Api constants, GeoDataApi, and a small place
// table of its own (made up for the project) that GeoDataApi searches.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {
	public static final Api GEO_DATA_API = new Api();
	public static final Api PLACE_DETECTION_API = new Api();
	public static final GeoDataApi GeoDataApi = new GeoDataApi();

	public static final Place[] TABLE = {
			new Place("p-seoul-station", "Seoul Central Station", "Jung-gu, Seoul, South Korea", 37.5547, 126.9707, 2),
			new Place("p-gangnam", "Gangnam Business District", "Gangnam-gu, Seoul, South Korea", 37.4979, 127.0276, 1),
			new Place("p-haeundae", "Haeundae Beach", "Haeundae-gu, Busan, South Korea", 35.1587, 129.1604, 3),
			new Place("p-jeju-airport", "Jeju Airport", "Jeju-si, Jeju, South Korea", 33.5104, 126.4914, 2),
			new Place("p-tokyo-tower", "Tokyo Tower Park", "Minato, Tokyo, Japan", 35.6586, 139.7454, 3),
			new Place("p-bangkok-river", "Bangkok Riverside", "Bang Rak, Bangkok, Thailand", 13.7246, 100.5136, 1),
	};
}
