/*
 * A two-text cell view: it inflates its layout, finds the header and value TextViews, and fills
 * them from XML attributes when there are any. The clock widget later overwrites both texts
 * through the two setters.
 */
package com.pelrarel.ignition.application.hos.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrarel.xrsmainlibs.R;

public class HosWidgetCellView extends LinearLayout
{
    private TextView mCellHeaderText;
    private TextView mCellText;

    public HosWidgetCellView(Context context)
    {
        this(context, null);
    }

    public HosWidgetCellView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HosWidgetCellView(Context context, AttributeSet attrs, int defStyle)
    {
        // defStyle is passed to obtainStyledAttributes below, not to the superclass constructor.
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.hos_widget_cell, this);
        
        mCellHeaderText = (TextView) findViewById(R.id.cell_header);
        mCellText = (TextView) findViewById(R.id.cell_text);
        
        // Attributes are present only when the cell is inflated from XML; a cell created in code
        // keeps the layout's default texts.
        if (attrs != null)
        {
            TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.HosWidgetCellView, defStyle, 0);
            String headerText = attributeArray.getString(R.styleable.HosWidgetCellView_headerText);
            String cellText = attributeArray.getString(R.styleable.HosWidgetCellView_cellText);
            // Both strings are read before the array is recycled, because the array must not be
            // used after recycle.
            attributeArray.recycle();

            mCellHeaderText.setText(headerText);
            mCellText.setText(cellText);
        }
    }
    public void setHeaderText(String text)
    {
        mCellHeaderText.setText(text);
    }
    
    public void setCellText(String text)
    {
        mCellText.setText(text);
    }
}
