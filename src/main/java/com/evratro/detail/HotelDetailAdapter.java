/*
 * Builds a fixed, non-recycling list of up to six hotel detail rows from two JSON objects: hotel
 * info (type, ratings, description, address, facilities, policies) and review info (summary,
 * category scores, rankings, highlights). Each row's view is inflated once, kept in its own field,
 * and refilled from the JSON on every getView call, so convertView is never used. The adapter
 * reads hotelInfo, reviewInfo, hasReviews, lati and longi but never assigns them, so other code
 * sets them and then asks the list to redraw. As the map callback, onMapReady reuses the same
 * fields and writes into the row 2 view, so that row must already have been inflated.
 */
package com.evratro.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.uikit.ImageSyncView;
import com.evratro.util.AppHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the ListView adapter and as the map-ready callback; both roles read the same
 * hotel fields and the cached row views.
 */
public class HotelDetailAdapter extends BaseAdapter implements OnMapReadyCallback {
	
	/**
	 * Null until loaded; every row checks it before filling anything, so an unloaded adapter shows
	 * only the inflated layouts.
	 */
	JSONObject hotelInfo;
	/**
	 * Read only under its "response" object and only when hasReviews is true; null while
	 * hasReviews is true means the reviews are still loading.
	 */
	JSONObject reviewInfo;
	
	boolean dataLoaded = false;
	
	/**
	 * Used for the static map URL, the live map marker and camera, and the extras of the full map
	 * screen; stays 0.0 until a caller sets it.
	 */
	public double lati = 0.0d;
	public double longi = 0.0d;
	
	/**
	 * Switches the row count from 5 to 6 and enables the review summary in row 1 and the review
	 * detail in row 5.
	 */
	boolean hasReviews = false;
	
	/**
	 * One cached view per row position, created on first request and returned again afterwards, so
	 * each position always gets the same instance.
	 */
	View cell1View;
	View cell2View;
	View cell3View;
	View cell4View;
	View cell5View;
	View cell6View;
	ListView listView;
	
	HotelDetailRateFragment fragment;
	
	LayoutInflater inflater;
	
	/**
	 * Needs the fragment to be attached, because getActivity() is used right away to get the
	 * inflater.
	 */
	HotelDetailAdapter(HotelDetailRateFragment _fragment, ListView _listview)
	{
		fragment = _fragment;
		listView = _listview;
		inflater = (LayoutInflater)fragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// Row 5 (the review detail) exists only when hasReviews is true.
		return hasReviews ? 6 : 5;
	}
	
	@Override
	public JSONObject getItem(int position) {
		// Rows are built from the adapter's fields rather than from items, so there is no item to
		// return.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	GoogleMap map;
	
	public GoogleMap getMap()
	{
		return map;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Dispatches on position 0–5; any other position falls through to the final return of
		// null.
		if(position == 0)
		{
			// Typefaces are applied only when the view is first inflated; the cached view keeps
			// them.
			if(cell1View == null)
			{
				cell1View = inflater.inflate(R.layout.hoteldetail_cell1,  parent, false);
				
				((TextView)(cell1View.findViewById(R.id.cell1_type_lb))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
				((TextView)(cell1View.findViewById(R.id.cell1_star_lb))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
				((TextView)(cell1View.findViewById(R.id.cell1_review_lb))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
			}
			
			LinearLayout box = (LinearLayout) cell1View.findViewById(R.id.hoteldetail_cell1_box);
			LinearLayout box1 = (LinearLayout) cell1View.findViewById(R.id.hoteldetail_cell1_box1);
			LinearLayout box2 = (LinearLayout) cell1View.findViewById(R.id.hoteldetail_cell1_box2);
			LinearLayout box3 = (LinearLayout) cell1View.findViewById(R.id.hoteldetail_cell1_box3);
			
			ImageView _type = ((ImageView)cell1View.findViewById(R.id.cell1_type_iv));
			ImageView _star = ((ImageView)cell1View.findViewById(R.id.cell1_star_iv));
			ImageView _review = ((ImageView)cell1View.findViewById(R.id.cell1_review_iv));

			TextView _type_title = ((TextView)cell1View.findViewById(R.id.cell1_type_lb));
			TextView _star_title = ((TextView)cell1View.findViewById(R.id.cell1_star_lb));
			TextView _review_title = ((TextView)cell1View.findViewById(R.id.cell1_review_lb));
			
			if(hotelInfo != null)
			{
				try {
					// set icon and title type
					String hotel_type = AppCenter.defaultCenter().evratro_hotel_type.get(hotelInfo.getString("evratro_hotel_type_id"));
					// The drawable name is built from the type id, e.g. id "3" gives
					// "detail_cell_icon_type3"; getIdentifier returns 0 when no drawable has that
					// name.
					String drawableName = String.format("detail_cell_icon_type%s", hotelInfo.getString("evratro_hotel_type_id"));
					_type.setImageResource(
							fragment.getResources().getIdentifier(drawableName, "drawable",
									fragment.getActivity().getPackageName()));
					_type_title.setText(hotel_type);
					// star score (hide the star grid when rating = 0)
					double _starRating = hotelInfo.getDouble("star_rating");
					// A star rating of exactly 0 shows "--" and hides the star group; otherwise
					// the text is one decimal plus the grade word, e.g. 4.0 gives "4.0 " followed
					// by the star_grades string.
					if (_starRating == 0) {
						_star_title.setText("--");
						box2.setVisibility(View.GONE);
					} else
						_star_title.setText(String.format("%.1f %s", _starRating, fragment.getString(R.string.star_grades)));
					_star.setImageResource(fragment.getResources().getIdentifier(AppHelper.getStarRatingWithFloat(_starRating), "drawable", fragment.getActivity().getPackageName()));
					// review score
					int _hotelRating = hotelInfo.getInt("hotel_rating");
					// Made visible before the bands are checked, so a reused cell whose earlier
					// rating hid the box shows it again for a valid rating.
					box3.setVisibility(View.VISIBLE);
					String content = "";
					String sdrawable = "";
					// Rating bands: 86 and up, 80–85 and 75–79 share the score1 icon with texts
					// 1–3; 68–74 uses score2; 1–67 uses score3; 0 or negative uses score0 and
					// hides the box. For example, 82 gives the score1 icon and "82 " plus
					// score_txt2.
					if (_hotelRating >= 86) {
						sdrawable = "detail_cell_icon_score1";
						content = fragment.getString(R.string.score_txt1);
					} else if (_hotelRating >= 80 && _hotelRating <= 85) {
						sdrawable = "detail_cell_icon_score1";
						content = fragment.getString(R.string.score_txt2);
					} else if (_hotelRating >= 75 && _hotelRating <= 79) {
						sdrawable = "detail_cell_icon_score1";
						content = fragment.getString(R.string.score_txt3);
					} else if (_hotelRating >= 68 && _hotelRating <= 74) {
						sdrawable = "detail_cell_icon_score2";
						content = fragment.getString(R.string.score_txt4);
					} else if (_hotelRating >= 1 && _hotelRating <= 67) {
						sdrawable = "detail_cell_icon_score3";
						content = fragment.getString(R.string.score_txt5);
					} else {
						sdrawable = "detail_cell_icon_score0";
						content = fragment.getString(R.string.score_txt6);
						// hide the entire rating grid if there is no data
						box3.setVisibility(View.GONE);
					}
					_review_title.setText(String.format("%d %s", _hotelRating, content));
					_review_title.setTextColor(Color.rgb(88, 109, 119));
					_review.setImageResource(fragment.getResources().getIdentifier(sdrawable, "drawable", fragment.getActivity().getPackageName()));
				} 
				catch (JSONException e) {
					// Any missing or mistyped key hides the whole summary box rather than showing
					// partial data.
					e.printStackTrace();
					box.setVisibility(View.GONE);					
				}
			}
			return cell1View;
		}
		else if(position == 1)
		{
			if(cell2View == null)
			{
				cell2View = inflater.inflate(R.layout.hoteldetail_cell2,  parent, false);
				((TextView)(cell2View.findViewById(R.id.detailcell2_hotelname))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Bold.ttf"));
				((TextView)(cell2View.findViewById(R.id.detailcell2_trustyou_desc))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
				((TextView)(cell2View.findViewById(R.id.detailcell2_desc))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
				
				((Button)(cell2View.findViewById(R.id.detailcell2_more_btn))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
			}
			// About Hotel container: the More button shows the whole description
			
			TextView _hotelname = (TextView)cell2View.findViewById(R.id.detailcell2_hotelname); 
			LinearLayout _trustyou_box = (LinearLayout) cell2View.findViewById(R.id.detailcell2_trustyou_box);
			TextView _trustyou_desc = (TextView)cell2View.findViewById(R.id.detailcell2_trustyou_desc);
			TextView _desc = (TextView)cell2View.findViewById(R.id.detailcell2_desc);
			if(hotelInfo != null)
			{
				try {
					_hotelname.setText(hotelInfo.getString("name"));
					if(hotelInfo.has("description"))
					{
						_desc.setText(Html.fromHtml(hotelInfo.getString("description")));
						// The description is parsed as HTML first; if the plain text is empty, the
						// More button is hidden because there is nothing to expand.
						if(_desc.getText().toString().length() == 0)
							cell2View.findViewById(R.id.detailcell2_more_btn).setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The review summary box is shown only when response has reviews_count and a summary
			// with text; every other shape hides it.
			if(hasReviews)
			{
				_trustyou_box.setVisibility(View.VISIBLE);
				
				if(reviewInfo != null)
				{
					try {
						if(reviewInfo.has("response"))
						{
							// reviews_count is only checked for presence here; its value is read
							// in row 5.
							if(!reviewInfo.getJSONObject("response").has("reviews_count"))
								_trustyou_box.setVisibility(View.GONE);
							else
							{
								if(reviewInfo.getJSONObject("response").has("summary"))
								{
									if(reviewInfo.getJSONObject("response").getJSONObject("summary").has("text"))
										_trustyou_desc.setText(reviewInfo.getJSONObject("response").getJSONObject("summary").getString("text"));
									else {
										_trustyou_box.setVisibility(View.GONE);
									}
								}
								else {
									_trustyou_box.setVisibility(View.GONE);
								}
							}
						}
						else {
							_trustyou_box.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
					_trustyou_desc.setText("Loading...");
			}
			else
			{
				_trustyou_box.setVisibility(View.GONE);
			}
			// The listener is set again on each getView call; it expands the description by
			// raising maxLines to 200 and then hides the button itself.
			cell2View.findViewById(R.id.detailcell2_more_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_desc.setMaxLines(200);
					v.setVisibility(View.GONE);
				}
			});
			return cell2View;
		}
		else if(position == 2)
		{
			if(cell3View == null)
			{
				cell3View = inflater.inflate(R.layout.hoteldetail_cell3,  parent, false);
				// Runs once, right after inflation, over the whole row 2 layout.
				makeSurfacesTransparent((ViewGroup) cell3View);
				((TextView)(cell3View.findViewById(R.id.detailcell3_address_lb))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));

			}
			if(hotelInfo != null)
			{
				try {
					// The result is discarded, but a missing "name" throws here and skips the
					// static map image.
					hotelInfo.getString("name");
					// Falls back to the map_marker_e drawable when no marker exists for this type
					// id (getIdentifier returns 0).
					String drawable_name = "map_marker_"+hotelInfo.getString("evratro_hotel_type_id");
					int nidx = fragment.getActivity().getResources().getIdentifier(drawable_name, "drawable",
							fragment.getActivity().getPackageName());
					if (nidx == 0) {
						nidx = fragment.getActivity().getResources().getIdentifier("map_marker_e", "drawable",
								fragment.getActivity().getPackageName());
					}
					
					// The same lati/longi pair is used as the map center and as the marker
					// position, at zoom 15 and 720x360; the markers' "|" goes URL-encoded (%7C).
					String imageUrl = String.format(
							"%s/maps/api/staticmap?maptype=roadmap&center=%s&zoom=15&size=720x360&markers=%s%%7C%s&key=%s",
							AppCenter.staticMapRootAddress, String.valueOf(lati) + "," + String.valueOf(longi), nidx, String.valueOf(lati) + "," + String.valueOf(longi),
							"YOUR_GOOGLE_MAPS_API_KEY");
					((ImageSyncView) cell3View.findViewById(R.id.mainview_hotellist_view_map)).IMAGE_TYPE = ImageSyncView.IMAGE_TYPE_HOTEL_LIST;
					((ImageSyncView) cell3View.findViewById(R.id.mainview_hotellist_view_map)).loadImageFromURL(imageUrl, 0);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}			
				TextView _address = (TextView) cell3View.findViewById(R.id.detailcell3_address_lb);
				try {
					_address.setText(hotelInfo.getString("address"));
					ImageButton mapBtn = (ImageButton)cell3View.findViewById(R.id.mainview_hotellist_view_map_btn);
					// Copied into a final local so the click listener can use it; lati and longi
					// are read as fields at click time, so later updates are included.
					final String hotelName = hotelInfo.getString("name");
					mapBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(fragment.getActivity(), HotelDetail_Map.class);
							// FLAG_ACTIVITY_CLEAR_TOP brings an existing map activity to the front
							// and removes any activities above it, instead of stacking a second
							// copy.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("hotel_name", hotelName);
							intent.putExtra("latitude", lati);
							intent.putExtra("longitude", longi);
							try {
								// If "spot" is missing, the catch sends type id "e" even when the
								// hotel has a real type id, because both puts share one try block.
								intent.putExtra("spot", hotelInfo.getJSONArray("spot").toString());
								intent.putExtra("evratro_hotel_type_id", hotelInfo.getString("evratro_hotel_type_id"));
							} catch (JSONException e) {
								e.printStackTrace();
								intent.putExtra("evratro_hotel_type_id", "e");
							}
							fragment.getActivity().startActivity(intent);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return cell3View;
		}
		else if(position == 3)
		{
			if(cell4View == null)
			{
				cell4View = inflater.inflate(R.layout.hoteldetail_cell4, parent, false);
				((TextView)(cell4View.findViewById(R.id.hoteldetail_cell4_title))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Bold.ttf"));
			}
			LinearLayout box = (LinearLayout) cell4View.findViewById(R.id.detailcell4_facilities_box);
			// The cached cell keeps the rows from the previous call, so they are cleared first to
			// avoid duplicating facilities on every redraw.
			box.removeAllViews();
			
			try {
				ArrayList<JSONObject> attrs = new ArrayList<>();
				if(hotelInfo != null)
				{
					if(hotelInfo.has("attribute"))
					{
						// Facilities come from attribute groups keyed "1" to "6"; groups "7" to
						// "10" are shown as policies in row 4.
						for(int i = 1 ; i < 7 ; i ++)
							if(hotelInfo.getJSONObject("attribute").has(""+i+""))
							{
								JSONArray attr = hotelInfo.getJSONObject("attribute").getJSONObject(""+i+"").getJSONArray("attributes");
								for(int j = 0 ; j < attr.length() ; j ++)
									attrs.add(attr.getJSONObject(j));
							}
					}
					
					// This is ceil(n/2) rows of two: for example, 5 attributes give (5 − 1)/2 + 1
					// = 3 rows, and the last row's right cell is set to an empty string.
					int rowCount = (attrs.size() - attrs.size() % 2)/2 + attrs.size() %2;
					
					for(int i = 0 ; i < rowCount; i ++ )
					{
						// A fresh row view is inflated for each pair, since the box was emptied
						// above.
						View v = inflater.inflate(R.layout.hoteldetail_facility_cell1, parent, false);
						for(int j = 0 ; j < 2 ; j ++)
						{
							TextView tv;
							if(j == 0)
								tv = (TextView) v.findViewById(R.id.left_title);
							else
								tv = (TextView) v.findViewById(R.id.right_title);
							tv.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
							int idx = i * 2 + j;
							if(attrs.size() > idx)
								tv.setText(attrs.get(idx).getString("description"));
							else
								tv.setText("");
						}
						box.addView(v);
					}
					// With no facilities (including when "attribute" is missing), the title,
					// divider and box are hidden; otherwise all three are made visible again in
					// case an earlier call hid them.
					if(rowCount == 0)
					{
						TextView tv = (TextView)cell4View.findViewById(R.id.hoteldetail_cell4_title);
						LinearLayout line = (LinearLayout) cell4View.findViewById(R.id.hoteldetail_cell4_line);
						box.setVisibility(View.GONE);
						tv.setVisibility(View.GONE);
						line.setVisibility(View.GONE);		
					}
					else {
						TextView tv = (TextView)cell4View.findViewById(R.id.hoteldetail_cell4_title);
						LinearLayout line = (LinearLayout) cell4View.findViewById(R.id.hoteldetail_cell4_line);
						box.setVisibility(View.VISIBLE);
						tv.setVisibility(View.VISIBLE);
						line.setVisibility(View.VISIBLE);
					}
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			return cell4View;
		}
		else if(position == 4)
		{
			if(cell5View == null)
			{
				cell5View = inflater.inflate(R.layout.hoteldetail_cell5, parent, false);
				((TextView)(cell5View.findViewById(R.id.hoteldetail_cell5_title))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Bold.ttf"));
				((TextView)(cell5View.findViewById(R.id.policy_tv))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
			}
			StringBuilder sb = new StringBuilder();
			// Like the other cells, nothing is filled in until hotelInfo has loaded.
			if(hotelInfo != null)
			try {
				// There is no has("attribute") check here; a missing attribute object throws, is
				// caught, and leaves the cell with whatever it showed before.
				for(int i = 7 ; i <= 10 ; i ++)
					if(hotelInfo.getJSONObject("attribute").has(""+i+""))
					{
						JSONObject group = hotelInfo.getJSONObject("attribute").getJSONObject(""+i+"");
						if(group.has("attributes"))
						{
							JSONArray attr = group.getJSONArray("attributes");
							for(int j = 0 ; j < attr.length() ; j ++)
								sb.append(attr.getJSONObject(j).getString("description")).append("\r\n\r\n");
						}
					}
				// No policy text hides the title, divider and box; nothing here makes them visible
				// again later.
				if(sb.toString().length() == 0)
				{
					LinearLayout box = (LinearLayout) cell5View.findViewById(R.id.detailcell5_policies_box);
					TextView tv = (TextView)cell5View.findViewById(R.id.hoteldetail_cell5_title);
					LinearLayout line = (LinearLayout) cell5View.findViewById(R.id.hoteldetail_cell5_line);
					box.setVisibility(View.GONE);
					tv.setVisibility(View.GONE);
					line.setVisibility(View.GONE);		
				}
				else 
				{
					TextView tv = (TextView)cell5View.findViewById(R.id.policy_tv);
					tv.setText(sb.toString());
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return cell5View;
		}
		else if(position == 5)
		{
			if(cell6View == null)
			{
				cell6View = inflater.inflate(R.layout.hoteldetail_cell6, parent, false);
				((TextView)(cell6View.findViewById(R.id.cell6_review_summary))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
				((TextView)(cell6View.findViewById(R.id.cell6_review_score))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
				((TextView)(cell6View.findViewById(R.id.cell6_review_desc))).setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));

			}
			// Same visibility rules as the row 1 summary box, except that a reviewInfo still
			// loading hides this row instead of showing a placeholder.
			if(hasReviews)
			{
				cell6View.setVisibility(View.VISIBLE);
				if(reviewInfo != null)
				{
					try {
						if(reviewInfo.has("response"))
						{
							if(!reviewInfo.getJSONObject("response").has("reviews_count"))
								cell6View.setVisibility(View.GONE);
							else
							{
								if(reviewInfo.getJSONObject("response").has("summary"))
								{
									if(!reviewInfo.getJSONObject("response").getJSONObject("summary").has("text"))
										cell6View.setVisibility(View.GONE);
								}									
								else {
									cell6View.setVisibility(View.GONE);
								}
							}
						}
						else {
							cell6View.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
				else
				{
					cell6View.setVisibility(View.GONE);
				}
			}
			else
			{
				cell6View.setVisibility(View.GONE);
			}
			
			// Returning early here means the code below can assume response, reviews_count and
			// summary exist; score, score_description and category_list are not checked and throw
			// into the catch if absent.
			if(cell6View.getVisibility() == View.GONE)
				return cell6View;
			
			
			LinearLayout box = (LinearLayout) cell6View.findViewById(R.id.detailcell6_review_box);
			// The box is rebuilt from scratch each call, because the graph, type list, spacer and
			// highlights are all added to it below.
			box.removeAllViews();
			TextView review_summary = (TextView)cell6View.findViewById(R.id.cell6_review_summary);
			TextView review_score = (TextView)cell6View.findViewById(R.id.cell6_review_score);
			TextView review_desc = (TextView)cell6View.findViewById(R.id.cell6_review_desc);
			
			try {
				String reviews_count = reviewInfo.getJSONObject("response").getString("reviews_count");
				String score = reviewInfo.getJSONObject("response").getJSONObject("summary").getString("score");
				String scoreDesc = reviewInfo.getJSONObject("response").getJSONObject("summary").getString("score_description");
				// The count is passed as a string into the trustyou_review_cnt format.
				review_summary.setText(String.format(fragment.getActivity().getResources().getString(R.string.trustyou_review_cnt), reviews_count));
				review_score.setText(score);
				review_desc.setText(scoreDesc);
				
				View childView = inflater.inflate(R.layout.hoteldetail_cell6_graph, parent, false);
				
				//handling the fog of unavailable data in graph
				TextView fog = (TextView)childView.findViewById(R.id.cell6_fog);
				fog.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
				// Zero categories shows the fog text over the graph instead of bars; a missing
				// category_list throws and leaves the box empty.
				if(reviewInfo.getJSONObject("response").getJSONArray("category_list").length() > 0)
				{
					int[] scoreIds = {R.id.cell6_score1, R.id.cell6_score2, R.id.cell6_score3, R.id.cell6_score4, R.id.cell6_score5, R.id.cell6_score6};
					int[] stickIds = {R.id.cell6_stick1, R.id.cell6_stick2, R.id.cell6_stick3, R.id.cell6_stick4, R.id.cell6_stick5, R.id.cell6_stick6};
					int[] titleIds = {R.id.cell6_title1, R.id.cell6_title2, R.id.cell6_title3, R.id.cell6_title4, R.id.cell6_title5, R.id.cell6_title6};
					// There are exactly six bar slots: categories beyond the sixth are ignored,
					// and unused slots show "0", "--" and the 30 dp base height.
					for(int i = 0 ; i < 6 ; i ++)
					{
						TextView scoreText = (TextView) childView.findViewById(scoreIds[i]);
						TextView titleText = (TextView) childView.findViewById(titleIds[i]);
												
						scoreText.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
						titleText.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
						LinearLayout stick = (LinearLayout) childView.findViewById(stickIds[i]);
						if(reviewInfo.getJSONObject("response").getJSONArray("category_list").length() > i)
						{
							JSONObject obj = reviewInfo.getJSONObject("response").getJSONArray("category_list").getJSONObject(i);
							int sc = obj.getInt("score");
							scoreText.setText("" + sc);
							titleText.setText(obj.getString("category_name"));
							
							// integer arithmetic: bar height in dp
							float heightPX = 30 + sc * 50 / 100;
							
							// Colour bands: above 79 uses stick1, 52–79 uses stick2, 51 and below
							// uses stick3.
							if(sc > 79)
							{
								scoreText.setTextColor(fragment.getResources().getColor(R.color.stick1));
								stick.setBackgroundResource(R.drawable.stick_bg1);
							}
							else if(sc > 51)
							{
								scoreText.setTextColor(fragment.getResources().getColor(R.color.stick2));
								stick.setBackgroundResource(R.drawable.stick_bg2);
							}
							else
							{
								scoreText.setTextColor(fragment.getResources().getColor(R.color.stick3));
								stick.setBackgroundResource(R.drawable.stick_bg3);
							}
							
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stick.getLayoutParams();
							// Converts dp to pixels with the app-wide dpi factor and truncates to
							// int.
							params.height = (int)(heightPX * AppCenter.defaultCenter().dpi);
							stick.setLayoutParams(params);
							stick.requestLayout();
						}
						else
						{
							scoreText.setText("0");
							titleText.setText("--");
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stick.getLayoutParams();
							params.height = (int)(30 * AppCenter.defaultCenter().dpi);
							stick.setLayoutParams(params);
							stick.requestLayout();
						}										
					}
					// INVISIBLE rather than GONE keeps the fog's space in the layout while hiding
					// its text.
					fog.setVisibility(View.INVISIBLE);
				}
				else
				{
					fog.setVisibility(View.VISIBLE);		
					fog.setText(fragment.getActivity().getResources().getText(R.string.no_information));
				}
				box.addView(childView);
					
				TextView ranked1 = (TextView)childView.findViewById(R.id.cell6_trustyou_ranked1);
				TextView ranked2 = (TextView)childView.findViewById(R.id.cell6_trustyou_ranked2);
				TextView ranked3 = (TextView)childView.findViewById(R.id.cell6_trustyou_ranked3);
				
				ranked1.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
				ranked2.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
				ranked3.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
				
				// Popularity defaults to 0 when the key is absent or holds JSON null, so the text
				// reads as rank 0.
				int pop = 0;
				
				if(reviewInfo.getJSONObject("response").getJSONObject("summary").has("popularity"))
				{
					if(reviewInfo.getJSONObject("response").getJSONObject("summary").isNull("popularity"))
						pop = 0;
					else
						pop = reviewInfo.getJSONObject("response").getJSONObject("summary").getInt("popularity");
				}
					
				
				// The bands are not the same as for scores: below 20 uses stick1, 20–50 uses
				// stick2, 51 and up uses stick3; for example, pop 15 gives stick1.
				if(pop < 20)
					ranked2.setTextColor(fragment.getActivity().getResources().getColor(R.color.stick1));
				else if(pop < 51)
					ranked2.setTextColor(fragment.getActivity().getResources().getColor(R.color.stick2));
				else 
					ranked2.setTextColor(fragment.getActivity().getResources().getColor(R.color.stick3));
								
				ranked1.setText(fragment.getResources().getString(R.string.trustyou_ranked1));
				ranked2.setText(String.format(fragment.getResources().getString(R.string.trustyou_ranked2), "" + pop));
				ranked3.setText(fragment.getResources().getString(R.string.trustyou_ranked3));
				
				if(reviewInfo.getJSONObject("response").has("hotel_type_list"))
				{
					JSONArray type_list = reviewInfo.getJSONObject("response").getJSONArray("hotel_type_list");
					// Adds one row per hotel type; popularity is rounded for display (12.6 shows
					// as 13) and coloured with the same bands as the overall popularity.
					for(int i = 0 ; i < type_list.length() ; i ++)
					{
						JSONObject type = type_list.getJSONObject(i);
						View view = inflater.inflate(R.layout.hoteldetail_cell6_hoteltypelist_cell, parent, false);
						box.addView(view);
						TextView title1 = (TextView)view.findViewById(R.id.cell6_hoteltypelist_title1);
						TextView title2 = (TextView)view.findViewById(R.id.cell6_hoteltypelist_title2);
						
						title1.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
						title2.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
						
						double popularity = 0;
						
						if(type.has("popularity"))
							popularity = type.getDouble("popularity");
						
						if(popularity < 20)
							title1.setTextColor(fragment.getActivity().getResources().getColor(R.color.stick1));
						else if(popularity < 51)
							title1.setTextColor(fragment.getActivity().getResources().getColor(R.color.stick2));
						else 
							title1.setTextColor(fragment.getActivity().getResources().getColor(R.color.stick3));
						
						title2.setTextColor(fragment.getActivity().getResources().getColor(R.color.text_dark));
						
						title1.setText(String.format(fragment.getResources().getString(R.string.trustyou_ranked2), "" + Math.round(popularity)));
						title2.setText(type.getString("category_name"));
						
						TextView descLabel = (TextView) view.findViewById(R.id.cell6_hoteltypelist_description);
						descLabel.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
						StringBuilder desc = new StringBuilder();
						// Builds a quoted, space-separated list: the type's short_text first, then
						// each sub-category's short_text, e.g. "Quiet" "Clean" .
						desc.append(String.format("\"%s\" ", type.getString("short_text")));
						if(type.has("sub_category_list"))
						{
							JSONArray sub_category_list = type.getJSONArray("sub_category_list");
							for(int j = 0 ; j < sub_category_list.length() ; j ++)
							{
								desc.append(String.format("\"%s\" ", sub_category_list.getJSONObject(j).getString("short_text")));
							}
						}
						descLabel.setText(desc.toString());
					}
				}
				
				// margin layout
				LinearLayout space = new LinearLayout(fragment.getActivity());
				LinearLayout.LayoutParams _params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						(int)(30 * AppCenter.defaultCenter().dpi));		
				space.setLayoutParams(_params);
				box.addView(space);
				
				// good to know list layout
				if(reviewInfo.getJSONObject("response").has("good_to_know_list"))
				{
					JSONArray type_list = reviewInfo.getJSONObject("response").getJSONArray("good_to_know_list");
					for(int i = 0 ; i < type_list.length() ; i ++)
					{
						JSONObject type = type_list.getJSONObject(i);
						View view = inflater.inflate(R.layout.hoteldetail_cell6_goodtoknowlist_cell, parent, false);
						box.addView(view);
						
						TextView title = (TextView)view.findViewById(R.id.goodtoknowlist_title);
						title.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
						title.setText(type.getString("text"));
						TextView descLabel = (TextView) view.findViewById(R.id.goodtoknowlist_desc);
						descLabel.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
						
						StringBuilder desc = new StringBuilder();
						
						if(type.has("highlight_list"))
						{
							JSONArray sub_category_list = type.getJSONArray("highlight_list");
							for(int j = 0 ; j < sub_category_list.length() ; j ++)
							{
								desc.append(String.format("\"%s\" ", sub_category_list.getJSONObject(j).getString("text")));
							}
						}
						descLabel.setText(desc.toString());
											
					}
					
				}			
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			return cell6View;
		}
		// Reached only for positions outside 0–5.
		return null;
	}
	
	@Override
	public void onMapReady(GoogleMap mapboard) 
	{
		// Stored so getMap can return it; it stays null until this callback runs.
		this.map = mapboard;

		if(hotelInfo != null)
		{
			try {
				String hotelName = hotelInfo.getString("name");
				String drawable_name = "map_marker_"+hotelInfo.getString("evratro_hotel_type_id");
				int nidx = fragment.getActivity().getResources().getIdentifier(drawable_name, "drawable",
						fragment.getActivity().getPackageName());
				if (nidx == 0) {
					nidx = fragment.getActivity().getResources().getIdentifier("map_marker_e", "drawable",
							fragment.getActivity().getPackageName());
				}
				
				//nidx : icon id
				map.addMarker(new MarkerOptions().position(new LatLng(lati, longi)).icon(BitmapDescriptorFactory.fromResource(nidx)));
				
				// The live map centres on the hotel at zoom 13, while the static image in row 2
				// uses zoom 15.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lati, longi), 13.0f));

			} catch (JSONException e1) {
				e1.printStackTrace();
			}			
			// Uses cell3View without a null check, so when hotelInfo is set, row 2 must have been
			// inflated before the map is ready.
			TextView _address = (TextView) cell3View.findViewById(R.id.detailcell3_address_lb);
			try {
				_address.setText(hotelInfo.getString("address"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Walks the view tree depth first; nested groups are recursed into, and only SurfaceView
	 * children get a transparent background, while every other view is left unchanged.
	 */
	private void makeSurfacesTransparent(ViewGroup viewGroup) {
	  int childCount = viewGroup.getChildCount();
	  for (int i=0; i<childCount; i++) {
	    View view =viewGroup.getChildAt(i);
	    if (view instanceof ViewGroup) {
	      makeSurfacesTransparent((ViewGroup)view);
	    } else if (view instanceof SurfaceView) {
	      view.setBackgroundColor(Color.TRANSPARENT);
	    }
	  }
	}
	
}
