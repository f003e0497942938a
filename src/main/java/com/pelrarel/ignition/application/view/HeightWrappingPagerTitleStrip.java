/*
 * Makes a pager title strip measure with its width fixed exactly to the offered size, while the
 * height spec passes through unchanged so the strip can wrap its content.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerTitleStrip;

public class HeightWrappingPagerTitleStrip extends PagerTitleStrip
{
   public HeightWrappingPagerTitleStrip(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      super.onMeasure(
         MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
         heightMeasureSpec);
   }
}
