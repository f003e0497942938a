/*
 * Shows a screen where the user edits a message's delivery options: whether a received
 * acknowledgement, a read acknowledgement and a reply are required, and the message priority. The
 * starting values arrive as intent extras under the key constants below, and init copies them into
 * the old fields and the controls. Each checkbox or spinner change reads the controls into the new
 * fields and enables Save only when they differ from the old ones. Save returns the new values
 * under the same keys with RESULT_OK, while Cancel finishes without setting a result.
 */
package com.dorderix.messaging.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.MessagePriority;
import com.pelrarel.ignition.application.view.TitleBarActivity;

public class MessagingMenuOptionActivity extends TitleBarActivity
{
    /**
     * These extra keys are used both by the caller's input intent and by this screen's result
     * intent; the using-require key is only written here, and is set to true on save.
     */
    public static final String MESSAGING_OPTIONS_USING_REQUIRE = "com.dorderix.messaging.view.using_require";
    public static final String MESSAGING_OPTIONS_REQUIRE_RECEIVED = "com.dorderix.messaging.view.received";
    public static final String MESSAGING_OPTIONS_REQUIRE_READ = "com.dorderix.messaging.view.read";
    public static final String MESSAGING_OPTIONS_REQUIRE_REPLY = "com.dorderix.messaging.view.reply";
    public static final String MESSAGING_OPTIONS_REQUIRE_PRIORITY = "com.dorderix.messaging.view.priority";
        
    /**
     * The old values are what the caller passed in, and the new values are re-read from the
     * controls on every change; comparing the two sets decides whether Save is enabled.
     */
    private boolean             mOldNeedReply;
    private boolean             mOldNeedAckRead;
    private boolean             mOldNeedAckRecived;
    private int                 mOldMessagePriority = MessagePriority.PRIORITY_LOW;
    private boolean             mNewNeedReply;
    private boolean             mNewNeedAckRead;
    private boolean             mNewNeedAckRecived;
    private int                 mNewMessagePriority = MessagePriority.PRIORITY_LOW;
    
    private CheckBox            mReceivedView;
    private CheckBox            mReadView;
    private CheckBox            mReplyView;
    private Spinner             mPriorityView;
    
    private Button          mSaveBtn;
    private Button          mCancelBtn;
       
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );        
        setContentView(R.layout.messaging_create_message_menu_options);
        
        String title = getString(R.string.messaging_create_message_menu_options);
        initTitleBar(true, title, null);
        
        init();
    }
        
    
    // init data structures and UI controls
    // - init controls with the values passed in the intent
    // - associate adapter to control
    // - associate click and change listeners to controls
    private void init()
    {
        mReceivedView = (CheckBox)findViewById(R.id.messaging_menu_option_require_received);
        mReadView = (CheckBox)findViewById(R.id.messaging_menu_option_require_read);
        mReplyView = (CheckBox)findViewById(R.id.messaging_menu_option_require_reply);
        mPriorityView = (Spinner)findViewById(R.id.messaging_menu_option_require_priority);
        
        Bundle extras = getIntent().getExtras();        
       
        mOldNeedAckRecived = extras.getBoolean(MessagingMenuOptionActivity.MESSAGING_OPTIONS_REQUIRE_RECEIVED, false);
        mOldNeedAckRead = extras.getBoolean(MessagingMenuOptionActivity.MESSAGING_OPTIONS_REQUIRE_READ, false);
        mOldNeedReply = extras.getBoolean(MessagingMenuOptionActivity.MESSAGING_OPTIONS_REQUIRE_REPLY, false);
        // getInt without a default returns 0 when the priority extra is missing; 0 matches no case
        // in the switch below, so the spinner shows medium.
        mOldMessagePriority = extras.getInt(MessagingMenuOptionActivity.MESSAGING_OPTIONS_REQUIRE_PRIORITY);
        
        
        // The checkboxes are set before their listener is attached at the end of init, so these
        // calls cannot run checkEnableSaveButton before mSaveBtn has been found.
        mReceivedView.setChecked(mOldNeedAckRecived);
        mReadView.setChecked(mOldNeedAckRead);
        mReplyView.setChecked(mOldNeedReply);
        
        ArrayAdapter<CharSequence> priorityAdapter = ArrayAdapter.createFromResource(
    		    this, R.array.messaging_priority, R.layout.simple_spinner_item);
		priorityAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mPriorityView.setAdapter(priorityAdapter);
		
		// priority 3 = high, 2 = medium, 1 = low
		switch(mOldMessagePriority)
		{
		// The spinner positions assume the priority array lists high, medium and low in that
		// order. getNewSettingValue maps the selection back by comparing its text with the
		// matching strings, so the array and those strings must agree.
		case MessagePriority.PRIORITY_HIGH:
			mPriorityView.setSelection(0);
			break;
		case MessagePriority.PRIORITY_MEDIUM:
			mPriorityView.setSelection(1);
			break;
		case MessagePriority.PRIORITY_LOW:
			mPriorityView.setSelection(2);
			break;
		default:
			mPriorityView.setSelection(1);
			break;				
		}//end switch
        
        mSaveBtn = (Button)findViewById(R.id.common_buttons_layout_btn_left);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                // Re-reads the controls so the result carries their current state even if no
                // change callback has updated the new fields.
                getNewSettingValue();
                
                Intent lReturnData = new Intent();
                lReturnData.putExtra(MessagingMenuOptionActivity.MESSAGING_OPTIONS_USING_REQUIRE, true);
                lReturnData.putExtra(MessagingMenuOptionActivity.MESSAGING_OPTIONS_REQUIRE_REPLY, mNewNeedReply);
                lReturnData.putExtra(MessagingMenuOptionActivity.MESSAGING_OPTIONS_REQUIRE_READ, mNewNeedAckRead);
                lReturnData.putExtra(MessagingMenuOptionActivity.MESSAGING_OPTIONS_REQUIRE_RECEIVED, mNewNeedAckRecived);
                lReturnData.putExtra(MessagingMenuOptionActivity.MESSAGING_OPTIONS_REQUIRE_PRIORITY, mNewMessagePriority);
                setResult(RESULT_OK, lReturnData);
                finish();
                
            }
        });
        // Save starts disabled because nothing has changed yet; checkEnableSaveButton turns it on.
        mSaveBtn.setEnabled(false);
        
        mCancelBtn = (Button)findViewById(R.id.common_buttons_layout_btn_right);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED, so the options
                // stay as they were.
                finish();
            }});
        
        
        // add on change event listener to controls
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                checkEnableSaveButton();
            }//end onCheckedChanged
        };//end OnCheckedChangeListener
        
        // One shared listener serves all three checkboxes, since any toggle needs the same full
        // comparison of all four values.
        mReceivedView.setOnCheckedChangeListener(listener);
        mReadView.setOnCheckedChangeListener(listener);
        mReplyView.setOnCheckedChangeListener(listener);
        
        mPriorityView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position,long arg3) {
                // Selecting a priority re-runs the comparison. For example, with an old priority
                // of medium, picking high makes the new priority high and enables Save; picking
                // medium again makes all four values match and disables it.
                checkEnableSaveButton();
            }

            // There is nothing to compare when the spinner has no selection, so this callback does
            // nothing.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
           
    }//end init
    
    /*
     * enable the save button only when a setting differs from the initial values
     */
    private void checkEnableSaveButton()
    {
        // Save stays disabled only when all four pairs match, so undoing every change disables it
        // again.
        getNewSettingValue();
        
        if(mNewNeedReply == mOldNeedReply
           && mNewNeedAckRead == mOldNeedAckRead
           && mNewNeedAckRecived == mOldNeedAckRecived
           && mNewMessagePriority == mOldMessagePriority)
        {
            mSaveBtn.setEnabled(false);
        }//end if       
        else
        {
            mSaveBtn.setEnabled(true);
        }//end else      
    }
    
    /*
     * get current view setting to local variable
     */
    private void getNewSettingValue() 
    {
        mNewNeedReply = mReplyView.isChecked();
        mNewNeedAckRead = mReadView.isChecked();
        mNewNeedAckRecived = mReceivedView.isChecked();
        
        // If the selected text matches none of the three strings, mNewMessagePriority keeps its
        // previous value, which starts as low.
        if(mPriorityView.getSelectedItem().toString().equals(getString(R.string.messaging_priority_high)))
        {
        	mNewMessagePriority = MessagePriority.PRIORITY_HIGH;
        }//end if
        else if(mPriorityView.getSelectedItem().toString().equals(getString(R.string.messaging_priority_medium)))
        {
        	mNewMessagePriority = MessagePriority.PRIORITY_MEDIUM;
        }//end else if
        else if(mPriorityView.getSelectedItem().toString().equals(getString(R.string.messaging_priority_low)))
        {
        	mNewMessagePriority = MessagePriority.PRIORITY_LOW;
        }//end else if
        
    }//end getNewSettingValue
    
}//end class MessagingMenuOptionActivity
