/*
 * Fills the room-offer list of the hotel detail screen, one cell per room JSON object. Each cell
 * shows the room name and a formatted price. It also shows the booking site's name, looked up by
 * source key in AppCenter's shared site map, plus colored cancellation terms and an optional
 * promotion. The book button opens OTALink, or OTALink_Hanatour for sites whose is_korea_pg is
 * "1", passing the hotel, room and stay parameters. For direct-channel sites, a guest using the
 * "ko" locale is first asked to log in or continue.
 */
package com.evratro.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.member.LoginView;
import com.evratro.util.AppHelper;
import com.base.fragment.BaseListFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelDetailRoomAdapter extends BaseAdapter
{
	/**
	 * Supplies the activity used for the inflater, fonts, the lowest-price checkbox and price
	 * formatting. context launches activities, and booking does so only when context is a
	 * HotelDetail.
	 */
	BaseListFragment 		fragment;
	LayoutInflater 			inflater;
	ArrayList<JSONObject> 	rooms;
	public int				ota_complete_cnt	= 0;
	public int				channels_cnt		= 0;
	boolean					noRoom				= false;
	private Context			context;
	
	public HotelDetailRoomAdapter(BaseListFragment fragment, ArrayList<JSONObject> rooms, Context con)
	{
		this.fragment	= fragment;
		inflater 		= (LayoutInflater)(fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		this.rooms		= rooms;
		this.context	= con;
	}

	@Override
	public int getCount() 		{  return rooms.size();	}

	@Override
	public JSONObject getItem(int p) 
	{ 
		// Positions past the list return null rather than throwing; getView itself reads rooms
		// directly.
		if (p < rooms.size())
			return rooms.get(p);
		return null;
	}

	@Override
	public long getItemId(int p) 
	{
		return p;
	}

	/**
	 * One holder field is shared by all calls. Each getView assigns it before use, so it always
	 * refers to the cell being bound.
	 */
	RoomViewHolder	holder;
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) 
	{
		boolean bind;
		if (v == null) {
			bind = true;
		} else {
			// A recycled view whose tag is not a room holder is inflated anew instead of reused.
			bind = !(v.getTag() instanceof RoomViewHolder);
			if (!bind)
				holder = (RoomViewHolder)v.getTag();
		}
		final JSONObject room = rooms.get(position);
		if (bind) {
			holder = new RoomViewHolder();
			v = inflater.inflate(R.layout.listcell_detail_room_cell, parent, false);
			holder.name			= (TextView) v.findViewById(R.id.listcell_detail_room_cell_name);
			holder.price		= (TextView) v.findViewById(R.id.listcell_detail_room_cell_price);
			holder.ota			= (TextView) v.findViewById(R.id.listcell_detail_room_cell_ota);
			holder.cancelInfo	= (TextView) v.findViewById(R.id.listcell_detail_room_cell_cancel);
			holder.promotion	= (TextView) v.findViewById(R.id.listcell_detail_room_cell_promotion);
			holder.bookButton	= (Button) 	 v.findViewById(R.id.hoteldetail_book_btn);
			holder.directIcon	= (ImageView) v.findViewById(R.id.detail_direct_icon);
			
			// Fonts are loaded from assets only when a cell is first inflated; recycled cells keep
			// them.
			holder.name.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-SemiBold.ttf"));
			holder.price.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-SemiBold.ttf"));
			holder.ota.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
			holder.cancelInfo.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Regular.ttf"));
			holder.promotion.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
			holder.bookButton.setTypeface(Typeface.createFromAsset(fragment.getActivity().getAssets(), "Montserrat-Light.ttf"));
			v.setTag(holder);
		}
		
		try {
			holder.name.setText(room.getString("name"));
			double price = Double.parseDouble(room.getString("price"));
			// Reads the checkbox in the host activity on every bind; when it is checked, "~" is
			// appended to the price.
			if (((CheckBox)fragment.getActivity().findViewById(R.id.hoteldetail_lowest_price)).isChecked()) {//최저가 보기
				holder.price.setText(AppHelper.getPriceFormatWithPrice(fragment.getActivity(), price) + "~");
			} else {
				holder.price.setText(AppHelper.getPriceFormatWithPrice(fragment.getActivity(), price));
			}
			
			if (AppCenter.defaultCenter().source_table_name_keys.containsKey(room.getString("source_table_name_key"))) {
				String banner_img_url = AppCenter.defaultCenter().source_table_name_keys.get(room.getString("source_table_name_key")).get("banner_img");
                String otaName = AppCenter.defaultCenter().source_table_name_keys.get(room.getString("source_table_name_key")).get("site_name_en");
                // The direct icon is hidden first and shown only for sites whose target_site_flg
                // is "2", so a recycled cell never keeps a previous row's icon.
                holder.directIcon.setVisibility(View.GONE);
                if (AppCenter.defaultCenter().source_table_name_keys.get(room.getString("source_table_name_key")).get("target_site_flg").equals("2")) {
                	holder.directIcon.setVisibility(View.VISIBLE);
	            }
                // Every branch below shows the site's English name. The banner URL falls back to
                // large_banner_img when empty, and it only decides whether the label is also
                // forced visible, which happens when the URL does not start with "http".
                if (banner_img_url.length() == 0) {
					holder.ota.setText(otaName);
					banner_img_url = AppCenter.defaultCenter().source_table_name_keys.get(room.getString("source_table_name_key")).get("large_banner_img");
                } 
                if (banner_img_url.startsWith("http")) {
                	holder.ota.setText(otaName);
                }
                else {
                    holder.ota.setText(otaName);
                    holder.ota.setVisibility(View.VISIBLE);
                }
            } else {
                // A key missing from the map has no site name: the key itself is shown.
                holder.ota.setText(room.getString("source_table_name_key"));
                holder.ota.setVisibility(View.VISIBLE);
            }
			
			/** Booking Info*/
			holder.cancelInfo.setVisibility(View.GONE);
			// The view was just hidden, so a room without attr_str leaves no stale text from a
			// recycled cell.
			if (room.has("attr_str")) {
				// attr_str is read as array-like text: brackets and double quotes are stripped and
				// the rest is split on commas. For example, ["free breakfast","non-refundable"]
				// gives two entries.
				String[] cancelInfo = room.getString("attr_str").replace("[", "").replace("]", "").replaceAll("\"", "").split(",");
				StringBuffer sb = new StringBuffer();
				// Each entry becomes a font-colored HTML fragment: "#ee3755" for non-refundable,
				// in English or Korean, and "#00b5b7" otherwise. Every entry but the last gets a
				// trailing ", ", so the example renders as "free breakfast, non-refundable".
				for (int ii = 0; ii < cancelInfo.length; ii++) {
					if (ii == cancelInfo.length - 1) {
						if (cancelInfo[ii].equals("non-refundable") || cancelInfo[ii].equals("환불불가")) {
							sb.append(colorText(cancelInfo[ii], "#ee3755"));
						} else {
							sb.append(colorText(cancelInfo[ii], "#00b5b7"));
						}
					} else {
						if (cancelInfo[ii].equals("non-refundable") || cancelInfo[ii].equals("환불불가")) {
							sb.append(colorText(cancelInfo[ii] + ", ", "#ee3755"));
						} else {
							sb.append(colorText(cancelInfo[ii] + ", ", "#00b5b7"));
						}
					}
				}
				holder.cancelInfo.setText(Html.fromHtml(sb.toString()));
				holder.cancelInfo.setVisibility(View.VISIBLE);
			}
			
			// Hidden first for the same recycling reason as the cancellation text.
			holder.promotion.setVisibility(View.GONE);
			if (room.has("promotion"))
			{
				String strPromotion = room.getString("promotion");
				holder.promotion.setText(strPromotion);
				holder.promotion.setVisibility(View.VISIBLE);
			}

			// A new listener is set on every bind, capturing this row's room and position. It
			// replaces whatever listener the recycled button held.
			holder.bookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The login prompt appears only when all four hold: not logged in, the site
					// key is in the map, its target_site_flg is "2", and the locale is "ko".
					// Otherwise a HotelDetail context books directly.
					try {
						// set target info
						final HashMap<String, HashMap<String, String>> source_table_name_keys = AppCenter.defaultCenter().source_table_name_keys;
	
						// check direct channel
	                    if (!AppHelper.isLogin(context) && source_table_name_keys.containsKey(room.getString("source_table_name_key")) && source_table_name_keys.get(room.getString("source_table_name_key")).get("target_site_flg").equals("2")  && AppHelper.getLocale(context).equals("ko")) {
							// The negative button continues as a guest with the same launch as the
							// direct path, while the positive button only opens LoginView.
							AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
							builder.setTitle(R.string.alerttitle);
							builder.setMessage(R.string.alert_detail_book);
							builder.setNegativeButton(R.string.alert_detail_book_nouser, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (context instanceof HotelDetail) {
										JSONObject room = rooms.get(position);
										try {
											String hotel_id = ((HotelDetail)context).getIntent().getStringExtra("hotel_id");
											Intent i = new Intent(context, OTALink.class);
											// No containsKey check is needed here, because the
											// dialog is shown only when the key is in the map.
											if (source_table_name_keys.get(room.getString("source_table_name_key")).get("is_korea_pg").equals("1")) {
												i = new Intent(context, OTALink_Hanatour.class);
											}
											i.putExtra("hotel_id", hotel_id);
											i.putExtra("hotel_name", ((HotelDetail)context).hotelName);
											i.putExtra("hotel_code", ((HotelDetail)context).hotelSlug);
											i.putExtra("source_table_name_key", room.getString("source_table_name_key"));
											i.putExtra("channel_hotel_id", room.getString("channel_hotel_id"));
											i.putExtra("hotel_price", room.getString("price"));
											// Rooms without target_url pass an empty string, so
											// the extra is always present.
											String targetUrl = "";
	                                        if (room.has("target_url")) {
	                                        	targetUrl = room.getString("target_url");
	                                        }
											i.putExtra("rate_param", ((HotelDetail)context).getIntent().getStringExtra("rate_param"));
											i.putExtra("target_url", targetUrl);
											context.startActivity(i);
										} catch(JSONException e) {	e.printStackTrace();	}
									}
								}
							});
							builder.setPositiveButton(R.string.alert_detail_book_login, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(context, LoginView.class);
									context.startActivity(i);
								}
							});
							builder.show();
						} else if (context instanceof HotelDetail) {
							JSONObject room = rooms.get(position);
							try {
								String hotel_id = ((HotelDetail)context).getIntent().getStringExtra("hotel_id");
								Intent i = new Intent(context, OTALink.class);
								// Unlike the dialog path, this path can reach site keys missing
								// from the map. The lookup is therefore guarded, and such rooms go
								// to OTALink.
								if (source_table_name_keys.containsKey(room.getString("source_table_name_key")) && source_table_name_keys.get(room.getString("source_table_name_key")).get("is_korea_pg").equals("1")) {
									i = new Intent(context, OTALink_Hanatour.class);
								}
								i.putExtra("hotel_id", hotel_id);
								i.putExtra("hotel_name", ((HotelDetail)context).hotelName);
								i.putExtra("hotel_code", ((HotelDetail)context).hotelSlug);
								i.putExtra("source_table_name_key", room.getString("source_table_name_key"));
								i.putExtra("channel_hotel_id", room.getString("channel_hotel_id"));
								i.putExtra("hotel_price", room.getString("price"));
								String targetUrl = "";
                                if (room.has("target_url")) {
                                	targetUrl = room.getString("target_url");
                                }
								i.putExtra("rate_param", ((HotelDetail)context).getIntent().getStringExtra("rate_param"));
								i.putExtra("target_url", targetUrl);
								context.startActivity(i);
							} catch(JSONException e) {	e.printStackTrace();	}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			});
		} 
		catch(JSONException e)		{ 			e.printStackTrace();		}
		return v;
	}
	
	/**
	 * Builds an HTML font tag that Html.fromHtml later turns into colored text.
	 */
	private String colorText(String str, String colorStr) {
		return "<font color=" + colorStr + ">" + str + "</font>";
	}

	public void hasNotRoom() { noRoom = true;	}
	/**
	 * Caches a cell's child views so recycled cells skip the findViewById lookups.
	 */
	private class RoomViewHolder
	{
		TextView	name;
		TextView	ota;	
		TextView	cancelInfo;
		TextView	promotion;
		ImageView	directIcon;
		Button		bookButton;
		TextView	price;
	}
}
