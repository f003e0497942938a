/*
 * Provides a titled input row bound to one activity field: a label and an EditText that show and
 * edit the field's value as text. Every constructor funnels into the four-argument (context,
 * title, defaultValue, inputType) one, which inflates the row layout and sets the title, the
 * initial text and the keyboard type. The field-taking constructors then store the field for
 * getField. Date-time rows skip inflation and only convert the initial value to local time.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.trip.entity.FieldType;
import com.pelrarel.ignition.application.trip.entity.FieldTypeValue;
import com.pelrarel.xrsmainlibs.R;

public class ActivityEditInputFieldLayout extends LinearLayout
{
    /**
     * ActivityEditActivityBase chooses among these values, and initViews maps them to Android
     * input types. DATETIME has no mapping there because no layout is inflated for it.
     */
    public static final int INPUT_TYPE_TEXT = 0;
    public static final int INPUT_TYPE_NUMBER = 1;
    public static final int INPUT_TYPE_FLOAT = 2;
    public static final int INPUT_TYPE_DATETIME = 3;

    protected TextView mTitleTextView;
    protected EditText mInputEditText;

    protected String mTitle;
    protected String mDefaultValue;
    protected int mInputType;
    /**
     * This stays null when a constructor without a field is used, so getField then returns null.
     */
    protected IFieldTypeValue mField;


    public ActivityEditInputFieldLayout(Context context, FieldTypeValue field)
    {
        this(context, field, INPUT_TYPE_TEXT);
    }

    public ActivityEditInputFieldLayout(Context context, IFieldTypeValue field, int inputType)
    {
        // The title comes from FieldType.typeToString of the field's type. mField is assigned only
        // after the delegated constructor returns.
        this(context,
                FieldType.typeToString(field.getType()),
                field.getValue(),
                inputType);

        mField = field;
    }


    public ActivityEditInputFieldLayout(Context context, String title, String defaultValue)
    {
        this(context, title,
            defaultValue,
            INPUT_TYPE_TEXT);
    }

    public ActivityEditInputFieldLayout(Context context, String title, IFieldTypeValue field, int inputType)
    {
        this(context, title,
                field.getValue(),
                inputType);

        mField = field;
    }

    public ActivityEditInputFieldLayout(Context context, String title)
    {
        this(context, title, "");
    }

    public ActivityEditInputFieldLayout(Context context)
    {
        this(context, "", "");
    }

    public ActivityEditInputFieldLayout(Context context, String title, String defaultValue, int inputType)
    {
        super(context);

        mTitle = title;
        mDefaultValue = defaultValue;
        mInputType = inputType;

        // For date-time rows neither the layout nor initViews runs here, so mTitleTextView and
        // mInputEditText stay null in this class, while getValue and setValue use mInputEditText.
        if (mInputType != INPUT_TYPE_DATETIME)
        {
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
            li.inflate(R.layout.activity_edit_input_field_layout, this, true);

            initViews();
        }
        else if (!StringUtils.isEmpty(mDefaultValue))
        {
            // convert the dateTime value to the local format and timeZone
            mDefaultValue = DTUtils.toLocal(DTUtils.getDTDateTime(mDefaultValue, "MM/dd/yyyy hh:mm aa")).toString("MM/dd/yyyy hh:mm ap");
        }
    }

    public String getValue()
    {
        return mInputEditText.getText().toString();
    }

    public void setValue(String value)
    {
        // The value is passed through StringUtils.notNullStr before it is shown.
        mInputEditText.setText(StringUtils.notNullStr(value));
    }

    private void initViews()
    {
        mTitleTextView = (TextView)findViewById(R.id.activity_edit_input_field_title_textview);
        mInputEditText = (EditText)findViewById(R.id.activity_edit_input_field_edittext);

        mTitleTextView.setText( StringUtils.notNullStr(mTitle) );
        mInputEditText.setText( StringUtils.notNullStr(mDefaultValue) );

        switch (mInputType)
        {
            case INPUT_TYPE_NUMBER:
                mInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case INPUT_TYPE_FLOAT:
                // The decimal flag on the number class allows a fractional part; TEXT and any
                // unknown type fall back to plain text.
                mInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case INPUT_TYPE_TEXT:
                mInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            default:
                mInputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    public IFieldTypeValue getField()
    {
        return mField;
    }

}
