/*
 * Screen for changing the current vehicle id. The activity implements the view contract, and
 * ModifyVehicleIdViewModel holds the new id, validates it and drives the flow. onCreate creates
 * the view model and hands it to initViewModel with this activity before initialize fills the
 * fields. Each edit is stored in the view model and re-validated to enable saving. Button clicks
 * and the confirm screen's result are forwarded to the view model, which calls back into
 * showModifyVehicleNameConfirmScreen, showModifyVehicleNameErrorScreen or goBackToHosOptions.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.pelrarel.ignition.application.hos.view.viewmodel.ModifyVehicleIdViewModel;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.xrsmainlibs.R;

/**
 * A view class for screen for user to Modify Current Vehicle Id.
 */

public class ModifyVehicleIdActivity extends BaseSettingsTitleBarActivity
        implements IModifyVehicleIdContract.View
{

    public static final int INVALID_ID_LENGTH = -1;
    /**
     * Applied to the input field as its length limit and counter; the minimum below appears here
     * only in the hint text.
     */
    private static final int VEHICLE_ID_MAX_LENGTH = 20;
    private static final int VEHICLE_ID_MIN_LENGTH = 3;
    private ModifyVehicleIdViewModel mViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_vehicle_id);
        initTitleBar(true, getString(R.string.hos_list_option_modify_vehicle_name), null);
        mViewModel = new ViewModelProvider(this).get(ModifyVehicleIdViewModel.class);
        initViewModel(mViewModel, this);
        initialize();
    }

    /**
     * Initialize the view elements.
     */
    private void initialize()
    {
        TextInputEditText currentVehicleId = (TextInputEditText) findViewById(R.id.current_vehicle_id);
        ClearTextInputView newVehicleId = (ClearTextInputView) findViewById(R.id.new_vehicle_id);
        final Button saveButton = (Button) findViewById(R.id.btn_save);
        TextView hint = (TextView) findViewById(R.id.hint);
        // The current id is shown read-only, and the new-id field starts pre-filled with the same
        // value.
        currentVehicleId.setText(mViewModel.getCurrentVehicleId());
        currentVehicleId.setEnabled(false);
        newVehicleId.setText(mViewModel.getCurrentVehicleId());
        newVehicleId.setMaxLength(VEHICLE_ID_MAX_LENGTH);
        // Only ASCII letters, digits, hyphen and underscore may be typed.
        newVehicleId.setAllowedCharacters("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_1234567890");
        newVehicleId.setCounterEnabled(true);
        newVehicleId.setTextChangedListener(new ITextChangedListener()
        {
            @Override
            public void onTextChanged(CharSequence s)
            {
                // Null text is passed on as an empty string, so the view model never receives
                // null.
                String vehicleId = (s != null) ? s.toString() : "";
                mViewModel.setNewVehicleId(vehicleId);
                // The listener is attached after the pre-fill, so the save button keeps its layout
                // state until the first edit; after that every change recomputes it.
                saveButton.setEnabled(mViewModel.validateNewVehicleId());
            }
        });
        hint.setText(getString(R.string.hos_modify_vehicle_id_hint, VEHICLE_ID_MIN_LENGTH));
    }

    @Override
    public void showModifyVehicleNameConfirmScreen()
    {
        // The extras are passed by their full key strings to ConfirmActivity, with "yes" as the
        // left button and "no" as the right.
        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title",
                getString(R.string.hos_confirm_modify_vehicle_id_title));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage",
                getString(R.string.hos_confirm_modify_vehicle_id_message));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton",
                getString(R.string.btn_yes));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton",
                getString(R.string.btn_no));
        // Request code 1 marks this confirmation; its outcome comes back through onActivityResult
        // to the view model.
        startActivityForResult(intent, 1);
    }

    @Override
    public void showModifyVehicleNameErrorScreen(int sendVehicleIdResultCode, int sendVehicleIdReturnCode)
    {
        String errorMessage;
        // Maps the send result code to a message: -2 is a network error, and each listed server
        // code has its own text. Any other code yields an empty message.
        switch (sendVehicleIdResultCode)
        {
            case -2:
                errorMessage = getString(R.string.hos_modify_vehicle_id_network_error);
                break;
            case 51:
                errorMessage = getString(R.string.hos_invalid_vehicle_id_error_message);
                break;
            case 37:
                errorMessage = getString(R.string.hos_invalid_company_vehicle_id_error_message);
                break;
            case 48:
            case 49:
                errorMessage = getString(R.string.hos_vehicle_id_not_exist_error_message);
                break;
            case 53:
                errorMessage = getString(R.string.hos_vehicle_id_different_organization_error_message);
                break;
            default:
                errorMessage = "";
        }
        // The error screen carries the send return code along with the OK button text.
        startConfirmActivityCannotGoBack(true, getString(R.string.hos_modify_vehicle_id_error_title),
                                         null, true,
                                         errorMessage, getString(R.string.btn_ok), null,
                                         sendVehicleIdReturnCode, false);

    }

    @Override
    public String getModifyVehicleIdWaitMessage()
    {
        return getString(R.string.hos_wait_modify_vehicle_id_message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request and result code is passed on, leaving the decision to the view model.
        mViewModel.result(requestCode, resultCode);
    }

    @Override
    public void goBackToHosOptions()
    {
        finish();
    }

    public void onButtonClick(View view)
    {
        // Passes true only for the save button; any other clicked view passes false.
        mViewModel.onButtonClick(view.getId() == R.id.btn_save);
    }
}
