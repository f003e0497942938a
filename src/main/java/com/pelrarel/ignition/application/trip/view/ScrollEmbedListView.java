package com.pelrarel.ignition.application.trip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that reports its full content height so it can sit inside a scrolling parent without
 * scrolling on its own.
 */
public class ScrollEmbedListView extends ListView {
    public ScrollEmbedListView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public ScrollEmbedListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ScrollEmbedListView(Context context) {
        super(context);
    }

    // Measures with an AT_MOST height large enough to show every row, so the list fits inside a scrolling parent
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MIN_VALUE is the AT_MOST mode bit, and 536870911 is the largest size that fits
        // in the spec's 30 size bits, so every row is measured and none are recycled.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(536870911, Integer.MIN_VALUE));
    }
}
