package com.pelrarel.ignition.application.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewLayoutUtils
{

  /**
   * Sets the height of the view param to sum of all children in the list plus the dividers between them.  Use this
   * helper method when the list view is inside a scroll view.
   * @param listView the {@link android.widget.ListView} to set the dynamic height to.
   */
  public static void setDynamicHeight(ListView listView) {
    ListAdapter adapter = listView.getAdapter();
    if (adapter == null) {
      // Pre-condition - no list adapter to calculate against.
      return;
    }

    int sumOfChildrenHeight = 0;

    // The width is passed with AT_MOST mode once the list has been laid out, so items are measured
    // constrained to the list's current width and wrapping text is accounted for.
    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
        listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
    for (int i = 0; i < adapter.getCount(); i++) {
      View listItem = adapter.getView(i, null, listView);
      listItem.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
      sumOfChildrenHeight += listItem.getMeasuredHeight();
    }

    ViewGroup.LayoutParams listPaneLayoutParams = listView.getLayoutParams();
    // Dividers sit only between rows, so n items add n-1 dividers; e.g. 3 rows of 40px with a 2px
    // divider give 124. Math.max keeps an empty adapter at 0 instead of -1 dividers.
    listPaneLayoutParams.height = sumOfChildrenHeight + (listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
    listView.setLayoutParams(listPaneLayoutParams);
    // Setting the params alone does not guarantee a new pass, so a layout is requested explicitly.
    listView.requestLayout();
  }
} // End of class.
