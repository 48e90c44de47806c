/*
 * A rounded-corner image view that clips the canvas to a path built by the parent class before the
 * image is drawn.
 */
package com.evratro.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.evratro.R;

public class ImageSyncVIew_booking extends RoundedCornerImageView {

	public ImageSyncVIew_booking(Context context) {
		super(context);
	}

	public ImageSyncVIew_booking(Context context , AttributeSet attr) {
		super(context, attr);
	}
	public ImageSyncVIew_booking(Context context , AttributeSet attr , int defStyle) {
		super(context, attr,defStyle);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
	    // The radius comes from a dimension resource and is looked up again on every draw.
	    float radius = getContext().getResources().getDimension(R.dimen.round_corner_radius);
	    Path clipPath = createRoundedPath(radius, false, true, true, false);
	    // The clip must be set before super.onDraw so that the image drawing is confined to the
	    // path.
	    canvas.clipPath(clipPath);

	    super.onDraw(canvas);
	}
	
}
