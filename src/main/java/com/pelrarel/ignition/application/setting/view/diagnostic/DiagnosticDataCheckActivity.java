package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dorderix.utility.datacheck.DataCheck;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

/**
 * Diagnostic screen for the data check calculator: for the text entered it lists the checksum and
 * the data check value of each data check type.
 */
public class DiagnosticDataCheckActivity extends BaseSettingsTitleBarActivity
{
    private ArrayAdapter<String> mOutput;
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic_test_screen);
        initTitleBar(true, getString(R.string.diagnostic_data_check_title), null);

        mOutput = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView output = findViewById(R.id.diagnostic_test_output);
        output.setAdapter(mOutput);
        mInput = findViewById(R.id.diagnostic_test_input);

        findViewById(R.id.diagnostic_test_run_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calculate(mInput.getText().toString());
            }
        });
    }

    private void calculate(String data)
    {
        mOutput.clear();
        mOutput.add("Data: \"" + data + "\"");
        for (DataCheck.DataCheckType type : DataCheck.DataCheckType.values())
        {
            int checksum = DataCheck.getChecksum(data, type);
            int dataCheck = DataCheck.getDataCheck(checksum, type);
            mOutput.add(String.format(Locale.US, "%1$s: checksum %2$d (0x%2$X), data check %3$d (0x%3$X)", type, checksum, dataCheck));
        }
    }
}
