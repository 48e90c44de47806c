/*
 * Lets the user set up to five rooms, each with adult and child counts and an age per child, then
 * totals them for the screen that opened it. The activity loads the room list from the
 * "rooms_info" entry of the "cache" preferences into rooms and hands that same list to
 * RoomAdapter. Every edit changes the list and rewrites "rooms_info" as JSON, whether it comes
 * from the footer add button or from the row buttons and pickers. Row views take their counts and
 * picker positions from that stored JSON, not from the list, so each change must be saved before
 * the adapter is told to redraw. Confirm writes the totals back to the same preferences and closes
 * with result 200.
 */
package com.evratro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evratro.model.GroupItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wefika.horizontalpicker.HorizontalPicker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ConditionView extends Activity {
	
	/**
	 * The adapter's groups field is set to this same list, so a change made through either one is
	 * seen by both.
	 */
	List<GroupItem> rooms;
	Gson gson;
	RoomAdapter adapter;
	View footerView;
	ExpandableListView listView;
	/**
	 * The three totals are filled in only by the confirm button and are written to preferences as
	 * strings.
	 */
	int roomCount = 0;
	int adultCount = 0;
	int childCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conditionview);

		Tracker tracker = AppCenter.getTracker(ConditionView.this);
		tracker.setScreenName("condition_view");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		tracker.enableExceptionReporting(true);
		
		rooms = new ArrayList<GroupItem>();
		gson = new Gson();
		adapter = new RoomAdapter(this);
		// Inflated without a parent; it is attached to the list below as a footer.
		footerView = getLayoutInflater().inflate(R.layout.conditionview_footer, null);
		SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
		String cached = pref.getString("rooms_info", "");
		Type listType = new TypeToken<List<GroupItem>>() {}.getType();
		// Parsed before the emptiness check, but data is only read inside that check, when
		// something was stored.
		List<GroupItem> data = gson.fromJson(cached, listType);
		
		if (!cached.equals("")) {
			for (int i = 0; i < data.size(); i++) {
				// Each stored room is copied into a new GroupItem, whose items list receives the
				// stored child ages.
				GroupItem room = new GroupItem();
				room.child_count = data.get(i).child_count;
				room.adult_count = data.get(i).adult_count;
				room.items.addAll(data.get(i).items);
				
				// Both counts are reset together when either one is missing.
				if (room.adult_count == null || room.child_count == null) {
					room.adult_count = "2";
					room.child_count = "0";
				}
				rooms.add(room);
			}
		}
		// On first use no room is stored yet: the screen starts with one room of 2 adults, saved
		// like every other change since the row views read "rooms_info".
		if (rooms.isEmpty()) {
			GroupItem room = new GroupItem();
			room.child_count = "0";
			room.adult_count = "2";
			rooms.add(room);
			pref.edit().putString("rooms_info", gson.toJson(rooms)).apply();
		}
		
		adapter.setGroups(rooms);
		listView = (ExpandableListView) findViewById(R.id.conditionview_list);
		listView.setAdapter(adapter);
		listView.addFooterView(footerView);
		// Five rooms is the limit: the footer holding the add button is hidden at that size, here
		// and after each add, and the remove button shows it again once fewer than five remain.
		if (rooms.size() >= 5) {
			footerView.setVisibility(View.GONE);
		}
		
		// Rooms that have child ages start expanded, so their age pickers are visible.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (adapter.getChildrenCount(i) != 0) {
				listView.expandGroup(i);
			}
		}
		
		Button confirmBtn = (Button)findViewById(R.id.conditionview_confirm);
		Button addBtn = (Button)footerView.findViewById(R.id.add);
	
		confirmBtn.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));
		addBtn.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Regular.ttf"));

		// Adds a room with the same defaults as the first-use room and saves the list; the adapter
		// already holds rooms, so setGroups here only reassigns the same list.
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupItem room = new GroupItem();
				room.child_count = "0";
				room.adult_count = "2";
				rooms.add(room);
				adapter.setGroups(rooms);
				adapter.notifyDataSetChanged();
				if (rooms.size() >= 5) {
					footerView.setVisibility(View.GONE);
				}
				String json = gson.toJson(rooms);								
				SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("rooms_info", json);
				editor.apply();
			}
		});

		// Sums the per-room counts parsed from their strings; for example, rooms of 2 adults with
		// 1 child and 3 adults with 0 children store adults "5", children "1" and rooms "2".
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				roomCount = rooms.size();
				for(int i = 0; i < rooms.size(); i++) {
					childCount += Integer.parseInt(rooms.get(i).child_count);
					adultCount += Integer.parseInt(rooms.get(i).adult_count);
				}

				SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("children", String.valueOf(childCount));
				editor.putString("adults", String.valueOf(adultCount));
				editor.putString("rooms", String.valueOf(roomCount));
				editor.apply();
				// Result code 200 is returned to the starting activity, and the totals are left in
				// preferences.
				setResult(200);
				finish();
				overridePendingTransition(0, R.anim.bottom_down);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		overridePendingTransition(R.anim.bottom_up, R.anim.bottom_down);
	}
	/**
	 * Shows each room as a group row with adult and child steppers, and each child age as a child
	 * row with a picker. Holders are reused through view tags, and listeners are set again on
	 * every bind because they capture the row's position.
	 */
	private class RoomAdapter extends BaseExpandableListAdapter {
		private List<GroupItem> groups;
		private LayoutInflater inflater = null;
		/**
		 * Holders of the most recently bound views, reassigned on each getGroupView and
		 * getChildView call.
		 */
		GroupHolder groupHolder;
		ChildHolder childHolder;

		RoomAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		void setGroups(List<GroupItem> groups) {
			this.groups = groups;
		}
		@Override
		public String getChild(int groupPosition, int childPosition) {
			// Child ages are kept as strings in the room's items list, one entry per child.
			return groups.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Picker positions come from the saved JSON, which matches groups as long as every
			// change was saved before the redraw.
			SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
			String cached = pref.getString("rooms_info", "0");
			Type listType = new TypeToken<List<GroupItem>>() {}.getType();
			final List<GroupItem> data = gson.fromJson(cached, listType);
			if(convertView == null) {
				childHolder = new ChildHolder();
				convertView = inflater.inflate(R.layout.conditionview_child_age, parent, false);
				childHolder.picker = (HorizontalPicker)convertView.findViewById(R.id.picker);
				childHolder.triangle = (ImageView)convertView.findViewById(R.id.triangle);
				childHolder.ageText = (TextView)convertView.findViewById(R.id.conditionview_child_age_txt);
				// The picker index is the age minus 1, so a stored "7" selects index 6.
				childHolder.picker.setSelectedItem(Integer.parseInt(data.get(groupPosition).items.get(childPosition)) - 1);
				// Keeps the triangle drawn above the picker.
				childHolder.triangle.bringToFront();
				
				// Inflating a new child row also expands the last room's group.
				int groupCount = adapter.getGroupCount();
				listView.expandGroup(groupCount - 1);
				childHolder.ageText.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Light.ttf"));
				convertView.setTag(childHolder);
			}
			else {
				childHolder = (ChildHolder)convertView.getTag();
				
				childHolder.picker.setSelectedItem(Integer.parseInt(data.get(groupPosition).items.get(childPosition)) - 1);
			}
			
			// The label is the Child string, the 1-based child number and the ChildAge string, so
			// the second child shows Child, then "2 ", then ChildAge.
			childHolder.ageText.setText(String.format("%s%d %s", getString(R.string.Child), childPosition + 1, getString(R.string.ChildAge)));
			
		
			// Both a click and a scroll selection store the index plus 1 as the age, so index 4
			// saves "5", and rewrite rooms_info at once. No redraw is requested, since the picker
			// already shows the choice.
			childHolder.picker.setOnItemClickedListener(new HorizontalPicker.OnItemClicked() {                        
				@Override
				public void onItemClicked(int index) {
					groups.get(groupPosition).items.set(childPosition, String.valueOf(index + 1));
					
					SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor = pref.edit();
					
					editor.putString("rooms_info", gson.toJson(groups));
					editor.apply();
				}
			});
			
			childHolder.picker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelected() {
				@Override
		        public void onItemSelected(int index) {
		        	groups.get(groupPosition).items.set(childPosition, String.valueOf(index + 1));
					
					SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor = pref.edit();
					
					editor.putString("rooms_info", gson.toJson(groups));
					editor.apply();
		        }
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Shows one age row per child, at most 4: lists of 0 to 4 entries give their own size,
			// and 5 or more give 4, matching the cap of 4 on child_count.
			return (groups.get(groupPosition).items.size() >= 0 && groups.get(groupPosition).items.size() < 5) ? groups.get(groupPosition).items.size() : (groups.get(groupPosition).items.size() < 0) ? 0 : 4;
		}

		@Override
		public GroupItem getGroup(int groupPosition) {
			return this.groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// The group count is the list size only for 2 to 10 rooms. A null list, an empty list,
			// one room, or more than 10 rooms all give 1.
			return (this.groups != null && (this.groups.size() > 1 && this.groups.size() < 11)) ? this.groups.size() : 1;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			boolean isNewGroup = false;
			SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
			// The counts shown below are read from the saved JSON, not from groups.
			String cached = pref.getString("rooms_info", "0");
			Type listType = new TypeToken<List<GroupItem>>() {}.getType();
			final List<GroupItem> data = gson.fromJson(cached, listType);
			
			// A recycled view is reused only if its tag is a GroupHolder; otherwise a fresh row is
			// inflated.
			if (convertView == null) {
				isNewGroup = true;
			}
			else if (!(convertView.getTag() instanceof GroupHolder)){
				isNewGroup = true;
			}
			else {
				groupHolder = (GroupHolder)convertView.getTag();
				// The first room has no remove button, so it cannot be removed.
				if (groupPosition == 0) {
					groupHolder.removeButton.setVisibility(View.GONE);
				}
				else {
					groupHolder.removeButton.setVisibility(View.VISIBLE);
				}
			}
			
			if (isNewGroup) {
				groupHolder = new GroupHolder();
				convertView = inflater.inflate(R.layout.conditionview_head, parent, false);
				groupHolder.headerLayout = (LinearLayout)convertView.findViewById(R.id.conditionview_head_layout);
				groupHolder.adultText = (TextView)convertView.findViewById(R.id.conditionview_adulttext);
				groupHolder.childText = (TextView)convertView.findViewById(R.id.conditionview_childtext);
				groupHolder.adultPlus = (Button)convertView.findViewById(R.id.btn_conditionview_head_plus);
				groupHolder.adultMinus = (Button)convertView.findViewById(R.id.btn_conditionview_head_minus);
				groupHolder.childPlus = (Button)convertView.findViewById(R.id.btn_conditionview_child_plus);
				groupHolder.childMinus = (Button)convertView.findViewById(R.id.btn_conditionview_child_minus);
				groupHolder.childSuggest = (TextView)convertView.findViewById(R.id.conditionview_child_suggest);
				groupHolder.removeButton = (Button)convertView.findViewById(R.id.button2);
				if (groupPosition == 0) {
					groupHolder.removeButton.setVisibility(View.GONE);
				}
				else {
					groupHolder.removeButton.setVisibility(View.VISIBLE);
				}
				
				groupHolder.roomsText = (TextView)convertView.findViewById(R.id.conditionview_rooms);
	
				groupHolder.adultText.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Light.ttf"));
				groupHolder.childText.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Light.ttf"));
				groupHolder.removeButton.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Light.ttf"));
				groupHolder.roomsText.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Light.ttf"));
				groupHolder.childSuggest.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Light.ttf"));
				convertView.setTag(groupHolder);
			}
			
			// Room labels are 1-based: position 0 shows the rooms string followed by 1.
			groupHolder.roomsText.setText(String.format("%s %s", getString(R.string.rooms), groupPosition + 1));
			groupHolder.adultText.setText(data.get(groupPosition).adult_count);
			groupHolder.childText.setText(data.get(groupPosition).child_count);
			// The suggestion text shows only when the room has at least one child.
			if (Integer.parseInt(groupHolder.childText.getText().toString()) > 0) {
				groupHolder.childSuggest.setVisibility(View.VISIBLE);								
			}
			else {
				groupHolder.childSuggest.setVisibility(View.GONE);								
			}
			
			// Each button carries its room position as a string tag, which the listeners parse
			// back on click. Tags are reset on every bind because a recycled row may now show a
			// different room.
			groupHolder.adultPlus.setTag(groupPosition + "");
			groupHolder.adultMinus.setTag(groupPosition + "");
			groupHolder.childPlus.setTag(groupPosition + "");
			groupHolder.childMinus.setTag(groupPosition + "");
			groupHolder.removeButton.setTag(groupPosition + "");

			groupHolder.adultPlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					GroupItem item = getGroup(position);
					// Plus does nothing at "10" and minus does nothing at "1", so adults stay
					// between 1 and 10. The list is saved before notifyDataSetChanged because the
					// redrawn row reads rooms_info.
					if (!item.adult_count.equals("10")) {
						item.adult_count = String.valueOf(Integer.parseInt(item.adult_count) + 1);
						
						SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = pref.edit();
						
						editor.putString("rooms_info", gson.toJson(groups));
						editor.apply();
						adapter.notifyDataSetChanged();
					}
				}
			});
			
			groupHolder.adultMinus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					GroupItem item = getGroup(position);
					if (!item.adult_count.equals("1")) {
						item.adult_count = String.valueOf(Integer.parseInt(item.adult_count) - 1);
						
						SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = pref.edit();
						
						editor.putString("rooms_info", gson.toJson(groups));
						editor.apply();
						adapter.notifyDataSetChanged();
					}
				}
			});
			groupHolder.childPlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					GroupItem item = getGroup(position);
					// Children go up to 4. Each added child gets an age entry of "7", and every
					// group is expanded so the new age row shows.
					if (!item.child_count.equals("4")) {
						item.child_count = String.valueOf(Integer.parseInt(item.child_count) + 1);
						if (Integer.parseInt(groupHolder.childText.getText().toString()) > 0) {
							groupHolder.childSuggest.setVisibility(View.VISIBLE);								
						}
						else {
							groupHolder.childSuggest.setVisibility(View.GONE);								
						}
						
						item.items.add("7");
						int groupCount = adapter.getGroupCount();
						for (int i = 0; i < groupCount; i++) {
							listView.expandGroup(i);
						}
						
						SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = pref.edit();
						
						editor.putString("rooms_info", gson.toJson(groups));
						editor.apply();
						adapter.notifyDataSetChanged();
					}
				}
			});
			
			groupHolder.childMinus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					GroupItem item = getGroup(position);
					// Minus stops at "0" and drops the last age entry, so items keeps one age per
					// child.
					if (!item.child_count.equals("0")) {
						item.child_count = String.valueOf(Integer.parseInt(item.child_count) - 1);
						if (Integer.parseInt(groupHolder.childText.getText().toString()) > 0) {
							groupHolder.childSuggest.setVisibility(View.VISIBLE);								
						}
						else {
							groupHolder.childSuggest.setVisibility(View.GONE);								
						}
						item.items.remove(item.items.size() - 1);
						
						SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = pref.edit();
						
						editor.putString("rooms_info", gson.toJson(groups));
						editor.apply();
						adapter.notifyDataSetChanged();
					}
				}
			});
			
			groupHolder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the room at the tagged position; later rooms shift down by one and
					// are renumbered on the redraw.
					int position = Integer.parseInt(v.getTag().toString());
					
					groups.remove(position);
					
					SharedPreferences pref = getSharedPreferences("cache", MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor = pref.edit();
					
					editor.putString("rooms_info", gson.toJson(groups));
					editor.apply();
					adapter.notifyDataSetChanged();
					
					if (groups.size() < 5) {
						footerView.setVisibility(View.VISIBLE);
					}
				}
			});
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		private class GroupHolder {
			LinearLayout headerLayout;
			TextView 	roomsText;
			TextView 	adultText;
			TextView 	childText;
			TextView    childSuggest;
			Button 		adultPlus;
			Button 		adultMinus;
			Button 		childPlus;
			Button 		childMinus;
			Button 		removeButton;
		}
		private class ChildHolder {
			HorizontalPicker picker;
			ImageView triangle;
			TextView ageText;
		}
	}
}
