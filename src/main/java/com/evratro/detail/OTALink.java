/*
 * Runs a booking page for one hotel offer inside a WebView, spots booking confirmations as pages
 * load, and reports each one to a booking log endpoint and to analytics. onCreate must run first:
 * it fills the activity fields from intent extras and saved search info, builds the redirect link,
 * logs an initiated-checkout event through app_event and loads the link. BookingWebViewClient then
 * passes every page start and every non-asset resource URL to handleUrl, which picks a branch by
 * the source key. Each branch matches a confirmation URL, sends a GET to booklog.json and calls
 * sendGA. Some branches need two URLs in order: a confirmation page sets a flag, and a later
 * tracking URL supplies the price and booking id.
 */
package com.evratro.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.member.MyBookingList;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are package-private and stay null until onCreate fills them. The inner WebView and
 * Chrome clients read them directly, so the page must not start loading before onCreate has
 * assigned them.
 */
public class OTALink extends Activity {
    ProgressBar progressBar;
    WebView webView;
    /**
     * hotelName holds the URL-encoded name, because onCreate encodes it once, so every booklog
     * query receives it already encoded. rateParam is a raw query string of key=value pairs joined
     * by '&'. The purchased branch, app_event and sendGA each parse it again on their own.
     */
    String hotelName, userId, sourceTableName,hotelId, hotelPrice, rateParam, hotelCode;
    /**
     * onPageFinished enables or disables backButton and forwardButton from the WebView history
     * after every load. The click listener in onCreate tells the three buttons apart by their
     * tags.
     */
    ImageButton forwardButton, refreshButton, backButton;
    /**
     * Read from the AppCenter singleton when the activity object is built, before onCreate runs,
     * and sent as app_version in every booklog request.
     */
    String appVersion = AppCenter.defaultCenter().appVersion;
    /**
     * onPageStarted appends each started page URL, so the list grows by one entry per navigation
     * and is never trimmed here.
     */
    ArrayList<String> urlHistory = new ArrayList<String>();
    //예약 로그에 보낼 객실정보
    String channelHotelId, checkIn, checkOut, rooms, adults, children;

    /**
     * onCreate creates a single instance. Its two fields keep booking-detection state across all
     * the callbacks of one activity, so a confirmation seen in one callback still counts when a
     * later URL arrives.
     */
    private class BookingWebViewClient extends WebViewClient {
        ProgressBar progressBar;
        Context context;
        /**
         * Used in two ways. Single-step branches set it once, so a confirmation URL reported by
         * both onPageStarted and onLoadResource is logged only once. Two-step branches set it on
         * the confirmation page and clear it when they read the tracking URL that follows.
         */
        boolean purchaseTracked = false;
        /**
         * Holds the last matched confirmation URL and is sent as result_url. Branches that never
         * assign it send the empty string it starts with.
         */
        String lastUrl = "";

        /**
         * Called with every started page URL and every non-asset resource URL. The outer catch
         * takes any exception, such as a missing map value, a bad number or a short split array.
         * It prints the exception and ends the call, so a broken tracking URL never stops the page
         * from loading.
         */
        void handleUrl(String url) {
            try {
                // This prefix turns on multiple-window support, which onCreate had set to false.
                // Nothing here turns it off again, so it stays on for the rest of the session.
                if (url.startsWith("http://www.ctrip.co.kr/")) {
                    //팝업브라우져 허용
                    webView.getSettings().setSupportMultipleWindows(true);
                }
                // URLs with these two prefixes skip only this first block. The source-key branches
                // below still test every URL, including these.
                if (!url.startsWith("http://back") && !url.startsWith("http://error_alert")) {
                    // finish() only schedules the activity to close. The code after it still runs,
                    // so a logged-in user is sent on to the booking list with the push animation.
                    if (url.startsWith("http://booking_complete")) { //체크아웃 완료하면 앱으로 이동
                        OTALink.this.finish();
                        if (AppHelper.isLogin(OTALink.this)) {
                            Intent bookingList = new Intent(OTALink.this, MyBookingList.class);
                            startActivity(bookingList);
                            overridePendingTransition(R.anim.pushview, R.anim.pushedview);
                        }
                    } else if (url.startsWith("http://purchased")) {
                        Date todayDate = new Date();
                        try {
                            String isBestPriceStr;
                            // This branch sends "true" or "false", while app_event and sendGA send
                            // "best_price -" or "false" for the same extra.
                            boolean bestprice = getIntent().getBooleanExtra("is_best_price", false);
                            if (bestprice) {
                                isBestPriceStr = "true";
                            } else {
                                isBestPriceStr = "false";
                            }
                            //체크인, 체크아웃날짜 추출
                            String checkIn = "";
                            String checkOut = "";
                            // Splits the query on '&' and then each pair on '='. For example
                            // "checkin=X&checkout=Y" gives checkIn "X" and checkOut "Y". A limit
                            // of -1 keeps an empty value, so "checkin=" gives "". A key with no
                            // '=' at all makes index 1 throw, and the outer catch handles it.
                            String[] paramList = rateParam.split("&");
                            for (String param : paramList) {
                                if (param.split("=")[0].equals("checkin")) {
                                    checkIn = param.split("=", -1)[1];
                                } else if (param.split("=")[0].equals("checkout")) {
                                    checkOut = param.split("=", -1)[1];
                                }
                            }
                            String cityNameStr = "";
                            // If the hotel_dict extra is missing or its JSON has no city_name,
                            // cityNameStr stays "" and both events are still sent.
                            if (getIntent().hasExtra("hotel_dict")) {
                                try {
                                    JSONObject hotelInfoDic = new JSONObject(getIntent().getStringExtra("hotel_dict"));
                                    cityNameStr = hotelInfoDic.getString("city_name");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // If a date is empty or not in yyyy-MM-dd form, parse throws
                            // ParseException. The catch below then skips both the Facebook and the
                            // AppsFlyer event.
                            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                            Date checkInDate = dataFormat.parse(checkIn);
                            Date checkOutDate = dataFormat.parse(checkOut);
                            // stayResult counts nights and advanceResult counts whole days from
                            // now to check-in, both through getTerm. A check-in at midnight, seen
                            // at 10:00 the day before, is 14 hours away and gives 0.
                            int stayResult = getTerm(checkInDate, checkOutDate);
                            int advanceResult = getTerm(todayDate, checkInDate);


                            AppEventsLogger logger = AppEventsLogger.newLogger(OTALink.this);
                            Bundle facebookParams = new Bundle();
                            facebookParams.putString("OTA_name", sourceTableName);
                            facebookParams.putString("fb_content_id", hotelId);
                            facebookParams.putString("fb_search_string", hotelName);
                            facebookParams.putString("Location", cityNameStr);
                            facebookParams.putString("fb_currency", AppHelper.getCurrency(OTALink.this));
                            facebookParams.putString("check_in", checkIn);
                            facebookParams.putString("check_out", checkOut);
                            // Room and adult counts are sent empty on this path. app_event and
                            // sendGA take them from other sources.
                            facebookParams.putString("number_of_rooms", "");
                            facebookParams.putString("number_of_adults", "");
                            facebookParams.putString("advance_booking_window",  advanceResult+"");
                            facebookParams.putString("length_of_stay", stayResult+"");
                            facebookParams.putString("is_best_price", isBestPriceStr);

                            // Double.parseDouble throws on a null or non-numeric price.
                            // Currency.getInstance needs an ISO 4217 code. Either failure falls to
                            // the outer catch, because the nearer catch takes only ParseException.
                            BigDecimal valueToCheckSum = BigDecimal.valueOf(Double.parseDouble(hotelPrice));
                            Currency currency = Currency.getInstance(AppHelper.getCurrency(OTALink.this));
                            //Facebook App event
                            logger.logPurchase(valueToCheckSum, currency, facebookParams);




                            // AppsFlyer receives the price as the original string, while Facebook
                            // above receives it as a BigDecimal.
                            Map<String, Object> eventValue = new HashMap<>( );

                            eventValue.put( "OTA_name", sourceTableName);
                            eventValue.put( "af_revenue", hotelPrice);
                            eventValue.put( "af_content_id", hotelId);
                            eventValue.put( "af_search_string", hotelName);
                            eventValue.put( "Location", cityNameStr);
                            eventValue.put( "af_currency", AppHelper.getCurrency(OTALink.this));
                            eventValue.put( "af_date_a", checkIn);
                            eventValue.put( "af_date_b", checkOut);
                            eventValue.put( "af_param_1", "");
                            eventValue.put( "af_param_2", "");
                            eventValue.put( "af_param_3", advanceResult +"");
                            eventValue.put( "af_param_4", stayResult +"");
                            eventValue.put( "is_best_price", isBestPriceStr);
                            AppsFlyerLib.getInstance().trackEvent(OTALink.this, "af_purchase", eventValue);


                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                    }
                }
                //예약완료 => 결과페이지가 따로 있는 OTA들
                if (sourceTableName.equals("agoda")) {
                    // Single-step pattern: lastUrl is updated on every matching URL, but the flag
                    // lets the log and analytics go out only on the first match.
                    if (url.contains("secure.agoda.com") && url.contains("thankyou")) {
                        lastUrl = url;
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date date = new Date();
                            // The booking id is the 14-digit yyyyMMddHHmmss timestamp followed by
                            // the first 6 characters of deviceID, 20 characters in all. A deviceID
                            // shorter than 6 characters throws, and the outer catch ends the call
                            // after the flag is already set.
                            String bookId = String.format("%s%s", dateFormat.format(date), AppCenter.defaultCenter().deviceID.substring(0, 6));
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            // This branch URL-encodes result_url before adding it. Most other
                            // branches add lastUrl as it is.
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&result_url=%s&device_type=%s&app_version=%s&user_id=%s", sourceTableName, hotelId, channelHotelId, hotelPrice, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, bookId, URLEncoder.encode(lastUrl, "UTF-8"), "D02", appVersion, userId);
                            bookLogStr += bookLogParamString;
                            // The response of this request is not examined here.
                            new HttpRequest(bookLogStr, null, false).start();
                            sendGA(bookId, hotelPrice, AppHelper.getCurrency(OTALink.this));
                        }
                    }
                } else if (sourceTableName.equals("hotelscom")) {
                    // Two-step pattern: the confirmation page only raises the flag. The tracking
                    // URL that follows carries the price in cost and the booking id in ord.
                    if (url.contains("confirmation.html")) {
                        lastUrl = url;
                        purchaseTracked = true;
                    } else if (url.startsWith("https://fls.doubleclick.net/activityi") && purchaseTracked == true) {
                        purchaseTracked = false;
                        // Pairs are separated by ';' here. "cost=1,200" gives "1,200", and the
                        // commas are removed further down to give "1200". Both "k=" and "a=b=c"
                        // store "". If cost is absent, get returns null and replace throws after
                        // the flag is cleared, so nothing is sent for that booking.
                        String[] keyvals = url.split(";");
                        HashMap<String, String> paramObject = new HashMap();
                        for (String tuple : keyvals) {
                            if (tuple.contains("=")) {
                                String[] valArray = tuple.split("=");

                                if (valArray.length > 0) {
                                    String key = valArray[0];
                                    String val;
                                    if (valArray.length == 2) {
                                        val = valArray[1];
                                    } else {
                                        val = "";
                                    }
                                    paramObject.put(key, val);
                                }
                            }
                        }

                        String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                        // The cost value loses its commas so the log receives a plain number. ord
                        // becomes bookid, and lastUrl is added as it is.
                        String paramStr = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&result_url=%s&device_type=%s&app_version=%s&user_id=%s", sourceTableName, hotelId, channelHotelId, paramObject.get("cost").replace(",", ""), hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, paramObject.get("ord"), lastUrl, "D02", appVersion, userId);
                        bookLogStr += paramStr;
                        new HttpRequest(bookLogStr, null, false).start();
                        sendGA(paramObject.get("ord"), paramObject.get("cost").replace(",", ""), AppHelper.getCurrency(OTALink.this));
                    }
                } else if (sourceTableName.equals("expedia")) {
                    // Two-step pattern: the confirmation page arms the flag, and a later tracking
                    // URL gives the price in prc and the trip id in customerTripId.
                    if (url.contains("HotelBookingConfirmation")) {
                        lastUrl = url;
                        purchaseTracked = true;
                    } else if (url.startsWith("https://www.expedia.co.kr/trackingTags") && purchaseTracked == true) {
                        purchaseTracked = false;
                        // The whole URL is split on '&', path included, so the first pair's key
                        // contains everything before its '='. Only named keys further on are read.
                        String[] keyvals = url.split("&");
                        HashMap<String, String> paramObject = new HashMap();
                        for (String tuple : keyvals) {
                            if (tuple.contains("=")) {
                                String[] valArray = tuple.split("=");
                                if (valArray.length > 0) {
                                    String key = valArray[0];
                                    String val;
                                    if (valArray.length == 2) {
                                        val = valArray[1];
                                    } else {
                                        val = "";
                                    }
                                    paramObject.put(key, val);
                                }
                            }

                        }
                        String price = paramObject.get("prc");
                        // "%20%7C%20" is a percent-encoded " | ". A missing dates key gives null
                        // and throws after the flag is cleared.
                        String[] dates = paramObject.get("dates").split("%20%7C%20");
                        if (dates.length > 1) {
                            // These values exist only inside this block. The log below uses the
                            // activity's search dates through OTALink.this.
                            String checkIn = dates[0];
                            String checkOut = dates[1];
                        }

                        String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                        // Here result_url comes last and is added unencoded, and bookid takes
                        // customerTripId.
                        String paramStr = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s&result_url=%s", sourceTableName, hotelId, channelHotelId, price, hotelName, AppHelper.getCurrency(OTALink.this), OTALink.this.checkIn, OTALink.this.checkOut, rooms, adults, children, paramObject.get("customerTripId"), "D02", appVersion, userId, lastUrl);
                        bookLogStr += paramStr;
                        new HttpRequest(bookLogStr, null, false).start();
                        sendGA(paramObject.get("customerTripId"), price, AppHelper.getCurrency(OTALink.this));
                    }
                } else if (sourceTableName.equals("bookingcom")) {
                    // Single-step pattern keyed on the confirmation URL prefix, logging hotelPrice
                    // and a generated id once.
                    if (url.startsWith("https://secure.booking.com/confirmation")) {
                        lastUrl = url;
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date date = new Date();
                            String bookId = String.format("%s%s", dateFormat.format(date), AppCenter.defaultCenter().deviceID.substring(0, 6));
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s&result_url=%s", sourceTableName, hotelId, channelHotelId, hotelPrice, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, bookId, "D02", appVersion, userId, lastUrl);
                            bookLogStr += bookLogParamString;
                            new HttpRequest(bookLogStr, null, false).start();
                            sendGA(bookId, hotelPrice, AppHelper.getCurrency(OTALink.this));
                        }
                    }
                } else if (sourceTableName.equals("hostelworld")) {
                    // Two-step pattern: the success page arms the flag, and a later container URL
                    // carries the price, the id parts and the currency.
                    if (url.startsWith("https://tsecure.hostelworld.com") && url.endsWith("success")) {
                        lastUrl = url;
                        purchaseTracked = true;
                    } else if (url.startsWith("https://servedby.hostelworld.com/container") && purchaseTracked == true) {
                        purchaseTracked = false;
                        // When there is no '?', indexOf returns -1 and substring(0) keeps the
                        // whole URL, so parsing still runs over it.
                        int param_index = url.indexOf("?");
                        String paramContainer = url.substring(param_index + 1);
                        String[] keyvals = paramContainer.split("&");
                        HashMap<String, String> paramObject = new HashMap();
                        for (String tuple : keyvals) {
                            if (tuple.contains("=")) {
                                String[] valArray = tuple.split("=");
                                if (valArray.length > 0) {
                                    String key = valArray[0];
                                    String val;
                                    if (valArray.length == 2) {
                                        val = valArray[1];
                                    } else {
                                        val = "";
                                    }
                                    paramObject.put(key, val);
                                }
                            }

                        }
                        // The id joins U12 and ftXRef with '-'. If either is missing,
                        // String.format prints "null" in its place.
                        String bookId = String.format("%s-%s", paramObject.get("U12"), paramObject.get("ftXRef"));
                        String price = paramObject.get("U10").replace(",", "");
                        // The currency comes from ftXCurrency in the tracking URL rather than from
                        // the app setting, and that same value goes to sendGA.
                        String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s&result_url=%s", sourceTableName, hotelId, channelHotelId, price, hotelName, paramObject.get("ftXCurrency"), checkIn, checkOut, rooms, adults, children, bookId, "D02", appVersion, userId, lastUrl);
                        String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                        bookLogStr += bookLogParamString;
                        new HttpRequest(bookLogStr, null, false).start();
                        sendGA(bookId, price, paramObject.get("ftXCurrency"));
                    }
                } else if (sourceTableName.equals("hotrcom")) {
                    // This is not an else-if, so the URL that raises the flag is also tested
                    // against the tracking prefix straight away. lastUrl is never set, and this
                    // log carries no result_url.
                    if (url.contains("thankyou.aspx")) {
                        purchaseTracked = true;
                    }
                    if (url.startsWith("https://sg-pl.vizury.com/analyze/analyze.php") && purchaseTracked == true) {
                        purchaseTracked = false;
                        int param_index = url.indexOf("?");
                        String paramContainer = url.substring(param_index + 1);
                        String[] keyvals = paramContainer.split("&");
                        HashMap<String, String> paramObject = new HashMap();
                        for (String tuple : keyvals) {
                            if (tuple.contains("=")) {
                                String[] valArray = tuple.split("=");
                                if (valArray.length > 0) {
                                    String key = valArray[0];
                                    String val;
                                    if (valArray.length == 2) {
                                        val = valArray[1];
                                    } else {
                                        val = "";
                                    }
                                    paramObject.put(key, val);
                                }
                            }
                        }
                        // op gives the price with its commas removed, oid gives the booking id and
                        // curr gives the currency.
                        String price = paramObject.get("op").replace(",", "");
                        String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s", sourceTableName, hotelId, channelHotelId, price, hotelName, paramObject.get("curr"), checkIn, checkOut, rooms, adults, children, paramObject.get("oid"), "D02", appVersion, userId);
                        String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                        bookLogStr += bookLogParamString;
                        new HttpRequest(bookLogStr, null, false).start();
                        sendGA(paramObject.get("oid"), price, paramObject.get("curr"));
                    }
                } else if (sourceTableName.equals("ctrip")) {
                    // Single-step pattern: logs hotelPrice and a generated id once, adding
                    // result_url unencoded.
                    if (url.startsWith("http://kr.trip.com/m/hotels/complete/")) {
                        lastUrl = url;
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date date = new Date();
                            String bookId = String.format("%s%s", dateFormat.format(date), AppCenter.defaultCenter().deviceID.substring(0, 6));
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&result_url=%s&device_type=%s&app_version=%s&user_id=%s", sourceTableName, hotelId, channelHotelId, hotelPrice, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, bookId, lastUrl, "D02", appVersion, userId);
                            bookLogStr += bookLogParamString;
                            new HttpRequest(bookLogStr, null, false).start();
                            sendGA(bookId, hotelPrice, AppHelper.getCurrency(OTALink.this));
                        }
                    }
                } else if (sourceTableName.equals("hotelinfo")) {
                    // Logs once with an empty bookid, and sendGA receives that same empty id. This
                    // branch does not assign lastUrl, and its log has no result_url.
                    if (url.startsWith("https://m.hotel.info/en/book/confirmation")) {
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            String price = hotelPrice;
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s", sourceTableName, hotelId, channelHotelId, price, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, "", "D02", appVersion, userId);
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            bookLogStr += bookLogParamString;
                            new HttpRequest(bookLogStr, null, false).start();
                            sendGA("", price, AppHelper.getCurrency(OTALink.this));
                        }
                    }
                } else if (sourceTableName.equals("woori")) {
                    // The query of the completion URL supplies rese_code as the booking id. It
                    // also supplies pension_code, which replaces channel_hotel_id in this log.
                    if (url.startsWith("http://m.wooripension.com/inis/reservation_complete.asp")) {
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            int param_index = url.indexOf("?");
                            String paramContainer = url.substring(param_index + 1);
                            String[] keyvals = paramContainer.split("&");
                            HashMap<String, String> paramObject = new HashMap();
                            for (String tuple : keyvals) {
                                if (tuple.contains("=")) {
                                    String[] valArray = tuple.split("=");
                                    if (valArray.length > 0) {
                                        String key = valArray[0];
                                        String val;
                                        if (valArray.length == 2) {
                                            val = valArray[1];
                                        } else {
                                            val = "";
                                        }
                                        paramObject.put(key, val);
                                    }
                                }
                            }
                            String price = hotelPrice;
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s", sourceTableName, hotelId, paramObject.get("pension_code"), price, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, paramObject.get("rese_code"), "D02", appVersion, userId);
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            bookLogStr += bookLogParamString;
                            new HttpRequest(bookLogStr, null, false).start();
                            // The analytics currency here is the literal "KRW", while the booklog
                            // above sends the app's currency setting.
                            sendGA(paramObject.get("rese_code"), price, "KRW");
                        }
                    }
                } else if (sourceTableName.equals("jto")) {
                    // Single-step pattern: stores the URL as lastUrl and logs once with a
                    // generated id.
                    if (url.startsWith("https://japantraveleronline.kr/sp/CompleteReservation.aspx")) {
                        lastUrl = url;
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date date = new Date();
                            String bookId = String.format("%s%s", dateFormat.format(date), AppCenter.defaultCenter().deviceID.substring(0, 6));
                            String price = hotelPrice;
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s&result_url=%s", sourceTableName, hotelId, channelHotelId, price, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, bookId, "D02", appVersion, userId, lastUrl);
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            bookLogStr += bookLogParamString;
                            new HttpRequest(bookLogStr, null, false).start();
                            sendGA(bookId, price, AppHelper.getCurrency(OTALink.this));
                        }
                    }
                } else if (sourceTableName.equals("jalan")) {
                    // Single-step pattern. This branch does not assign lastUrl, so result_url
                    // carries whatever lastUrl already holds.
                    if (url.startsWith("https://www.jalan.net/ui/uip5300/uiw5302init.do")) {
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date date = new Date();
                            String bookId = String.format("%s%s", dateFormat.format(date), AppCenter.defaultCenter().deviceID.substring(0, 6));
                            String price = hotelPrice;
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s&result_url=%s", sourceTableName, hotelId, channelHotelId, price, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, bookId, "D02", appVersion, userId, lastUrl);
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            bookLogStr += bookLogParamString;
                            new HttpRequest(bookLogStr, null, false).start();
                            sendGA(bookId, price, AppHelper.getCurrency(OTALink.this));
                        }
                    }
                } else if (sourceTableName.equals("hostelsclub")) {
                    // Same single-step shape: a generated id and the offer's hotelPrice, sent once
                    // per client instance.
                    if (url.startsWith("https://m.hostelsclub.com/kr/s4_confirmed.php")) {
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date date = new Date();
                            String bookId = String.format("%s%s", dateFormat.format(date), AppCenter.defaultCenter().deviceID.substring(0, 6));
                            String price = hotelPrice;
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s&result_url=%s", sourceTableName, hotelId, channelHotelId, price, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, bookId, "D02", appVersion, userId, lastUrl);
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            bookLogStr += bookLogParamString;
                            new HttpRequest(bookLogStr, null, false).start();
                            sendGA(bookId, price, AppHelper.getCurrency(OTALink.this));
                        }
                    }
                } else if (sourceTableName.equals("jtb")) {
                    // Matches any URL containing the completion path. The id is reservationcartid
                    // from its query, and null is formatted as "null" when that key is absent.
                    if (url.contains("/booking/complete/")) {
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            int param_index = url.indexOf("?");
                            String paramContainer = url.substring(param_index + 1);
                            String[] keyvals = paramContainer.split("&");
                            HashMap<String, String> paramObject = new HashMap();
                            for (String tuple : keyvals) {
                                if (tuple.contains("=")) {
                                    String[] valArray = tuple.split("=");
                                    if (valArray.length > 0) {
                                        String key = valArray[0];
                                        String val;
                                        if (valArray.length == 2) {
                                            val = valArray[1];
                                        } else {
                                            val = "";
                                        }
                                        paramObject.put(key, val);
                                    }
                                }
                            }
                            String price = hotelPrice;
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s&result_url=%s", sourceTableName, hotelId, channelHotelId, price, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, paramObject.get("reservationcartid"), "D02", appVersion, userId, lastUrl);
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            bookLogStr += bookLogParamString;
                            new HttpRequest(bookLogStr, null, false).start();
                            sendGA(paramObject.get("reservationcartid"), price, AppHelper.getCurrency(OTALink.this));
                        }
                    }
                } else if (sourceTableName.equals("monkeytravel")) {
                    // Single-step pattern on the results page prefix, with a generated
                    // timestamp-plus-device id.
                    if (url.startsWith("http://thai.monkeytravel.com/user/mypage/book_results")) {
                        if (purchaseTracked == false) {
                            purchaseTracked = true;
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            Date date = new Date();
                            String bookId = String.format("%s%s", dateFormat.format(date), AppCenter.defaultCenter().deviceID.substring(0, 6));
                            String price = hotelPrice;
                            String bookLogParamString = String.format("source_table_name_key=%s&hotel_id=%s&channel_hotel_id=%s&price=%s&hotel_name=%s&currency=%s&checkin=%s&checkout=%s&rooms=%s&adults=%s&children=%s&bookid=%s&device_type=%s&app_version=%s&user_id=%s&result_url=%s", sourceTableName, hotelId, channelHotelId, price, hotelName, AppHelper.getCurrency(OTALink.this), checkIn, checkOut, rooms, adults, children, bookId, "D02", appVersion, userId, lastUrl);
                            String bookLogStr = String.format("%s/booklog.json?", AppCenter.defaultCenter().clickRootAddress);
                            bookLogStr += bookLogParamString;
                            new HttpRequest(bookLogStr, null, false).start();
                            sendGA(bookId, price, AppHelper.getCurrency(OTALink.this));
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * These overrides only pass through to the base WebViewClient behaviour and add nothing of
         * their own.
         */
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // URLs ending in these asset suffixes skip both handleUrl and super. A suffix followed
            // by a query, such as "a.js?v=1", is not skipped and goes through handleUrl.
            if (url.endsWith(".png") || url.endsWith(".css") || url.endsWith(".jpg") || url.endsWith(".png") || url.endsWith(".js") || url.endsWith(".woff") || url.endsWith(".ico")) {
            } else {
                handleUrl(url);
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each load: hides the spinner and matches the back and forward buttons to
            // the WebView's current history.
            progressBar.setVisibility(View.INVISIBLE);
            if (view.canGoBack()) {
                backButton.setEnabled(true);
            } else {
                backButton.setEnabled(false);
            }
            if (view.canGoForward()) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }

            super.onPageFinished(view, url);


        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The spinner shows on every page start, and onPageFinished hides it again. handleUrl
            // runs before super, so a confirmation URL is logged as its page begins.
            progressBar.setVisibility(View.VISIBLE);
            urlHistory.add(url);
            handleUrl(url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }


        /**
         * Does not intercept anything: the base class returns null, so the WebView loads every
         * request itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        /**
         * Navigation to the purchased prefix is stopped and never loads. Every other URL is loaded
         * into this same WebView, so links stay inside the activity rather than going to another
         * app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("http://purchased")) {
                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }

    }
    /**
     * Shows JavaScript alert and confirm calls as native dialogs. Each JsResult must be resolved
     * before the page's script can go on.
     */
    private class JsDialogChromeClient extends WebChromeClient {
        //javascript alert 호출 제어
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Both the OK button and a cancel, from back or an outside tap, confirm the alert, so
            // the script continues whichever way the dialog closes.
            new AlertDialog.Builder(OTALink.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.confirm();
                        }
                    })
                    .create()
                    .show();
            return true;
        }

        //Confirm 창 호출 시
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // OK resolves the JavaScript confirm() as true and Cancel resolves it as false.
            new AlertDialog.Builder(OTALink.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .create()
                    .show();
            return true;
        }

        /**
         * Hides the closing window and removes it from webView's own child views.
         */
        @Override
        public void onCloseWindow(WebView window) {
            window.setVisibility(View.GONE);
            webView.removeView(window);
        }
    }


    /**
     * Logs an initiated-checkout event to Facebook and AppsFlyer. onCreate calls it once, before
     * the link loads, so rateParam and hotelPrice must already be set. The rooms and adults parsed
     * from rateParam are kept as locals only. If a check-in or check-out date cannot be parsed,
     * both events are skipped.
     */
    public void app_event() {
        Date todayDate = new Date();
        try {
            String isBestPriceStr;
            boolean bestprice = getIntent().getBooleanExtra("is_best_price", false);
            if (bestprice) {
                isBestPriceStr = "best_price -";
            } else {
                isBestPriceStr = "false";
            }
            //체크인, 체크아웃날짜 추출
            String checkIn = "";
            String checkOut = "";
            String rooms = "";
            String adults = "";
            // Same parsing as in handleUrl, with two more keys: rooms, and heads, which is stored
            // as adults. "rooms=1&heads=2" gives rooms "1" and adults "2".
            String[] paramList = rateParam.split("&");
            for (String param : paramList) {
                if (param.split("=")[0].equals("checkin")) {
                    checkIn = param.split("=", -1)[1];
                } else if (param.split("=")[0].equals("checkout")) {
                    checkOut = param.split("=", -1)[1];
                } else if (param.split("=")[0].equals("rooms")) {
                    rooms = param.split("=", -1)[1];
                } else if (param.split("=")[0].equals("heads")) {
                    adults = param.split("=", -1)[1];
                }
            }

            String cityNameStr = "";
            if (getIntent().hasExtra("hotel_dict")) {
                try {
                    JSONObject hotelInfoDic = new JSONObject(getIntent().getStringExtra("hotel_dict"));
                    cityNameStr = hotelInfoDic.getString("city_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date checkInDate = dataFormat.parse(checkIn);
            Date checkOutDate = dataFormat.parse(checkOut);
            int stayResult = getTerm(checkInDate, checkOutDate);
            int advanceResult = getTerm(todayDate, checkInDate);

            AppEventsLogger logger = AppEventsLogger.newLogger(OTALink.this);
            Bundle facebookParams = new Bundle();
            // Prefixes the source key with the best-price marker, for example "best_price - "
            // followed by the key, or "false " followed by the key.
            facebookParams.putString("OTA_name", isBestPriceStr + " " + sourceTableName); //최저가/비교 -  OTA명
            facebookParams.putString("fb_search_string", hotelCode);
            facebookParams.putString("total_booking_value", hotelPrice);
            facebookParams.putString("fb_currency", AppHelper.getCurrency(OTALink.this));
            facebookParams.putString("check_in", checkIn);
            facebookParams.putString("check_out", checkOut);
            // room and adult counts come from the search info, not from rate_param
            facebookParams.putString("number_of_rooms", this.rooms);
            facebookParams.putString("number_of_adults", this.adults);
            // Gives the lead time and the stay as one string. 14 days ahead and 3 nights gives "14
            // - 3".
            facebookParams.putString("advance_booking_window", advanceResult + " - " + stayResult + ""); //예약-숙박사이 lead_time
            // This is float division, so a zero-night stay gives Infinity or NaN and does not
            // throw. A price of 300000 over 3 nights gives 100000.0. A non-numeric hotelPrice
            // throws NumberFormatException, which this method does not catch.
            float avgRoomRate = Float.parseFloat(hotelPrice) / stayResult;
            facebookParams.putString("average_room_rate", avgRoomRate + "");
            facebookParams.putString("length_of_stay", stayResult + "");

            // The value to sum comes from AppCenter's shared revenue field, not from this offer's
            // price.
            logger.logEvent("fb_mobile_initiated_checkout", AppCenter.defaultCenter().revenue, facebookParams);

            Map<String, Object> eventValue = new HashMap<>();

            eventValue.put("OTA_name", sourceTableName);
            eventValue.put("af_content_id", hotelId);
            eventValue.put("af_search_string", hotelCode);
            eventValue.put("Location", cityNameStr);
            eventValue.put("af_currency", AppHelper.getCurrency(OTALink.this));
            eventValue.put("af_date_a", checkIn);
            eventValue.put("af_date_b", checkOut);
            eventValue.put("af_param_1", this.rooms);
            eventValue.put("af_param_2", this.adults);
            eventValue.put("af_param_3", advanceResult + "");
            eventValue.put("af_param_4", stayResult + "");
            eventValue.put("is_best_price", isBestPriceStr);
            eventValue.put("revenue", AppCenter.defaultCenter().revenue);
            // The AppsFlyer event carries the raw source key, without the best-price prefix used
            // for Facebook.
            AppsFlyerLib.getInstance().trackEvent(this, "af_initiated_checkout", eventValue);




        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The hardware back key first steps back through the WebView history and closes the activity
     * only when there is nothing left to go back to.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * The order matters: the screen view is sent, the guard may close the activity, the buttons
     * and WebView are wired up, the fields are read from the intent and search info, and only then
     * is the link built, app_event logged and the page loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otalink);

        //GA 활성화
        Tracker mTracker = AppCenter.getTracker(this);
        mTracker.setScreenName("otalink_view");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.enableExceptionReporting(true);
        // source table name key 초기화를 아직 안한상태에서 진입할 경우 종료시킨다
        if (AppCenter.defaultCenter().source_table_name_keys.isEmpty()) {
            finish();
            return;
        }

        ImageButton closeButton = findViewById(R.id.otalink_close_btn);
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                OTALink.this.finish();
            }
        });
        backButton = findViewById(R.id.otalink_back);
        // The tags "1", "2" and "3" are parsed back into integers by the shared listener below to
        // pick back, forward or reload.
        backButton.setTag("1");
        forwardButton = findViewById(R.id.otalink_forward);
        forwardButton.setTag("2");
        refreshButton = findViewById(R.id.otalink_refresh);
        refreshButton.setTag("3");
        OnClickListener naviButtonClickListener = new OnClickListener() {
            public void onClick(final View v) {
                int action = Integer.parseInt(v.getTag().toString());
                if (action == 1) {
                    webView.goBack();
                } else if (action == 2) {
                    webView.goForward();
                } else if (action == 3) {
                    webView.reload();
                }
            }
        };

        backButton.setOnClickListener(naviButtonClickListener);
        forwardButton.setOnClickListener(naviButtonClickListener);
        refreshButton.setOnClickListener(naviButtonClickListener);

        progressBar = findViewById(R.id.otalink_spinner);

        webView = findViewById(R.id.otalink_webview);
        // The client receives the spinner it toggles. It reads every other value straight from the
        // enclosing activity.
        BookingWebViewClient bookingWebClient = new BookingWebViewClient();
        bookingWebClient.progressBar = progressBar;
        bookingWebClient.context = this;
        webView.setWebViewClient(bookingWebClient);

        WebSettings ws = webView.getSettings();
        WebChromeClient chromeClient = new JsDialogChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.requestFocus();
        ws.setAllowFileAccess(true);
        ws.setJavaScriptEnabled(true);

        ws.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, HTTPS pages may load HTTP content. Older versions keep the
            // WebView default.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Popups start off. handleUrl turns them on when a URL with its fixed prefix is seen, and
        // JavaScript may then open windows on its own because of the next setting.
        ws.setSupportMultipleWindows(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setDomStorageEnabled(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        hotelId = getIntent().getStringExtra("hotel_id");
        sourceTableName = getIntent().getStringExtra("source_table_name_key");


        channelHotelId = getIntent().getStringExtra("channel_hotel_id");

        hotelCode = getIntent().getStringExtra("hotel_code");
        try {
            // The name is encoded once here. Every later use, including the booklog queries and
            // the GA product name, receives this encoded form.
            hotelName = URLEncoder.encode(getIntent().getStringExtra("hotel_name"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        hotelPrice = getIntent().getStringExtra("hotel_price");
        rateParam = getIntent().getStringExtra("rate_param");
        //검색정보
        HashMap<String, String> searchingInfo = AppHelper.getSearchingInfo(this);
        adults = searchingInfo.get("adults");
        rooms = searchingInfo.get("rooms");
        children = searchingInfo.get("children");
        String startDateStr = searchingInfo.get("checkin");
        String endDateStr = searchingInfo.get("checkout");
        //날짜 포맷 변경
        SimpleDateFormat originTransFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

        try {
            Date originStartDate = originTransFormat.parse(startDateStr);
            Date originEndDate = originTransFormat.parse(endDateStr);
            SimpleDateFormat newTransFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            checkIn = newTransFormat.format(originStartDate);
            checkOut = newTransFormat.format(originEndDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A logged-out user is identified in the booklog by the device id instead.
        userId = AppHelper.getUserId(OTALink.this) != null ? AppHelper.getUserId(OTALink.this) : AppCenter.defaultCenter().deviceID;

        getSharedPreferences("cache", Context.MODE_MULTI_PROCESS);
        String savedWon = null;
        // A saved amount of exactly "0.00" counts as nothing saved. Any other value gets the
        // currency unit appended and is sent unencoded as the saved parameter.
        if (getIntent().getStringExtra("saved_price") != null) {
            if (!getIntent().getStringExtra("saved_price").equals("0.00")) {
                savedWon = getIntent().getStringExtra("saved_price") + AppHelper.getCurrencyUnit(OTALink.this);
            }
        }
        StringBuffer linkURL = new StringBuffer();
        if (savedWon != null) {
            // The path segments are hotel id, source key and channel hotel id, then "2".
            // rate_param is added unencoded because it is already a query string. The two format
            // strings differ only in the saved parameter.
            linkURL.append(String.format(AppCenter.clickRootAddress + "/world/link/send/agent2/%s/%s/%s/2?%s&locale=%s&currency=%s&device_id=%s&saved=%s&device_kind=D02&app_version=%s", hotelId, sourceTableName, channelHotelId, getIntent().getStringExtra("rate_param"), AppHelper.getLocale(this), AppHelper.getCurrency(this), AppCenter.defaultCenter().deviceID, savedWon, AppCenter.defaultCenter().appVersion));
        } else {
            linkURL.append(String.format(AppCenter.clickRootAddress + "/world/link/send/agent2/%s/%s/%s/2?%s&locale=%s&currency=%s&device_id=%s&device_kind=D02&app_version=%s", hotelId, sourceTableName, channelHotelId, getIntent().getStringExtra("rate_param"), AppHelper.getLocale(this), AppHelper.getCurrency(this), AppCenter.defaultCenter().deviceID, AppCenter.defaultCenter().appVersion));
        }

        // user_id and booking are always added and are left empty when nobody is logged in, so the
        // redirect server always receives both keys.
        if (AppHelper.isLogin(OTALink.this)) {
            linkURL.append("&user_id=").append(AppHelper.getUserId(OTALink.this));
            linkURL.append("&booking=").append(AppHelper.getUserToken(OTALink.this));
        } else {
            linkURL.append("&user_id=");
            linkURL.append("&booking=");
        }
        // target_url may carry escaped "&amp" separators
        String target_url = getIntent().getStringExtra("target_url");
        // An empty target_url adds no parameter. Otherwise the whole string is encoded as one
        // value, so its own '&' and '=' do not split the outer query.
        if (target_url.length() > 0) {
            String replace_target_url = target_url.replace("&amp", "&");
            try {
                linkURL.append("&target_url=");
                linkURL.append(URLEncoder.encode(replace_target_url, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


        // Runs before loadUrl, so the initiated-checkout event is logged even if the page later
        // fails to load.
        app_event();
        webView.loadUrl(linkURL.toString());
    }

    // Reports a completed booking to Google Analytics, Facebook and AppsFlyer
    public void sendGA(String bookId, String price, String curr) {
        // price must parse as a double. A NumberFormatException here happens before any hit is
        // sent and goes back to handleUrl's catch. The brand is a fixed literal and the quantity
        // is always 1.
        Product product = new Product().setId(hotelId).setName(hotelName)
                .setBrand("Google").setPrice(Double.parseDouble(price)).setQuantity(1);

        ProductAction productAction = new ProductAction("purchase").setTransactionId(bookId)
                .setTransactionAffiliation("Android").setTransactionRevenue(Double.parseDouble(price))
                .setTransactionTax(0).setTransactionShipping(0);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().
                addProduct(product).setProductAction(productAction);

        Tracker mTracker = AppCenter.getTracker(this);
        mTracker.setScreenName("transaction");
        // "&cu" sets the currency on the shared tracker, so it also applies to later hits from
        // that tracker, not just to this one.
        mTracker.set("&cu", curr);
        mTracker.send(builder.build());


        //AppsFlyer
        Date todayDate = new Date();

        try {
            String isBestPriceStr;
            // The best-price marker, the rateParam parsing and the city lookup repeat app_event's
            // steps, so the purchase and initiated-checkout events have the same fields.
            boolean bestprice = getIntent().getBooleanExtra("is_best_price", false);
            if (bestprice) {
                isBestPriceStr = "best_price -";
            } else {
                isBestPriceStr = "false";
            }
            //체크인, 체크아웃날짜 추출
            String checkIn = "";
            String checkOut = "";
            String rooms = "";
            String adults = "";
            String[] paramList = rateParam.split("&");
            for (String param : paramList) {
                if (param.split("=")[0].equals("checkin")) {
                    checkIn = param.split("=", -1)[1];
                } else if (param.split("=")[0].equals("checkout")) {
                    checkOut = param.split("=", -1)[1];
                } else if (param.split("=")[0].equals("rooms")) {
                    rooms = param.split("=", -1)[1];
                } else if (param.split("=")[0].equals("heads")) {
                    adults = param.split("=", -1)[1];
                }
            }

            String cityNameStr = "";
            if (getIntent().hasExtra("hotel_dict")) {
                try {
                    JSONObject hotelInfoDic = new JSONObject(getIntent().getStringExtra("hotel_dict"));
                    cityNameStr = hotelInfoDic.getString("city_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date checkInDate = dataFormat.parse(checkIn);
            Date checkOutDate = dataFormat.parse(checkOut);
            int stayResult = getTerm(checkInDate, checkOutDate);
            int advanceResult = getTerm(todayDate, checkInDate);

            AppEventsLogger logger = AppEventsLogger.newLogger(OTALink.this);
            Bundle facebookParams = new Bundle();
            facebookParams.putString("OTA_name", isBestPriceStr + " " + sourceTableName); //최저가/비교 -  OTA명
            facebookParams.putString("fb_search_string", hotelCode);
            facebookParams.putString("total_booking_value", hotelPrice);
            facebookParams.putString("fb_currency", AppHelper.getCurrency(OTALink.this));
            facebookParams.putString("check_in", checkIn);
            facebookParams.putString("check_out", checkOut);
            facebookParams.putString("number_of_rooms", rooms + "");
            facebookParams.putString("number_of_adults", adults + "");
            facebookParams.putString("advance_booking_window", advanceResult + " - " + stayResult + ""); //예약-숙박사이 lead_time
            float avgRoomRate = Float.parseFloat(hotelPrice) / stayResult;
            facebookParams.putString("average_room_rate", avgRoomRate + "");
            facebookParams.putString("length_of_stay", stayResult + "");

            // The Facebook purchase amount is the offer's hotelPrice. The AppsFlyer revenue below
            // uses the price argument, which some branches take from the tracking URL.
            BigDecimal valueToCheckSum = BigDecimal.valueOf(Double.parseDouble(hotelPrice));
            Currency currency = Currency.getInstance(AppHelper.getCurrency(OTALink.this));
            //Facebook App event
            logger.logPurchase(valueToCheckSum, currency, facebookParams);

            Map<String, Object> eventValue = new HashMap<>();

            eventValue.put("OTA_name", sourceTableName);
            eventValue.put("af_revenue", price);
            eventValue.put("af_content_id", hotelId);
            eventValue.put("af_search_string", hotelCode);
            eventValue.put("Location", cityNameStr);
            eventValue.put("af_currency", AppHelper.getCurrency(OTALink.this));
            eventValue.put("af_date_a", checkIn);
            eventValue.put("af_date_b", checkOut);
            eventValue.put("af_param_1", rooms);
            eventValue.put("af_param_2", adults);
            eventValue.put("af_param_3", advanceResult + "");
            eventValue.put("af_param_4", stayResult + "");
            eventValue.put("is_best_price", isBestPriceStr);
            // Sends the purchase as af_purchase with the rooms and adults parsed from rateParam,
            // unlike app_event, which sends the counts from the search info.
            AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", eventValue);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whole days between two instants: the millisecond difference divided by 86,400,000,
     * truncated toward zero. Three days of 259,200,000 ms give 3, 23 hours give 0 and minus 36
     * hours give -1. The result is cast to int.
     */
    public int getTerm(Date startDate, Date endDate) {
        long start = startDate.getTime();
        long end = endDate.getTime();
        return (int) ((end - start) / (24 * 60 * 60 * 1000));
    }
}
