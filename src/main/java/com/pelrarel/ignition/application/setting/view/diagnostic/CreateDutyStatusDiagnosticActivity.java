package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.view.diagnostic.presenter.CreateDutyStatusDiagnosticPresenter;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.xrsmainlibs.R;

/**
 * Diagnostic screen that fills the primary or co-driver log with On/Off duty pairs on each of a
 * number of days before today, to test the logs with many entries.
 */
public class CreateDutyStatusDiagnosticActivity extends BaseSettingsTitleBarActivity
    implements ICreateDutyStatusDiagnosticContract.View, IPresenterFactory<ICreateDutyStatusDiagnosticContract.Presenter>
{
    private ICreateDutyStatusDiagnosticContract.Presenter mPresenter;
    private EditText mEntryPairsPerDayEditText;
    private EditText mDaysPriorEditText;
    private CheckBox mCoDriverCheckBox;
    private Button mCreateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic_create_duty_status);
        initTitleBar(true, getString(R.string.settings_diagnostic_create_duty_status_title), null);

        mEntryPairsPerDayEditText = findViewById(R.id.entry_pairs_per_day_edit_text);
        mDaysPriorEditText = findViewById(R.id.days_prior_edit_text);
        mCoDriverCheckBox = findViewById(R.id.co_driver_check_box);
        mCreateButton = findViewById(R.id.btn_create);
        mCreateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int pairsPerDay = parseCount(mEntryPairsPerDayEditText);
                int daysPrior = parseCount(mDaysPriorEditText);
                if (pairsPerDay < 1 || daysPrior < 1)
                {
                    showToast(getString(R.string.settings_diagnostic_invalid_value));
                    return;
                }
                long relaySerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
                mPresenter.createDutyStatusEntries(!mCoDriverCheckBox.isChecked(), pairsPerDay, daysPrior, relaySerialNumber);
            }
        });

        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    private static int parseCount(EditText editText)
    {
        try
        {
            return Integer.parseInt(editText.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    @Override
    public ICreateDutyStatusDiagnosticContract.Presenter create()
    {
        return new CreateDutyStatusDiagnosticPresenter(this);
    }

    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    public void enableCreateDutyStatusEntriesButton(boolean isEnabled)
    {
        mCreateButton.setEnabled(isEnabled);
    }

    @Override
    public void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
