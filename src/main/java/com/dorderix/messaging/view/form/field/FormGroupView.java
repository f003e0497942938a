/*
 * Container view for a form group: when built from a group and message, it inflates a group label
 * layout, appends it as a child and hands its TextView to setLabel.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.form.FormGroup;

public class FormGroupView extends FieldContainerView {

    private TextView mGroupLabelTextView;
    private View mGroupLabelView;

    public FormGroupView(Context context) {
        this(context, null, null);
    }

    public FormGroupView(Context context, FormGroup group, IFormMessage msg) {
        super(context, group, msg);

        initLabelView(context);
        //setLabel
        setLabel(mGroupLabelTextView);
    }

    //init Label view
    private void initLabelView(Context context)
    {
        // Inflating with a null parent ignores the layout's root layout parameters; addView below
        // attaches it with default ones.
        mGroupLabelView = LayoutInflater.from(context).inflate(R.layout.messaging_field_group_label, null);

        mGroupLabelTextView = (TextView)mGroupLabelView.findViewById(R.id.messaging_field_group_label_name);

        addView(mGroupLabelView);
    }
}
