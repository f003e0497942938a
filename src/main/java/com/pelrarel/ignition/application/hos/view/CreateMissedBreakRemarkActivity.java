package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.xrsmainlibs.R;

/**
 * This class is for create missed break remark LogEntry
 */
public class CreateMissedBreakRemarkActivity extends TitleBarActivity 
{
	public static final String BUNDLE_CURRENT_DRIVER = "BUNDLE_CURRENT_DRIVER";
    
    // Request code
    private static final int REQUEST_INPUT_MISSED_BREAK_REMARK = 1;
    
    private IDriverLog mDriverLog;
    private boolean isPrimaryDriver = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        checkIntentData();
    }
    
    /**
     * Check the intent's data
     */
    private void checkIntentData()
    {
        Bundle args = getIntent().getExtras();
        
        if (args != null)
        {
            isPrimaryDriver = args.getBoolean(BUNDLE_CURRENT_DRIVER, true);
        }
        mDriverLog = mDriverLogManager.getDriverLog(isPrimaryDriver);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // Back is ignored so the remark must be entered; the text input also disallows cancel and
        // its back key.
        return;
    }

    /**
     * Return result and set it and finish this activity
     * 
     * @param resultCode The result code returns
     */
    private void returnResult(int resultCode) 
    {
    	setResult(resultCode);
    	
    	finish();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        showsHortHaulMissedBreakRemark();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode)
        {
            case REQUEST_INPUT_MISSED_BREAK_REMARK:
            	if (resultCode == RESULT_OK)
            	{
            		String strMissedBreakRemark = data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput"); 
            		createShortHaulRemark(strMissedBreakRemark);
            	}
            	// The caller gets the text input's result code; a remark is created only on
            	// RESULT_OK.
            	returnResult(resultCode);
                break;
        }
    }
    
    /**
     * Show the edit box for input missed break remark from user
     */
    private void showsHortHaulMissedBreakRemark()
    {
        // Start text input activity
        TextInputConfig config = new TextInputConfig();
        
        config.setTitle(getString(R.string.hos_short_haul_title));
        config.setPrompt(getString(R.string.hos_short_haul_missed_break_remark));
        config.setAllowAllCharacters(true);
        config.setCancelAllowed(false);
        // Remarks are 2 to 100 characters, so at most the first three 27-character parts are ever
        // checked.
        config.setMinLength(2);
        config.setMaxLength(100);
        
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.configOptional", (Parcelable)null);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.titleHomeButtonAvailable", false);
        intent.putExtra("com.XATA.Ignition.App.TextInputActivity.backKey.available", false);
        startActivityForResult(intent, REQUEST_INPUT_MISSED_BREAK_REMARK);
    }
    
    /**
     * This method follows line and space rules
     * Insert a marker to the sentence when it needs a new line
     * 
     * @param strMissedBreakRemark
     */
    private void createShortHaulRemark(String strMissedBreakRemark)
    {
        // The remark is split into 27-character parts; each part without a space gets a "?" marker
        // after it.
        int iMax = 27;
        int iSentenceSize = strMissedBreakRemark.length();
        
        // Lengths of exactly 27, 54 or 81 match no branch and are left unmarked; with the 100
        // limit the last branch covers 82 to 100.
        if( iSentenceSize > iMax && ( iSentenceSize < 2 * iMax ) )
        {
            // get the first part of the sentence before insert the marker to it as the below logic
            // need to check this data whether it meets the requirement or not
            String strFirstPart = strMissedBreakRemark.substring(0, iMax);
            
            // Should insert the marker to the sentence when it needs a new line
            // if there is no space(" ") in the sentence
            if ( strFirstPart.indexOf(" ") == -1  )
            {
                StringBuilder firstPartBuilder = new StringBuilder();
                firstPartBuilder.append(strMissedBreakRemark.substring(0, iMax) + "?");
                firstPartBuilder.append(strMissedBreakRemark.substring(iMax));
                // Compares references, so this is always true and the built string is always used.
                if(firstPartBuilder.toString() != "")
                {
                    strMissedBreakRemark = firstPartBuilder.toString();
                }
            }
        }
        else if( iSentenceSize > 2 * iMax && ( iSentenceSize < iMax * 3 ) )
        {
            String strFirstPart = strMissedBreakRemark.substring(0, iMax);
            String strSecondPart = strMissedBreakRemark.substring(iMax, iMax * 2);
            
            StringBuilder stringBuilder = new StringBuilder();
            
            // Should insert the marker to the sentence when it needs a new line
            // if there is no space(" ") in the part
            if ( strFirstPart.indexOf(" ") == -1 && strSecondPart.indexOf(" ") == -1 )
            {
                stringBuilder.append(strFirstPart + "?");
                stringBuilder.append(strSecondPart + "?");
                stringBuilder.append(strMissedBreakRemark.substring(iMax * 2));
            }
            else if ( strFirstPart.indexOf(" ") == -1 && strSecondPart.indexOf(" ") != -1)
            {
                // Check for the First Part
                stringBuilder.append(strFirstPart + "?");
                stringBuilder.append(strMissedBreakRemark.substring(iMax));
            }
            else if ( strFirstPart.indexOf(" ") != -1 && strSecondPart.indexOf(" ") == -1)
            {
                // Check for the Second Part
                stringBuilder.append(strMissedBreakRemark.substring(0, iMax * 2) + "?");
                stringBuilder.append(strMissedBreakRemark.substring(iMax * 2));
            }
            else
            {
                stringBuilder.append(strMissedBreakRemark);
            }
            
            if(stringBuilder.toString() != "")
            {
                strMissedBreakRemark = stringBuilder.toString();
            }
        }
        else if ( iSentenceSize > iMax * 3 )
        {
            StringBuilder stringBuilder = new StringBuilder();
            
            // Should insert the marker to the sentence when it needs a new line
            // if there is no space(" ") in the part
            // Check for the First Part
            String strFirstPart = strMissedBreakRemark.substring(0, iMax);
            if ( strFirstPart.indexOf(" ") == -1 )
            {
                stringBuilder.append(strFirstPart + "?");
            }
            else
            {
                stringBuilder.append(strFirstPart);
            }
            
            // Check for the Second Part
            String strSecondPart = strMissedBreakRemark.substring(iMax, iMax * 2);
            if ( strSecondPart.indexOf(" ") == -1 )
            {
                stringBuilder.append(strSecondPart + "?");
            }
            else
            {
                stringBuilder.append(strSecondPart);
            }
            
            // Check for the Third Part
            String strThirdPart = strMissedBreakRemark.substring(iMax * 2, iMax * 3);
            if ( strThirdPart.indexOf(" ") == -1)
            {
                stringBuilder.append(strThirdPart + "?");
            }
            else
            {
                stringBuilder.append(strThirdPart);
            }
            stringBuilder.append(strMissedBreakRemark.substring(iMax * 3));
            
            if(stringBuilder.toString() != "")
            {
                strMissedBreakRemark = stringBuilder.toString();
            }
        }
        
        // remove the marker, if there is any
        strMissedBreakRemark = strMissedBreakRemark.replace("?", "");
        
        mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLog,
                                                             2,
                                                             strMissedBreakRemark);

    }
}
