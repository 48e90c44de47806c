/*
 * Static helpers for hotel screens. The network methods build a URL from AppCenter root addresses,
 * run an HttpRequest and turn its listener events into ActionCallback result codes. rateProcess
 * merges a JSON rate response into collections the caller owns. It uses setMinrateAtHotelInfo to
 * update each hotel object's min_rate or no_room, then orders the list with the three comparators
 * according to a string sort flag. The remaining methods format prices, show or hide five rating
 * icons, and turn 14-digit timestamps into elapsed-time text or seconds.
 */
package com.evratro.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.evratro.AppCenter;
import com.evratro.member.MemberCallbacks.ActionCallback;
import com.evratro.member.MemberCallbacks.HotelPriceCallback;
import com.evratro.util.HttpRequest.OnCompleteListener;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelUtils {
	public static int SORT_OPTION_SCORE = 0;
	public static int SORT_OPTION_LOW = 1;
	public static int SORT_OPTION_HIGH = 2;
	public static int SORT_OPTION_STAR = 3;
	public static int SORT_OPTION_DISTANCE = 4;

	/**
	 * Requests apiRootAddress/hotel/<locale-currency path>/<hotel_id>.json with token and user_id
	 * query parameters, then appends path unchanged, so path has to begin with "&" to add further
	 * parameters. Only a non-empty body that parses as JSON reaches the callback, with code 0. An
	 * empty body, a parse error or a connection failure produce no callback.
	 */
	public static void getHotelInfo(Context context, String hotel_id,
			String path, final ActionCallback callback) {
		String urlString = String.format("%s/hotel/%s/%s.json?",
				AppCenter.apiRootAddress,
				AppHelper.getLocaleCurrencyURLPath(context), hotel_id)
				+ "token=" + "" + "&user_id=" + AppHelper.getUserId(context)
				+ path;

		HttpRequest httpRequest = new HttpRequest(urlString, null, true);
		httpRequest.setOnCompleteListener(new OnCompleteListener() {

			@Override
			public void didFinishConnectionWithDoc(String doc) {
				JSONObject jobj_result = null;
				if (!TextUtils.isEmpty(doc)) {
					try {
						jobj_result = new JSONObject(doc);
						callback.didFinishAction(0, jobj_result);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}

			@Override
			public void didFailedConnectionWithError(int error_id) {
			}
		});
		httpRequest.start();
	}

	/**
	 * Fetches <trustYouRootAddress>/hotels/<hotel_id>/seal.json over start_ssl. A meta.code of
	 * "200" gives 0 with the object, and any other code gives ERROR_RESULT_FAILED with the object.
	 * Missing meta or code fields, or bad JSON, give ERROR_JSON with null. A connection error_id
	 * is passed through, and an empty body gets no callback.
	 */
	public static void getHotelReviewData(Context context, String hotel_id,
			final ActionCallback callback) {
		String str_url = AppCenter.trustYouRootAddress + "/hotels/" + hotel_id
				+ "/seal.json";

		new HttpRequest(str_url, null, false)
				.setOnCompleteListener(new OnCompleteListener() {

					@Override
					public void didFinishConnectionWithDoc(String doc) {
						JSONObject jobj_result = null;
						JSONObject jobj_meta = null;

						if (!TextUtils.isEmpty(doc)) {
							try {
								jobj_result = new JSONObject(doc);
								jobj_meta = jobj_result.getJSONObject("meta");
								String meta_code = jobj_meta.getString("code");
								if (meta_code.equals("200")) {
									callback.didFinishAction(0, jobj_result);
								} else {
									callback.didFinishAction(
											HttpRequest.ERROR_RESULT_FAILED,
											jobj_result);
								}

							} catch (JSONException e1) {
								callback.didFinishAction(
										HttpRequest.ERROR_JSON, null);
								e1.printStackTrace();
							}
						}
					}

					@Override
					public void didFailedConnectionWithError(int error_id) {
						callback.didFinishAction(error_id, null);
					}
				}).start_ssl();
	}

	/**
	 * Uses the default-locale number format, which adds grouping separators; in a US locale 1234.5
	 * becomes "1,234.5".
	 */
	public static String getNumberFormatWithDouble(double price) {
		NumberFormat nf1 = NumberFormat.getNumberInstance();

		return nf1.format(price);
	}

	/**
	 * Rounds to two decimals, formats the integer part with grouping and appends the two fraction
	 * digits only when they are not "00". Example: 1234.5 becomes "1234.50", giving integer 1234
	 * and remainder "0.50", then "50", then "1,234.50". 1234.0 gives "00" and returns "1,234".
	 */
	public static String getNumberFormatWithDouble1(double price) {
		String str_price_a = String.format(Locale.US, "%.2f", price);
		double di_price_a = Double.parseDouble(str_price_a);

		int in_price_a = (int) di_price_a;

		String str_price_b = String.format(Locale.US, "%.2f", di_price_a - in_price_a);

		// Removing the "0." prefix leaves just the two fraction digits, for example "0.50" becomes
		// "50"; a "1." prefix is stripped the same way on the next line.
		str_price_b = str_price_b.replace("0.", "");
		str_price_b = str_price_b.replace("1.", "");

		NumberFormat nf1 = NumberFormat.getNumberInstance();
		String return_price_str = "";
		int check_price = Integer.parseInt(str_price_b);
		if (check_price != 0 && str_price_b.length() > 0) {
			return_price_str = String.format("%s.%s", nf1.format(in_price_a),
					str_price_b);
		} else {
			return_price_str = String.format("%s", nf1.format(in_price_a));
		}

		return return_price_str;
	}

	/**
	 * Formats with default-locale grouping, for example 1500000 becomes "1,500,000" in a US
	 * locale.
	 */
	public static String getNumberFormatWithInteger(int price) {
		NumberFormat nf1 = NumberFormat.getNumberInstance();

		return nf1.format(price);
	}

	/**
	 * Fetches meta_review.json for the hotel in the current locale's language over start_ssl. It
	 * reports 0 with the parsed object, -2 when the body is not JSON, and -1 for any connection
	 * failure; the actual error_id is not forwarded. An empty body gets no callback.
	 */
	public static void getTrustYouWithTID(Context context, String hotel_id,
			final ActionCallback callback) {
		String str_url = String.format(
				AppCenter.trustYouRootAddress + "/hotels/%s/meta_review.json?lang=%s",
				hotel_id, AppHelper.getLocale(context));
		new HttpRequest(str_url, null, false)
				.setOnCompleteListener(new OnCompleteListener() {

					@Override
					public void didFinishConnectionWithDoc(String doc) {
						JSONObject jobj_result = null;

						if (!TextUtils.isEmpty(doc)) {
							try {
								jobj_result = new JSONObject(doc);
								callback.didFinishAction(0, jobj_result);
							} catch (JSONException e) {
								callback.didFinishAction(-2, null);
								e.printStackTrace();
							}
						}
					}

					@Override
					public void didFailedConnectionWithError(int error_id) {
						callback.didFinishAction(-1, null);
					}
				}).start_ssl();
	}

	/**
	 * Scans the installed-application list for one exact package name and stops at the first
	 * match. GET_UNINSTALLED_PACKAGES also lists apps that were uninstalled but kept their data,
	 * so those count as installed too.
	 */
	public static boolean isLineEnable(Context context) {
		boolean check = false;
		List<ApplicationInfo> packages;
		PackageManager pm;
		pm = context.getPackageManager();
		packages = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals("jp.naver.line.android")) {
				check = true;
				break;
			}
		}
		return check;
	}

	/**
	 * Posts user_id and hotel_id to /member/register_favorite. A response "code" of 1 maps to 0,
	 * and any other code maps to -3; both pass the parsed object. A JSON error gives -3 with null,
	 * a connection failure passes its error_id through, and an empty body gets no callback.
	 */
	public static void likeAction(Context context, final String hotelId,
			String searchType, String whereType, final ActionCallback callback) {
		String urlString = "";
		String postParam = String.format("user_id=%s&hotel_id=%s",
				AppHelper.getUserId(context), hotelId);

		urlString = AppCenter.apiRootAddress + "/member/register_favorite";

		HttpRequest httpRequest = new HttpRequest(urlString, postParam, true);
		httpRequest.setOnCompleteListener(new OnCompleteListener() {

			@Override
			public void didFailedConnectionWithError(int error_id) {
				callback.didFinishAction(error_id, null);
			}

			@Override
			public void didFinishConnectionWithDoc(String doc) {

				if (!TextUtils.isEmpty(doc)) {
					JSONObject jobj_result = null;

					try {
						jobj_result = new JSONObject(doc);
						// The server's code is read as a string and parsed; a non-numeric value
						// makes Integer.parseInt throw NumberFormatException, which the
						// JSONException handler does not catch.
						int jobj_code = Integer.parseInt(jobj_result
								.getString("code"));

						if (jobj_code == 1) {
							callback.didFinishAction(0, jobj_result);
						} else {
							callback.didFinishAction(-3, jobj_result);
						}
					} catch (JSONException e) {
						callback.didFinishAction(-3, null);
						e.printStackTrace();
					}
				}
			}
		});
		httpRequest.start();
	}

	/**
	 * Uses the same request and result-code scheme as likeAction, but against
	 * /member/delete_favorite.
	 */
	public static void likeCancelAction(Context context, final String hotelId,
			final ActionCallback callback) {
		String urlString = "";
		String postParam = String.format("user_id=%s&hotel_id=%s",
				AppHelper.getUserId(context), hotelId);

		urlString = AppCenter.apiRootAddress + "/member/delete_favorite";

		HttpRequest httpRequest = new HttpRequest(urlString, postParam, true);
		httpRequest.setOnCompleteListener(new OnCompleteListener() {

			@Override
			public void didFinishConnectionWithDoc(String doc) {

				if (!TextUtils.isEmpty(doc)) {
					JSONObject jobj_result = null;

					try {
						jobj_result = new JSONObject(doc);
						int jobj_code = Integer.parseInt(jobj_result
								.getString("code"));

						if (jobj_code == 1) {
							callback.didFinishAction(0, jobj_result);
						} else {
							callback.didFinishAction(-3, jobj_result);
						}
					} catch (JSONException e1) {
						callback.didFinishAction(-3, null);
						e1.printStackTrace();
					}
				}
			}

			@Override
			public void didFailedConnectionWithError(int error_id) {
				callback.didFinishAction(error_id, null);
			}
		});
		httpRequest.start();
	}

	/**
	 * rate_all is a JSON object keyed by hotel id, each holding an array of rate objects; only the
	 * first rate of each array is examined. hashMap_rate, set_rate_hotel_id and arr_h_data are
	 * modified in place. Any JSONException stops processing midway and skips the callback.
	 */
	public static void rateProcess(String sortFlag, String rate_all,
			HashMap<String, JSONArray> hashMap_rate,
			Set set_rate_hotel_id, ArrayList<JSONObject> arr_h_data,
			ArrayList<String> arr_hotel_id, boolean sort_no_room,
			int min_price, int max_price,
			final HotelPriceCallback hotelPriceCallback) {
		try {
			JSONObject json_rate = new JSONObject(rate_all);
			Iterator<?> hotel_rate_iterator = json_rate.keys();
			while (hotel_rate_iterator.hasNext()) {
				String key_object = (String) hotel_rate_iterator.next();
				JSONArray arr_rate = json_rate.getJSONArray(key_object);
				// Keeps a rate only when its price is positive and inside [min_price, max_price].
				// For example, with bounds 50000 to 300000, a price of 120000 passes, while 0 or
				// 400000 is dropped.
				if (arr_rate.length() > 0
						&& !(arr_rate.getJSONObject(0).getDouble("price") <= 0)
						&& arr_rate.getJSONObject(0).getDouble("price") >= min_price
						&& arr_rate.getJSONObject(0).getDouble("price") <= max_price) {
					// A hotel id repeated in the response adds to the same array rather than
					// replacing it.
					if (!hashMap_rate.containsKey(key_object)) {
						ArrayList<JSONObject> rate_arr = new ArrayList<JSONObject>();
						rate_arr.add(arr_rate.getJSONObject(0));
						JSONArray jArr_rate = new JSONArray(rate_arr);
						hashMap_rate.put(key_object, jArr_rate);
					} else {
						JSONArray jArr_rate = hashMap_rate.get(key_object);
						jArr_rate.put(arr_rate.getJSONObject(0));
					}
					setMinrateAtHotelInfo(sortFlag, arr_h_data, key_object, arr_rate
							.getJSONObject(0).getDouble("price"), false);

					set_rate_hotel_id.add(key_object);
				}
			}

			// Every listed hotel that received no accepted rate gets an empty rate array and a
			// placeholder price, so it still takes part in the sort.
			Iterator<String> arr_iterator_a = arr_hotel_id.iterator();
			while (arr_iterator_a.hasNext()) {
				String hotel_id = arr_iterator_a.next();
				if (!hashMap_rate.containsKey(hotel_id)) {
					hashMap_rate.put(hotel_id, new JSONArray());

					// placeholder price for hotels without a rate, chosen per sort order
					double setPriceValue = 1410065408;
					// With "low", setMinrateAtHotelInfo writes the placeholder only if the stored
					// min_rate is larger. With "high", a price of 0 turns a positive min_rate into
					// 0, which places the hotel last after the reverse. With the rank flags, -9 is
					// not positive, so no_room is left unchanged. Unknown flags keep the first
					// value and change nothing.
					if (sortFlag.equals("low")) {
						setPriceValue = 1410065408;
					} else if (sortFlag.equals("high")) {
						setPriceValue = 0;
					} else if (sortFlag.equals("score")
							|| sortFlag.equals("star")
							|| sortFlag.equals("distance")
							|| sortFlag.equals("rate")) {
						setPriceValue = -9;
					}
					setMinrateAtHotelInfo(sortFlag, arr_h_data, hotel_id,
							setPriceValue, sort_no_room);
				}
			}

			// With "high", the list is sorted ascending and then reversed, so hotels with equal
			// min_rate also end up in reverse order. An unrecognised flag leaves the list
			// unsorted.
			if (sortFlag.equals("low")) { // 가격 낮은 순
				Collections.sort(arr_h_data, new MinRateComparator());
			} else if (sortFlag.equals("high")) { // 가격 높은 순
				Collections.sort(arr_h_data, new MinRateComparator());
				Collections.reverse(arr_h_data);
			} else if (sortFlag.equals("score") || sortFlag.equals("star")
					|| sortFlag.equals("distance")
					|| sortFlag.equals("rate")) { // 점수, 별수 높은 순
				// Collections.sort is stable, so the second pass by no_room keeps the arr_idx
				// order within each group. For example, [idx0 no_room 1, idx1 no_room 0] becomes
				// [idx1, idx0].
				Collections.sort(arr_h_data, new ArrIdxComparator());
				Collections.sort(arr_h_data, new NoRoomComparator());
			}

			hotelPriceCallback.didFinishProcessWithNoPriceHotelIds();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects at least five views, and hides all of them with GONE so they take no space. It then
	 * shows one icon per band of 20 points: 55 shows three and 80 or more shows five. A score of 0
	 * or below shows none.
	 */
	public static void review_rating(ImageView[] img_view_arr, float f_rating_score) {
		for (int i = 0; i < 5; i++) {
			img_view_arr[i].setVisibility(View.GONE);
		}

		if (0 < f_rating_score && f_rating_score < 20) {
			img_view_arr[0].setVisibility(View.VISIBLE);
		} else if (f_rating_score >= 20 && f_rating_score < 40) {
			img_view_arr[0].setVisibility(View.VISIBLE);
			img_view_arr[1].setVisibility(View.VISIBLE);
		} else if (f_rating_score >= 40 && f_rating_score < 60) {
			img_view_arr[0].setVisibility(View.VISIBLE);
			img_view_arr[1].setVisibility(View.VISIBLE);
			img_view_arr[2].setVisibility(View.VISIBLE);
		} else if (f_rating_score >= 60 && f_rating_score < 80) {
			img_view_arr[0].setVisibility(View.VISIBLE);
			img_view_arr[1].setVisibility(View.VISIBLE);
			img_view_arr[2].setVisibility(View.VISIBLE);
			img_view_arr[3].setVisibility(View.VISIBLE);
		} else if (f_rating_score >= 80) {
			img_view_arr[0].setVisibility(View.VISIBLE);
			img_view_arr[1].setVisibility(View.VISIBLE);
			img_view_arr[2].setVisibility(View.VISIBLE);
			img_view_arr[3].setVisibility(View.VISIBLE);
			img_view_arr[4].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the first object in arr_h_data whose hotel_id matches, and does nothing if none does.
	 * "high" keeps the smallest positive price: with min_rate 0, prices 90000 and then 80000 leave
	 * 80000. "low" writes a price only when it is positive and below the stored min_rate. The rank
	 * flags set no_room to 0 for any positive price.
	 */
	public static void setMinrateAtHotelInfo(String sortFlag,
			ArrayList<JSONObject> arr_h_data, String hotelId, Double price, boolean ignoreRoom) {
		try {
			JSONObject data = null;
			Iterator<JSONObject> array_iterator = arr_h_data.iterator();
			while (array_iterator.hasNext()) {
				JSONObject item_data = array_iterator.next();
				// An object without hotel_id throws here, which ends the search with no update;
				// the exception is caught and logged at the end.
				String item_hotel_id = item_data.getString("hotel_id");
				if (item_hotel_id.equals(hotelId)) {
					data = item_data;
					break;
				}
			}

			if (data != null) {
				if (sortFlag.equals("high")) { // 가격 높은 순
					if (data.getDouble("min_rate") <= 0) {
						if (price > 0) {
							data.put("min_rate", price);
						} else {
							return;
						}
					} else {
						if (data.getDouble("min_rate") > price) {
							data.put("min_rate", price);
						}
					}
				} else if (sortFlag.equals("low")) { // 가격 낮은 순
					if (data.getDouble("min_rate") > price && price > 0) {
						data.put("min_rate", price);
					}
				} else if (sortFlag.equals("score") || sortFlag.equals("star")
						|| sortFlag.equals("distance")
						|| sortFlag.equals("rate")) { // 점수, 별수, 거리 순
					if (price > 0) {
						data.put("no_room", 0);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses INVISIBLE, so hidden stars keep their layout space. Bands are centred on whole numbers:
	 * 3.4 shows three and 3.5 shows four. A score below 1.5, including 0 or a negative value,
	 * still shows one star.
	 */
	public static void star_rating(ImageView[] img_view_arr,
			float f_rating_score) {
		for (int i = 0; i < 5; i++) {
			img_view_arr[i].setVisibility(View.INVISIBLE);
		}

		if (f_rating_score < 1.5) {
			img_view_arr[0].setVisibility(View.VISIBLE);
		} else if (f_rating_score >= 1.5 && f_rating_score < 2.5) {
			img_view_arr[0].setVisibility(View.VISIBLE);
			img_view_arr[1].setVisibility(View.VISIBLE);
		} else if (f_rating_score >= 2.5 && f_rating_score < 3.5) {
			img_view_arr[0].setVisibility(View.VISIBLE);
			img_view_arr[1].setVisibility(View.VISIBLE);
			img_view_arr[2].setVisibility(View.VISIBLE);
		} else if (f_rating_score >= 3.5 && f_rating_score < 4.5) {
			img_view_arr[0].setVisibility(View.VISIBLE);
			img_view_arr[1].setVisibility(View.VISIBLE);
			img_view_arr[2].setVisibility(View.VISIBLE);
			img_view_arr[3].setVisibility(View.VISIBLE);
		} else if (f_rating_score >= 4.5) {
			img_view_arr[0].setVisibility(View.VISIBLE);
			img_view_arr[1].setVisibility(View.VISIBLE);
			img_view_arr[2].setVisibility(View.VISIBLE);
			img_view_arr[3].setVisibility(View.VISIBLE);
			img_view_arr[4].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expects a "yyyyMMddHHmmss" string and returns "" for any other length. It compares against
	 * the current device time formatted the same way; non-digit characters make Integer.parseInt
	 * throw.
	 */
	public static String timeInterval(String check_time) {
		String return_time = "";

		if (check_time.length() != 14) {
			return "";
		}

		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
		String strNowTime;
		strNowTime = sdfDate.format(c.getTime());

		int now_date = Integer.parseInt(strNowTime.substring(0, 8));
		int sub_date = Integer.parseInt(check_time.substring(0, 8));

		// On a different calendar date, returns the date as "yyyy.MM.dd" followed by fixed suffix
		// text.
		if (now_date != sub_date) {
			return_time = check_time.substring(0, 4) + "."
					+ check_time.substring(4, 6) + "."
					+ check_time.substring(6, 8) + " \ufffd\u06fc\ufffd";
		} else {
			// Digits 8 to 10 are the hour field. Example: checked 13:05:00 against a current time
			// of 15:40:10 on the same date returns "2" followed by fixed text.
			int now_day = Integer.parseInt(strNowTime.substring(8, 10));
			int sub_day = Integer.parseInt(check_time.substring(8, 10));

			if (now_day != sub_day) {
				int interval_day = now_day - sub_day;
				return_time = interval_day + "\ufffd\u00f0\ufffd \ufffd\ufffd \ufffd\u06fc\ufffd";
			} else {
				// Digits 10 to 12 are minutes and 12 to 14 are seconds, so the deeper branches
				// report those differences; equal seconds return a fixed phrase.
				int now_hour = Integer.parseInt(strNowTime.substring(10, 12));
				int sub_hour = Integer.parseInt(check_time.substring(10, 12));

				if (now_hour != sub_hour) {
					int interval_hour = now_hour - sub_hour;
					return_time = interval_hour + "\ufffd\ufffd \ufffd\ufffd \ufffd\u06fc\ufffd";
				} else {
					int now_minute = Integer.parseInt(strNowTime.substring(12,
							14));
					int sub_minute = Integer.parseInt(check_time.substring(12,
							14));

					if (now_minute != sub_minute) {
						int interval_minute = now_minute - sub_minute;
						return_time = interval_minute + "\ufffd\ufffd \ufffd\ufffd \ufffd\u06fc\ufffd";
					} else {
						return_time = "\ufffd\ufffd\ufffd \ufffd\u06fc\ufffd";
					}

				}
			}
		}

		return return_time;
	}

	/**
	 * Returns seconds elapsed since the timestamp when it is in the current year and not in an
	 * earlier month. A bad length, a different year or an earlier month returns 10000.
	 */
	public static long timeIntervalToLong(String check_time) {
		long return_time = 10000;

		if (check_time.length() != 14) {
			return 10000;
		}

		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
		String strNowTime;
		strNowTime = sdfDate.format(c.getTime());

		int now_year = Integer.parseInt(strNowTime.substring(0, 4));
		int sub_year = Integer.parseInt(check_time.substring(0, 4));

		if (now_year != sub_year) {
			return_time = 10000;
		} else {
			int now_month = Integer.parseInt(strNowTime.substring(4, 6));
			int sub_moth = Integer.parseInt(check_time.substring(4, 6));

			if (now_month > sub_moth) {
				return_time = 10000;
			} else {

				// Seconds from the start of the month are day*86400 + hour*3600 + minute*60 +
				// second. Example: 05 10:00:00 against 05 09:59:30 gives 30.
				int check_time_a = Integer.parseInt(strNowTime
						.substring(6, 8)) * 86400
						+ Integer.parseInt(strNowTime.substring(8, 10)) * 3600
						+ Integer.parseInt(strNowTime.substring(10, 12)) * 60
						+ Integer
								.parseInt(strNowTime.substring(12, 14));
				int check_time_b = Integer.parseInt(check_time.substring(6, 8))
						* 86400
						+ Integer.parseInt(check_time.substring(8, 10)) * 3600
						+ Integer.parseInt(check_time.substring(10, 12)) * 60
						+ Integer
								.parseInt(check_time.substring(12, 14));
				return_time = check_time_a - check_time_b;
			}
		}

		return return_time;
	}

	/**
	 * Orders by min_rate ascending. If reading fails, the affected side stays 0; when only the
	 * right side fails, the left value already read is kept.
	 */
	public static class MinRateComparator implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject left, JSONObject right) {
			double comLeft = 0;
			double comRight = 0;

			try {
				comLeft = left.getDouble("min_rate");
				comRight = right.getDouble("min_rate");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (comLeft < comRight) {
				return -1;
			} else if (comLeft > comRight) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Orders by no_room ascending, so 0 sorts before larger values; a missing value counts as 0.
	 * rateProcess runs it as the second, stable pass.
	 */
	public static class NoRoomComparator implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject left, JSONObject right) {
			int comLeft = 0;
			int comRight = 0;

			try {
				comLeft = left.getInt("no_room");
				comRight = right.getInt("no_room");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (comLeft < comRight) {
				return -1;
			} else if (comLeft > comRight) {
				return 1;
			} else {
				return 0;
			}

		}
	}

	/**
	 * Orders by arr_idx ascending, with a missing value counting as 0; rateProcess runs it as the
	 * first pass before NoRoomComparator.
	 */
	public static class ArrIdxComparator implements Comparator<JSONObject> {

		@Override
		public int compare(JSONObject left, JSONObject right) {
			int comLeft = 0;
			int comRight = 0;

			try {
				comLeft = left.getInt("arr_idx");
				comRight = right.getInt("arr_idx");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (comLeft < comRight) {
				return -1;
			} else if (comLeft > comRight) {
				return 1;
			} else {
				return 0;
			}

		}

	}
}
