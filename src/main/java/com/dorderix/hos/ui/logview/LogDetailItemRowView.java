package com.dorderix.hos.ui.logview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorderix.hos.ui.R;

/**
 * Allows creation of a view that represents a log detail item row.
 */
public class LogDetailItemRowView extends TableRow {

    private TextView mLabelView;
    private TextView mValueView;

    /**
     * Instantiates a new log detail item row view without attributes.
     *
     * @param context
     *            the context
     */
    public LogDetailItemRowView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new log detail item row view.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public LogDetailItemRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.log_detail_item_row, this);
        // The styled attributes must be recycled, so the finally block returns them even if
        // reading fails.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LogDetailItemRowView, 0, 0);

        final String labelText;
        final String valueText;
        final int resIdTextAppearance;

        try {
            labelText = a.getString(R.styleable.LogDetailItemRowView_labelText);
            valueText = a.getString(R.styleable.LogDetailItemRowView_valueText);
            // The -1 default means no text appearance was given; the check below skips styling in
            // that case.
            resIdTextAppearance = a.getResourceId(R.styleable.LogDetailItemRowView_textAppearance, -1);
        } finally {
            a.recycle();
        }

        mLabelView = (TextView)findViewById(R.id.row_label);
        mValueView = (TextView)findViewById(R.id.row_value);

        // set the textAppearance of the value and label views, if applicable
        if (resIdTextAppearance > -1) {
            mValueView.setTextAppearance(resIdTextAppearance);
            mLabelView.setTextAppearance(resIdTextAppearance);
        }

        // Only attributes that are set override the layout's default text.
        if (labelText != null) {
            setLabelText(labelText);
        }

        if (valueText != null) {
            setValueText(valueText);
        }
    }

    /**
     * Sets first column text(eg. "Origin Time").
     *
     * @param labelText
     *            the new label text
     */
    public void setLabelText(String labelText) {
        mLabelView.setText(labelText);
    }

    /**
     * Sets the value of the second column text(eg. "0300").
     *
     * @param valueText
     *            the new value text
     */
    public void setValueText(String valueText) {
        mValueView.setText(valueText);
    }
}
