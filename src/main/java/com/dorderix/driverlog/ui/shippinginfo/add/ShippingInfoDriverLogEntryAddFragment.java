/*
 * Hosts the input screen for adding a shipping-info entry to a driver log and acts as the view
 * half of a presenter pair. Listeners on each text field, on the type spinner and on the date-time
 * pickers report edits to the presenter, and the presenter pushes values back through the setters.
 * The mNotifyPresenter flag is cleared around those pushes so they are not echoed back as user
 * edits. Picking a date-time takes two dialogs: a date dialog, then a time dialog whose bounds
 * depend on that date. Only the finished time is reported.
 */
package com.dorderix.driverlog.ui.shippinginfo.add;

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
import com.dorderix.driverlog.ui.shippinginfo.add.presenter.ShippingInfoDriverLogEntryAddPresenter;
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

/**
 * Fragment which contains the UI for adding new shipping information.
 */
public class ShippingInfoDriverLogEntryAddFragment extends BaseFragment
        implements IDisplayable, ISavable, IShippingInfoDriverLogEntryAddContract.View,
        IPresenterFactory<IShippingInfoDriverLogEntryAddContract.Presenter> {
    /** Key used to save if the driver is the primary driver in the arguments */
    private static final String DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY = "DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY";

    //UI
    /** The comment edit text for the shipping info */
    private EditTextWithOptionList mShippingInfoCommentEditText;
    /** The edit text containing the date and time of the shipper info */
    private EditText mShipperInfoDateTimeEditText;
    /** The UI displaying the minimum and maximum date and times you are allowed to pick from */
    private TextView mMinAndMaxDateTimeLimitMessageTextView;
    /** Spinner containing the shipper information type to input */
    private Spinner mShipperInfoSpinner;
    /** The section containing the manifest information */
    private View mManifestInputSection;
    /** The section containing the shipper and commodity information */
    private View mShipperCommodityInputSection;
    /** The section containing the load ID information */
    private View mLoadInfoInputSection;
    /** The edit text containing the manifest number */
    private EditText mManifestEditText;
    /** The edit text containing the shipper */
    private EditText mShipperEditText;
    /** The edit text containing the commodity */
    private EditText mCommodityEditText;
    /** The edit text containing the load ID */
    private EditText mLoadIdEditText;
    /** The edit text containing the bill of lading */
    private EditText mBillOfLadingEditText;

    // State
    /** The list of shipper info types the user may select from to add data */
    private List<ShipperInfo> mShipperInfos = new ArrayList<>();
    /** Whether or not the presenter should be notified of changes to the data */
    private boolean mNotifyPresenter;
    /** Whether or not the driver associated with this fragment is the primary driver or co-driver */
    private boolean mIsPrimaryDriver;
    /** The shipper info date time the user has selected */
    private DTDateTime mShipperInfoDateTime;

    /** The reference to the presenter for this UI */
    private IShippingInfoDriverLogEntryAddContract.Presenter mPresenter;

    /** Listener used to handle changes to the date picker dialog */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // Builds the new date from the picker but keeps the current hour, minute and second. It
        // then opens the time dialog straight away, so a date choice is confirmed only once a time
        // is set.
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months start at 0, while DTDateTime months start at 1, as this +1 and the
            // -1 in showDateTimePickerDialog show. For example, choosing March gives monthOfYear
            // 2, which is stored as month 3.
            mShipperInfoDateTime = new DTDateTime(year, monthOfYear + 1, dayOfMonth,
                    mShipperInfoDateTime.getHour(), mShipperInfoDateTime.getMinute(),
                    mShipperInfoDateTime.getSecond());

            // The time dialog opens on the existing hour and minute and is also given the chosen
            // year, month and day.
            CustomTimePickerDialog dialog = new CustomTimePickerDialog(getActivity(),
                    mTimeSetListener, mShipperInfoDateTime.getHour(),
                    mShipperInfoDateTime.getMinute(), true, mShipperInfoDateTime.getYear(),
                    mShipperInfoDateTime.getMonth(), mShipperInfoDateTime.getDay());

            // The presenter is asked for limits only after mShipperInfoDateTime holds the new
            // date. That way the hour and minute bounds belong to the day just chosen, not to the
            // previous one.
            DTDateTime minDateLimit =
                    mPresenter.getMinTimeLimit(mShipperInfoDateTime);
            dialog.setMinTime(minDateLimit.getHour(), minDateLimit.getMinute());

            DTDateTime maxDateLimit =
                    mPresenter.getMaxTimeLimit(mShipperInfoDateTime);
            dialog.setMaxTime(maxDateLimit.getHour(), maxDateLimit.getMinute());

            dialog.show();
        }
    };

    /** Listener used to handle changes to the time picker dialog */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Ends the two-step pick by joining the date from onDateSet with the chosen hour and
        // minute and setting the seconds to zero. For example, picking 14:30 on a value that had
        // 12 seconds gives 14:30:00.
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mShipperInfoDateTime = new DTDateTime(
                    mShipperInfoDateTime.getYear(),
                    mShipperInfoDateTime.getMonth(),
                    mShipperInfoDateTime.getDay(),
                    hourOfDay, minute, 0);

            // This is the only place a picked date-time reaches the presenter. If the time dialog
            // is dismissed instead, the date change stays local, and the next click on the field
            // loads the presenter's value over it.
            if (mNotifyPresenter && mPresenter != null) {
                mPresenter.shipperInfoDriverLogEntryDateTimeChanged(mShipperInfoDateTime);
            }
        }
    };

    /**
     * Creates a new instance of the shipper information add fragment.
     * @param isPrimaryDriver True if the changes are being made to the primary driver. False
     *                        if the changes are being made to the co-driver.
     * @return A new shipper information add fragment.
     */
    public static ShippingInfoDriverLogEntryAddFragment newInstance(boolean isPrimaryDriver) {
        // Stores the driver choice in the arguments bundle, so it is still there when the system
        // recreates the fragment. An existing bundle is reused; otherwise a new one is created.
        ShippingInfoDriverLogEntryAddFragment fragment = new ShippingInfoDriverLogEntryAddFragment();
        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, isPrimaryDriver);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.driver_log_entry_editor_shipping_info_fragment, container, false);
        Bundle bundle = getArguments();
        // A missing bundle and a missing key both count as the primary driver. The flag must be
        // read before the presenter manager is built at the end of this method, because create()
        // passes it to the presenter.
        mIsPrimaryDriver = bundle == null || bundle.getBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, true);

        // Fills mShipperInfos before the spinner adapter below wraps that same list, so the
        // adapter starts with the three types.
        initShipperInfo();

        // Listeners report from the start. Only the view setters below switch this flag off, and
        // each one turns it back on.
        mNotifyPresenter = true;
        mShipperInfoDateTimeEditText = (EditText) view.findViewById(R.id.driver_log_entry_shipper_info_datetime_edittext);
        mShipperInfoDateTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the presenter's current value first, so the dialogs open on it and any
                // unconfirmed date from an earlier dismissed pick is dropped.
                mShipperInfoDateTime = mPresenter.getShipperInfoLocalDateTime();
                view.requestFocus();
                showDateTimePickerDialog();
            }
        });

        mMinAndMaxDateTimeLimitMessageTextView = view.findViewById(R.id.shipper_info_min_max_date_time_limit_edit_text);

        mShipperInfoSpinner = (Spinner) view.findViewById(R.id.driver_log_entry_shipper_info_spinner);
        // The adapter shows each ShipperInfo through its toString, which returns the display text.
        ArrayAdapter<ShipperInfo> shipperInfoAdapter = new ArrayAdapter<ShipperInfo>(view.getContext(), 
                R.layout.simple_spinner_item, mShipperInfos);
        shipperInfoAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mShipperInfoSpinner.setAdapter(shipperInfoAdapter);
        mShipperInfoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (mNotifyPresenter && mPresenter != null) {
                    // Sends the numeric type of the chosen entry, not its position. With the list
                    // from initShipperInfo, positions 0, 1 and 2 map to types 1, 3 and 4.
                    mPresenter.shipperTypeSelected(((ShipperInfo)adapterView.getSelectedItem()).getShipperType());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mManifestInputSection = view.findViewById(R.id.manifest_input_section);
        mManifestEditText = (EditText)view.findViewById(R.id.driver_log_editor_shipper_info_manifest_edit_text);
        // Every text field here follows the same pattern. Only afterTextChanged forwards the whole
        // text, and the guard skips it while a setter is writing the field or while no presenter
        // is attached.
        mManifestEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mNotifyPresenter && mPresenter != null) {
                    mPresenter.manifestChanged(editable.toString());
                }
            }
        });

        ImageButton manifestClearButton = (ImageButton)view.findViewById(R.id.driver_log_editor_shipper_info_manifest_clear_button);

        manifestClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing goes through setText, so the field's watcher fires and the presenter
                // receives an empty string, just as for a typed edit.
                mManifestEditText.setText("");
            }
        });

        mShipperCommodityInputSection = view.findViewById(R.id.shipper_commodity_input_section);
        mShipperEditText = (EditText)view.findViewById(R.id.driver_log_editor_shipper_info_shipper_edit_text);
        mShipperEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mNotifyPresenter && mPresenter != null) {
                    mPresenter.shippingInfoChanged(editable.toString());
                }
            }
        });

        ImageButton shipperClearButton = (ImageButton)view.findViewById(R.id.driver_log_editor_shipper_info_shipper_clear_button);

        shipperClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShipperEditText.setText("");
            }
        });

        mCommodityEditText = (EditText)view.findViewById(R.id.driver_log_editor_shipper_info_commodity_edit_text);
        mCommodityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mNotifyPresenter && mPresenter != null) {
                    mPresenter.commodityChanged(editable.toString());
                }
            }
        });

        ImageButton commodityClearButton = (ImageButton)view.findViewById(R.id.driver_log_editor_shipper_info_commodity_clear_button);

        commodityClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCommodityEditText.setText("");
            }
        });

        // Third of the sections whose visibility showInputBasedOnShipperType switches, alongside
        // the manifest section and the shipper-commodity section.
        mLoadInfoInputSection = view.findViewById(R.id.load_info_input_section);
        mLoadIdEditText = (EditText)view.findViewById(R.id.driver_log_editor_shipper_info_load_id_edit_text);
        mLoadIdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mNotifyPresenter && mPresenter != null) {
                    mPresenter.loadIdChanged(editable.toString());
                }
            }
        });

        ImageButton loadIdClearButton = (ImageButton)view.findViewById(R.id.driver_log_editor_shipper_info_load_id_clear_button);

        loadIdClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLoadIdEditText.setText("");
            }
        });

        mBillOfLadingEditText = (EditText)view.findViewById(R.id.driver_log_editor_shipper_info_bill_of_lading_edit_text);
        mBillOfLadingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mNotifyPresenter && mPresenter != null) {
                    mPresenter.billOfLadingChanged(editable.toString());
                }
            }
        });

        ImageButton billOfLadingClearButton = (ImageButton)view.findViewById(R.id.driver_log_editor_shipper_info_bill_of_lading_clear_button);

        billOfLadingClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBillOfLadingEditText.setText("");
            }
        });

        mShippingInfoCommentEditText = view.findViewById(R.id.driver_log_editor_comment_edit_text);

        CommentInputMethod.configureLogEditCommentField(mShippingInfoCommentEditText);

        // When this platform check passes and the fragment is attached, the comment field works
        // out its dialog size from the activity's default display.
        if (IgnitionGlobals.isSchneiderContainerAppInstalled()) {
            final FragmentActivity activity = getActivity();

            if (activity != null) {
                // getDefaultDisplay is deprecated in newer Android versions, hence the
                // suppression.
                @SuppressWarnings ("deprecation")
                final Display display = activity.getWindowManager().getDefaultDisplay();
                mShippingInfoCommentEditText.calculateDialogBoxSizeWhenContainerAppIsPresent(display);
            }
        }

        mShippingInfoCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mNotifyPresenter && mPresenter != null) {
                    mPresenter.commentChanged(s.toString());
                }
            }
        });

        ImageButton addCommentClearButton = (ImageButton)view.findViewById(R.id.driver_log_editor_comment_clear_button);
        addCommentClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShippingInfoCommentEditText.setText("");
            }
        });

        // Built last, once every widget and the primary-driver flag exist. It is given this
        // fragment, which implements both the view contract and the presenter factory; the
        // presenter it produces is stored through setPresenter.
        mPresenterManager = new PresenterManager<>(this, this, this);

        return view;
    }

    @Override
    public IShippingInfoDriverLogEntryAddContract.Presenter create() {
        // Presenter factory. It relies on mIsPrimaryDriver having been read in onCreateView, so it
        // must not run before that.
        return new ShippingInfoDriverLogEntryAddPresenter(getContext(),
                mIsPrimaryDriver);
    }

    @Override
    public void setShipperInfoDateTime(DTDateTime dateTime) {
        mNotifyPresenter = false;
        mShipperInfoDateTimeEditText.setText(mPresenter.getDateTimeDisplay(dateTime));
        mNotifyPresenter = true;
    }

    @Override
    public void setShipperTypeSelection(int shipperType) {
        mNotifyPresenter = false;
        // Searches for the list position whose type matches: with the list from initShipperInfo,
        // type 3 gives index 1. If no entry matches, -1 goes to the spinner unchanged.
        int selection = -1;

        for (int index = 0; index < mShipperInfos.size(); index++) {
            if (mShipperInfos.get(index).getShipperType() == shipperType)
            {
                selection = index;
                break;
            }
        }

        mShipperInfoSpinner.setSelection(selection);

        mNotifyPresenter = true;
    }

    @Override
    public void setComment(String comment) {
        // Each setter uses the same pattern. The flag is cleared around setText because the
        // field's watcher fires during setText and would otherwise send the pushed value back to
        // the presenter as if it had been typed.
        mNotifyPresenter = false;
        mShippingInfoCommentEditText.setText(comment);
        mNotifyPresenter = true;
    }

    @Override
    public void setManifest(String manifestNumber) {
        mNotifyPresenter = false;
        mManifestEditText.setText(manifestNumber);
        mNotifyPresenter = true;
    }

    @Override
    public void setShippingInfo(String shipper) {
        mNotifyPresenter = false;
        mShipperEditText.setText(shipper);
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

    /**
     * Uses the EditText's built-in error indicator, so passing null clears it.
     */
    @Override
    public void showCommodityError(String error) {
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
    public void showBillOfLadingError(String error) {
        mBillOfLadingEditText.setError(error);
    }

    @Override
    public void finishDisplay(int resultCode) {
        // Does nothing when the fragment is detached, because there is then no activity to take
        // the result code.
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    /**
     * Types 1, 3 and 4 each show exactly one section and hide the other two. Any other value hides
     * all three.
     */
    @Override
    public void showInputBasedOnShipperType(int shipperType) {
        // 1 = manifest, 3 = shipper and commodity, 4 = load ID
        mManifestInputSection.setVisibility(shipperType == 1 ?
                View.VISIBLE : View.GONE);
        mShipperCommodityInputSection.setVisibility(shipperType == 3 ?
                View.VISIBLE : View.GONE);
        mLoadInfoInputSection.setVisibility(shipperType == 4 ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public void setMinMaxDateTimeLimit(DTDateTime minDateTime, DTDateTime maxDateTime) {
        // Both bounds are formatted by the presenter, the same formatter used for the date field,
        // and placed into a string resource with two placeholders.
        mMinAndMaxDateTimeLimitMessageTextView.setText(getString(R.string.min_max_date_time_limit_message, mPresenter.getDateTimeDisplay(minDateTime), mPresenter.getDateTimeDisplay(maxDateTime)));
    }

    @Override
    public String getManifest() {
        // Returns the field text as it is, without trimming; the shipper and commodity getters
        // below do the same.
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
    public void showCommentError(final String error) {
        mShippingInfoCommentEditText.setError(error);
    }

    /**
     * Used to show the date and time picker dialog.
     */
    private void showDateTimePickerDialog() {
        // Year and month come from the local value, with the month reduced by one for the picker's
        // zero-based months. The day comes from the presenter's getDatePickerDay instead.
        CustomDatePickerDialog dialog = new CustomDatePickerDialog(getActivity(),
                mDateSetListener,
                mShipperInfoDateTime.getYear(),
                mShipperInfoDateTime.getMonth() - 1,
                mPresenter.getDatePickerDay(), 0, 0);

        // DatePicker bounds are in epoch milliseconds, so the getTime() values are passed straight
        // through, and dates outside them cannot be chosen.
        dialog.getDatePicker().setMinDate(mPresenter.getMinDateLimit().getTime());
        dialog.getDatePicker().setMaxDate(mPresenter.getMaxDateLimit().getTime());

        dialog.show();
    }

    @Override
    public int getDisplayResId() {
        // The text resource this screen supplies through IDisplayable.
        return R.string.shipper_info_driver_log_entry_display_text;
    }

    @Override
    public void validateAndSave() {
        // Called through ISavable. All validation and saving is left to the presenter.
        mPresenter.validateAndSave();
    }

    @Override
    public void setPresenter(final IBasePresenter presenter) {
        // Cast without a type check, so the presenter passed in must implement this screen's
        // Presenter contract.
        mPresenter = Objects.uncheckedCast(presenter);
    }

    /**
     * Used to initialize shipper information types.
     */
    private void initShipperInfo() {
        // This order is the spinner's order. The types 1, 3 and 4 match the cases that
        // showInputBasedOnShipperType checks.
        mShipperInfos.add(new ShipperInfo(1,
                getString(R.string.shipper_info_type_manifest)));
        mShipperInfos.add(new ShipperInfo(3,
                getString(R.string.shipper_info_type_shipper_commodity)));
        mShipperInfos.add(new ShipperInfo(4,
                getString(R.string.shipper_info_type_load_id)));
    }

    /**
     * Class used to hold a list of shipper info types to be selected.
     */
    private static class ShipperInfo {
        /** The display text for the shipper information */
        private final String mDisplayText;
        /** The type of shipper information */
        private final int mShipperType;

        /**
         * Creates a new shipper information.
         * @param shipperType The type of shipper information.
         * @param displayText The display text for the shipper information.
         */
        ShipperInfo(int shipperType, String displayText) {
            // Pairs a numeric shipper type with the text the spinner shows for it. Both values are
            // fixed once the entry is built.
            mShipperType = shipperType;
            mDisplayText = displayText;
        }

        @Override
        public String toString() {
            // ArrayAdapter renders each item with toString, so this text is what the spinner
            // shows.
            return mDisplayText;
        }

        int getShipperType() {
            return mShipperType;
        }
    }
}
