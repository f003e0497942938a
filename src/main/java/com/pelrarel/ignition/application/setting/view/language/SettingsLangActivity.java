/*
 * Lets the driver pick the interface language from a fixed list of English, Spanish and French,
 * with the driver's saved choice preselected, or the device locale when nothing is saved. The OK
 * button is enabled only while the checked row differs from the preselected one. Pressing OK
 * stores the chosen key in SettingsApplication and opens a confirmation screen. When that screen
 * returns RESULT_OK, onActivityResult reads the stored key back, closes all views, applies the
 * locale, saves it for the current driver and starts the settings application again.
 */
package com.pelrarel.ignition.application.setting.view.language;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.setting.model.DriverSettings;
import com.pelrarel.ignition.application.setting.model.OneItemInList;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.view.AppViewHandler;

import java.util.ArrayList;
import java.util.List;

public class SettingsLangActivity extends BaseSettingsTitleBarActivity
{
    private static final int REQUEST_CONFIRM_SCREEN = 1;
	/**
	 * language item list
	 */
	private List<OneItemInList> mItemList;
	/**
	 * Index of the language in effect when the screen opens. It stays 0 (English) when the saved
	 * key matches no list entry, so a saved "de" preselects the first row.
	 */
	private int mCurrentFlag = 0;
	/**
	 * language list view
	 */
	private ListView mLanguageList;
	
	private Button mButtonOk;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(com.pelrarel.xrsmainlibs.R.layout.common_list_with_buttons_layout);
        initTitleBar(true, getString(com.pelrarel.xrsmainlibs.R.string.settings_language_title_name), null);
        initialize();
    }

    @SuppressWarnings("unchecked")
	private void initialize() 
    {
    	/**
    	 * get last checked language 
    	 */
    	String savedSettingLang = new DriverSettings(LoginApplication.getInstance().getDriverId()).getLocalSetting();
    	
    	// A saved setting with no content means this driver has never chosen a language here.
    	if (!StringUtils.hasContent(savedSettingLang)) 
		{
    		/**
    		 * this case is fresh installed, phone(PAD) setting language not set yet, use the system language
    		 */
			savedSettingLang = IgnitionApp.getLocale();
		}
    	
    	/**
    	 * fill language item list
    	 */
        mItemList = new ArrayList<OneItemInList>();
        mItemList.add(new OneItemInList(
        		"en", StringUtils.notNullStr(getString(com.pelrarel.xrsmainlibs.R.string.settings_language_list_option_english))));
        mItemList.add(new OneItemInList(
        		"es", StringUtils.notNullStr(getString(com.pelrarel.xrsmainlibs.R.string.settings_language_list_option_espanor))));
        mItemList.add(new OneItemInList(
        		"fr", StringUtils.notNullStr(getString(com.pelrarel.xrsmainlibs.R.string.settings_language_list_option_francais))));
        
        // Keys are compared with case-sensitive equals, so a saved "es" sets mCurrentFlag to 1 and
        // the loop stops at the first match.
        for (int i = 0; i < mItemList.size(); i++)
		{
        	if (savedSettingLang.equals(mItemList.get(i).getKey()))
            {
            	mCurrentFlag = i;
            	break;
            }
		}
        
        mButtonOk = (Button) findViewById(com.pelrarel.xrsmainlibs.R.id.common_buttons_layout_btn_left);
        mButtonOk.setText(com.pelrarel.xrsmainlibs.R.string.btn_ok);
        
        /**
         * disable ok button default, when select other item in list, enable it
         */
        mButtonOk.setEnabled(false);
        
        /**
         * list data adapter, each item uses the single choice item layout
         */
        final ArrayAdapter listAdapter = new ArrayAdapter(this, com.pelrarel.xrsmainlibs.R.layout.common_list_item_single_choice,
        		android.R.id.text1, mItemList);
        
        mLanguageList = (ListView) findViewById(com.pelrarel.xrsmainlibs.R.id.msg_list);
        mLanguageList.setAdapter(listAdapter);
        mLanguageList.setItemsCanFocus(false);
        mLanguageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checking the preselected row up front means getCheckedItemPosition returns it even if
        // the user never taps the list.
        mLanguageList.setItemChecked(mCurrentFlag, true);
        mLanguageList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// Enabling first and then disabling on a match makes the button state depend only
            	// on whether the tapped row differs from the original one. Tapping away and then
            	// back disables it again.
            	mButtonOk.setEnabled(true);
            	
            	/**
            	 * current checked is same as last checked, disable ok button;
            	 */
            	if (mCurrentFlag == position)
				{
					mButtonOk.setEnabled(false);
				}
            }
        });
        
        mButtonOk.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	if (mLanguageList != null) 
            	{
                    int position = mLanguageList.getCheckedItemPosition();
                    
                    // The key is kept in SettingsApplication rather than here because
                    // onActivityResult reads it back after the confirmation screen closes.
                    SettingsApplication.setLastCheckedLanguage(mItemList.get(position).getKey());
                    
                    // The request code ties the confirmation result back to the
                    // REQUEST_CONFIRM_SCREEN case in onActivityResult.
                    startConfirmActivityCannotGoBack(true,
                            getString(com.pelrarel.xrsmainlibs.R.string.settings_language_title_option_confirm),
                            null,
                            false, 
                            getString(com.pelrarel.xrsmainlibs.R.string.settings_language_option_confirm_content),
                            getString(com.pelrarel.xrsmainlibs.R.string.btn_yes),
                            null,
                            REQUEST_CONFIRM_SCREEN);
                }
            }
        });
		final Button cancel = (Button) findViewById(com.pelrarel.xrsmainlibs.R.id.common_buttons_layout_btn_right);
		cancel.setText(com.pelrarel.xrsmainlibs.R.string.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
		{

		@Override
		public void onClick(View v)
			{
			// Cancel leaves without storing anything, so the language in effect is unchanged.
			finish();
			}
		});
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Only the confirmation request is handled. A result other than RESULT_OK leaves this
		// screen open with the choice stored but not applied.
		switch (requestCode) 
		{
			case REQUEST_CONFIRM_SCREEN:
				if (resultCode == RESULT_OK) 
				{
					// Apply the language through the settings application
					AppViewHandler.getInstance().finishAllViews();
					// The order matters: all open views are closed first, then the locale is
					// applied and saved under the current driver's id, and only then is the
					// settings application started again with this activity as context.
					SettingsApplication app =
						(SettingsApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_SETTINGS);
					app.setLangLocal(SettingsApplication.getLastCheckedLanguage());

					DriverSettings.saveDriverSetting(LoginApplication.getInstance().getDriverId(),
							SettingsApplication.getLastCheckedLanguage());

					app.onStart(this);
				}
				break;
		}
    }
}
