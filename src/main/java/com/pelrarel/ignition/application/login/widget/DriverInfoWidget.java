/*
 * Shows the logged-in driver's dashboard card: the driver name, the co-driver name with the
 * current hours-of-service rule, the carrier, the vehicle and trailers, shipping info and one
 * inspection or vehicle action line, along with the toolbar status icons and the notice badge.
 * paint() inflates the layout, binds views from both the widget and the hosting DashboardActivity
 * toolbar, wires click listeners, then calls repaint(). Each display*UI method sets the screen
 * mode, tints the background and enables or disables taps before calling repaint(). repaint()
 * refreshes the card data, the indicators and the notice count, and the cached mLast* fields skip
 * view writes when nothing changed. The inspection tap handler acts on mDvirWidgetOption, which
 * the last repaint chose, so taps follow what was last displayed; every other method needs paint()
 * to have run first.
 */
package com.pelrarel.ignition.application.login.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorderix.common.contract.application.IApplication;
import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.WidgetID;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.util.ShippingUtils;
import com.pelrarel.ignition.application.hos.worker.HOSPaperLogModeChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.Widget;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.ObcModule;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

/**
 * The widget registers under the login widget and application IDs, and its constructor casts the
 * context to DashboardActivity, so it can only be built inside that activity.
 */
public class DriverInfoWidget extends Widget {
    private static final String LOG_TAG = DriverInfoWidget.class.getSimpleName();
    /**
     * Row holding the vehicle and trailer names; it is visible only while the linked OBC reports
     * being associated to the driver.
     */
    private LinearLayout mVehicleLinearLayout;
    /**
     * The five status icons live in the activity's toolbar, not in this widget's layout, so they
     * are looked up through mDashboardActivity.
     */
    private ImageView mNetworkImg;
    private ImageView mEcmImg;
    private ImageView mBluetoothImg;
    private ImageView mGpsImg;
    private ImageView mDownloadImg;
    private TextView mCoDriverNameTextView;
    private TextView mDriverNameTextView;
    private TextView mShippingInfoTextView;
    private TextView mShippingDetailTextView;
    private TextView  mVehicleNameTextView;
    private TextView mTrailerListTextView;
    private TextView mNoticeTextView;
    private TextView mInspectionTextView;
    private ImageView mInspectionImgView;
    private ImageView mInspectionRightArrow;
    private LinearLayout mInspectionAssociationSectionLayout;
    private LinearLayout mShippingInfoSectionLayout;
    private LinearLayout mDriverCarrierInfoSectionLayout;
    private ImageView mCarrierImage;
    private ImageView mVehicleImage;
    private ImageView mShippingInfoImgView;
    private ImageView mDriverImage;
    private TextView mDriverCarrierInfoTextView;
    private ImageView mMenuImageView;
    /**
     * Toolbar icon that blinks while the session reports offline and is hidden again once it is
     * back online.
     */
    private ImageView mOfflineIcon;
    /**
     * Background of the widget's root layout, kept so each display mode can tint it with a
     * MULTIPLY colour filter.
     */
    private Drawable mBackgroundDrawable;
    /**
     * The divider and the event button are shown together, only when a vehicle is associated and
     * manual or panic events are enabled.
     */
    private View mTriggerEventDivider;
    private Button mTriggerCerEventButton;

    // Network ABB Status
    private int mLastNetworkStatus = 99999;
    /**
     * Last indicator state applied to each icon; starting at 99999 rather than -1, 0 or 1 makes
     * the first refresh recolour each icon unless SystemState returns that same number.
     */
    private int mLastBluetoothStatus = 99999;
    private int mLastEngineStatus = 99999;
    private int mLastGpsStatus = 99999;
    private int mLastDownloadStatus = 99999;

    /**
     * Action the inspection tap performs, chosen during repaint; it starts as OTHER, so a tap does
     * nothing in the DVIR branch until a repaint picks a real action.
     */
    private int mDvirWidgetOption = 5;

    private final static int DVIR_WIDGET_OPTION_NONE = 0;
    private final static int DVIR_WIDGET_OPTION_PRE_TRIP = 1;
    private final static int DVIR_WIDGET_OPTION_POST_TRIP = 2;
    private final static int DVIR_WIDGET_OPTION_CONNECT_VEHICLE = 3;
    private final static int DVIR_WIDGET_OPTION_DISASSOCIATE_VEHICLE = 4;
    private final static int DVIR_WIDGET_OPTION_OTHER = 5;

    /**
     * Cap for the toolbar notice badge; larger counts are shown as this number followed by a plus
     * sign.
     */
    private final static int NOTICE_MAX_MESSAGES_COUNT = 9;

    /**
     * Collaborators are resolved once in the constructor and reused on every repaint.
     */
    private final DashboardActivity mDashboardActivity;
    private final TripApplication mTripApplication;
    private final IMessaging mMessaging;
    private final Config mConfig;
    private final SettingModule mSettingModule;
    private final HOSModule mHOSModule;

    /**
     * Indicator tints: green for a state of 1, red for 0 and light gray for any other value.
     */
    private final int mStatusOkColor;
    private final int mStatusErrorColor;
    private final int mStatusUnknownColor;

    /**
     * Text and icon colour for the current screen mode, set in repaint only when the mode changes;
     * it is also the inspection icon colour once no inspection is pending.
     */
    private int mColorDashboardTextAndIcon;

    /**
     * -1 matches no SCREEN_MODE value, so the first repaint always picks a colour and recolours
     * the texts and icons.
     */
    private int mLastScreenMode = -1;
    private int mScreenMode = SCREEN_MODE_NORMAL;

    /**
     * Modes set by the display*UI methods; each one maps to its own text colour in repaint.
     */
    private final static int SCREEN_MODE_NORMAL = 0;
    private final static int SCREEN_MODE_IN_MOTION = 1;
    private final static int SCREEN_MODE_DISCONNECTED = 2;
    private final static int SCREEN_MODE_VIOLATION = 3;

    // cache data
    private String mLastDriverName;
    /**
     * Cache of values last written to views, seeded empty or false in the constructor, so a view
     * is only rewritten when its source value changes.
     */
    private String mLastVehicleName;
    private String mLastTrailerNameList;
    private boolean mLastIsVehicleAssociatedToDriver;
    private String mLastInspectionText;

    /**
     * Colours are resolved once here; the cast means passing any Context other than a
     * DashboardActivity throws ClassCastException.
     */
    public DriverInfoWidget(Context context) {
        super(context);
        mDashboardActivity = (DashboardActivity)context;
        mTripApplication = TripApplication.getInstance();
        mMessaging = Container.getInstance().resolve(IMessaging.class);
        mConfig = Config.getInstance();
        mSettingModule = mConfig.getSettingModule();
        mHOSModule = mConfig.getHosModule();
        mStatusOkColor = ContextCompat.getColor(getContext(), R.color.omni_green);
        mStatusErrorColor = Color.RED;
        mStatusUnknownColor = ContextCompat.getColor(getContext(), R.color.light_gray);

        mLastDriverName = "";
        mLastVehicleName = "";
        mLastTrailerNameList = "";
        mLastIsVehicleAssociatedToDriver = false;
        mLastInspectionText = "";

        setWidgetID(WidgetID.WIDGET_ID_LOGIN);
        setApplicationID(ApplicationID.APP_ID_LOGIN);
    }

    /**
     * The null check lets this be called before paint() has bound the carrier section; GONE also
     * removes the section's space from the layout.
     */
    public void updateCarrierWidgetVisibility(boolean isVisible){
        if (mDriverCarrierInfoSectionLayout != null) {
            mDriverCarrierInfoSectionLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * No single click listener is offered for the whole widget; the sections carry their own
     * listeners.
     */
    @Override public View.OnClickListener getWidgetClickListener()
    {
        return null;
    }

    /**
     * Routes one external listener to the inspection, shipping and carrier sections, replacing
     * their own handlers until restoreWidgetOnClickListener runs. The menu icon is left untouched,
     * and the views must already be bound by paint().
     */
    @Override
    public void setWidgetOnClickListener(View.OnClickListener listener) {
        super.setWidgetOnClickListener(listener);
        mInspectionImgView.setOnClickListener(listener);
        mInspectionTextView.setOnClickListener(listener);
        mInspectionAssociationSectionLayout.setOnClickListener(listener);
        mShippingInfoImgView.setOnClickListener(listener);
        mShippingInfoTextView.setOnClickListener(listener);
        mShippingInfoSectionLayout.setOnClickListener(listener);
        mDriverCarrierInfoSectionLayout.setOnClickListener(listener);
        mShippingDetailTextView.setOnClickListener(listener);
    }

    /**
     * Puts back each section's own handler after setWidgetOnClickListener, and also rebinds the
     * menu icon to open the drawer.
     */
    @Override
    public void restoreWidgetOnClickListener() {
        super.restoreWidgetOnClickListener();
        mMenuImageView.setOnClickListener(mMenuImgClickedListener);
        mInspectionImgView.setOnClickListener(mInspectionImgClickedListener);
        mInspectionTextView.setOnClickListener(mInspectionImgClickedListener);
        mInspectionAssociationSectionLayout.setOnClickListener(mInspectionImgClickedListener);
        mShippingInfoImgView.setOnClickListener(mShippingInfoClickedListener);
        mShippingInfoTextView.setOnClickListener(mShippingInfoClickedListener);
        mShippingInfoSectionLayout.setOnClickListener(mShippingInfoClickedListener);
        mDriverCarrierInfoSectionLayout.setOnClickListener(mDriverCarrierInfoClickedListener);
        mShippingDetailTextView.setOnClickListener(mShippingInfoClickedListener);
    }

    @Override
    public void paint() {
        // The layout is inflated with this widget as its parent, so every findViewById on this
        // below searches that inflated tree.
        LayoutInflater.from(getContext()).inflate(R.layout.driver_info_widget, this);

        // Show the toolbar status layout with the menu
        RelativeLayout toolbarStatusLayout = (RelativeLayout) (mDashboardActivity.findViewById(R.id.toolbar_status_layout));
        // The toolbar belongs to the activity; the widget makes it visible because the status
        // icons and the menu it binds below sit there.
        toolbarStatusLayout.setVisibility(View.VISIBLE);

        LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.driver_info_widget_layout);
        mBackgroundDrawable = mainLinearLayout.getBackground();

        mInspectionAssociationSectionLayout = (LinearLayout) findViewById(R.id.driver_info_widget_inspection_layout);
        // The inspection row is at least one widget image plus padding above and below, for
        // example 48 + 2 × 8 = 64 px when the image is 48 px and the padding is 8 px.
        float inspectionSectionMinHeight = getResources().getDimension(R.dimen.WIDGET_IMAGE_HEIGHT) +
                (getResources().getDimension(R.dimen.DRIVER_INFO_IMAGE_PADDING) * 2);
        mInspectionAssociationSectionLayout.setMinimumHeight((int)inspectionSectionMinHeight);
        mShippingInfoSectionLayout = (LinearLayout) findViewById(R.id.driver_info_widget_shipping_info_layout);
        mDriverCarrierInfoSectionLayout = (LinearLayout) findViewById(R.id.driver_info_widget_carrier_info_layout);
        // The shipping and carrier sections add one more padding pair on top, so with the same
        // sizes their minimum is 64 + 16 = 80 px.
        float minHeight = inspectionSectionMinHeight +
                (getResources().getDimension(R.dimen.DRIVER_INFO_IMAGE_PADDING) * 2);
        mShippingInfoSectionLayout.setMinimumHeight((int)minHeight);
        mDriverCarrierInfoSectionLayout.setMinimumHeight((int)minHeight);

        // Only ever switched to visible here, so with the setting off the section keeps the
        // visibility declared in the layout.
        if (this.mSettingModule.isDisplayShippingInfoEnabled()) {
            mShippingInfoSectionLayout.setVisibility(View.VISIBLE);
        }

        updateCarrierWidgetVisibility(this.mHOSModule.isCarrierChangeEnabled());

        // Menu, notice badge and status icons are searched in the activity, not the widget,
        // because they belong to its toolbar.
        mMenuImageView = mDashboardActivity.findViewById(R.id.toolbar_status_menu);
        mNoticeTextView = mDashboardActivity.findViewById(R.id.toolbar_notice);
        mNetworkImg = mDashboardActivity.findViewById(R.id.toolbar_status_network);
        mBluetoothImg = mDashboardActivity.findViewById(R.id.toolbar_status_bluetooth);
        mGpsImg = mDashboardActivity.findViewById(R.id.toolbar_status_gps);
        mEcmImg = mDashboardActivity.findViewById(R.id.toolbar_status_ecm);
        mDownloadImg = mDashboardActivity.findViewById(R.id.toolbar_status_download);

        mDriverNameTextView = (TextView) findViewById(R.id.driver_info_widget_driver_name);
        mCoDriverNameTextView = (TextView) findViewById(R.id.driver_info_widget_codriver_name);
        mVehicleNameTextView = (TextView) findViewById(R.id.driver_info_widget_vehicle_text);
        mTrailerListTextView = (TextView) findViewById(R.id.driver_info_widget_trailer_text);
        mVehicleLinearLayout = (LinearLayout) findViewById(R.id.driver_info_widget_vehicle_layout);

        mDriverImage = (ImageView) findViewById(R.id.driver_info_widget_driver_imageview);
        mVehicleImage = (ImageView) findViewById(R.id.driver_info_widget_vehicle_imageview);
        mDriverCarrierInfoTextView = (TextView) findViewById(R.id.driver_carrier_info_text);
        mCarrierImage = (ImageView) findViewById(R.id.driver_info_widget_carrier_imageview);

        mInspectionImgView = (ImageView) findViewById(R.id.driver_info_widget_inspection_not_done);
        mInspectionTextView = (TextView) findViewById(R.id.driver_info_widget_inspection_inspection_required);
        mInspectionRightArrow = (ImageView) findViewById(R.id.driver_info_widget_black_single_arrow_right);
        mShippingInfoImgView = (ImageView) findViewById(R.id.driver_info_widget_enter_shipping_info);
        mShippingInfoTextView = (TextView) findViewById(R.id.driver_info_widget_shipping_info);
        mShippingDetailTextView = (TextView) findViewById(R.id.driver_info_widget_shipping_info_details);
        mOfflineIcon = (ImageView) mDashboardActivity.findViewById(R.id.toolbar_status_offline_icon);

        // The same three handlers are restored by restoreWidgetOnClickListener and the display
        // methods, so a change to the mapping has to be repeated there.
        mMenuImageView.setOnClickListener(mMenuImgClickedListener);
        mInspectionImgView.setOnClickListener(mInspectionImgClickedListener);
        mInspectionTextView.setOnClickListener(mInspectionImgClickedListener);
        mInspectionAssociationSectionLayout.setOnClickListener(mInspectionImgClickedListener);
        mShippingInfoImgView.setOnClickListener(mShippingInfoClickedListener);
        mShippingInfoTextView.setOnClickListener(mShippingInfoClickedListener);
        mShippingInfoSectionLayout.setOnClickListener(mShippingInfoClickedListener);
        mDriverCarrierInfoSectionLayout.setOnClickListener(mDriverCarrierInfoClickedListener);
        mShippingDetailTextView.setOnClickListener(mShippingInfoClickedListener);
        mTriggerEventDivider = findViewById(R.id.driver_info_widget_trigger_event_divider);
        mTriggerCerEventButton = (Button) findViewById(R.id.driver_info_widget_trigger_cer_event);

        // The inspection image appears only when the DVIR application is available and the
        // external integration flag is off; the display methods check the same condition before
        // showing it again.
        if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR) && !IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
            mInspectionImgView.setVisibility(View.VISIBLE);
        }else{
            mInspectionImgView.setVisibility(View.GONE);
        }
        mInspectionTextView.setVisibility(View.VISIBLE);

        // driver trigger debug icon
        ImageView imgDriverTrigger = (ImageView) mDashboardActivity.findViewById(R.id.toolbar_status_network_debug);
        if (imgDriverTrigger!=null) {
            if (HiddenDiagnosticsActivity.mDriverTriggerOn) {
                imgDriverTrigger.setVisibility(View.VISIBLE);
            } else {
                imgDriverTrigger.setVisibility(View.GONE);
            }
            imgDriverTrigger.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (HiddenDiagnosticsActivity.mDriverTriggerOn)
                    {
                        HiddenDiagnosticsActivity.publishDriverTrigger();
                    }
                }
            });
        }

        // On ABB-capable devices the Bluetooth icon is hidden, although refreshIndicators still
        // tints it.
        if(DeviceUtils.isDeviceIvgAbbCapable())
        {
            mBluetoothImg.setVisibility(GONE);
        }

        // Wires the status icons into the diagnostics key sequence handled by checkDebugKey.
        setStatusIconClickListener();

        // this method will paint the values
        repaint();
    }

    /**
     * Colours are reapplied only when the screen mode differs from the last one painted; the data,
     * indicator and notice refreshes run on every call.
     */
    @Override public void repaint()
    {
        boolean forceRefreshColor = false;
        if (mLastScreenMode != mScreenMode)
        {
            forceRefreshColor = true;
            mLastScreenMode = mScreenMode;

            switch (mScreenMode)
            {
                case SCREEN_MODE_IN_MOTION:
                    mColorDashboardTextAndIcon = ContextCompat.getColor(getContext(), R.color.colorDashboardTextAndIconInMotion);
                    break;
                case SCREEN_MODE_DISCONNECTED:
                    mColorDashboardTextAndIcon = ContextCompat.getColor(getContext(), R.color.colorDashboardTextAndIconDisconnected);
                    break;
                case SCREEN_MODE_VIOLATION:
                    mColorDashboardTextAndIcon = ContextCompat.getColor(getContext(), R.color.colorDashboardTextAndIconViolation);
                    break;
                case SCREEN_MODE_NORMAL:
                default:
                    mColorDashboardTextAndIcon = ContextCompat.getColor(getContext(), R.color.colorDashboardTextAndIconNormal);
                    break;
            }

            // Every text view and the event button take the mode colour so the whole card changes
            // tint at once.
            mDriverNameTextView.setTextColor(mColorDashboardTextAndIcon);
            mCoDriverNameTextView.setTextColor(mColorDashboardTextAndIcon);
            mVehicleNameTextView.setTextColor(mColorDashboardTextAndIcon);
            mTrailerListTextView.setTextColor(mColorDashboardTextAndIcon);
            mInspectionTextView.setTextColor(mColorDashboardTextAndIcon);
            mShippingInfoTextView.setTextColor(mColorDashboardTextAndIcon);
            mDriverCarrierInfoTextView.setTextColor(mColorDashboardTextAndIcon);
            mShippingDetailTextView.setTextColor(mColorDashboardTextAndIcon);
            mTriggerCerEventButton.setTextColor(mColorDashboardTextAndIcon);

            // Icons are tinted with MULTIPLY so the drawable's own shape and shading stay visible
            // under the mode colour; a view with no drawable is skipped.
            Drawable driverImageViewDrawable = mDriverImage.getDrawable();
            if (driverImageViewDrawable != null) {
                driverImageViewDrawable.setColorFilter(mColorDashboardTextAndIcon, PorterDuff.Mode.MULTIPLY);
            }
            Drawable vehicleImageViewDrawable = mVehicleImage.getDrawable();
            if (vehicleImageViewDrawable != null) {
                vehicleImageViewDrawable.setColorFilter(mColorDashboardTextAndIcon, PorterDuff.Mode.MULTIPLY);
            }
            Drawable shippingInfoDrawable = mShippingInfoImgView.getDrawable();
            if (shippingInfoDrawable != null){
                shippingInfoDrawable.setColorFilter(mColorDashboardTextAndIcon, PorterDuff.Mode.MULTIPLY);
            }
            Drawable carrierImageViewDrawable = mCarrierImage.getDrawable();
            if (carrierImageViewDrawable != null) {
                carrierImageViewDrawable.setColorFilter(mColorDashboardTextAndIcon, PorterDuff.Mode.MULTIPLY);
            }
        }
        // Passing the mode-change flag lets setDvirWidgetDisplayData recolour the inspection icon
        // even when its text did not change.
        setDvirWidgetDisplayData(forceRefreshColor);
        refreshIndicators();
        refreshMenuNoticeNumber();
    }

    /**
     * Returns to the normal mode: a white menu icon, the normal background and every section
     * tappable again.
     */
    @Override
    public void displayNormalUI()
    {
        mScreenMode = SCREEN_MODE_NORMAL;

        updateMenuIcon(false);

        mBackgroundDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDashboardBackground), PorterDuff.Mode.MULTIPLY);
        mMenuImageView.setOnClickListener(mMenuImgClickedListener);

        mInspectionImgView.setOnClickListener(mInspectionImgClickedListener);
        mInspectionTextView.setOnClickListener(mInspectionImgClickedListener);
        mInspectionAssociationSectionLayout.setOnClickListener(mInspectionImgClickedListener);
        mShippingInfoSectionLayout.setOnClickListener(mShippingInfoClickedListener);
        mDriverCarrierInfoSectionLayout.setOnClickListener(mDriverCarrierInfoClickedListener);
        mShippingInfoImgView.setOnClickListener(mShippingInfoClickedListener);
        mShippingInfoTextView.setOnClickListener(mShippingInfoClickedListener);
        mShippingDetailTextView.setOnClickListener(mShippingInfoClickedListener);

        // The image and arrow are only re-shown here when DVIR is usable; otherwise they keep
        // whatever visibility they already had.
        if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR) && !IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
            mInspectionImgView.setVisibility(View.VISIBLE);
            mInspectionRightArrow.setVisibility(View.VISIBLE);
        }

        repaint();
    }

    /**
     * Violation mode behaves like in-motion mode while the vehicle moves and like normal mode
     * while stopped, with the violation background in both cases.
     */
    @Override
    public void displayViolationUI()
    {
        mScreenMode = SCREEN_MODE_VIOLATION;
        boolean inMotion = VehicleApplication.getInstance().isInMotion();

        updateMenuIcon(inMotion);

        mBackgroundDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDashboardBackgroundViolation), PorterDuff.Mode.MULTIPLY);

        if (inMotion)
        {
            // The dashboard application decides whether a co-driver may use the menu while moving;
            // if so, the drawer items are re-rendered before the menu tap is re-enabled.
            DashboardApplication coDriverApp = (DashboardApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD);

            if(coDriverApp.isCoDriverUsingWhileInMotion())
            {
                mDashboardActivity.renderDrawerItems();
                mMenuImageView.setOnClickListener(mMenuImgClickedListener);
            }else
            {
                mMenuImageView.setOnClickListener(null);
            }

            // In motion, every section ignores taps and the inspection arrow is hidden. When
            // stopped, the listeners are restored.
            mInspectionImgView.setOnClickListener(null);
            mInspectionTextView.setOnClickListener(null);
            mInspectionAssociationSectionLayout.setOnClickListener(null);
            mShippingInfoImgView.setOnClickListener(null);
            mShippingInfoTextView.setOnClickListener(null);
            mShippingDetailTextView.setOnClickListener(null);
            mShippingInfoSectionLayout.setOnClickListener(null);
            mDriverCarrierInfoSectionLayout.setOnClickListener(null);
            mInspectionImgView.setVisibility(View.GONE);
            mInspectionRightArrow.setVisibility(View.GONE);
        }
        else
        {
            mMenuImageView.setOnClickListener(mMenuImgClickedListener);
            mInspectionImgView.setOnClickListener(mInspectionImgClickedListener);
            mInspectionTextView.setOnClickListener(mInspectionImgClickedListener);
            mInspectionAssociationSectionLayout.setOnClickListener(mInspectionImgClickedListener);
            mShippingInfoImgView.setOnClickListener(mShippingInfoClickedListener);
            mShippingInfoTextView.setOnClickListener(mShippingInfoClickedListener);
            mShippingDetailTextView.setOnClickListener(mShippingInfoClickedListener);
            mShippingInfoSectionLayout.setOnClickListener(mShippingInfoClickedListener);
            mDriverCarrierInfoSectionLayout.setOnClickListener(mDriverCarrierInfoClickedListener);

            if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR) && !IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
                mInspectionImgView.setVisibility(View.VISIBLE);
                mInspectionRightArrow.setVisibility(View.VISIBLE);
            }
        }

        repaint();
    }

    /**
     * In motion, the menu stays tappable only for a co-driver and every card section ignores taps.
     */
    @Override
    public void displayInMotionUI()
    {
        mScreenMode = SCREEN_MODE_IN_MOTION;

        updateMenuIcon(true);

        mBackgroundDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDashboardBackgroundInMotion), PorterDuff.Mode.MULTIPLY);

        DashboardApplication coDriverApp = (DashboardApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD);

        if(coDriverApp.isCoDriverUsingWhileInMotion())
        {
            mDashboardActivity.renderDrawerItems();
            mMenuImageView.setOnClickListener(mMenuImgClickedListener);
        }else
        {
            mMenuImageView.setOnClickListener(null);
        }

        mInspectionAssociationSectionLayout.setOnClickListener(null);
        mInspectionTextView.setOnClickListener(null);
        mShippingInfoImgView.setOnClickListener(null);
        mShippingInfoTextView.setOnClickListener(null);
        mShippingDetailTextView.setOnClickListener(null);
        mShippingInfoSectionLayout.setOnClickListener(null);
        mDriverCarrierInfoSectionLayout.setOnClickListener(null);

        // The inspection image's listener is only cleared, and the image and arrow only hidden,
        // when DVIR is usable.
        if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR) && !IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
            mInspectionImgView.setOnClickListener(null);
            mInspectionImgView.setVisibility(View.GONE);
            mInspectionRightArrow.setVisibility(View.GONE);
        }

        repaint();
    }

    /**
     * Tints the toolbar menu icon gray in motion and white otherwise, using MULTIPLY; nothing
     * happens when the view has no drawable.
     */
    private void updateMenuIcon(boolean inMotion){
        // Apply a filter to the Menu icon
        Drawable menuIcon = mMenuImageView.getDrawable();

        if (menuIcon != null)
        {
            int menuIconColor = (inMotion) ?
                    ContextCompat.getColor(mDashboardActivity, R.color.gray) : Color.WHITE;

            menuIcon.setColorFilter(menuIconColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Disconnected mode keeps the sections tappable and only changes the background and text
     * colour through repaint.
     */
    @Override
    public void displayInDisconnectedUI()
    {
        mScreenMode = SCREEN_MODE_DISCONNECTED;

        updateMenuIcon(false);

        mBackgroundDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDashboardBackgroundDisconnected), PorterDuff.Mode.MULTIPLY);

        mMenuImageView.setOnClickListener(mMenuImgClickedListener);
        mInspectionImgView.setOnClickListener(mInspectionImgClickedListener);
        mInspectionTextView.setOnClickListener(mInspectionImgClickedListener);
        mShippingInfoImgView.setOnClickListener(mShippingInfoClickedListener);
        mShippingInfoTextView.setOnClickListener(mShippingInfoClickedListener);
        mShippingInfoSectionLayout.setOnClickListener(mShippingInfoClickedListener);
        mDriverCarrierInfoSectionLayout.setOnClickListener(mDriverCarrierInfoClickedListener);
        mShippingDetailTextView.setOnClickListener(mShippingInfoClickedListener);

        if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR) && !IgnitionGlobals.isMilesAheadIntegrationEnabled()){
            mInspectionImgView.setVisibility(View.VISIBLE);
            mInspectionRightArrow.setVisibility(View.VISIBLE);
        }

        repaint();
    }

    /**
     * Returns the rule abbreviation from the driver session's last HOS results, the localized
     * exempt label for an ELD-exempt driver, or an empty string when no results exist yet.
     */
    private String getDriverCurrentRule()
    {
        String curRuleAbbv = "";
        DriverSession dr = LoginApplication.getInstance().getDriverSession();
        Driver driver = dr.getDriver();
        if(!driver.isEldExempt())
        {
            HOSRulesResults rs = dr.getLastHOSResults();
            if(rs != null)
            {
                curRuleAbbv = rs.getHosRules().getRuleAbbreviation();
            }
        }
        else
        {
            curRuleAbbv = mDashboardActivity.getBaseContext().getString(R.string.exempt_label);
        }

        return curRuleAbbv;
    }

    /**
     * Builds the co-driver line from the co-driver name and the current rule. With name N and rule
     * R it gives "(N) R"; with only R it gives "- R"; with only N it gives "(N)"; with neither it
     * gives an empty string.
     */
    private String getDisplayInfoForCoDriver(String coDriverName)
    {
        String ruleAbbv = getDriverCurrentRule();

        String result = "";

        if(StringUtils.isEmpty(ruleAbbv) && StringUtils.isEmpty(coDriverName))
        {
            result = "";
        }
        else if(!StringUtils.isEmpty(ruleAbbv) && StringUtils.isEmpty(coDriverName))
        {
            result = String.format("- %s", ruleAbbv);
        }
        else if(StringUtils.isEmpty(ruleAbbv) && !StringUtils.isEmpty(coDriverName))
        {
            result = String.format("(%s)", coDriverName);
        }
        else
        {
            result = String.format("(%1$s) %2$s", coDriverName, ruleAbbv);
        }

        return result;
    }

    /**
     * Fills the card's data from the login, HOS, shipping, vehicle and DVIR state, and picks the
     * inspection action stored in mDvirWidgetOption. screenModeChanged forces the inspection icon
     * to be recoloured with the new mode colour.
     */
    private void setDvirWidgetDisplayData(boolean screenModeChanged)
    {
        LoginApplication loginApp = LoginApplication.getInstance();

        String displayString = loginApp.getDriverName();

        // The name and its tap handler are only written when the name differs from the cached one,
        // which starts as an empty string.
        if (!mLastDriverName.equals(displayString))
        {
            mLastDriverName = displayString;

            if(!StringUtils.isEmpty(displayString)) {
                mDriverNameTextView.setText(displayString);
            }else{
                mDriverNameTextView.setText("");
            }
            mDriverNameTextView.setOnClickListener(mDriverNameClickedListener);
        }

        HOSApplication hos = HOSApplication.getInstance();
        boolean isPrimary = loginApp.isPrimaryDriverActive();
        String carrierName = "";

        // Without an HOS application the carrier text is cleared; isPrimary selects which driver's
        // assigned carrier is shown.
        if (hos != null){
            carrierName = hos.getAssignedCarrierName(isPrimary);
        }

        if (!StringUtils.isEmpty(carrierName)) {
            mDriverCarrierInfoTextView.setText(carrierName);
        }else{
            mDriverCarrierInfoTextView.setText("");
        }

        // displayString is reused here for the co-driver name and later for the inspection text.
        displayString = loginApp.getCoDriverName();
        String displayInfoForCoDriverString = getDisplayInfoForCoDriver(displayString);

        if(!StringUtils.isEmpty(displayInfoForCoDriverString)) {
            mCoDriverNameTextView.setText(displayInfoForCoDriverString);
        }else{
            mCoDriverNameTextView.setText("");
        }
        mCoDriverNameTextView.setOnClickListener(mDriverNameClickedListener);

        // The flag passed to getLatestShippingInfo comes from the caller; this code requires the
        // result to be non-null, since isEmpty and substring are called on it directly.
        String latestShippingInfo = ShippingList.getInstance().getLatestShippingInfo(true);
        String shippingInfoText;
        // A non-empty shipping entry adds "-" to the label so it reads as a prefix to the details
        // shown beside it.
        if (!latestShippingInfo.isEmpty()) {
            shippingInfoText = String.format(getResources().getString(R.string.driver_info_widget_enter_shipping_info), "-");
        }else{
            shippingInfoText = String.format(getResources().getString(R.string.driver_info_widget_enter_shipping_info), "");
        }

        mShippingInfoTextView.setText(shippingInfoText);
        // Only the part after the last comma is shown; "A, B, C" shows "C", and text with no comma
        // is shown whole because lastIndexOf returns -1 and the substring starts at 0.
        mShippingDetailTextView.setText(latestShippingInfo.substring(latestShippingInfo.lastIndexOf(',') + 1).trim());

        // The blink starts only when the icon goes from hidden to visible, so repeated repaints
        // while offline do not restart it. Alpha runs 0 to 1 over 750 ms and then reverses, so one
        // full blink takes 1.5 s.
        if(IgnitionSession.getInstance().isOffline(true))
        {
            if(mOfflineIcon.getVisibility() != View.VISIBLE) {
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(750); //You can manage the blinking time with this parameter
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.REVERSE);
                mOfflineIcon.startAnimation(anim);
                mOfflineIcon.setVisibility(View.VISIBLE);
            }
        }
        else if(mOfflineIcon.getVisibility() == View.VISIBLE)
        {
            mOfflineIcon.setVisibility(View.GONE);
            mOfflineIcon.clearAnimation();
        }

        // The vehicle name gets a trailing ";" when a trailer list exists, so it reads as a prefix
        // to the trailer text next to it. Both views are only rewritten when their own cached
        // value changes.
        LinkedObc obc = VehicleApplication.getLinkedObc();
        String vehicleName = obc.getVehicleName();
        String trailerName = InspectionState.getInstance().getTrailerNameList();

        if (!mLastVehicleName.equals(vehicleName)){
            mLastVehicleName = vehicleName;
            if (!trailerName.isEmpty()) {
                mVehicleNameTextView.setText(String.format("%s;", vehicleName));
            }else{
                mVehicleNameTextView.setText(vehicleName);
            }
            mVehicleNameTextView.setOnClickListener(mVehicleTrailerClickedListener);
        }

        if (!mLastTrailerNameList.equals(trailerName)){
            mLastTrailerNameList = trailerName;
            mTrailerListTextView.setText(trailerName);
            mTrailerListTextView.setOnClickListener(mVehicleTrailerClickedListener);
        }

        // The vehicle row visibility is only touched when the association flag flips from its
        // cached value, which starts at false.
        boolean isAssociated = obc.isAssociatedToDriver();
        if (mLastIsVehicleAssociatedToDriver != isAssociated) {
            mLastIsVehicleAssociatedToDriver = isAssociated;
            mVehicleLinearLayout.setVisibility(isAssociated ? View.VISIBLE : View.GONE);
        }

        // Defaults to the "not done" colour; only the completed-inspection branch below switches
        // it to the mode colour.
        int inspectionIconColor = ContextCompat.getColor(getContext(), R.color.colorDashboardIconInspectionNotDone);

        // Motion takes priority: the text becomes the in-motion message and mDvirWidgetOption
        // keeps its previous value, while the in-motion display disables the taps.
        if(VehicleApplication.getInstance().isInMotion())
        {
            displayString = IgnitionApp.getStringByResId(R.string.driver_info_widget_in_motion);
        }
        else if (!ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR) || IgnitionGlobals.isMilesAheadIntegrationEnabled()){
            if (isAssociated) {
                displayString = IgnitionApp.getStringByResId(R.string.vehicle_app_list_option_switch_vehicle);
            } else {
                displayString = IgnitionApp.getStringByResId(R.string.vehicle_app_list_option_select_vehicle);
            }
            mDvirWidgetOption = DVIR_WIDGET_OPTION_OTHER;
        }
        else
        {
            DvirApplication dvirApp = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
            DvirModule dvirModule = mConfig.getDvirModule();
            Driver driver = loginApp.getDriver();
            boolean isEldExempt = false;

            // A missing driver counts as not exempt.
            if(driver != null && driver.isEldExempt())
            {
                isEldExempt = true;
            }

            // Pre-trip is pending when it is not yet done and either the configuration requires it
            // for a non-exempt driver or no vehicle is associated. If the configuration value is
            // 0, only the unassociated case gets here, so the line asks to connect a vehicle. For
            // example, a non-zero value with an exempt, unassociated driver shows "pre-trip
            // required".
            if(!InspectionState.getInstance().isPreInspectionDone() && ((dvirModule.getVehiclePreTripInspection() != 0 && !isEldExempt)  || !isAssociated)) {
                if(dvirModule.getVehiclePreTripInspection() == 0)
                {
                    displayString = getContext().getString(R.string.driver_info_widget_inspection_connect_vehicle);
                    mDvirWidgetOption  = DVIR_WIDGET_OPTION_CONNECT_VEHICLE;
                    inspectionIconColor = ContextCompat.getColor(getContext(), R.color.colorDashboardIconInspectionNotDone);
                }
                else
                {
                    displayString = IgnitionApp.getStringByResId(R.string.driver_info_widget_inspection_pre_trip_dvir_required);
                    mDvirWidgetOption  = DVIR_WIDGET_OPTION_PRE_TRIP;
                    inspectionIconColor = ContextCompat.getColor(getContext(), R.color.colorDashboardIconInspectionNotDone);
                }
            }else{
                // Pre-trip is settled here. With post-trip required, a configuration without
                // pre-trip whose associated vehicle already has a post-trip inspection offers
                // disconnecting; otherwise post-trip is required. With post-trip not required, the
                // line offers disconnecting.
                if(dvirModule.getVehiclePostTripInspection() != 0)
                {
                    if (dvirModule.getVehiclePreTripInspection() == 0 && isAssociated && dvirApp.locateLastPostVehicleInspection() != null) {
                        displayString = IgnitionApp.getStringByResId(R.string.driver_info_widget_inspection_disconnect_vehicle);
                        mDvirWidgetOption = DVIR_WIDGET_OPTION_DISASSOCIATE_VEHICLE;
                    }
                    else {
                        displayString = IgnitionApp.getStringByResId(R.string.driver_info_widget_inspection_post_trip_dvir_required);
                        mDvirWidgetOption = DVIR_WIDGET_OPTION_POST_TRIP;
                    }
                }
                else
                {
                    displayString = IgnitionApp.getStringByResId(R.string.driver_info_widget_inspection_disconnect_vehicle);
                    mDvirWidgetOption  = DVIR_WIDGET_OPTION_DISASSOCIATE_VEHICLE;
                }
                // No pending warning here, so the icon uses the normal mode colour instead of the
                // "not done" colour.
                inspectionIconColor = mColorDashboardTextAndIcon;
            }

            // check if shoud go to paper log screen rather than vehicle menu
            if(hos != null) {
                if (isAssociated
                        && hos.getCurrentViewMode() == HOSApplication.HosViewMode.DISCONNECTED_CONFIRMED
                        && !loginApp.getDriverSession().getPaperLogMode().isInPaperLogMode() && !isEldExempt)
                {
                    displayString = IgnitionApp.getStringByResId(R.string.dashboard_start_paper_log_mode);
                    mDvirWidgetOption = DVIR_WIDGET_OPTION_OTHER;
                }
            }
        }

        // An empty action text hides the whole inspection row.
        if (StringUtils.isEmpty(displayString)){
            mInspectionAssociationSectionLayout.setVisibility(View.GONE);
        }else{
            mInspectionAssociationSectionLayout.setVisibility(View.VISIBLE);
        }

        // A mode change alone only recolours the icon; it leaves the text and the cache alone. A
        // text change that arrives together with a mode change is therefore written on the
        // following repaint, when the cache still differs.
        if(!mLastInspectionText.equals(displayString) || StringUtils.isEmpty(displayString) || screenModeChanged)
        {
            if (!screenModeChanged) {
                mLastInspectionText = displayString;
                mInspectionTextView.setText(displayString);
            }

            Drawable inspectionNotDoneDrawable = mInspectionImgView.getDrawable();
            if (inspectionNotDoneDrawable != null)
            {
                inspectionNotDoneDrawable.setColorFilter(inspectionIconColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        mTriggerCerEventButton.setOnClickListener(mTriggerCerEventClickedListener);
        // The event button needs an associated vehicle and at least one of the panic or manual
        // events enabled; the divider follows the button.
        if (VehicleApplication.getInstance().isVehicleAssociated())
        {
            ObcModule module = Config.getInstance().getObcModule();

            if (module.isPanicEventEnabled() == true || module.isManualEventEnabled() == true)
            {
                mTriggerEventDivider.setVisibility(View.VISIBLE);
                mTriggerCerEventButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mTriggerEventDivider.setVisibility(View.GONE);
                mTriggerCerEventButton.setVisibility(View.GONE);
            }
        }
        else
        {
            mTriggerEventDivider.setVisibility(View.GONE);
            mTriggerCerEventButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the activity's navigation drawer; the display methods detach it while moving unless a
     * co-driver is using the device.
     */
    private final OnClickListener mMenuImgClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mDashboardActivity.openDrawer();
        }
    };

    /**
     * A tap first offers paper log mode when HOS is disconnect-confirmed and paper log mode is
     * off. Otherwise, with DVIR usable, it acts on the option chosen at the last repaint; without
     * DVIR it starts the vehicle application.
     */
    private final OnClickListener mInspectionImgClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            IApplication application = null;
            HOSApplication hos = HOSApplication.getInstance();
            application = ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE);

            if(hos != null && hos.getCurrentViewMode() == HOSApplication.HosViewMode.DISCONNECTED_CONFIRMED &&
                    !LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode()) {

                mDashboardActivity.startDialogBoxWithFeedback(IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_enter_title),
                        IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_enter_confirm_content),
                        IgnitionApp.getContext().getString(R.string.btn_yes),
                        IgnitionApp.getContext().getString(R.string.btn_no),
                        new HOSPaperLogModeChecker.AlertPlmInOnOrOffFeedback());
            }else if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR) && !IgnitionGlobals.isMilesAheadIntegrationEnabled()){
                DvirApplication dvirApp = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);

                switch (mDvirWidgetOption){
                    case DVIR_WIDGET_OPTION_PRE_TRIP:
                        // The pre-trip screen also receives the fixed-display setting, while the
                        // post-trip call below does not.
                        dvirApp.startInspectionScreen(mContext, Integer.valueOf(ApplicationID.APP_ID_DASHBOARD), mSettingModule.isFixedDisplay());
                        break;

                    case DVIR_WIDGET_OPTION_POST_TRIP:
                        dvirApp.startInspectionScreen(mContext, Integer.valueOf(ApplicationID.APP_ID_DASHBOARD));
                        break;

                    // Connecting and disassociating are both handled by starting the vehicle
                    // application, which owns the association screens.
                    case DVIR_WIDGET_OPTION_CONNECT_VEHICLE:
                    case DVIR_WIDGET_OPTION_DISASSOCIATE_VEHICLE:
                        application.onStart(mDashboardActivity);
                        break;

                    case DVIR_WIDGET_OPTION_NONE:
                    case DVIR_WIDGET_OPTION_OTHER:
                        break;
                }
            }else if(application != null){
                application.onStart(mDashboardActivity);
            }
        }
    };

    /**
     * Opens the shipping screen; FLAG_ACTIVITY_NEW_TASK is the flag Android requires when
     * startActivity is called on a Context that is not an Activity.
     */
    private final OnClickListener mShippingInfoClickedListener = new OnClickListener()
    {
        @Override
        public void onClick(View v) {
            Intent intent = ShippingUtils.getShippingActivityIntent(mContext, true, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    /**
     * Opens the carrier change screen for whichever driver, primary or co-driver, is currently
     * active.
     */
    private final OnClickListener mDriverCarrierInfoClickedListener = v -> {
        boolean isPrimary = LoginApplication.getInstance().isPrimaryDriverActive();

        DriverInfoWidget.this.mDashboardActivity.openDriverCarrierChangeScreen(isPrimary);
    };

    /**
     * Shows a one-button dialog with the driver name and current rule, and also the co-driver name
     * when two drivers are logged in.
     */
    private final OnClickListener mDriverNameClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(LoginApplication.getInstance().isCoLogin())
            {
                mDashboardActivity.startDialogBox(mDashboardActivity.getString(R.string.driver_info_widget_driver_information),
                        mDashboardActivity.getString(R.string.driver_info_widget_driver_and_codriver_name_with_rule_name, LoginApplication.getInstance().getDriverName(), LoginApplication.getInstance().getCoDriverName(), getDriverCurrentRule()),
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
            }
            else {
                mDashboardActivity.startDialogBox(mDashboardActivity.getString(R.string.driver_info_widget_driver_information),
                        mDashboardActivity.getString(R.string.driver_info_widget_driver_name_with_rule_name, LoginApplication.getInstance().getDriverName(),getDriverCurrentRule()),
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
            }
        }
    };

    /**
     * Shows the vehicle name and trailer list in a one-button dialog, replacing an empty trailer
     * list with the localized "n/a" text.
     */
    private final OnClickListener mVehicleTrailerClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            String traileLst = InspectionState.getInstance().getTrailerNameList();

            if (StringUtils.isEmpty(traileLst)) {
                traileLst = mDashboardActivity.getString(R.string.na);
            }

            mDashboardActivity.startDialogBox(mDashboardActivity.getString(R.string.driver_info_widget_vehicle_information),
                    mDashboardActivity.getString(R.string.driver_info_widget_vehicle_and_trailers,
                            VehicleApplication.getLinkedObc().getVehicleName(), traileLst),
                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        }
    };

    /**
     * Asks the driver to choose a manual or panic event; each choice is offered according to its
     * enabled flag in the OBC module.
     */
    private final OnClickListener mTriggerCerEventClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ObcModule module = Config.getInstance().getObcModule();

            mDashboardActivity.startConfirmActivityCanGoBack(
                    true,
                    mDashboardActivity.getString(R.string.driver_info_widget_trigger_event),
                    null,
                    mDashboardActivity.getString(R.string.driver_info_widget_trigger_event_choose_event_type),
                    mDashboardActivity.getString(R.string.driver_info_widget_trigger_event_manual),
                    mDashboardActivity.getString(R.string.driver_info_widget_trigger_event_panic),
                    true,
                    module.isManualEventEnabled(),
                    module.isPanicEventEnabled(),
                    27);
        }
    };

    // Network ABB Status
    private final static int SYSTEM_STATE_FAIL = 0;
    private final static int SYSTEM_STATE_OK = 1;

    /**
     * Skipped entirely while indicators are hidden. Network is always queried and told whether an
     * OBC is linked; the other four are queried only for a driver-associated OBC with relay
     * communication allowed and stay -1 (gray) otherwise. Each icon is recoloured only when its
     * state changes, for example Bluetooth going from 1 to -1 after disassociation turns gray
     * once.
     */
    private void refreshIndicators() {

        if(!IgnitionGlobals.areIndicatorsVisible()) {
            return;
        }

        boolean isLinkedObc = VehicleApplication.getLinkedObc().hasLinkedObc();
        boolean isObcAssociatedToDriver = VehicleApplication.getLinkedObc().isAssociatedToDriver();

        final int networkStatus = SystemState.getIndicatorState(0, isLinkedObc);

        int bluetoothStatus = -1;
        int ecmStatus = -1;
        int gpsStatus = -1;
        int downloadStatus = -1;

        // Always default to unknown if there is not an obc linked to the logged in driver or it is set to ignore the relay.
        if(isObcAssociatedToDriver && IgnitionGlobals.allowCommunicateWithRelay())
        {
            // Each icon is paired with its own indicator index; the same indexes appear as the key
            // characters in setStatusIconClickListener.
            bluetoothStatus = SystemState.getIndicatorState(1, true);
            ecmStatus = SystemState.getIndicatorState(3, true);
            gpsStatus = SystemState.getIndicatorState(2, true);
            downloadStatus = SystemState.getIndicatorState(4, true);
        }

        if (mLastNetworkStatus != networkStatus) {
            mLastNetworkStatus = networkStatus;
            int networkSystemStateColor;

            switch (networkStatus) {
                case SYSTEM_STATE_FAIL:
                    networkSystemStateColor = mStatusErrorColor;
                    break;

                case SYSTEM_STATE_OK:
                    networkSystemStateColor = mStatusOkColor;
                    break;

                default:
                    networkSystemStateColor = mStatusUnknownColor;
                    break;
            }

            Drawable imgDrawable = mNetworkImg.getDrawable();
            if (imgDrawable != null) {
                imgDrawable.setColorFilter(networkSystemStateColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if(mLastBluetoothStatus != bluetoothStatus)
        {
            mLastBluetoothStatus = bluetoothStatus;
            int bluetoothSystemStateColor;
            switch (bluetoothStatus)
            {
                case SYSTEM_STATE_FAIL:
                    bluetoothSystemStateColor = mStatusErrorColor;
                    break;

                case SYSTEM_STATE_OK:
                    bluetoothSystemStateColor = mStatusOkColor;
                    break;

                default:
                    bluetoothSystemStateColor = mStatusUnknownColor;
                    break;
            }

            Drawable imgDrawable = mBluetoothImg.getDrawable();
            if (imgDrawable != null) {
                imgDrawable.setColorFilter(bluetoothSystemStateColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if(mLastEngineStatus != ecmStatus)
        {
            mLastEngineStatus = ecmStatus;
            int ecmSystemStateColor;
            switch (ecmStatus)
            {
                case SYSTEM_STATE_FAIL:
                    ecmSystemStateColor = mStatusErrorColor;
                    break;

                case SYSTEM_STATE_OK:
                    ecmSystemStateColor = mStatusOkColor;
                    break;

                default:
                    ecmSystemStateColor = mStatusUnknownColor;
                    break;
            }

            Drawable imgDrawable = mEcmImg.getDrawable();
            if (imgDrawable != null) {
                imgDrawable.setColorFilter(ecmSystemStateColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if(mLastGpsStatus != gpsStatus)
        {
            mLastGpsStatus = gpsStatus;
            int gpsSystemStateColor;
            switch (gpsStatus)
            {
                case SYSTEM_STATE_FAIL:
                    gpsSystemStateColor = mStatusErrorColor;
                    break;

                case SYSTEM_STATE_OK:
                    gpsSystemStateColor = mStatusOkColor;
                    break;

                default:
                    gpsSystemStateColor = mStatusUnknownColor;
                    break;
            }

            Drawable imgDrawable = mGpsImg.getDrawable();
            if (imgDrawable != null) {
                imgDrawable.setColorFilter(gpsSystemStateColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if(mLastDownloadStatus != downloadStatus)
        {
            mLastDownloadStatus = downloadStatus;
            int downloadSystemStateColor;
            switch (downloadStatus)
            {
                case SYSTEM_STATE_FAIL:
                    downloadSystemStateColor = mStatusErrorColor;
                    break;

                case SYSTEM_STATE_OK:
                    downloadSystemStateColor = mStatusOkColor;
                    break;

                default:
                    downloadSystemStateColor = mStatusUnknownColor;
                    break;
            }

            Drawable imgDrawable = mDownloadImg.getDrawable();
            if (imgDrawable != null) {
                imgDrawable.setColorFilter(downloadSystemStateColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Filler for the five key slots before any status icon has been tapped.
     */
    private static final char INVALID_KEY = (char)  255;

    /**
     * Rolling buffer of the last five status-icon taps, oldest first.
     */
    private  final char[] mKeys = {INVALID_KEY, INVALID_KEY, INVALID_KEY, INVALID_KEY, INVALID_KEY};

    /**
     * Each status icon adds its own digit, 0 to 4, matching the indicator index it displays.
     */
    private void setStatusIconClickListener() {

        // Each status icon feeds its key into the diagnostics key sequence
        mNetworkImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checkDebugKey('0');
            }
        });

        mBluetoothImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checkDebugKey('1');
            }
        });

        mGpsImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checkDebugKey('2');
            }
        });

        mEcmImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checkDebugKey('3');
            }
        });

        mDownloadImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checkDebugKey('4');
            }
        });
    }

    /**
     * Drops the oldest tap and appends the new one: buffer [a,b,c,d,e] with key k becomes
     * [b,c,d,e,k]. The five characters are then compared as a string with a fixed sequence to
     * decide whether to open the diagnostics screen.
     */
    private void checkDebugKey(char key) {
        System.arraycopy(mKeys, 1, mKeys, 0, mKeys.length - 1);
        mKeys[mKeys.length - 1] = key;

        if ("".equals(new String(mKeys))) {
            SettingsApplication.showDiagnosticsScreen(mDashboardActivity);
        }
    }

    /**
     * Adds the trip application's notice count (only with the smart form app enabled) to the
     * messaging count, and shows 0 as a hidden badge. A total of 3 shows "3" and 12 shows "9+".
     * The messaging call also refreshes the message list screen on every repaint.
     */
    private void refreshMenuNoticeNumber()
    {
        int count = 0;

        if(mSettingModule.isEnableSmartFormApp() && mTripApplication != null)
        {
            count = mTripApplication.getAppLinkNoticeNumber();
        }

        if(mMessaging != null && mMessaging.isAppAvailable())
        {
            mMessaging.setWidgetDataAndRefreshMessageListScreen(); // refreshes the message list screen
            count += mMessaging.getAppLinkNoticeNumber();
        }

        if(count == 0)
        {
            mNoticeTextView.setText("");
            mNoticeTextView.setVisibility(View.GONE);
        }
        else{
            if(count > NOTICE_MAX_MESSAGES_COUNT)
            {
                count = NOTICE_MAX_MESSAGES_COUNT;
                mNoticeTextView.setText(String.format(Locale.getDefault(), "%d+", count));
            }
            else
            {
                mNoticeTextView.setText(String.valueOf(count));
            }

            mNoticeTextView.setVisibility(View.VISIBLE);
        }
    }
}
