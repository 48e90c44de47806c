// Stand-in for Google Play services (Analytics) ecommerce ProductAction: takes the action and the
// transaction fields and keeps none of them (no hit is kept).
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {

	public ProductAction(String action) {
	}

	public ProductAction setTransactionId(String id) {
		return this;
	}

	public ProductAction setTransactionAffiliation(String affiliation) {
		return this;
	}

	public ProductAction setTransactionRevenue(double revenue) {
		return this;
	}

	public ProductAction setTransactionTax(double tax) {
		return this;
	}

	public ProductAction setTransactionShipping(double shipping) {
		return this;
	}
}
