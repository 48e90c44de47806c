// Stand-in for Google Play services (Analytics) ecommerce ProductAction: records the action and the
// transaction fields, which ScreenViewBuilder.setProductAction puts into the hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
	private final Map<String, String> map = new HashMap<>();

	public ProductAction(String action) {
		map.put("&pa", action);
	}

	public ProductAction setTransactionId(String id) {
		map.put("&ti", id);
		return this;
	}

	public ProductAction setTransactionAffiliation(String affiliation) {
		map.put("&ta", affiliation);
		return this;
	}

	public ProductAction setTransactionRevenue(double revenue) {
		map.put("&tr", String.valueOf(revenue));
		return this;
	}

	public ProductAction setTransactionTax(double tax) {
		map.put("&tt", String.valueOf(tax));
		return this;
	}

	public ProductAction setTransactionShipping(double shipping) {
		map.put("&ts", String.valueOf(shipping));
		return this;
	}

	public Map<String, String> toMap() {
		return new HashMap<>(map);
	}
}
