/*
 * Activity that asks for a date, a time, or both, and returns the entry as a string result. The
 * input type from the intent, defaulting to date, chooses which pickers are visible and how
 * getInput formats the value. OK returns RESULT_OK with the string under PARAM_DATETIME_VALUE, and
 * Cancel returns RESULT_CANCELED with no data.
 */
package com.pelrarel.ignition.application.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.xrsmainlibs.R;

public class DatetimeInputActivity extends TitleBarActivity
{
    //date type
    public static final int DATE_TYPE = 1;

    //time type
    public static final int TIME_TYPE = 2;

    //date/time type
    public static final int DATETIME_TYPE = 3;

    //intent keys
    public static final String PARAM_DATETIME_VALUE = "PARAM_DATETIME_VALUE";
    /**
     * Intent extra holding one of the three type constants; when absent, the type is DATE_TYPE.
     */
    public static final String DATETIME_INPUT_TYPE = "DATETIME_INPUT_TYPE";
    /**
     * Intent extra with title bar text; for the three known types it is then overwritten by a
     * fixed English label.
     */
    public static final String DATETIME_TITLE_TEXT = "DATETIME_TITLE_TEXT";

    //members
    private DatePicker m_dateEdit = null;
    private TimePicker m_timeEdit = null;
    private Button m_okBtn = null;
    private Button m_cancelBtn = null;
    /**
     * 0 matches no type until onCreate reads the intent.
     */
    private int m_inputType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.datetime_input_layout);

        Intent intent = getIntent();
        m_inputType = intent.getIntExtra(DATETIME_INPUT_TYPE,DATE_TYPE);
        String title = intent.getStringExtra(DATETIME_TITLE_TEXT);
        initTitleBar(false, title, null);

        m_dateEdit = (DatePicker)findViewById(R.id.date_input_edit);
        m_timeEdit = (TimePicker)findViewById(R.id.time_input_edit);
        // With an unknown type, no branch runs, both pickers keep their layout visibility, the
        // title keeps the intent text, and getInput returns "".
        if ( m_inputType == DATE_TYPE )
        {
            m_dateEdit.setVisibility( View.VISIBLE );
            m_timeEdit.setVisibility( View.GONE );
            updateTitleName("Enter Date");
        }
        else if(m_inputType == TIME_TYPE)
        {
            m_dateEdit.setVisibility( View.GONE );
            m_timeEdit.setVisibility( View.VISIBLE );
            updateTitleName("Enter Time");
        }
        else if(m_inputType == DATETIME_TYPE)
        {
            m_dateEdit.setVisibility( View.VISIBLE );
            m_timeEdit.setVisibility( View.VISIBLE );
            updateTitleName("Enter Date/time");
        }

        m_okBtn = (Button)findViewById(R.id.btn_ok);
        m_cancelBtn = (Button)findViewById(R.id.btn_cancel);
        m_okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                backToDiagnostics(getInput());
            }
        });
        m_cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * get input value by type
     * @return the formatted input, or an empty string for an unknown type
     */
    private String getInput()
    {
        String result = "";
        if ( m_inputType == DATE_TYPE )
        {
            int year = m_dateEdit.getYear();
            // DatePicker months are zero-based and DTDateTime months are one-based, so picker
            // month 2 becomes month 3.
            int month = m_dateEdit.getMonth()+1;
            int day = m_dateEdit.getDayOfMonth();
            DTDateTime date = new DTDateTime( year, month, day, 0, 0, 0 );
            result = date.toString( "yyyy-MM-dd" );
        }
        else if ( m_inputType == TIME_TYPE )
        {
            // The hour is 0–23 regardless of the picker's 12- or 24-hour display, and the value is
            // auto-unboxed from Integer.
            int hour =m_timeEdit.getCurrentHour();
            int minute =m_timeEdit.getCurrentMinute();
            // The fixed date part does not appear in the HH:mm output.
            DTDateTime date = new DTDateTime( 1900, 1, 1, hour, minute, 0 );
            result = date.toString( "HH:mm" );
        }
        else if ( m_inputType == DATETIME_TYPE )
        {
            int year = m_dateEdit.getYear();
            int month = m_dateEdit.getMonth()+1;
            int day = m_dateEdit.getDayOfMonth();
            int hour =m_timeEdit.getCurrentHour();
            int minute =m_timeEdit.getCurrentMinute();

            DTDateTime date = new DTDateTime( year, month, day, hour, minute, 0 );
            // Unlike the other two types, the format here is whatever DTDateTime.toUniversalString
            // produces.
            result = date.toUniversalString();
        }
        return result;
    }

    /**
     * Hands the string back to the caller's onActivityResult with RESULT_OK and closes this
     * screen.
     */
    private void backToDiagnostics( String result )
    {
        Intent intent = new Intent();
        intent.putExtra( PARAM_DATETIME_VALUE, result );
        setResult( RESULT_OK, intent );
        finish();
    }
}
