/*
 * Collects the repair details: work performed, who repaired it, and a repair date and time. The
 * date starts as the current local time. The date and time buttons open managed dialogs, and their
 * listeners write the picked parts into the component fields and rebuild mRepairDateTime. OK is
 * enabled only while both text fields hold at least two characters. It returns the two texts and
 * the repair time, converted back from local time and sent as a long, with RESULT_OK. Cancel
 * returns RESULT_FIRST_USER.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.CustomDatePickerDialog;
import com.pelrarel.ignition.application.view.CustomTimePickerDialog;
import com.pelrarel.xrsmainlibs.R;

public class RepairDetailInputActivity extends BaseDvirTitleBarActivity implements TextWatcher{
    
    /**
     * Minimum length for each text field: "A" keeps OK disabled, "AB" allows it.
     */
    private static final int INPUT_MIN_LENGTH = 2;
    
    /**
     * Result extra keys; SelectRepairActivity reads all three in its onActivityResult.
     */
    public static final String KEY_WORK_PERFORMED = "RepairDetailInputActivity.KEY_WORK_PERFORMED";
    public static final String KEY_REPAIRED_BY = "RepairDetailInputActivity.KEY_REPAIRED_BY";
    public static final String KEY_REPAIR_DATE = "RepairDetailInputActivity.KEY_REPAIR_DATE";
    
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DATE_DIALOG_ID = 0;
    private static final int TIME_DIALOG_ID = 1;
    
    private ClearTextInputView mWorkPerformed;
    private ClearTextInputView mRepairedBy;
    
    private EditText mRepairDate;
    private Button   mDateBtn;
    private Button   mTimeBtn;
    
    /**
     * Kept so onPrepareDialog can refresh the same dialog instances; assigned only in
     * onCreateDialog.
     */
    private CustomDatePickerDialog mDateDialog;
    private CustomTimePickerDialog mTimeDialog;
    
    private Button mOkBtn;
    private Button mCancelBtn;
    private int mYear ;
    /**
     * Holds the 1–12 month used by DTDateTime; it is shifted to 0–11 only when handed to the date
     * picker.
     */
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    /**
     * Set only once at startup; the pickers never change it, so every rebuild keeps the starting
     * second.
     */
    private int mSecond;
    
    /**
     * Local repair time shown in mRepairDate; updateDateTime changes it in place.
     */
    private DTDateTime mRepairDateTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvir_certify_repair_detail_input);
        initialize();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Android calls this only the first time each id is shown. The date picker gets mMonth - 1
        // because DatePicker months are 0-based: March, stored as 3, is passed as 2.
        switch (id) 
        {
            case DATE_DIALOG_ID:
                return mDateDialog = new CustomDatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth - 1, mDay, mHour, mMinute);
            case TIME_DIALOG_ID:
                return mTimeDialog = new CustomTimePickerDialog(this,
                        mTimeSetListener,
                        mHour, mMinute, false, mYear, mMonth ,mDay);
        }
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        // Runs before every display, so a dialog created once still shows the latest values. Each
        // dialog also receives the other half (time for the date dialog, date for the time
        // dialog).
        super.onPrepareDialog(id, dialog);

        switch (id) 
        {
            case DATE_DIALOG_ID:
                mDateDialog.setTime(mHour, mMinute);
                mDateDialog.updateDate(mYear, mMonth - 1, mDay);
                mDateDialog.updateTitle(mYear, mMonth, mDay);
                break;
            case TIME_DIALOG_ID:
                mTimeDialog.setDate(mYear, mMonth, mDay);
                mTimeDialog.updateTime(mHour, mMinute);
                mTimeDialog.updateTitle(mHour, mMinute);
                break;
        }
    }
    
    /** Callback received when the user "picks" a date in the dialog */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
        {
            mYear = year;
            // The picker reports months as 0–11; adding 1 restores the stored form, so 11 becomes
            // 12 for December.
            mMonth = monthOfYear  + 1;
            mDay = dayOfMonth;

            // Rebuilds the full date and time so the text field follows the pick.
            updateDateTime();
        }
    };
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() 
    {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
        {
            mHour = hourOfDay;
            mMinute = minute;

            // Same rebuild as after a date pick; the day is kept and only the hour and minute
            // change.
            updateDateTime();
        }
    };
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Both text fields register this activity as their watcher, so every edit in either field
        // re-checks the OK rule.
        mOkBtn.setEnabled(isOkBtnEnable());
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        //Do nothing
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
        //Do nothing
    }

    private void initialize()
    {
        initTitleBar(true, getString(R.string.dvir_certify_repair_title_confirm_repairs), null);
        
        // Defaults the repair time to now, in local time.
        mRepairDateTime = DTUtils.toLocal(DTDateTime.now());
        
        mYear = mRepairDateTime.getYear();
        // mRepairDateTime month is 1~12 but calendar month is 0~11
        mMonth = mRepairDateTime.getMonth();
        mDay = mRepairDateTime.getDay();
        
        mHour = mRepairDateTime.getHour();
        mMinute = mRepairDateTime.getMinute();
        // Captured so setFromComponents can be given a second value; the pickers offer none.
        mSecond = mRepairDateTime.getSecond();
        
        mWorkPerformed = (ClearTextInputView) findViewById(R.id.work_performed);
        mWorkPerformed.setTextChangeWatcher(this);
        mRepairedBy = (ClearTextInputView) findViewById(R.id.repaired_by);
        mRepairedBy.setTextChangeWatcher(this);
        mRepairDate = (EditText) findViewById(R.id.repair_date);
        // Same display pattern as updateDateTime uses, so the initial text and later updates look
        // alike.
        mRepairDate.setText(mRepairDateTime.toString("yyyy-MM-dd HH:mm ap"));
        
        mDateBtn = (Button) findViewById(R.id.change_date);
        mTimeBtn = (Button) findViewById(R.id.change_time);
        
        mDateBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RepairDetailInputActivity.this.showDialog(DATE_DIALOG_ID);
                
            }
        });
        
        mTimeBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RepairDetailInputActivity.this.showDialog(TIME_DIALOG_ID);                
            }
        });
        
        mOkBtn = (Button) findViewById(R.id.btn_ok);
        // Evaluated once here so OK matches the fields' starting text before any edit fires the
        // watcher.
        mOkBtn.setEnabled(isOkBtnEnable());
        mOkBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent result = new Intent();
                result.putExtra(RepairDetailInputActivity.KEY_WORK_PERFORMED, mWorkPerformed.getText());
                result.putExtra(RepairDetailInputActivity.KEY_REPAIRED_BY, mRepairedBy.getText());
                // Converted back from local time and sent as a long; the receiver rebuilds a
                // DTDateTime from it, with -1 if the extra is missing.
                result.putExtra(RepairDetailInputActivity.KEY_REPAIR_DATE, DTUtils.fromLocal(mRepairDateTime).getTime());
                setResult(RESULT_OK, result);
                RepairDetailInputActivity.this.finish();
            }
        });
        
        mCancelBtn = (Button) findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // RESULT_FIRST_USER makes SelectRepairActivity close as well; back gives
                // RESULT_CANCELED, which it ignores for this request.
                close(Activity.RESULT_FIRST_USER);              
            }
        });  
        
    }
    
    /**
     * True only when both texts are non-null and at least INPUT_MIN_LENGTH long.
     */
    private boolean isOkBtnEnable()
    {
        boolean enable = false;
        String workPerformed = mWorkPerformed.getText();
        String repairedBy = mRepairedBy.getText();
        
        if(workPerformed != null && workPerformed.length() >= INPUT_MIN_LENGTH
                && repairedBy != null && repairedBy.length() >= INPUT_MIN_LENGTH)
        {
            enable = true;
        }
        
        return enable;
    }
    
    private void close(int result)
    {
        setResult(result);
        this.finish();       
    }
    
    private void updateDateTime()
    {
        // All six fields are used, so a date pick keeps the chosen time and a time pick keeps the
        // chosen date.
        mRepairDateTime.setFromComponents(mYear, mMonth, mDay, mHour, mMinute, mSecond);
        mRepairDate.setText(mRepairDateTime.toString("yyyy-MM-dd HH:mm ap"));
    }
}
