package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.view.diagnostic.viewmodel.DataRecordingMemoryDiagnosticViewModel;
import com.pelrarel.xrsmainlibs.R;

/**
 * Diagnostic screen that edits the ELD data recording memory malfunction threshold (percent of
 * available memory) and its duration. The view model checks and saves both values.
 */
public class DataRecordingMemoryDiagnosticActivity extends BaseSettingsTitleBarActivity implements IDataRecordingMemoryDiagnosticActivityContract.View
{
    private DataRecordingMemoryDiagnosticViewModel mViewModel;
    private EditText mMemoryThresholdEditText;
    private EditText mMemoryDurationEditText;

    public DataRecordingMemoryDiagnosticActivity()
    {
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic_data_recording_memory);
        initTitleBar(true, getString(R.string.settings_diagnostic_data_recording_memory_title), null);

        mViewModel = new ViewModelProvider(this).get(DataRecordingMemoryDiagnosticViewModel.class);
        initViewModel(mViewModel, this);

        mMemoryThresholdEditText = findViewById(R.id.memory_threshold_edit_text);
        mMemoryDurationEditText = findViewById(R.id.memory_duration_edit_text);
        mMemoryThresholdEditText.addTextChangedListener(new TextChangedWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                mViewModel.setMemoryThresholdText(s);
            }
        });
        mMemoryDurationEditText.addTextChangedListener(new TextChangedWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                mViewModel.setMemoryDurationText(s);
            }
        });

        mViewModel.getMemoryThresholdErrorStatusLiveData().observe(this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean isError)
            {
                mMemoryThresholdEditText.setError(isError ? getString(R.string.settings_diagnostic_invalid_value) : null);
            }
        });
        mViewModel.getMemoryDurationErrorStatusLiveData().observe(this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean isError)
            {
                mMemoryDurationEditText.setError(isError ? getString(R.string.settings_diagnostic_invalid_value) : null);
            }
        });

        Button saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mViewModel.doSave();
            }
        });
        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mViewModel.doCancel();
            }
        });

        // The text fields keep their own state across recreation, so the stored values are read
        // only on the first start.
        if (savedInstanceState == null)
        {
            mViewModel.start();
        }
    }

    @Override
    public void setMemoryThreshold(int memoryThreshold)
    {
        mMemoryThresholdEditText.setText(String.valueOf(memoryThreshold));
    }

    @Override
    public void setMemoryDuration(int memoryDuration)
    {
        mMemoryDurationEditText.setText(String.valueOf(memoryDuration));
    }

    private abstract static class TextChangedWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }
}
