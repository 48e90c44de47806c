/*
 * Keeps a most-recently-viewed list of hotel JSON objects, stored as one JSON array string under
 * the key "viewd_list" in the private preferences file "hotel_history". save_hotel_dict reads the
 * list through load_hotel_arr, puts the new hotel first, drops any older entry with the same
 * hotel_id and writes the result back through save_hotel_arr. The newest hotel is therefore at
 * index 0, and each hotel_id appears once. remove deletes the key, so the next load returns an
 * empty array.
 */
package com.evratro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelHistory {

	public static JSONArray load_hotel_arr(Context context) throws JSONException {
		SharedPreferences settings = context.getSharedPreferences("hotel_history", Context.MODE_PRIVATE);
		
		// The "[]" default makes a first load, or a load after remove, return an empty array
		// instead of failing.
		return new JSONArray(settings.getString("viewd_list", "[]"));
	}
	
	public static void remove(Context context) {
		SharedPreferences shared_pref = context.getSharedPreferences("hotel_history", Context.MODE_PRIVATE);
		Editor editor = null;
		if(shared_pref.contains("viewd_list")) {
			editor = shared_pref.edit(); 
			editor.remove("viewd_list");
			editor.commit();
		}
	}

	public static void save_hotel_arr(Context context, JSONArray hotel_arr) {
		SharedPreferences settings = context.getSharedPreferences("hotel_history", Context.MODE_PRIVATE);

		Editor editor = settings.edit();
		
		editor.putString("viewd_list", hotel_arr.toString());

		// SharedPreferences의 변경값을 파일에 기록
		editor.commit();
	}
	
	public static void save_hotel_dict(Context context, JSONObject hotel_dict) throws JSONException {
		// Throws JSONException when the new object has no hotel_id; stored objects without one
		// also throw at the comparison below.
		String hotel_id = hotel_dict.getString("hotel_id");
		
		//read array
		JSONArray hotel_arr = load_hotel_arr(context);
		//create new array
		JSONArray new_hotel_arr = new JSONArray();
		//add a dict in new_hotel_arr
		new_hotel_arr.put(hotel_dict);
		// Example: stored [B, A, C] and saving A gives [A, B, C].
		for(int i = 0 ; i < hotel_arr.length() ; i++) {
			JSONObject hotel_obj = hotel_arr.getJSONObject(i);
			if(!hotel_obj.getString("hotel_id").equals(hotel_id)) {
				new_hotel_arr.put(hotel_obj);
			}
		}
		//save new array
		save_hotel_arr( context, new_hotel_arr);
	}
}
