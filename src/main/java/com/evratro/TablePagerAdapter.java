/*
 * Builds a HotelListFragment for each tab position and records it in a static map so other code
 * can fetch a tab's fragment by index; page titles come from a copied list.
 */
package com.evratro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;

public class TablePagerAdapter extends com.scroll.tab.ScrollTabPagerAdapter
{
	public static HashMap<Integer, HotelListFragment> table_dict = new HashMap<Integer, HotelListFragment>();
	public ArrayList<String> TITLES = new ArrayList<String>();
	public TablePagerAdapter(FragmentManager fm, int count, ArrayList<String> titles)
	{
		super(fm, count);
		TITLES.addAll(titles);
	}
	@Override public Fragment getItem(int position)
	{
		HotelListFragment fragment = HotelListFragment.newInstance(position);
		fragment.tableIndex = position;
		// Replaces any earlier fragment at this position; getTable returns null for positions
		// never built.
		table_dict.put(position, fragment);
		return fragment;
	}
	@Override public CharSequence getPageTitle(int position)
	{
		return TITLES.get(position);
	}
	public HotelListFragment getTable(int index) {return table_dict.get(index);}
	public void setTitle(ArrayList<String> titles)
	{
		TITLES.clear();
		TITLES.addAll(titles);
	}
}
