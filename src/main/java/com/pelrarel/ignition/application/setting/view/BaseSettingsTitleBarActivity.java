/*
 * Gives settings screens shared helpers that launch the common message, list, checked-list and
 * text-input screens, with their settings packed as intent extras. Most helpers use
 * startActivityForResult, so the caller's onActivityResult receives the chosen request code when
 * that screen closes. The one-argument showErrorMessage uses startActivity and returns no result.
 * The message helpers differ only in the button labels and icon they pass, and they all end in two
 * showMessage forms, one of which adds a second button.
 */
package com.pelrarel.ignition.application.setting.view;

import android.content.Intent;
import android.os.Bundle;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.view.CheckedListActivity;
import com.pelrarel.ignition.application.view.ListInfoActivity;
import com.pelrarel.ignition.application.view.MessageActivity;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.xrsmainlibs.R;

public class BaseSettingsTitleBarActivity extends TitleBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Retry is the main button and Cancel the added one, through the seven-argument form.
     */
    protected void showErrorMessageAndRetry(String title,  String content, int requestCode)
    {
        showMessage(title, content, R.string.btn_retry, R.string.btn_cancel, R.drawable.icon_error, requestCode, 0);
    } 
    
    /**
     * Delegates with a font size of 0.
     */
    protected void showMessage(String title, String content, int button, int image, int requestCode)
    {
        showMessage(title, content, button, image, requestCode, 0);
    }

    protected void showMessage(String title, String content, int button, int image, int requestCode, int fontSize)
    {
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("COMMON_MESSAGE_TITLE", title);
        intent.putExtra("COMMON_MESSAGE_CONTENT", content);
        intent.putExtra("COMMON_MESSAGE_BUTTON", button);
        intent.putExtra("COMMON_MESSAGE_IMAGE", image);
        intent.putExtra("COMMON_MESSAGE_FONTSIZE", fontSize);
        startActivityForResult(intent, requestCode);
    }
    
    /**
     * Same extras as the form above, plus COMMON_MESSAGE_ADD_BUTTON for a second button.
     */
    protected void showMessage(String title, String content, int button, int addButton, int image, int requestCode, int fontSize)
    {
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("COMMON_MESSAGE_TITLE", title);
        intent.putExtra("COMMON_MESSAGE_CONTENT", content);
        intent.putExtra("COMMON_MESSAGE_BUTTON", button);
        intent.putExtra("COMMON_MESSAGE_ADD_BUTTON", addButton);
        intent.putExtra("COMMON_MESSAGE_IMAGE", image);
        intent.putExtra("COMMON_MESSAGE_FONTSIZE", fontSize);
        startActivityForResult(intent, requestCode);
    }
    
    /**
     * Pairs Retry with OK under a success icon.
     */
    protected void showSuccessMessageAndRetry(String title,  String content, int requestCode)
    {
        showMessage(title, content, R.string.btn_retry, R.string.btn_ok, R.drawable.icon_success, requestCode, 0);
    }

    protected void showSuccessMessage(String title, String content, int requestCode)
    {
        showMessage(title, content, R.string.btn_back, R.drawable.icon_success, requestCode);
    }

    protected void showErrorMessage(String title, String content, int requestCode)
    {
        // Only this error helper runs the content through notNullStr; showErrorMessageAndBack
        // passes the content as given.
        showMessage(title, StringUtils.notNullStr(content), R.string.btn_back, R.drawable.icon_error, requestCode);
    }

    protected void showSuccessMessageAndBack(String title, String content, int requestCode)
    {
        showMessage(title, content, R.string.btn_back, R.drawable.icon_success, requestCode);
    }

    protected void showErrorMessageAndBack(String title, String content, int requestCode)
    {
        showMessage(title, content, R.string.btn_back, R.drawable.icon_error, requestCode);
    }

    protected void showListScreen(OptionListConfig config, int requestCode)
    {
        Intent intent = new Intent(this, ListInfoActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Uses a fixed error title and OK button and sets no font size extra. Since it starts with
     * startActivity, no result comes back to the caller.
     */
    protected void showErrorMessage(String message)
    {
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("COMMON_MESSAGE_TITLE", getString(R.string.msg_error_txt));
        intent.putExtra("COMMON_MESSAGE_CONTENT", message);
        intent.putExtra("COMMON_MESSAGE_BUTTON", R.string.btn_ok);
        intent.putExtra("COMMON_MESSAGE_IMAGE", R.drawable.icon_error);
        startActivity(intent);
    }
    
    protected void showCheckedListScreen(OptionListConfig config, int requestCode)
    {
        Intent intent = new Intent(this, CheckedListActivity.class);
        // This config key differs from the one showListScreen and buildTextInputScreen use.
        intent.putExtra("com.TPG.tpMobile.Common.Forms.config", config);
        startActivityForResult(intent, requestCode);
    }

    protected void buildTextInputScreen(TextInputConfig config, int requestCode)
    {
        // The single-config form sends null as the optional config.
        buildTextInputScreen(config, null, requestCode);
    }

    protected void buildTextInputScreen(TextInputConfig config, TextInputConfig optionalConfig, int requestCode)
    {    
        // Bluetooth is paused before the input screen opens.
        IgnitionGlobals.pauseBluetooth(1, 0);
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.configOptional", optionalConfig);
        startActivityForResult(intent, requestCode);
    }    


    public void exitSystem()
    {
        // Exit goes through the application manager rather than finishing only this activity.
        ApplicationManager.getInstance().exitApplication();
    }
}
