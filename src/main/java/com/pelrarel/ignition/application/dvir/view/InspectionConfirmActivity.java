/*
 * Runs the certify step of an inspection: it shows the certify text, type and condition that
 * InspectionConfirmViewModel publishes, and passes accept and cancel taps to that view model. When
 * the view model asks for HOS odometer input, an odometer field is shown, and its value is written
 * to DvirApplication before the accept is handled. A wait state with a title replaces the whole
 * layout with a wait screen and hides the menu, home and help buttons. A can-back flag from the
 * view model decides whether the back and menu keys work. The view model also opens follow-up
 * screens (multi-button confirm, text input, route id, shipping, trip routes, forms and alerts)
 * through the contract methods, and their results return through onActivityResult to result().
 */
package com.pelrarel.ignition.application.dvir.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.dvir.view.entity.InspectionConfirmScreenData;
import com.pelrarel.ignition.application.dvir.view.entity.InspectionConfirmWaitData;
import com.pelrarel.ignition.application.dvir.view.viewmodel.InspectionConfirmViewModel;
import com.pelrarel.ignition.application.hos.util.ShippingUtils;
import com.pelrarel.ignition.application.trip.view.EnterRouteIdActivity;
import com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity;
import com.pelrarel.ignition.application.view.CommonDialog;
import com.pelrarel.ignition.application.view.CommonFragmentDialog;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.ConfirmMultiButtonsActivity;
import com.pelrarel.ignition.application.view.DecimalNumberClearTextInputView;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

public class InspectionConfirmActivity extends BaseDvirTitleBarActivity implements IInspectionConfirmContract.View
{
    private final static String LOG_TAG = InspectionConfirmActivity.class.getSimpleName();
    /**
     * Fragment tag under which startAlertDialog shows its alert dialog.
     */
    private final static String DIALOG_TAG = "com.pelrarel.ignition.application.dvir.view.InspectionConfirmActivity.DIALOG_TAG";

    /**
     * Looked up in initialize; it receives the manual odometer value and says whether the unit is
     * a tractor.
     */
    private DvirApplication mDvirApplication;

    private TextView mCertifyText;
    private TextView mTypeView;
    private TextView mTypeValueView;
    private TextView mConditionView;
    private TextView mConditionValueView;
    private Button mAcceptButton;
    private CommonWaitView mWaitView = null;
    private InspectionConfirmViewModel mViewModel;
    /**
     * Starts true and follows the can-back live data; onBackPressed and onKeyDown both read it.
     */
    private boolean mCanBack = true;

    private LinearLayout mInputComponentLayout;
    private DecimalNumberClearTextInputView mInputLayoutOdometer;
    private TextView mTextOdometerValue;

    public InspectionConfirmActivity()
    {
        // The view model is InspectionConfirmViewModel, created in onCreate and registered with
        // initViewModel.
        mUseDefaultViewModel = false;
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dvir_inspection_confirm);
        initTitleBar(true, getString(R.string.dvir_driver_commit), null);
        mViewModel = new ViewModelProvider(this).get(InspectionConfirmViewModel.class);
        // Must come before initialize, which asks the view model whether to show the odometer
        // input and wires click listeners that call it.
        initViewModel(mViewModel, this);

        initialize();

        mViewModel.getInspectionConfirmScreenLiveData().observe(this, new Observer<InspectionConfirmScreenData>()
        {
            @Override
            public void onChanged(InspectionConfirmScreenData screenData)
            {
                // A null value leaves the texts already on screen.
                if (screenData != null)
                {
                    mCertifyText.setText(screenData.getCertifyText());
                    mTypeView.setText(screenData.getTypeText());
                    mTypeValueView.setText(screenData.getTypeValueText());
                    mConditionView.setText(screenData.getConditionText());
                    mConditionValueView.setText(screenData.getConditionValueText());
                }
            }
        });

        // update wait
        mViewModel.getInspectionConfirmWaitLiveData().observe(this, new Observer<InspectionConfirmWaitData>()
        {
            @Override
            public void onChanged(InspectionConfirmWaitData waitData)
            {
                // Only non-null wait data whose title has content switches to the wait screen;
                // null or an empty title leaves the confirm layout in place.
                if (waitData != null && StringUtils.hasContent(waitData.getTitle()))
                {
                    setIsMenuVisible(false);
                    hideHomeAndHelpButton();
                    // The confirm layout is replaced outright, so the title bar is set up again
                    // for the new content with the wait title.
                    setContentView(R.layout.common_wait);
                    initTitleBar(false, waitData.getTitle(), null);

                    // The wait view comes from the common_wait layout just set, so it can only be
                    // found after setContentView.
                    mWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
                    mWaitView.updateView(waitData.getMessage());
                }
            }
        });

        mViewModel.getCanBackLiveData().observe(this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean canBack)
            {
                // A null value keeps the last back setting.
                if (canBack != null)
                {
                    mCanBack = canBack;
                }
            }
        });
    }

    /**
     * Called when an activity launched exits
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from every screen launched here reach the view model, including the form screens
        // started with request code 13.
        mViewModel.result(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // While the view model forbids going back, the back press is dropped with no feedback.
        if (!mCanBack)
        {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key so the base class never sees it; while mCanBack is
        // false, both the back and menu keys are blocked.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && !mCanBack)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void processAlertDialogOneButton()
    {
        super.processAlertDialogOneButton();

        // The base class handles its one-button alert first, then the view model gets the same
        // alertButtonClick call that the fragment dialog in startAlertDialog makes.
        mViewModel.alertButtonClick();
    }

    /**
     * Init (called in onCreate)
     */
    private void initialize()
    {
        // Fetched by application id and cast to DvirApplication.
        mDvirApplication = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        mCertifyText = (TextView) findViewById(R.id.certify_text);
        mTypeView = (TextView) findViewById(R.id.type);
        mTypeValueView = (TextView) findViewById(R.id.type_value);
        mConditionView = (TextView) findViewById(R.id.condition);
        mConditionValueView = (TextView) findViewById(R.id.condition_value);

        mAcceptButton = (Button) findViewById(R.id.btn_accept);
        mAcceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked again at click time, because mInputLayoutOdometer is only assigned when
                // this returned true in initialize.
                if(mViewModel.shouldShowHosOdometerInput())
                {
                        // An empty field is stored as 0.0, and text such as "123.45" is stored as
                        // 123.45f. The value is written before acceptClick, so the view model can
                        // read it while handling the accept.
                        mDvirApplication.setManualOdometerValue(Float.parseFloat(TextUtils.isEmpty(mInputLayoutOdometer.getText()) ? "0.0" : mInputLayoutOdometer.getText()));
                }
                mViewModel.acceptClick();
            }
        });

        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mViewModel.cancelClick();
            }
        });

        // The odometer section is found and made visible only when the view model asks for it;
        // otherwise it keeps the visibility set in the layout.
        if (mViewModel.shouldShowHosOdometerInput())
        {
            mInputComponentLayout = (LinearLayout) findViewById(R.id.input_component_layout);
            mInputComponentLayout.setVisibility(View.VISIBLE);
            mInputLayoutOdometer = (DecimalNumberClearTextInputView) findViewById(R.id.input_layout_odometer);
            mInputLayoutOdometer.setMaxLengthWithDecimals(7, 2);

            mTextOdometerValue = (TextView) findViewById(R.id.text_odometer_value);

            // The label names the vehicle when DvirApplication reports a tractor, and the trailer
            // otherwise.
            mTextOdometerValue.setText(
                    getString(
                            R.string.dvir_inspection_transportation_odometer_value,
                            mDvirApplication.isTractor() ? getString(R.string.inspection_upper_case_vehicle) : getString(R.string.inspection_upper_case_trailer)));

        }
    }

    /*--------------------------------------------------------------------------------------*/
    /* implementation of IInspectionConfirmContract.View interface                          */
    /*--------------------------------------------------------------------------------------*/

    public void selectAcceptButton()
    {
        // Runs the same listener as a tap, so the odometer value is saved before acceptClick.
        mAcceptButton.callOnClick();
    }

    /**
     * Opens the multi-button confirm screen; requestId goes both into the extras and in as the
     * request code, so the result reaches result() under it.
     */
    public void startMultiButtonConfirmActivityCanNotBack(boolean isHBAvai, String title, Integer activityID,
                                                          String confirmMessage, String leftButton,
                                                          String centerButton, String rightButton,
                                                          int requestId)
    {
        Intent intent = new Intent(this, ConfirmMultiButtonsActivity.class);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.title", title);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.activityID", activityID);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.homeBtnAvai", isHBAvai);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.leftButton", leftButton);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.centerButton", centerButton);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.rightButton", rightButton);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.confirmMessage",
                        confirmMessage);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmMultiButtonsActivity.requestCode", requestId);

        startActivityForResult(intent, requestId);
    }

    public void showTextInputScreen(TextInputConfig config, TextInputConfig configOptional, int requestId)
    {
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.configOptional", configOptional);
        // Turns off the back key on the text input screen, so the driver must answer there.
        intent.putExtra("com.XATA.Ignition.App.TextInputActivity.backKey.available", false);
        startActivityForResult(intent, requestId);
    }

    public void startAlertDialog(String title, String alertMsg, CommonDialog.DialogType dialogType, int requestId)
    {
        // Logs the alert's request id.
        Logger.get().d(LOG_TAG,
                            String.format(Locale.US, "startAlertDialog(): 2: alertId=%1$d", requestId));

        // Only the dialog type, title and message are set; every other option is null.
        CommonFragmentDialog dialog = CommonFragmentDialog.newCommonFragmentDialog(
                null, dialogType, title, alertMsg, null, null, null, null, null);

        // Only the first click listener is set; pressing it tells the view model the alert was
        // acknowledged.
        dialog.setClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mViewModel.alertButtonClick();
            }
        }, null, null, null);
        // FragmentManager throws IllegalStateException when showing after the activity state is
        // saved; it is caught, so the dialog does not appear and alertButtonClick is not called.
        try
        {
            dialog.show(getSupportFragmentManager(), DIALOG_TAG);
        }
        catch (IllegalStateException e)
        {
            //no-op
        }
    }

    /**
     * show enter route id screen for dvir
     */
    public void showEnterRouteIdScreen(IInspectionConfirmContract.View view, int requestId)
    {
        Intent intent = new Intent(view.getContext(), EnterRouteIdActivity.class);
        // Opens the route id screen with back turned off and not as a start-trip screen.
        intent.putExtra("com.pelrarel.ignition.application.trip.view.CAN_BACK_INTENT_KEY", false);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity.IS_START_TRIP_ACTIVITY", false);
        startActivityForResult(intent, requestId);
    }

    /**
     * show shipping info screen for dvir
     */
    public void showShippingInfoScreen(IInspectionConfirmContract.View view, int requestId)
    {
        // ShippingUtils builds the shipping screen intent; both flags are passed as false.
        Intent intent = ShippingUtils.getShippingActivityIntent(view.getContext(), false, false);
        startActivityForResult(intent, requestId);
    }

    /**
     * show TripRetrieveRouteActivity
     */
    public void showTripRetrieveRouteScreen(IInspectionConfirmContract.View view, String vehicleId, String driverId, int requestId)
    {
        // Sends the vehicle and driver ids to the route retrieval screen, and its result returns
        // under requestId.
        Intent intent = new Intent(view.getContext(), TripRetrieveRoutesActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.INTENT_DATA_VEHICLE_ID", vehicleId);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.intent_data_driver_id", driverId);
        startActivityForResult(intent, requestId);
    }

    /**
     * show form/message reply activity
     */
    public void showFormMessageActivity(IFormTemplate formTemplate)
    {
        // The messaging service is resolved from the container. Both form methods use request code
        // 13, so their results reach result() under the same code.
        Intent intent = Container.getInstance().resolve(IMessaging.class)
                .getReplyOneFormIntent(InspectionConfirmActivity.this, formTemplate.getFormTemplateId());
        startActivityForResult(intent, 13);
    }

    /**
     * show form/message activity when form template can autosend
     */
    public void showFormMessageActivity(IFormTemplate formTemplate, String messageIdOfSourceForm)
    {
        // The form is opened as a trip related reply to the source form's message (not to an
        // activity), with no stop or trip.
        Intent intent = Container.getInstance().resolve(IMessaging.class)
                .getFormMessageEditIntent(InspectionConfirmActivity.this,
                                          "", // no activity id
                                          false, // not a reply to an activity
                                          null, // no activity detail
                                          formTemplate.getFormTemplateId(),
                                          true, // planned (only used for a reply form)
                                          messageIdOfSourceForm, // reply message id: the source form's message
                                          null, // no stop
                                          null, // no trip
                                          true); // trip related

        // Same request code 13 as the reply form above.
        startActivityForResult(intent, 13);
    }
}
