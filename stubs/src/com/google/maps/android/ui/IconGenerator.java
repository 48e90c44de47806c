// Stand-in for the Maps utility's IconGenerator: draws its content view (given the text, when it
// is a TextView) on its background colour into a Bitmap for a marker icon.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

public class IconGenerator {
	private View contentView;
	private int color = 0xffffffff;

	public IconGenerator(Context context) {
		contentView = new TextView(context);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public Bitmap makeIcon(CharSequence text) {
		if (contentView instanceof TextView) {
			((TextView) contentView).setText(text);
		}
		return makeIcon();
	}

	public Bitmap makeIcon() {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		contentView.measure(unspecified, unspecified);
		int width = Math.max(contentView.getMeasuredWidth(), 1), height = Math.max(contentView.getMeasuredHeight(), 1);
		contentView.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		contentView.draw(canvas);
		return bitmap;
	}
}
