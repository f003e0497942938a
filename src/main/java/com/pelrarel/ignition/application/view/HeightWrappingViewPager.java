/*
 * Makes a view pager that sizes itself to its first child plus its tallest page when the parent
 * does not fix its height. onMeasure first measures normally. For an AT_MOST or UNSPECIFIED height
 * it then measures the first child and every adapter page, and measures again with that exact
 * total.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HeightWrappingViewPager extends ViewPager
{
   public HeightWrappingViewPager(Context context)
   {
      super(context);
   }

   public HeightWrappingViewPager(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      // Holds only the mode, not a full spec; it is used for the final exact height.
      int newHeightMeasureSpec = MeasureSpec.EXACTLY;
      int mode = MeasureSpec.getMode(heightMeasureSpec);

      if ((mode == MeasureSpec.AT_MOST) || (mode == MeasureSpec.UNSPECIFIED))
      {
         int newSpecSize;

         int width = getMeasuredWidth();

         if (mode == MeasureSpec.AT_MOST)
         {
            newSpecSize = MeasureSpec.getSize(heightMeasureSpec);
         }
         else
         {
            newSpecSize = 0x3fffffff;
         }
         int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

         // Child 0 is treated as a header, such as a title strip, and its height is subtracted
         // from the space the pages may use.
         int headerAndFooterHeights = 0;
         if (getChildCount() > 0)
         {
            View header = getChildAt(0);
            header.measure(newWidthMeasureSpec, MeasureSpec.makeMeasureSpec(newSpecSize, MeasureSpec.AT_MOST));
            headerAndFooterHeights = header.getMeasuredHeight();
            newSpecSize -= headerAndFooterHeights;
         }

         PagerAdapter adapter = getAdapter();

         int lMaxSiblingHeight = 0;
         if (adapter != null)
         {
            for (int i = 0; i < adapter.getCount(); i++)
            {
               // Every adapter item must be a Fragment; instantiateItem creates or returns it, and
               // a view that does not exist yet counts as 0.
               Fragment adaterFragment = (Fragment) adapter.instantiateItem(this, i);
               int lSiblingHeight = measureFragmentHeight(adaterFragment.getView(),
                  newWidthMeasureSpec,
                  MeasureSpec.makeMeasureSpec(newSpecSize, MeasureSpec.AT_MOST));
               if (lMaxSiblingHeight < lSiblingHeight)
               {
                  lMaxSiblingHeight = lSiblingHeight;
               }
            }
         }

         // Example: AT_MOST 800 with a 48 px header leaves 752 for the pages; pages of 300 and 500
         // give an exact height of 548.
         super.onMeasure(newWidthMeasureSpec, MeasureSpec.makeMeasureSpec(headerAndFooterHeights + lMaxSiblingHeight, newHeightMeasureSpec));
      }
   }

   /**
    * Returns 0 for a null view; otherwise it returns the height the view reports after being
    * measured with the given specs.
    */
   public int measureFragmentHeight(View pView, int pWidthMeasureSpec, int pHeightMeasureSpec)
   {
      if (pView == null)
      {
         return 0;
      }
      pView.measure(pWidthMeasureSpec, pHeightMeasureSpec);
      return pView.getMeasuredHeight();
   }
}
