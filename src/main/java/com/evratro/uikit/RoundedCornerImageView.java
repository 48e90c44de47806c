package com.evratro.uikit;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * ImageSyncView whose subclasses clip their drawing to a rectangle with some corners rounded,
 * using createRoundedPath in onDraw.
 */
public class RoundedCornerImageView extends ImageSyncView {

	public RoundedCornerImageView(Context context) {
		super(context);
	}

	public RoundedCornerImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public RoundedCornerImageView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	/**
	 * The view's bounds with the flagged corners (top-left, top-right, bottom-right, bottom-left)
	 * rounded by radius.
	 */
	protected Path createRoundedPath(float radius, boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
		float tl = topLeft ? radius : 0, tr = topRight ? radius : 0;
		float br = bottomRight ? radius : 0, bl = bottomLeft ? radius : 0;
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
		return path;
	}
}
