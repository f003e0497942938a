/*
 * An ImageView that draws a gray dashed horizontal line across its full width at its vertical
 * middle, on top of anything the ImageView itself draws.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DashedLine extends ImageView {

	public DashedLine(Context context) {
		super(context);
	}
	
	public DashedLine(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	public DashedLine(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint paint = new Paint();
		// Stroke style is needed because this path encloses no area, so a fill style would draw
		// nothing.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		
		Path path = new Path();
		// horizontal line through the vertical middle of the view
		path.moveTo(0, getMeasuredHeight()/2);
		// Integer division of the height puts the line at y=2 for a height of 5.
		path.lineTo(getMeasuredWidth(), getMeasuredHeight()/2);
		
		// Alternating 1-pixel dashes and 1-pixel gaps, starting one pixel into the pattern.
		paint.setPathEffect(new DashPathEffect(new float[]{1, 1, 1, 1}, 1));
		canvas.drawPath(path, paint);
		
	}
	

}
