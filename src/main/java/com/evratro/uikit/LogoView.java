/*
 * Draws a fixed logo outline as a stroked path and animates it being traced. init must be called
 * once after construction; until then the path is empty and nothing is drawn. init scales the path
 * coordinates by AppCenter's dpi, measures the path's length and starts a 1.5-second animator. The
 * animator drives setPhase from 1 to 0, and each phase swaps in a dash effect that reveals a
 * growing part of the outline.
 */
package com.evratro.uikit;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.evratro.AppCenter;
import com.evratro.R;

public class LogoView extends View {

    public LogoView(Context context) {
        super(context);
    }

    public LogoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
    public LogoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr , defStyle);
    }


    Path path = new Path();
    Paint paint = new Paint();

    /**
     * Both the dash and the gap are length long, and the offset is phase times length, never below
     * minD. With length 500 and phase 0.4 the offset is 200, so 300 pixels are drawn: phase 1
     * shows nothing and phase 0 shows the whole path.
     */
    private static PathEffect dashEffect(float length, float phase, float minD) {
        return new DashPathEffect(new float[] { length, length }, Math.max(phase * length, minD));
    }

    float pathLength;

    /**
     * Every call appends the segments to the same path and starts another animator.
     */
    public void init() {
        paint.setColor(getResources().getColor(R.color.white_color));

        // Coordinates are scaled by half of dpi; for example, dpi 3 gives a factor of 1.5 and a
        // 6-pixel stroke.
        float dp = ((float) AppCenter.defaultCenter().dpi) / 2.0f;

        paint.setStrokeWidth(4.0f * dp);
        paint.setStyle(Paint.Style.STROKE);
        
        path.moveTo(72.0f * dp,102.0f * dp);
        path.lineTo(138.0f * dp,77.0f  * dp );
        path.quadTo(147.0f  * dp,74.0f * dp ,147.0f * dp,67.0f * dp);
        path.lineTo(147.0f * dp,25.0f * dp);
        path.lineTo(87.0f * dp,1.0f * dp);
        path.quadTo(76.0f * dp,-1.0f * dp , 73.0f * dp , 10.0f * dp);
        path.lineTo(73.0f * dp , 24.0f * dp);
        path.lineTo(126.0f * dp , 45.0f * dp);
        path.quadTo(132.0f * dp , (float) (49.5 * dp) , 126.0f*dp , 54.0f * dp);
        path.lineTo(72.0f * dp , 74.0f * dp);
        path.quadTo(65.0f * dp , 76.0f * dp , 64.0f* dp , 85.0f * dp );
        path.lineTo(64.0f * dp , 104.0f * dp);
        path.lineTo(2.0f * dp , 81.0f * dp);
        path.lineTo(2.0f * dp , 62.0f * dp);
        path.quadTo( 3.0f * dp, 52.0f * dp , 10.0f *dp , 50.0f * dp);
        path.lineTo(64.0f * dp ,  30.0f  * dp  );

        PathMeasure measure = new PathMeasure(path, false);
        pathLength = measure.getLength();

        // The property name "phase" is resolved by reflection to setPhase.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "phase", 1.0f, 0.0f);
        anim.setDuration(1500);
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }

    @Keep
    public void setPhase(float phase) {
        paint.setPathEffect(dashEffect(pathLength, phase, 0));
        invalidate();
    }
}
