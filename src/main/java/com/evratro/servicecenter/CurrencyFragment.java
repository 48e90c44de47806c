/*
 * Lets the user pick one of five currencies from a list of radio-style image buttons. setupViews
 * reads the current currency through AppHelper and adds one cell per currency, with the current
 * one first and selected. createCurrencyCell inflates each cell, tags its button with the currency
 * code and records the button in radioButtons. onClick saves the tapped code and moves the
 * selection, using radioButtons to clear the others.
 */
package com.evratro.servicecenter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evratro.AppCenter;
import com.evratro.R;
import com.evratro.BaseFragment;
import com.evratro.util.AppHelper;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class CurrencyFragment extends BaseFragment implements OnClickListener {

	/**
	 * Holds every radio button created for this screen, in the order they were added. onClick
	 * deselects all of them before selecting the tapped one, so only one shows as selected. The
	 * list only grows, but setupViews runs once per fragment instance.
	 */
	ArrayList<ImageButton> radioButtons = new ArrayList<ImageButton>();
	
	private void setupViews() {
		// =======================================
		// 	Google Analytics
		// =======================================
		Tracker t = AppCenter.getTracker(getActivity());
		t.setScreenName("setting_currency");
		t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		t.enableExceptionReporting(true);

		
		ServiceCenter_Setting titleBar = (ServiceCenter_Setting)getActivity();
		titleBar.replaceTitleWithText(R.string.setting_title_currency);
		
		LinearLayout store = (LinearLayout)view.findViewById(R.id.servicecenter_setting_currency_contents);
		
		// The stored currency is compared against five codes. Each branch puts the current
		// currency first and the rest in a fixed order; for "KRW" the order is KRW, USD, EUR, JPY,
		// CNY. Any other value adds no cells and leaves the list empty. getCurrency is called
		// again for each comparison.
		if ( AppHelper.getCurrency(getActivity()).equals("USD") ) {
			store.addView(createCurrencyCell(R.drawable.flag_usa, "USD", true));
			store.addView(createCurrencyCell(R.drawable.flag_eu, "EUR", false));
			store.addView(createCurrencyCell(R.drawable.flag_japan, "JPY", false));
			store.addView(createCurrencyCell(R.drawable.flag_china, "CNY", false));
			store.addView(createCurrencyCell(R.drawable.flag_korea, "KRW", false));
		} else if ( AppHelper.getCurrency(getActivity()).equals("EUR") ) {
			store.addView(createCurrencyCell(R.drawable.flag_eu, "EUR", true));
			store.addView(createCurrencyCell(R.drawable.flag_usa, "USD", false));
			store.addView(createCurrencyCell(R.drawable.flag_japan, "JPY", false));
			store.addView(createCurrencyCell(R.drawable.flag_china, "CNY", false));
			store.addView(createCurrencyCell(R.drawable.flag_korea, "KRW", false));
		}  else if ( AppHelper.getCurrency(getActivity()).equals("KRW") ) {
			store.addView(createCurrencyCell(R.drawable.flag_korea, "KRW", true));
			store.addView(createCurrencyCell(R.drawable.flag_usa, "USD", false));
			store.addView(createCurrencyCell(R.drawable.flag_eu, "EUR", false));
			store.addView(createCurrencyCell(R.drawable.flag_japan, "JPY", false));
			store.addView(createCurrencyCell(R.drawable.flag_china, "CNY", false));
		} else if ( AppHelper.getCurrency(getActivity()).equals("CNY") ) {
			store.addView(createCurrencyCell(R.drawable.flag_china, "CNY", true));
			store.addView(createCurrencyCell(R.drawable.flag_usa, "USD", false));
			store.addView(createCurrencyCell(R.drawable.flag_eu, "EUR", false));
			store.addView(createCurrencyCell(R.drawable.flag_korea, "KRW", false));
			store.addView(createCurrencyCell(R.drawable.flag_japan, "JPY", false));
		} else 	if ( AppHelper.getCurrency(getActivity()).equals("JPY") ) {
			store.addView(createCurrencyCell(R.drawable.flag_japan, "JPY", true));
			store.addView(createCurrencyCell(R.drawable.flag_usa, "USD", false));
			store.addView(createCurrencyCell(R.drawable.flag_eu, "EUR", false));
			store.addView(createCurrencyCell(R.drawable.flag_china, "CNY", false));
			store.addView(createCurrencyCell(R.drawable.flag_korea, "KRW", false));
		}
		
	}
	
	
	/**
	 * Returns a cell that is not yet attached; the caller adds it to the list. The currency code
	 * is also the button's tag, which onClick reads back to know what to save, and the fragment is
	 * the click listener for every button.
	 */
	View createCurrencyCell(int flagid, String title, boolean selected) {
		
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = vi.inflate(R.layout.servicecenter_setting_currency_cell, null);
		
		((ImageView)v.findViewById(R.id.currency_flag)).setImageResource(flagid);
		((TextView)v.findViewById(R.id.currency_title)).setText(title);
		((TextView)v.findViewById(R.id.currency_title)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Montserrat-Regular.ttf"));
		((ImageButton)v.findViewById(R.id.currency_radio)).setSelected(selected);
		((ImageButton)v.findViewById(R.id.currency_radio)).setTag(title);
		((ImageButton)v.findViewById(R.id.currency_radio)).setOnClickListener(this);

		radioButtons.add(((ImageButton)v.findViewById(R.id.currency_radio)));
		
		return v;
		
	}
	
	
	@Override
	public void onClick(View v) {
		// The tag set in createCurrencyCell is the currency code, so tapping the JPY button saves
		// "JPY". The code is saved before the display changes, and the list keeps its order until
		// the screen is built again.
		String title = v.getTag().toString();
	
		AppHelper.setCurrency(getActivity(), title);
		
		for (ImageButton radio : radioButtons) 
			radio.setSelected(false);
		
		((ImageButton)v).setSelected(true);		
	}	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Same reuse as in the other setting screens: a cached view is detached from any other
		// parent, and setupViews runs only when the layout is first inflated.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null && parent != container) 
				parent.removeView(view);			
		} else {
			view = inflater.inflate(R.layout.servicecenter_setting_currency, null);
			setupViews();
		}
		
		return view;

	}	
	

}
