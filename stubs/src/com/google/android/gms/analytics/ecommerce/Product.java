// Stand-in for Google Play services (Analytics) ecommerce Product: records the product's fields,
// which ScreenViewBuilder.addProduct puts into the hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
	private final Map<String, String> map = new HashMap<>();

	public Product setId(String id) {
		map.put("id", id);
		return this;
	}

	public Product setName(String name) {
		map.put("nm", name);
		return this;
	}

	public Product setBrand(String brand) {
		map.put("br", brand);
		return this;
	}

	public Product setPrice(double price) {
		map.put("pr", String.valueOf(price));
		return this;
	}

	public Product setQuantity(int quantity) {
		map.put("qt", String.valueOf(quantity));
		return this;
	}

	public Map<String, String> toMap() {
		return new HashMap<>(map);
	}
}
