package com.evratro.slidingTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evratro.R;

import java.util.ArrayList;

/**
 * A row of tabs, one per page title of a ViewPager, that scrolls sideways. A bar under the tabs
 * follows the pager; tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final LinearLayout tabStrip;
	private final ArrayList<TextView> tabTexts = new ArrayList<TextView>();
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private int tabViewLayoutId;
	private int tabViewTextViewId;
	private boolean distributeEvenly;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	// The bar sits at tab scrollPosition, moved by scrollOffset toward the next tab.
	private int scrollPosition;
	private float scrollOffset;

	private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			scrollPosition = position;
			scrollOffset = positionOffset;
			scrollToTab(position, positionOffset);
			invalidate();
			if (pageChangeListener != null)
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			if (pageChangeListener != null)
				pageChangeListener.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (pageChangeListener != null)
				pageChangeListener.onPageScrollStateChanged(state);
		}
	};

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = Math.round(3 * getResources().getDisplayMetrics().density);
		indicatorPaint.setColor(ContextCompat.getColor(context, R.color.evratroColor));
	}

	/**
	 * Each tab is inflated from layoutResId with its title in the TextView textViewId; 0 gives a
	 * plain TextView.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	/** Tabs share the width equally instead of taking their text's width. */
	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/** Gets the pager's page changes after the tabs have followed them. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	/** Builds one tab per page title of the pager's adapter. */
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.removeOnPageChangeListener(pagerListener);
		viewPager.addOnPageChangeListener(pagerListener);
		tabStrip.removeAllViews();
		tabTexts.clear();
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			addTab(adapter.getPageTitle(i), i);
		}
		scrollPosition = viewPager.getCurrentItem();
		scrollOffset = 0;
		selectTab(scrollPosition);
	}

	/** Sets the tab texts to titles, in order. */
	public void changeTabTitle(ArrayList<String> titles) {
		for (int i = 0; i < tabTexts.size() && i < titles.size(); i++) {
			tabTexts.get(i).setText(titles.get(i));
		}
	}

	/** Drops the "+" of counts still loading: "All(35+)" becomes "All(35)". */
	public void removePlusTabTitle() {
		for (TextView text : tabTexts) {
			text.setText(text.getText().toString().replace("+", ""));
		}
	}

	private void addTab(CharSequence title, final int position) {
		View tab;
		TextView text;
		if (tabViewLayoutId != 0) {
			tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
			text = (TextView) tab.findViewById(tabViewTextViewId);
		} else {
			text = new TextView(getContext());
			text.setGravity(Gravity.CENTER);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			int padding = Math.round(12 * getResources().getDisplayMetrics().density);
			text.setPadding(padding, 0, padding, 0);
			tab = text;
		}
		text.setText(title);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(position);
			}
		});
		if (distributeEvenly) {
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		} else {
			tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		tabTexts.add(text);
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			tabStrip.getChildAt(i).setSelected(i == position);
		}
		invalidate();
	}

	// Scrolls so that the point between the tab and the next one, at offset, is in the middle.
	private void scrollToTab(int position, float offset) {
		View tab = tabStrip.getChildAt(position);
		if (tab == null)
			return;
		int x = tabStrip.getLeft() + tab.getLeft() + Math.round(offset * tab.getWidth()) + (tab.getWidth() - getWidth()) / 2;
		scrollTo(x, 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View tab = tabStrip.getChildAt(scrollPosition);
		if (tab == null)
			return;
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabStrip.getChildAt(scrollPosition + 1);
		if (next != null) {
			left += scrollOffset * (next.getLeft() - left);
			right += scrollOffset * (next.getRight() - right);
		}
		int bottom = tabStrip.getBottom();
		canvas.drawRect(tabStrip.getLeft() + left, bottom - indicatorHeight, tabStrip.getLeft() + right, bottom, indicatorPaint);
	}
}
