// Stand-in for AppsFlyer (ad/analytics service): AFInAppEventParameterName, event value names.
package com.appsflyer;

public class AFInAppEventParameterName {
	public static final String CONTENT_ID = "af_content_id";
	public static final String SEARCH_STRING = "af_search_string";
}
