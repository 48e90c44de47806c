// Stand-in for AppsFlyer (ad/analytics service): AppsFlyerConversionListener. The stand-in never calls
// it: conversion data would come from AppsFlyer's servers.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
	void onInstallConversionDataLoaded(Map<String, String> conversionData);

	void onInstallConversionFailure(String errorMessage);

	void onAppOpenAttribution(Map<String, String> conversionData);

	void onAttributionFailure(String errorMessage);
}
