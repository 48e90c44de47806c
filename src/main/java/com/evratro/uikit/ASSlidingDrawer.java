/*
 * Wraps a SlidingDrawer so that its own measured size fits the handle plus the content, plus a
 * topOffset gap along the slide axis. The constructors read the orientation and topOffset from the
 * XML attributes into private fields. onMeasure then measures the handle first, gives the content
 * whatever space is left, and sizes the drawer from the two children's actual measurements.
 */
package com.evratro.uikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

public class ASSlidingDrawer extends SlidingDrawer {

	public ASSlidingDrawer(Context context, AttributeSet attr) {
		super(context, attr);
		// Orientation is read as a plain int and topOffset as a dimension in pixels; when absent they
		// fall back to vertical and 0.
		int orientation = attr.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", ORIENTATION_VERTICAL);
		// A one-entry attribute array, so topOffset is read back at index 0; the TypedArray must
		// be recycled once the value is taken.
		TypedArray a = context.obtainStyledAttributes(attr, new int[] {android.R.attr.topOffset});
		topOffset = a.getDimensionPixelSize(0, 0);
		a.recycle();
		// vertical is true only when the orientation equals ORIENTATION_VERTICAL, which is also
		// the fallback when the attribute is missing.
		vertical = (orientation == ORIENTATION_VERTICAL);
	}

	/**
	 * Does the same as the two-argument constructor, but passes defStyle on to the superclass; the
	 * topOffset lookup below does not use defStyle.
	 */
	public ASSlidingDrawer(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		int orientation = attr.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", ORIENTATION_VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attr, new int[] {android.R.attr.topOffset});
		topOffset = a.getDimensionPixelSize(0, 0);
		a.recycle();
		vertical = (orientation == ORIENTATION_VERTICAL);
	}

	/**
	 * Chooses which axis onMeasure subtracts from: height when true, width when false.
	 */
	private boolean vertical;
	/**
	 * Gap in pixels kept before the handle along the slide axis, and added back into the drawer's
	 * size.
	 */
	private int topOffset;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Both specs must carry a real size, because the content's space is found by subtracting
		// from that size.
		if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
		}

		final View handle = getHandle();

		final View content = getContent();
		// The handle is measured first because its measured size is subtracted from the space
		// offered to the content.
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);

		if (vertical) {
			// For example, heightSpecSize 800, handle 60 and topOffset 20 offer the content 720,
			// with the parent's mode kept.
			int height = heightSpecSize - handle.getMeasuredHeight() - topOffset;
			content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, heightSpecMode));
			// The height is rebuilt from the content's actual height; under AT_MOST, content
			// measuring 300 gives 20 + 60 + 300 = 380.
			height = topOffset + handle.getMeasuredHeight() + content.getMeasuredHeight();
			// The cross-axis size is the larger of the content and handle widths.
			int width = content.getMeasuredWidth();
			if (handle.getMeasuredWidth() > width) {
				width = handle.getMeasuredWidth();
			}
			setMeasuredDimension(width, height);
		} else {
			// Mirrors the vertical case on the x axis: the handle width and topOffset come off the
			// offered width.
			int width = widthSpecSize - handle.getMeasuredWidth() - topOffset;
			getContent().measure(MeasureSpec.makeMeasureSpec(width, widthSpecMode), heightMeasureSpec);
			width = topOffset + handle.getMeasuredWidth() + content.getMeasuredWidth();
			int height = content.getMeasuredHeight();
			if (handle.getMeasuredHeight() > height) {
				height = handle.getMeasuredHeight();
			}
			setMeasuredDimension(width, height);
		}

	}
}
