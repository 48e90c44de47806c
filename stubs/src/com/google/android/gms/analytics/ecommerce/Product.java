// Stand-in for Google Play services (Analytics) ecommerce Product: takes the product's fields and
// keeps none of them (no hit is kept).
package com.google.android.gms.analytics.ecommerce;

public class Product {

	public Product setId(String id) {
		return this;
	}

	public Product setName(String name) {
		return this;
	}

	public Product setBrand(String brand) {
		return this;
	}

	public Product setPrice(double price) {
		return this;
	}

	public Product setQuantity(int quantity) {
		return this;
	}
}
