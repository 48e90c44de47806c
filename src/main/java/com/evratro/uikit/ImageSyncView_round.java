/*
 * An image view that clips its drawing to a rounded rectangle over the current clip bounds before
 * the image is drawn.
 */
package com.evratro.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ImageSyncView_round  extends ImageSyncView{

	public ImageSyncView_round(Context con) {
		super(con);
	}

	public ImageSyncView_round(Context con , AttributeSet attr) {
		// Passes a defStyle of 0 to the parent's three-argument constructor.
		super(con, attr,0);
	}
    @Override
    protected void onDraw(Canvas canvas) {
        Path clipPath = new Path();
        RectF rect = new RectF(canvas.getClipBounds());
        // The corner radius is 15 pixels and is not scaled by density.
        clipPath.addRoundRect(rect, 15, 15, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
