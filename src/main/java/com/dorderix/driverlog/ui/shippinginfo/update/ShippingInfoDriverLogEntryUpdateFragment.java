/*
 * Runs an Android form for editing the shipping details of a driver log entry: a date/time field,
 * a shipper-type spinner, text fields grouped into three sections, and a comment. Every user edit
 * is forwarded from a listener to the presenter, while the presenter-facing setters write values
 * back with mNotifyPresenter cleared so those writes are not reported again as edits. The
 * date/time is picked in two steps, a date dialog and then a time dialog, both bounded by limits
 * from the presenter, and only the confirmed time reaches the presenter. The spinner's type code
 * decides which input section is shown.
 */
package com.dorderix.driverlog.ui.shippinginfo.update;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.dorderix.driverlog.contract.ui.modify.IDisplayable;
import com.dorderix.driverlog.contract.ui.modify.ISavable;
import com.dorderix.driverlog.ui.R;
import com.dorderix.driverlog.ui.shippinginfo.update.presenter.ShippingInfoDriverLogEntryUpdatePresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.view.BaseFragment;
import com.pelrarel.ignition.application.view.CustomDatePickerDialog;
import com.pelrarel.ignition.application.view.CustomTimePickerDialog;
import com.pelrarel.ignition.application.view.EditTextWithOptionList;
import com.pelrarel.ignition.util.CommentInputMethod;

import java.util.ArrayList;
import java.util.List;

public class ShippingInfoDriverLogEntryUpdateFragment extends BaseFragment implements IDisplayable, ISavable, IShippingInfoDriverLogEntryUpdateContract.View, IPresenterFactory<IShippingInfoDriverLogEntryUpdateContract.Presenter> {
    /**
     * Bundle key for the primary-driver flag; newInstance writes it and onCreateView reads it back
     * with true as the fallback.
     */
    private static final String DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY = "DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY";

    private EditText mShipperInfoDateTimeEditText;
    private TextView mMinAndMaxDateTimeLimitMessageTextView;
    private Spinner mShipperInfoSpinner;
    private View mManifestInputSection;
    private EditText mManifestEditText;
    private View mShipperCommodityInputSection;
    private EditText mShipperEditText;
    private EditText mCommodityEditText;
    private View mLoadInfoInputSection;
    private EditText mLoadIdEditText;
    private EditText mBillOfLadingEditText;
    private EditTextWithOptionList mShippingInfoCommentEditText;

    /**
     * Working copy of the entry's date/time while the dialogs are open: the field click reloads it
     * from the presenter, onDateSet replaces the date part, and onTimeSet replaces the time part.
     */
    private DTDateTime mShipperInfoDateTime;
    /**
     * Backing list for the spinner, filled by initShipperInfo in the order manifest (1),
     * shipper/commodity (3), load ID (4); setShipperTypeSelection searches it to turn a type code
     * into a spinner position.
     */
    private List<ShipperInfo> mShipperInfos = new ArrayList<>();

    /**
     * Gate checked by every listener before it calls the presenter; each setter clears it around
     * its own setText or setSelection so a value the presenter pushes in is not reported back to
     * it as a user edit.
     */
    private boolean mNotifyPresenter;
    /**
     * Set from the arguments in onCreateView before the PresenterManager is built, and read by
     * create() when the presenter is constructed.
     */
    private boolean mIsPrimaryDriver;

    private IShippingInfoDriverLogEntryUpdateContract.Presenter mPresenter;

    /**
     * Create a new instance of the fragment.
     * @param isPrimaryDriver is primary driver.
     * @return a new instance of the fragment.
     */
    public static ShippingInfoDriverLogEntryUpdateFragment newInstance(boolean isPrimaryDriver) {

        ShippingInfoDriverLogEntryUpdateFragment fragment = new ShippingInfoDriverLogEntryUpdateFragment();

        // A newly constructed fragment normally has no arguments, so a new Bundle is made;
        // existing arguments are reused so other keys are kept.
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, isPrimaryDriver);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.driver_log_entry_editor_shipping_info_fragment, container, false);

        Bundle arguments = getArguments();
        // Both missing arguments and a missing key give true; only an explicit false marks the
        // fragment as not for the primary driver.
        mIsPrimaryDriver = (arguments == null) || arguments.getBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, true);

        // Initialize shipper info types.
        initShipperInfo();

        // Notify the presenter when editing input from the UI.
        mNotifyPresenter = true;

        /*********************************************************************************
         *
         * Shipper information date/time.
         *
         *********************************************************************************/

        mShipperInfoDateTimeEditText = (EditText) view.findViewById(R.id.driver_log_entry_shipper_info_datetime_edittext);
        mShipperInfoDateTimeEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reloads the presenter's current value on every click, so the dialogs start
                    // from the stored date/time and any earlier pick that was cancelled is
                    // dropped.
                    mShipperInfoDateTime = mPresenter.getShipperInfoLocalDateTime();
                    v.requestFocus();
                    showDateTimePickerDialog();
                }
            });

        // Show the notification for min/max date-time limits.
        mMinAndMaxDateTimeLimitMessageTextView = (TextView) view.findViewById(R.id.shipper_info_min_max_date_time_limit_edit_text);

        /*********************************************************************************
         *
         * Shipper type.
         *
         *********************************************************************************/

        // Select the shipper type to display all shipping info data.
        mShipperInfoSpinner = (Spinner) view.findViewById(R.id.driver_log_entry_shipper_info_spinner);
        // The adapter is built on mShipperInfos, so initShipperInfo must have filled it above;
        // each row's label comes from ShipperInfo.toString().
        ArrayAdapter<ShipperInfo> shipperInfoSpinnerAdapter = new ArrayAdapter<>(view.getContext(), R.layout.simple_spinner_item, mShipperInfos);
        shipperInfoSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mShipperInfoSpinner.setAdapter(shipperInfoSpinnerAdapter);
        mShipperInfoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    // Forwards the type code of the selected item, not its position, so the
                    // presenter never depends on the spinner order; the null check covers a
                    // selection that arrives before a presenter is set.
                    if (mNotifyPresenter && (mPresenter != null)) {
                        mPresenter.shipperTypeSelected(((ShipperInfo) parent.getSelectedItem()).getShipperType());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        /*********************************************************************************
         *
         * Manifest info
         *
         *********************************************************************************/

        mManifestInputSection = view.findViewById(R.id.manifest_input_section);

        // Manifest
        mManifestEditText = (EditText) view.findViewById(R.id.driver_log_editor_shipper_info_manifest_edit_text);
        mManifestEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int before, int after) {
                    //no-op
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //no-op
                }

                // Called after every change, so the presenter receives the whole current text on
                // each keystroke rather than only the final value.
                public void afterTextChanged(Editable s) {
                    if (mNotifyPresenter && (mPresenter != null)) {
                        mPresenter.manifestChanged(s.toString());
                    }
                }
            });

        ImageButton manifestClearSelectionButton = (ImageButton) view.findViewById(R.id.driver_log_editor_shipper_info_manifest_clear_button);
        manifestClearSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setText on a cleared field still fires the watcher above, so with the gate
                    // open the presenter receives an empty manifest.
                    mManifestEditText.setText("");
                }
            });

        /*********************************************************************************
         *
         * Shipper and commodity info
         *
         *********************************************************************************/

        mShipperCommodityInputSection = view.findViewById(R.id.shipper_commodity_input_section);

        // Shipper
        mShipperEditText = (EditText) view.findViewById(R.id.driver_log_editor_shipper_info_shipper_edit_text);
        mShipperEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int before, int after) {
                    //no-op
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //no-op
                }

                public void afterTextChanged(Editable s) {
                    if (mNotifyPresenter && (mPresenter != null)) {
                        // The shipper field reports through shippingInfoChanged, and
                        // setShippingInfo writes back into this same field.
                        mPresenter.shippingInfoChanged(s.toString());
                    }
                }
            });

        ImageButton shipperClearSelectionButton = (ImageButton) view.findViewById(R.id.driver_log_editor_shipper_info_shipper_clear_button);
        shipperClearSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with the other clear buttons, the empty text reaches the presenter
                    // through the field's watcher.
                    mShipperEditText.setText("");
                }
            });

        // Commodity
        mCommodityEditText = (EditText) view.findViewById(R.id.driver_log_editor_shipper_info_commodity_edit_text);
        mCommodityEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int before, int after) {
                    //no-op
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //no-op
                }

                public void afterTextChanged(Editable s) {
                    if (mNotifyPresenter && (mPresenter != null)) {
                        mPresenter.commodityChanged(s.toString());
                    }
                }
            });

        ImageButton commodityClearSelectionButton = (ImageButton) view.findViewById(R.id.driver_log_editor_shipper_info_commodity_clear_button);
        commodityClearSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing reports an empty commodity through the commodity watcher.
                    mCommodityEditText.setText("");
                }
            });

        /*********************************************************************************
         *
         * Load info
         *
         *********************************************************************************/

        mLoadInfoInputSection = view.findViewById(R.id.load_info_input_section);

        // Load identifier
        mLoadIdEditText = (EditText) view.findViewById(R.id.driver_log_editor_shipper_info_load_id_edit_text);
        mLoadIdEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int end, int count) {
                    //no-op
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //no-op
                }

                public void afterTextChanged(Editable s) {
                    if (mNotifyPresenter && (mPresenter != null)) {
                        mPresenter.loadIdChanged(s.toString());
                    }
                }
            });
        ImageButton loadIdClearSelectionButton = (ImageButton) view.findViewById(R.id.driver_log_editor_shipper_info_load_id_clear_button);
        loadIdClearSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing reports an empty load ID through the load ID watcher.
                    mLoadIdEditText.setText("");
                }
            });

        // Bill of lading
        mBillOfLadingEditText = (EditText) view.findViewById(R.id.driver_log_editor_shipper_info_bill_of_lading_edit_text);
        mBillOfLadingEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int end, int count) {
                    //no-op
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //no-op
                }

                public void afterTextChanged(Editable s) {
                    if (mNotifyPresenter && (mPresenter != null)) {
                        mPresenter.billOfLadingChanged(s.toString());
                    }
                }
            });

        ImageButton billOfLaddingClearSelectionButton = (ImageButton) view.findViewById(R.id.driver_log_editor_shipper_info_bill_of_lading_clear_button);
        billOfLaddingClearSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing reports an empty bill of lading through its watcher.
                    mBillOfLadingEditText.setText("");
                }
            });

        /*********************************************************************************
         *
         * Comment
         *
         *********************************************************************************/

        // Get comment input method
        mShippingInfoCommentEditText = (EditTextWithOptionList) view.findViewById(R.id.driver_log_editor_comment_edit_text);
        CommentInputMethod.configureLogEditCommentField(mShippingInfoCommentEditText);

        // Resize the option list dialog when the container app is installed.
        if (IgnitionGlobals.isSchneiderContainerAppInstalled()) {
            final FragmentActivity parentActivity = getActivity();

            if (parentActivity != null) {
                Display displayContext = parentActivity.getWindowManager().getDefaultDisplay();
                mShippingInfoCommentEditText.calculateDialogBoxSizeWhenContainerAppIsPresent(displayContext);
            }
        }

        // Attached after the comment field is configured, and gated like the other watchers so
        // setComment does not echo back.
        mShippingInfoCommentEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {
                //no-op
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //no-op
            }

            public void afterTextChanged(Editable s) {
                if (mNotifyPresenter && (mPresenter != null)) {
                    mPresenter.commentChanged(s.toString());
                }
            }
        });

        ImageButton commentClearSelectionButton = (ImageButton) view.findViewById(R.id.driver_log_editor_comment_clear_button);
        commentClearSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing reports an empty comment through the watcher above.
                mShippingInfoCommentEditText.setText("");
            }
        });

        // Built only after every view field is assigned and mIsPrimaryDriver is read, because
        // create() uses that flag and the setters below expect their views to exist.
        mPresenterManager = new PresenterManager<>(this, this, this);

        return view;
    }

    /*********************************************************************************
     *
     * IPresenterFactory implementation
     *
     *********************************************************************************/

    @Override
    public ShippingInfoDriverLogEntryUpdatePresenter create() {
        // Passes the flag read in onCreateView; the value taken is whatever mIsPrimaryDriver holds
        // when this runs.
        return new ShippingInfoDriverLogEntryUpdatePresenter(getContext(), mIsPrimaryDriver);
    }

    /*********************************************************************************
     *
     * UI methods
     *
     *********************************************************************************/

    @Override
    public void setShipperInfoDateTime(DTDateTime dateTime) {
        mNotifyPresenter = false;
        // The text is formatted by the presenter, so the display format is decided there, not in
        // the fragment.
        mShipperInfoDateTimeEditText.setText(mPresenter.getDateTimeDisplay(dateTime));
        mNotifyPresenter = true;
    }

    @Override
    public void setShipperTypeSelection(int shipperType) {
        mNotifyPresenter = false;

        // Linear search from type code to spinner position; for example type 3 matches index 1. A
        // code not in the list leaves -1, which is passed to setSelection as is.
        int shipperInfoIndex = -1;

        for (int i = 0; i < mShipperInfos.size(); i++) {
            if (mShipperInfos.get(i).getShipperType() == shipperType) {
                shipperInfoIndex = i;
                break;
            }
        }

        // Done with the gate cleared so the selection listener does not send the same type
        // straight back to the presenter.
        mShipperInfoSpinner.setSelection(shipperInfoIndex);

        mNotifyPresenter = true;
    }

    @Override
    public void setComment(String comment) {
        mNotifyPresenter = false;
        // Same pattern as the other setters: close the gate, write, reopen it, so the watcher does
        // not report a value the presenter already holds.
        mShippingInfoCommentEditText.setText(comment);
        mNotifyPresenter = true;
    }

    @Override
    public void setManifest(String manifest) {
        mNotifyPresenter = false;
        mManifestEditText.setText(manifest);
        mNotifyPresenter = true;
    }

    @Override
    public void setShippingInfo(String shippingInfo) {
        mNotifyPresenter = false;
        mShipperEditText.setText(shippingInfo);
        mNotifyPresenter = true;
    }

    @Override
    public void setCommodity(String commodity) {
        mNotifyPresenter = false;
        mCommodityEditText.setText(commodity);
        mNotifyPresenter = true;
    }

    @Override
    public void setLoadId(String loadId) {
        mNotifyPresenter = false;
        mLoadIdEditText.setText(loadId);
        mNotifyPresenter = true;
    }

    @Override
    public void setBillOfLading(String billOfLading) {
        mNotifyPresenter = false;
        mBillOfLadingEditText.setText(billOfLading);
        mNotifyPresenter = true;
    }

    @Override
    public void showCommodityError(String error) {
        // The error appears on the field itself; the presenter supplies the message text.
        mCommodityEditText.setError(error);
    }

    @Override
    public void showManifestError(String error) {
        mManifestEditText.setError(error);
    }

    @Override
    public void showShipperError(String error) {
        mShipperEditText.setError(error);
    }

    @Override
    public void showLoadIdError(String error) {
        mLoadIdEditText.setError(error);
    }

    @Override
    public void finishDisplay(int result) {
        // With no activity attached nothing happens, so no result is set and nothing is finished.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            fragmentActivity.setResult(result);
            fragmentActivity.finish();
        }
    }

    @Override
    public void showInputBasedOnShipperType(int shipperType) {
        // Exactly one section is visible for each code in mShipperInfos (1 manifest, 3 shipper and
        // commodity, 4 load info); any other code hides all three.
        mManifestInputSection.setVisibility((shipperType == 1) ? View.VISIBLE : View.GONE);
        mShipperCommodityInputSection.setVisibility((shipperType == 3) ? View.VISIBLE : View.GONE);
        mLoadInfoInputSection.setVisibility((shipperType == 4) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMinMaxDateTimeLimit(DTDateTime minDateTime, DTDateTime maxDateTime) {
        // Both limits are formatted by the presenter and passed to the string resource in the
        // order minimum, then maximum.
        mMinAndMaxDateTimeLimitMessageTextView.setText(
            getString(R.string.min_max_date_time_limit_message, mPresenter.getDateTimeDisplay(minDateTime), mPresenter.getDateTimeDisplay(maxDateTime)));
    }

    @Override
    public String getManifest() {
        // The getters read the live field text, not a cached copy, so they reflect edits even when
        // the gate was closed.
        return mManifestEditText.getText().toString();
    }

    @Override
    public String getShipper() {
        return mShipperEditText.getText().toString();
    }

    @Override
    public String getCommodity() {
        return mCommodityEditText.getText().toString();
    }

    @Override
    public void showCommentError(String error) {
        mShippingInfoCommentEditText.setError(error);
    }

    /*********************************************************************************
     *
     * Date/Time Picker dialogs
     *
     *********************************************************************************/

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // DatePicker months start at 0 and DTDateTime months at 1, so picking March gives
            // month 2 and is stored as 3; hour, minute and second are kept until a time is chosen.
            mShipperInfoDateTime = new DTDateTime(year, (month + 1), dayOfMonth, mShipperInfoDateTime.getHour(), mShipperInfoDateTime.getMinute(), mShipperInfoDateTime.getSecond());

            // The time dialog opens only after a date is confirmed, in 24-hour mode, starting from
            // the hour and minute of the working copy.
            CustomTimePickerDialog timeDialog = new CustomTimePickerDialog(getActivity(),
                    mTimeSetListener,
                    mShipperInfoDateTime.getHour(),
                    mShipperInfoDateTime.getMinute(),
                    true,
                    mShipperInfoDateTime.getYear(),
                    mShipperInfoDateTime.getMonth(),
                    mShipperInfoDateTime.getDay());
            // Time limits are asked for only now because they are computed from the chosen date;
            // only their hour and minute are applied to the dialog.
            DTDateTime minTimeLimit = mPresenter.getMinTimeLimit(mShipperInfoDateTime);
            timeDialog.setMinTime(minTimeLimit.getHour(), minTimeLimit.getMinute());

            DTDateTime maxTimeLimit = mPresenter.getMaxTimeLimit(mShipperInfoDateTime);
            timeDialog.setMaxTime(maxTimeLimit.getHour(), maxTimeLimit.getMinute());
            timeDialog.show();
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds are reset to 0. If the time dialog is cancelled, the working copy keeps the
            // new date but the presenter is not told, and the next field click reloads it.
            mShipperInfoDateTime = new DTDateTime(mShipperInfoDateTime.getYear(), mShipperInfoDateTime.getMonth(), mShipperInfoDateTime.getDay(), hourOfDay, minute, 0);

            // The only place a picked date/time is reported to the presenter.
            if (mNotifyPresenter && (mPresenter != null)) {
                mPresenter.shipperInfoDriverLogEntryDateTimeChanged(mShipperInfoDateTime);
            }
        }
    };

    private void showDateTimePickerDialog() {
        // The start day comes from the presenter's getDatePickerDay, not from the working copy,
        // while year and month come from the working copy.
        CustomDatePickerDialog dateDialog = new CustomDatePickerDialog(
                getActivity(),
                mDateSetListener,
                mShipperInfoDateTime.getYear(),
                (mShipperInfoDateTime.getMonth() - 1), // The DTDateTime month is 1 based and the DatePickerDialog wants 0 based.
                mPresenter.getDatePickerDay(),
                0,
                0);
        // Limits the selectable days to the presenter's minimum and maximum dates.
        dateDialog.getDatePicker().setMinDate(mPresenter.getMinDateLimit().getTime());
        dateDialog.getDatePicker().setMaxDate(mPresenter.getMaxDateLimit().getTime());
        dateDialog.show();
    }

    /*********************************************************************************
     *
     * IDisplayable methods
     *
     *********************************************************************************/

    @Override
    public int getDisplayResId() {
        // String resource the host uses as this editor's display text.
        return R.string.shipper_info_driver_log_entry_update_display_text;
    }

    /*********************************************************************************
     *
     * ISavable methods
     *
     *********************************************************************************/

    @Override
    public void validateAndSave() {
        // Saving is left entirely to the presenter, which must already be set.
        mPresenter.validateAndSave();
    }

    /*********************************************************************************
     *
     * IShippingInfoDriverLogEntryUpdateContract methods
     *
     *********************************************************************************/

    @Override
    public void setPresenter(IBasePresenter presenter) {
        // The presenter is assumed to implement the contract's Presenter type; no check is made
        // here.
        mPresenter = Objects.uncheckedCast(presenter);
    }

    /*********************************************************************************
     *
     * View name and display text methods
     *
     *********************************************************************************/

    private void initShipperInfo() {
        // Type codes 1, 3 and 4 must match those tested in showInputBasedOnShipperType, and the
        // order of these calls sets the spinner order.
        mShipperInfos.add(new ShipperInfo(1, getString(R.string.shipper_info_type_manifest)));
        mShipperInfos.add(new ShipperInfo(3, getString(R.string.shipper_info_type_shipper_commodity)));
        mShipperInfos.add(new ShipperInfo(4, getString(R.string.shipper_info_type_load_id)));
    }

    /*********************************************************************************
     *
     * Class names
     *
     *********************************************************************************/

    // ShipperInfo
    private static class ShipperInfo {
        /**
         * Code that is sent to the presenter and matched in setShipperTypeSelection.
         */
        private final int mShipperType;
        private final String mDisplayText;

        ShipperInfo(int shipperType, String displayText) {
            mShipperType = shipperType;
            mDisplayText = displayText;
        }

        @Override
        public String toString() {
            // ArrayAdapter displays each item's toString(), so this returns the label shown in the
            // spinner.
            return mDisplayText;
        }

        int getShipperType() {
            return mShipperType;
        }
    }
}
