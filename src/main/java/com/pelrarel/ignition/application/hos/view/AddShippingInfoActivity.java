package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.Shipping;
import com.pelrarel.ignition.application.hos.view.presenter.AddShippingInfoPresenter;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.xrsmainlibs.R;

/**
 * <pre>
 * Shipping related features:
 *    1. Manifest Number
 *    2. Route Number
 *    3. Shipper / Commodity
 * </pre>
 *
 */
public class AddShippingInfoActivity extends BaseHOSTitleBarActivity
        implements IAddShippingInfoContract.View, IPresenterFactory<IAddShippingInfoContract.Presenter> {

    /**
     * Intent extra: shipper type.
     */
    public static final String INTENT_EXTRA_TYPE = "shipper_type";

    /**
     * The type of the shipping information. See {@link Shipping#getType()}.
     */
    public static final int TYPE_MANIFEST = 1;
    public static final int TYPE_ROUTE_NUMBER = 2;
    public static final int TYPE_SHIPPER_COMMODITY = 3;

    /**
     * The intent extra name indicated whether it allow the activity to return to the HOS main screen.
     * It's controlled by the creation activity.
     *
     * The default value is true.
     */
    public static final String INTENT_ALLOW_EXIT = "com.xrs.application.addshipping.allow_exit";

    private static final int MAX_INPUT_LENGTH = 25;

    /**
     * The presenter is responsible to handle the user actions of this activity; And the
     * view callback to let the presenter know the user actions.
     */
    private IAddShippingInfoContract.Presenter mPresenter;

    /**
     * The layout to contain the dynamically included widgets according to the {@link #mType}.
     */
    private LinearLayout mContainer;

    /**
     * The current shipping information type.
     * TYPE_MANIFEST by default.
     */
    private int mType = TYPE_MANIFEST;

    /**
     * Allow to exit this current activity or not.
     * If true, it means this activity can return to the HOS main screen.
     */
    private boolean mAllowHome = true;

    /**
     * The view for input the shipping information.
     * It holds one or two input fields, depending on the shipping type:
     * manifest number, route number or shipper and commodity.
     */
    private ShipperCommodityInputView mInputView = null;

    /**
     * The OK button.
     */
    private Button mOkBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_shipping_info_layout);
        Intent intent = getIntent();
        mType = intent.getIntExtra(INTENT_EXTRA_TYPE, TYPE_MANIFEST);
        mAllowHome = intent.getBooleanExtra(INTENT_ALLOW_EXIT, true);

        initShippingInfoTitleBar(mType, mAllowHome);
        initialize();

        // Created after initialize() so the views exist before the presenter can call back into
        // them.
        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    /**
     * A native callback of the result returning from the launched activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The presenter handles both the pre-trip confirmation result and the inspection result;
        // it must be set by the presenter manager before any launched activity returns.
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public void setPresenter(IBasePresenter presenter) {
        mPresenter = Objects.uncheckedCast(presenter);
    }

    /**
     * A callback of the OK and Cancel button click event.
     *
     * @param view The OK or Cancel button.
     */
    public void onBtnClick(View view) {
        int vid = view.getId();
        if (vid == R.id.btn_ok) {
            if (mPresenter != null) {
                // mInputView is always built in onCreate, so only the presenter needs a null check
                // here.
                mPresenter.addShippingInfo(mInputView.getShipping());
            }
        } else if (vid == R.id.btn_cancel) {
            if (mPresenter != null) {
                mPresenter.cancel();
            }
            // Cancel always closes the screen, even when no presenter is attached, while OK leaves
            // closing to the presenter through finishDisplay().
            finish();
        }
    }

    @Override
    public void finishDisplay() {
        finish();
    }

    @Override
    public IAddShippingInfoContract.Presenter create() {
        return new AddShippingInfoPresenter();
    }

    @Override
    public void showPreTripDialog(int requestCode) {
        String message = getString(R.string.hos_shipping_info_check_pre_trip_not_complete);

        String title = getTitleBar(mType);
        String leftButtonText = getString(R.string.btn_yes);
        String rightButtonText = getString(R.string.btn_no);

        // check if a co-driver is logged in and set co-driver flag
        boolean isCoDriver = LoginApplication.getInstance().isCoLogin();

        // The dialog cannot be dismissed with back, so the presenter always receives a yes or no
        // answer under requestCode.
        startConfirmActivityCannotGoBack(mAllowHome, title, null, false, message,
                leftButtonText, rightButtonText, requestCode, isCoDriver);
    }

    @Override
    public void showInspectionScreen() {
        // Looks up the DVIR application by its id; the cast and call are skipped when it is not
        // registered, leaving the user on this screen.
        DvirApplication dvirApplication = (DvirApplication)(ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR));
        if (dvirApplication != null) {
            // The second value is passed through as the request code, so the inspection result
            // comes back through onActivityResult to the presenter.
            dvirApplication.startInspectionScreen(this, Integer.valueOf(ApplicationID.APP_ID_HOS));
        }
    }

    /**
     * Add the widgets according the type.
     * 1. In the Manifest Number case, only one input view (TextView and EditText) is added.
     * 2. In the Route Number case, only one input view (TextView and EditText) is added.
     * 3. In the shipper Commodity case, two input views are added. (TextView, EditText, TextView, EditText)
     */
    private void addView() {
        // Any type other than shipper/commodity or route number falls back to the manifest input,
        // matching the title chosen in getTitleBar.
        if (mType == TYPE_SHIPPER_COMMODITY) {
            // type SHIPPER_COMMODITY info, add two text views.
            mInputView = buildShipperCommodityInput(Shipping.buildShipperCommodity(Shipping.OPT.ADD, "", ""));
        } else if (mType == TYPE_ROUTE_NUMBER) {
            mInputView = buildRouteNumberInput(Shipping.buildRouteNumber(Shipping.OPT.ADD, ""));
        } else {
            // any other type falls back to the manifest number input.
            mInputView = buildManifestNumberInput(Shipping.buildManifestNumber(Shipping.OPT.ADD, ""));
        }
        // the initial state of the activity is keyboard hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // OK stays disabled until every field has text; the text listener enables it.
        mOkBtn.setEnabled(false);
    }

    /**
     * Add the TextView and EditText into the layout.
     *
     * @param shipping The original shipping could be empty or current active shipping.
     * @return The packaged {@link ShipperCommodityInputView}.
     */
    private ShipperCommodityInputView buildManifestNumberInput(Shipping shipping) {
        ClearTextInputView inputView = buildInputView(getString(R.string.hos_shipping_info_option_enter_manifest_no));
        // Single-field inputs show a Done key.
        inputView.getInputView().setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The route and manifest layouts pass no commodity input, so getCommodity() returns an
        // empty string for them.
        return new ShipperCommodityInputView(shipping, inputView, null);
    }

    /**
     * Add the TextView and EditText into the layout.
     *
     * @param shipping The original shipping could be empty or current active shipping.
     * @return The packaged {@link ShipperCommodityInputView}.
     */
    private ShipperCommodityInputView buildRouteNumberInput(Shipping shipping) {
        ClearTextInputView inputView = buildInputView(getString(R.string.hos_shipping_info_option_enter_route_number));
        inputView.getInputView().setImeOptions(EditorInfo.IME_ACTION_DONE);

        return new ShipperCommodityInputView(shipping, inputView, null);
    }

    /**
     * Add two TextView and two EditText into the layout.
     *
     * @param shipping The original shipping could be empty or current active shipping.
     * @return The packaged {@link ShipperCommodityInputView}.
     */
    private ShipperCommodityInputView buildShipperCommodityInput(Shipping shipping) {
        ClearTextInputView shipperInput = buildInputView(
                getString(R.string.hos_shipping_info_option_enter_shipper_prompt));
        // The shipper field shows Next to move focus to the commodity field, which shows Done.
        shipperInput.getInputView().setImeOptions(EditorInfo.IME_ACTION_NEXT);

        ClearTextInputView commodityInput = buildInputView(
                getString(R.string.hos_shipping_info_option_enter_commodity_prompt));
        commodityInput.getInputView().setImeOptions(EditorInfo.IME_ACTION_DONE);

        return new ShipperCommodityInputView(shipping, shipperInput, commodityInput);
    }

    /**
     * Add the defined prompt and {@link ITextChangedListener} callback.
     *
     * @param prompt The text prompt to be shown on the activity.
     * @return The {@link ClearTextInputView} added into the layout.
     */
    private ClearTextInputView buildInputView(String prompt) {
        TextView promptTextView = new TextView(this);
        promptTextView.setText(prompt);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Prompts after the first also get this margin, spacing the second prompt from the first
        // input.
        params.topMargin = 10;
        mContainer.addView(promptTextView, params);

        ClearTextInputView inputView = new ClearTextInputView(this, true);
        // Input is capped at 25 characters per field.
        inputView.setMaxLength(MAX_INPUT_LENGTH);
        inputView.setAllowCommonText(true);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContainer.addView(inputView, params);

        // Every field shares one listener, so any change re-checks all fields together.
        inputView.setTextChangedListener(mTextChangeListener);
        return inputView;
    }

    /**
     * The callback to check the input is suitable to enable the OK button.
     */
    private ITextChangedListener mTextChangeListener = new ITextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s) {
            boolean isShipperInfoValid = checkInput();

            // Runs on each keystroke; clearing any field disables OK again.
            mOkBtn.setEnabled(isShipperInfoValid);
        }
    };

    /**
     * @return True if all the input field is not empty.
     */
    private boolean checkInput() {
        return mInputView.isValid();
    }

    /**
     * Initialize the necessary view and members.
     */
    private void initialize() {
        mContainer = (LinearLayout) findViewById(R.id.container_add_shipping_info);
        mOkBtn = (Button) findViewById(R.id.btn_ok);
        addView();

        // Repeats the disable done in addView so OK starts disabled whichever path built the
        // input.
        mOkBtn.setEnabled(false);
        // show the menu icon on the title bar if the HOS main screen can be accessed.
        setIsMenuVisible(mAllowHome);
    }

    static class ShipperCommodityInputView {

        private final Shipping mShipping;
        private final int mType;
        private final ClearTextInputView mShipperInput;
        private final ClearTextInputView mCommodityInput;

        ShipperCommodityInputView(Shipping shipping, ClearTextInputView shipperInput, ClearTextInputView commodityInput) {
            mShipping = shipping;
            // The type comes from the Shipping object rather than the activity, so validation
            // follows the Shipping built in addView.
            mType = shipping.getType();
            mShipperInput = shipperInput;
            mCommodityInput = commodityInput;
        }

        /**
         * @return True if all the input field is not empty; otherwise, return false.
         */
        private boolean isValid() {
            // Only the shipper/commodity type has a second field; the other types store their
            // single value in the shipper input.
            if (mType == TYPE_SHIPPER_COMMODITY) {
                boolean isShipperEmpty = TextUtils.isEmpty(mShipperInput.getText());
                boolean isCommodityEmpty = TextUtils.isEmpty(mCommodityInput.getText());

                // Both fields must be non-empty; text that is only whitespace counts as non-empty.
                return !(isShipperEmpty || isCommodityEmpty);
            } else {
                boolean isEmpty = TextUtils.isEmpty(mShipperInput.getText());
                return !isEmpty;
            }
        }

        /**
         * Package the information into the shipping object.
         * @return The current shipping.
         */
        private Shipping getShipping() {
            // Changes the Shipping passed in the constructor in place and returns that same
            // object, so repeated OK clicks submit one instance.
            mShipping.setShipperInfo(getShipper());
            mShipping.setCommodity(getCommodity());

            return mShipping;
        }

        /**
         * @return The shipper information in the first input field.
         */
        private String getShipper() {
            // For manifest and route types this holds the single entered number.
            return (mShipperInput == null) ? "" : mShipperInput.getText();
        }

        /**
         * @return The commodity information in the second input field.
         */
        private String getCommodity() {
            return (mCommodityInput == null) ? "" : mCommodityInput.getText();
        }

    }

    /**
     * Initiate the title bar for the current shipping type.
     *
     * @param type The shipping type.
     * @param isExitAllowed True if the activity can exit by default.
     */
    private void initShippingInfoTitleBar(int type, boolean isExitAllowed) {
        String title = getTitleBar(type);
        initTitleBar(isExitAllowed, title, null);
    }

    /**
     * @param type The shipping type.
     * @return The title for current shipping type.
     */
    private String getTitleBar(int type) {
        String title;
        if (type == TYPE_MANIFEST) {
            title = getString(R.string.hos_shipping_info_option_enter_manifest_no_title);
        } else if (type == TYPE_ROUTE_NUMBER) {
            title = getString(R.string.hos_shipping_info_option_enter_route_number_title);
        } else {
            // Any type other than manifest or route number, including unknown values, gets the
            // shipper title.
            title = getString(R.string.hos_shipping_info_option_enter_shipper_title);
        }
        return title;
    }
}
