// Stand-in for the Facebook SDK (ad/analytics service): AppEventsConstants, the event and parameter names.
package com.facebook.appevents;

public class AppEventsConstants {
	public static final String EVENT_NAME_ADDED_TO_WISHLIST = "fb_mobile_add_to_wishlist";
	public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
	public static final String EVENT_PARAM_SEARCH_STRING = "fb_search_string";
}
