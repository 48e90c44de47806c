// Stand-in for Google Play services (Analytics) HitBuilders: the event and screen-view builders take
// what they are given and keep none of it, as Tracker.send keeps no hit; build() gives an empty hit.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder {
		public Map<String, String> build() {
			return new HashMap<>();
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder setCategory(String category) {
			return this;
		}

		public EventBuilder setAction(String action) {
			return this;
		}

		public EventBuilder setLabel(String label) {
			return this;
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {
		public ScreenViewBuilder addProduct(Product product) {
			return this;
		}

		public ScreenViewBuilder setProductAction(ProductAction action) {
			return this;
		}
	}
}
