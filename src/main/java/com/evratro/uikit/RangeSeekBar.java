/*
 * setRangeValues must come before the value getters, the value setters and normalize, because
 * these read the absolute bounds. A touch grabs the nearer thumb, and dragging clamps it so the
 * min fraction stays at or below the max fraction. The listener hears each move when
 * notifyWhileDragging is set, and always hears the release. Drawing and touch share toX and
 * toNormalized, which map fractions to x inside the padding, inset by the thumb radius.
 */
package com.evratro.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.evratro.R;

/**
 * A bar with two thumbs that pick a range between an absolute minimum and maximum. The thumbs are
 * kept as fractions of the bar (0..1), so a new range keeps them at the same places.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Which thumb the current drag moves; NONE between gestures.
	 */
	private static final int NONE = 0, MIN = 1, MAX = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final float thumbRadius;
	private final int color;
	private T absoluteMinValue, absoluteMaxValue;
	private double normalizedMin = 0, normalizedMax = 1;
	private int pressedThumb = NONE;
	private boolean notifyWhileDragging;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(Context context) {
		super(context);
		density = getResources().getDisplayMetrics().density;
		// Radius of 12 dp, so a thumb is 24 dp across.
		thumbRadius = 12 * density;
		color = ContextCompat.getColor(context, R.color.evratroColor);
	}

	public void setRangeValues(T minValue, T maxValue) {
		absoluteMinValue = minValue;
		absoluteMaxValue = maxValue;
		invalidate();
	}

	public T getAbsoluteMinValue() {
		return absoluteMinValue;
	}

	public T getAbsoluteMaxValue() {
		return absoluteMaxValue;
	}

	public T getSelectedMinValue() {
		return valueOf(normalizedMin);
	}

	public T getSelectedMaxValue() {
		return valueOf(normalizedMax);
	}

	public void setSelectedMinValue(T value) {
		normalizedMin = normalize(value);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = normalize(value);
		invalidate();
	}

	/** Report changes during a drag, not only when the thumb is let go. */
	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		this.notifyWhileDragging = notifyWhileDragging;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Clamped to 0..1. For a range of 0..100, the value 25 gives 0.25 and 150 gives 1. Equal
	 * bounds give 0, which avoids dividing by zero.
	 */
	private double normalize(T value) {
		double min = absoluteMinValue.doubleValue(), max = absoluteMaxValue.doubleValue();
		if (max == min)
			return 0;
		return Math.max(0, Math.min(1, (value.doubleValue() - min) / (max - min)));
	}

	// A fraction of the bar as a value of the same Number type as the range.
	@SuppressWarnings("unchecked")
	private T valueOf(double normalized) {
		double min = absoluteMinValue.doubleValue();
		double value = min + normalized * (absoluteMaxValue.doubleValue() - min);
		Number number;
		// Integer and Long round to the nearest whole number: for a range of 0..10, the fraction
		// 0.34 gives 3.4, returned as 3. Float is narrowed, and any other type comes back as a
		// Double.
		if (absoluteMinValue instanceof Integer)
			number = (int) Math.round(value);
		else if (absoluteMinValue instanceof Long)
			number = Math.round(value);
		else if (absoluteMinValue instanceof Float)
			number = (float) value;
		else
			number = value;
		return (T) number;
	}

	private float toX(double normalized) {
		// The track is inset by thumbRadius on each side so a thumb at 0 or 1 is drawn fully
		// inside. For a width of 300, no padding and radius 24, fraction 0 maps to 24, 1 to 276
		// and 0.5 to 150.
		return (float) (getPaddingLeft() + thumbRadius + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius));
	}

	private double toNormalized(float x) {
		// Inverse of toX, clamped to 0..1; a track with no room returns 0.
		float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
		if (width <= 0)
			return 0;
		return Math.max(0, Math.min(1, (x - getPaddingLeft() - thumbRadius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an UNSPECIFIED width the bar asks for 200 dp; the height fits a thumb's diameter
		// plus 8 dp and the padding.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Math.round(200 * density) : MeasureSpec.getSize(widthMeasureSpec);
		int height = Math.round(2 * thumbRadius + 8 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float minX = toX(normalizedMin), maxX = toX(normalizedMax);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		// A gray 4 dp track spans the whole range, then the colored part is drawn over it between
		// the thumbs.
		canvas.drawRect(toX(0), y - 2 * density, toX(1), y + 2 * density, paint);
		paint.setColor(color);
		canvas.drawRect(minX, y - 2 * density, maxX, y + 2 * density, paint);

		for (float x : new float[]{minX, maxX}) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			// A white disc first, then a 2 dp colored ring over it, with the radius shrunk by 1 dp
			// so the ring stays within thumbRadius.
			canvas.drawCircle(x, y, thumbRadius - density, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(color);
			canvas.drawCircle(x, y, thumbRadius - density, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are refused until a range has been set.
		if (!isEnabled() || absoluteMinValue == null)
			return false;
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float minX = toX(normalizedMin), maxX = toX(normalizedMax);
			// On top of each other, the thumb that can move toward the touch is taken.
			boolean nearMin = Math.abs(x - minX) < Math.abs(x - maxX) || (minX == maxX && x < minX);
			// A touch more than a thumb diameter from the nearer thumb is refused, leaving the
			// gesture to the parent.
			if (Math.abs(x - (nearMin ? minX : maxX)) > 2 * thumbRadius)
				return false;
			pressedThumb = nearMin ? MIN : MAX;
			setPressed(true);
			// Keeps a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The min thumb stops at the max thumb and the max thumb at the min thumb, so the
			// fractions never cross.
			if (pressedThumb == MIN)
				normalizedMin = Math.min(toNormalized(x), normalizedMax);
			else if (pressedThumb == MAX)
				normalizedMax = Math.max(toNormalized(x), normalizedMin);
			invalidate();
			if (notifyWhileDragging)
				notifyListener();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressedThumb = NONE;
			setPressed(false);
			invalidate();
			// The listener hears a release or cancel even when the thumb did not move.
			notifyListener();
			return true;
		}
		return true;
	}

	private void notifyListener() {
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	}
}
