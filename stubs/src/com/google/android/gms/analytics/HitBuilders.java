// Stand-in for Google Play services (Analytics) HitBuilders: the event and screen-view builders put
// what they are given into a parameter map (Measurement Protocol keys) for Tracker.send.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder {
		final Map<String, String> map = new HashMap<>();

		public Map<String, String> build() {
			return new HashMap<>(map);
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			map.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			map.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			map.put("&el", label);
			return this;
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {
		private int products = 0;

		public ScreenViewBuilder() {
			map.put("&t", "screenview");
		}

		public ScreenViewBuilder addProduct(Product product) {
			products++;
			for (Map.Entry<String, String> e : product.toMap().entrySet()) {
				map.put("&pr" + products + e.getKey(), e.getValue());
			}
			return this;
		}

		public ScreenViewBuilder setProductAction(ProductAction action) {
			map.putAll(action.toMap());
			return this;
		}
	}
}
