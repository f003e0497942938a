package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

/**
 * Diagnostic screen for testing the keyboard: every key pressed is listed with its code, and the
 * text typed in the field is listed when Run is pressed.
 */
public class KeyboardTestActivity extends BaseSettingsTitleBarActivity
{
    private ArrayAdapter<String> mOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic_test_screen);
        initTitleBar(true, getString(R.string.diagnostic_keyboard_test_title), null);

        mOutput = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView output = findViewById(R.id.diagnostic_test_output);
        output.setAdapter(mOutput);

        final EditText input = findViewById(R.id.diagnostic_test_input);
        input.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    showKey(keyCode, event);
                }
                return false;
            }
        });
        findViewById(R.id.diagnostic_test_run_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mOutput.insert("Text: " + input.getText(), 0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        showKey(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    private void showKey(int keyCode, KeyEvent event)
    {
        mOutput.insert(KeyEvent.keyCodeToString(keyCode) + " (" + keyCode + ") '" + (char) event.getUnicodeChar() + "'", 0);
    }
}
