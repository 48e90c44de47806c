// Stand-in for AppsFlyer (ad/analytics service): AFInAppEventType, event names.
package com.appsflyer;

public class AFInAppEventType {
	public static final String ADD_TO_WISH_LIST = "af_add_to_wishlist";
}
