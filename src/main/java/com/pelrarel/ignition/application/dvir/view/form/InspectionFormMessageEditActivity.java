/*
 * Drives the defect-entry screen of a vehicle or trailer inspection: it picks a form template by
 * country and device language, shows the template's defect fields in a scrolling list and its
 * other fields in a plain layout, and records the driver's choices into the form message.
 * initMessageTemplateData has to run before initContentView, because it sets mDvirApp, the country
 * flag and the state code that the view setup and auto-fill read. Defect rows report changes
 * through DefectExternalListener into selectDefect and checkFieldData, which keep the title count
 * and the accept button state. Accepting needs the list to have been scrolled to its end and may
 * ask for an 'Other' note. Every defect field is then written into the message, which is handed to
 * the selected inspection item.
 */
package com.pelrarel.ignition.application.dvir.view.form;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.common.contract.inspect.ICountryType;
import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.inspect.Defect;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.DefectExternalListener;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.contract.view.form.IBaseFormInspectionDefectFieldView;
import com.dorderix.messaging.contract.view.form.IFieldContainerView;
import com.dorderix.messaging.contract.view.form.IFormInspectionCanadaDefectFieldView;
import com.dorderix.messaging.contract.view.form.IFormInspectionDefectFieldView;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.inspect.TrailerType;
import com.pelrarel.ignition.common.inspect.VehicleType;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the scroll listener so that onScroll can detect when the last defect row has been
 * shown, which gates the accept button.
 */
public class InspectionFormMessageEditActivity extends BaseFormMessageEditActivity implements AbsListView.OnScrollListener
{
    /**
     * Intent extra read in initMessageTemplateData; true takes the vehicle template path and false
     * the trailer path.
     */
    public static final String KEY_IS_TRACTOR = "com.XATA.Ignition.App.Driver.View.isTractor";

    public static final String INSPECTION_FORM_FIELD_VEHICLEID = "VehicleID";
    public static final String INSPECTION_FORM_FIELD_TRAILERID = "TrailerID";
    public static final String INSPECTION_FORM_FIELD_RECORDTIME = "RecordTime";
    public static final String INSPECTION_FORM_FIELD_MODE = "Mode";
    public static final String INSPECTION_FORM_FIELD_RTSERIALNUMBER = "RTSerialNumber";
    public static final String INSPECTION_FORM_FIELD_HOSRULEID = "HOSRuleID";
    public static final String INSPECTION_FORM_FIELD_LATITUDE = "Latitude";
    public static final String INSPECTION_FORM_FIELD_LONGITUDE = "Longitude";
    public static final String INSPECTION_FORM_FIELD_MANUALLOCATION = "ManualLocation";
    public static final String INSPECTION_FORM_FIELD_ODOMETER = "Odometer";
    public static final String INSPECTION_FORM_FIELD_DRIVERID = "DriverID";
    public static final String INSPECTION_FORM_FIELD_COMMENT = "Comment";
    public static final String INSPECTION_FORM_FIELD_INSPECTIONTYPE = "InspectionType";
    public static final String INSPECTION_FORM_FIELD_DURATION = "Duration";
    public static final String INSPECTION_FORM_FIELD_STATECODE = "StateCode";
    public static final String INSPECTION_FORM_FIELD_ASSETTYPE = "AssetType";
    public static final String INSPECTION_FORM_FIELD_TRAILER_PLATE = "TrailerPlate";
    public static final String INSPECTION_FORM_FIELD_TRAILER_STATE = "TrailerState";
    public static final String INSPECTION_FORM_FIELD_TRAILERTYPEID = "TrailerTypeID";
    public static final String INSPECTION_FORM_FIELD_ISSAFE = "IsSafe";
    public static final String INSPECTION_FORM_FIELD_LASTINSPECTIONACKNOWLEDGEMENT = "LastInspectionAcknowledgement";

    /**
     * Result set when the defects are accepted, either directly in completeDefects or after the
     * Other note comes back in onActivityResult.
     */
    public static final int RESULT_CODE_FINISH_DEFECTS = 11;
    public static final int RESULT_CODE_FINISH_DEFECTS_WITHOUT_UI = 12;
    /**
     * Request code for the Other-defect note screen, matched in onActivityResult.
     */
    private static final int REQUEST_INSP_NOTES = 13;

    private DvirApplication mDvirApp;
    /**
     * Field data of a checked 'Other' defect, captured by hasOtherDefect so that the note typed on
     * the text input screen can be appended to it.
     */
    private IFormFieldData mOtherFieldData;
    /**
     * Defect fields in the order addFormFieldViews met them; the adapter holds this same list
     * object, so adapter positions and indexes into this list match.
     */
    private List<DefectField> mDefectFields;

    /**
     * Running count of selected defects, changed by one in selectDefect on each select or deselect
     * and shown in the title.
     */
    private int mSelectedDefectsCount = 0;

    private DefectAdapter mDefectAdapter;

    /**
     * State code of the inspection, set in checkCanadaDvir and passed to the DVIR auto-fill.
     */
    private int mStateCode;
    private boolean mIsVehicle;
    private IMessaging mMessage;

    private AbsListView mRecyclerView;

    private String mTitle;
    /**
     * True when the state code belongs to Canada; it chooses the Canadian defect views, checks and
     * comment defaults throughout.
     */
    private boolean isCanadianDvir;

    /**
     * Indexes of defects that checkFieldData has seen checked; entries are dropped there once
     * their defect is no longer checked.
     */
    private final List<Integer> mCheckedList = new ArrayList<>();

    /**
     * Becomes true once the list has been scrolled to its last row, or at once in silent mode;
     * until then the accept button only shows a warning.
     */
    private Boolean mListCompleted = false;
    /**
     * Row count last seen at the end of the list, so the same end position is not recorded twice.
     */
    private int mLastLineViewed = -1;

    @Override
    protected void initContentView()
    {
        setContentView(R.layout.messaging_form_inspection_edit_activity);
        mMainLayout = (LinearLayout)findViewById(R.id.edit_messaging_form_body_layout);
        initTitleBar(true, getString(R.string.dvir_defects), R.string.help_map_uc06006);
        // Creates the list that addAbsViewForDefects appends to, so it has to exist before the
        // defect fields are collected.
        initRecyclerView();
        initViews();
        initTitle();

        // In silent or external mode nobody scrolls or taps: the fields are filled at once, the
        // list counts as read, and the accept button is pressed in code, which runs
        // completeDefects.
        if (mDvirApp.isMobileApiExternalOrSilentInspectionMode()) {
            autoFillInFields();
            mListCompleted = true;
            //After filling in all fields, call onClick event of form callback button
            Button btnCallback = (Button) findViewById(R.id.btn_accept);
            btnCallback.callOnClick();
        }
        else {
            // 'Post' the runnable to the message loop so that auto filling runs after the current UI pass.
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    autoFillInFields();
                }
            });
        }
    }

    private void initRecyclerView()
    {
        mRecyclerView = (AbsListView)findViewById(R.id.edit_messaging_form_body_sub_layout);
        mDefectFields = new ArrayList<>();

        // Messaging service kept for the comment checks in checkFieldData.
        mMessage = Container.getInstance().resolve(IMessaging.class);
    }

    @Override
    protected void addFormFieldViews()
    {
        // Each view's setCustomFieldBackground receives the current index and returns the next
        // one, so the sequence carries across all fields, defect views included.
        int backColorIndex = 0;

        for (AbsFieldView absFormView : mDisplayingFormViews)
        {
            // A container's sub views are passed only to the defect collector, so its sub views
            // that are not defect views are not added to the layout; a container with no sub views
            // is added and painted itself.
            if (absFormView instanceof IFieldContainerView)
            {
                List<AbsFieldView> subFormViews = ((IFieldContainerView)absFormView).getAllSubViews();

                if (subFormViews != null && !subFormViews.isEmpty()) {
                    for (AbsFieldView subFormView : subFormViews) {
                        addAbsViewForDefects(subFormView);
                    }
                }
                else
                {
                    mMainLayout.addView(absFormView);
                    absFormView.paint();
                }
            }
            else if (absFormView instanceof IFormInspectionCanadaDefectFieldView ||
                     absFormView instanceof IFormInspectionDefectFieldView)
            {
                // Top-level defect views are not placed in the layout; they are shown through the
                // list adapter.
                addAbsViewForDefects(absFormView);
            }
            else
            {
                mMainLayout.addView(absFormView);
                absFormView.paint();
            }

            backColorIndex = absFormView.setCustomFieldBackground(backColorIndex);
        }

        // The adapter shares mDefectFields, so changes to its items show up after
        // notifyDataSetChanged.
        mDefectAdapter = new DefectAdapter(mDefectFields);

        mRecyclerView.setAdapter(mDefectAdapter);
        mRecyclerView.setOnScrollListener(this);
    }

    /**
     * Wraps a defect view's field and data in a DefectField and appends it to mDefectFields; views
     * of any other kind are ignored.
     */
    private void addAbsViewForDefects(AbsFieldView absFormView)
    {
        IBaseFormFieldView defectView;
        if (absFormView instanceof IFormInspectionCanadaDefectFieldView ||
            absFormView instanceof IFormInspectionDefectFieldView) {

            defectView = (IBaseFormFieldView)absFormView;
            IFormFieldData data = defectView.getOriginalFormFieldData();
            IFormField field = defectView.getFormField();

            // A field without original data gets new, empty data under the field's name, so later
            // code can read and set its value.
            if (data == null)
            {
                IMessaging m = Container.getInstance().resolve(IMessaging.class);
                data = m.getNewFormFieldData(field.getName(), "");
            }

            // The stored index is the view's position in mFormFieldViewList (indexOf gives -1 if
            // it is absent); it is used later to write the data back into the message.
            DefectField defectField = new DefectField(field, data, mFormFieldViewList.indexOf(absFormView));
            mDefectFields.add(defectField);
        }
    }

    private void initViews() {
        Button btnAccept = (Button) findViewById(R.id.btn_accept);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Accept finishes only after the list has been read to its end; otherwise a
                // one-button alert asks the user to scroll through it.
                if (mListCompleted) {
                    completeDefects(RESULT_CODE_FINISH_DEFECTS);
                } else {
                    // The user has not scrolled down to the end of the defect list. Make them do that.
                    Resources resources = getResources();
                    String title = resources.getString(R.string.hos_warn_title);
                    String message = resources.getString(R.string.dvir_list_completed_message);
                    startDialogBox(title, message, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelInspections();
            }
        });

        // An item that is not safe to operate starts with accept disabled; selectDefect enables it
        // once a defect is selected.
        btnAccept.setEnabled(mDvirApp.getSelectedInspectItem().isSafeToOperate());

        DvirModule dvirModule = Config.getInstance().getDvirModule();

        LinearLayout canadaDesc = (LinearLayout)findViewById(R.id.dvir_canada_defects_desc);
        IMessaging message = Container.getInstance().resolve(IMessaging.class);
        // Canadian forms show the extra description and set the Canadian comment default; other
        // forms hide it and set the regular default, both from the module's defect-comment
        // setting.
        if (isCanadianDvir)
        {
            canadaDesc.setVisibility(View.VISIBLE);
            message.setCanadianDefaultEnableComment(dvirModule.isDefectCommentRequired());
        }
        else
        {
            message.setDefaultEnableComment(dvirModule.isDefectCommentRequired());
            canadaDesc.setVisibility(View.GONE);
        }

        String vehicleName = mDvirApp.buildVehicleName();
        View layoutFooter = findViewById(R.id.messaging_form_footer);
        TextView tvFooterValue = (TextView)findViewById(R.id.messaging_form_footer_value);
        // The footer shows the vehicle name only when there is one, and is hidden with its text
        // cleared otherwise.
        if(!StringUtils.isEmpty(vehicleName))
        {
            tvFooterValue.setText(vehicleName);
            layoutFooter.setVisibility(View.VISIBLE);
        }
        else
        {
            tvFooterValue.setText("");
            layoutFooter.setVisibility(View.GONE);
        }
    }

    private void initTitle()
    {
        String inspType = getInspTypeName();
        String trailerText = getString(R.string.inspection_upper_case_trailer);
        // The vehicle title takes only the inspection type prefix; the trailer title also takes
        // the trailer word.
        if(mIsVehicle)
        {
            mTitle = getString(R.string.inspection_hos_defects_vehicle_title, inspType);
        }
        else
        {
            mTitle = getString(R.string.inspection_hos_defects_list_title, inspType, trailerText);
        }
        setTitleName(mTitle);
    }

    /**
     * Picks the help topic by vehicle or trailer and by pre or post inspection; a mid inspection
     * changes only the title text, and any other type leaves the title bar unchanged.
     */
    private void setTitleName(String title)
    {
        if(mIsVehicle)
        {
            if (mDvirApp.isPreInspection())
                updateTitleBar(title, R.string.help_map_uc06006);
            else if(mDvirApp.isPostInspection())
                updateTitleBar(title, R.string.help_map_vehicle_post);
            else if(mDvirApp.isMidInspection())
                updateTitleName(title);
        }
        else
        {
            if (mDvirApp.isPreInspection())
                updateTitleBar(title, R.string.help_map_trailer_pre);
            else if(mDvirApp.isPostInspection())
                updateTitleBar(title, R.string.help_map_trailer_post);
            else if(mDvirApp.isMidInspection())
                updateTitleName(title);
        }
    }

    /**
     * Maps the inspection type to its title prefix: 1 gives the pre prefix, 2 the post prefix and
     * 0 the mid prefix; any other value gives an empty prefix.
     */
    private String getInspTypeName()
    {
        String ret;
        int inspType = mDvirApp.getInspectionType();
        switch (inspType)
        {
            case 1:
                ret = getString(R.string.inspection_defect_prefix_pre);
                break;
            case 2:
                ret = getString(R.string.inspection_defect_prefix_post);
                break;
            case 0:
                ret = getString(R.string.inspection_defect_prefix_mid);
                break;
            default:
                ret = "";
                break;
        }

        return ret;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * If the checked Other defect still needs a note, the text input screen opens and finishing
     * waits for onActivityResult; otherwise the message is written and the screen closes with the
     * given result.
     */
    private void completeDefects(int resultCode)
    {
        if(hasOtherDefect())
        {
            buildInspectionNoteScreen();
        }
        else
        {
            autoCompleteMessage();
            setResult(resultCode);
            finish();
        }
    }

    /**
     * The note must be 3 to 100 characters long; the same minimum of 3 is what hasOtherDefect uses
     * to decide that a note is needed.
     */
    private void buildInspectionNoteScreen()
    {
        TextInputConfig config = new TextInputConfig();
        config.setSelectCaption(getString(R.string.btn_ok));
        config.setCancelCaption(getString(R.string.btn_cancel));
        config.setTitle(getString(R.string.inspection_hos_defects_other_input_title));
        config.setPrompt(getString(R.string.inspection_hos_defects_other_input_prompt));
        config.setAllowAllCharacters(true);
        config.setDefault("");
        config.setMinLength(3);
        config.setHint(getString(R.string.inspection_hos_inspection_comment_hint,
            config.getMinLength()));
        config.setMaxLength(100);
        buildTextInputScreen(config, null, REQUEST_INSP_NOTES);
    }

    /**
     * configOptional may be null, as it is here; the extra set to false tells the input screen
     * that the back key is not available.
     */
    private void buildTextInputScreen(TextInputConfig config,
        TextInputConfig configOptional,
        int requestCode)
    {
        Intent textInputIntent = new Intent(InspectionFormMessageEditActivity.this,
            TextInputActivity.class);
        textInputIntent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        textInputIntent.putExtra("com.XATA.Ignition.App.Driver.View.configOptional", configOptional);
        textInputIntent.putExtra("com.XATA.Ignition.App.TextInputActivity.backKey.available", false);
        startActivityForResult(textInputIntent, requestCode);
    }

    /**
     * Cancel inspections
     */
    protected void cancelInspections()
    {
        // Also reached from initMessageTemplateData when no template id can be found.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Fills the automatic fields first, then, if carry-over is on, marks each defect field whose
     * name matches an outstanding defect.
     */
    private void autoFillInFields()
    {
        mDvirApp.autoFillInMessageDataWithoutUI(mFormMessage, mStateCode);

        // Check to see if we should carry over inspection defects.
        if (Config.getInstance().getDvirModule().isCarryOverInspDefects()) {
            // Get the outstanding defects.
            List<Defect> outstandingDefects = mDvirApp.getOutstandingDefects();

            // Check to see if any of the fields are in the outstanding defects list
            boolean needToPaint = false;
            for (DefectField defectField : mDefectFields) {
                String fieldName = defectField.getFormField().getName();
                Defect defect = getDefectInList(fieldName, outstandingDefects);

                if (defect != null) {
                    IFormFieldData ffd = defectField.getFormFieldData();
                    // Canadian data keeps the outstanding defect's severity before the slash, so
                    // severity 2 gives "2/"; other forms get "1/" in every case. Any text already
                    // held by the field is replaced.
                    String fieldData = ((int)defect.getSeverity()) + "/";
                    if (!isCanadianDvir) {
                        fieldData = "1/";
                    }
                    ffd.setFieldData(fieldData);
                    needToPaint = true;
                    // Each match counts as a selected defect, so the title count and the accept
                    // button update as if the user had chosen it.
                    selectDefect(true);
                }
            }

            // The list is redrawn only if at least one field was changed.
            if (needToPaint) {
                mDefectAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pre-increment or pre-decrement result is stored back, so a count of 2 becomes 3 on select
     * and 1 on deselect.
     */
    private void selectDefect(boolean isSelected)
    {
        mSelectedDefectsCount = isSelected ? ++mSelectedDefectsCount : --mSelectedDefectsCount;

        // With a count of 3 the title becomes mTitle followed by the parenthesis strings around 3;
        // at zero or below the plain title is restored.
        if (mSelectedDefectsCount > 0 )
        {
            setTitleName(mTitle + getString(R.string.dvir_defect_title_left_parenthesis)
                + mSelectedDefectsCount
                + getString(R.string.dvir_defect_title_right_parenthesis));
        }
        else
        {
            setTitleName(mTitle);
        }

        // Accept is enabled on every change, then disabled again for an unsafe item that has no
        // selected defect.
        Button button = (Button) findViewById(R.id.btn_accept);
        button.setEnabled(true);

        // An item that is not safe to operate needs at least one selected defect
        if (!mDvirApp.getSelectedInspectItem().isSafeToOperate())
        {
            button.setEnabled(mSelectedDefectsCount <= 0? false : true);
        }
    }

    /**
     * Returns the first defect whose name equals fieldName, or null when none matches or the list
     * is empty.
     */
    private Defect getDefectInList(String fieldName, List<Defect> list) {
        for (Defect defect : list) {
            if (fieldName.equals(defect.getDefectName())) {
                return defect;
            }
        }
        return null;
    }

    /**
     * Returns true only when a checked defect whose label matches the Other string (ignoring case)
     * has fewer than 3 characters after its first slash, once trimmed. When the module requires
     * comments whenever defects exist, it returns false at once and leaves the comment checks to
     * checkFieldData.
     */
    public boolean hasOtherDefect()
    {
        DvirModule dvirModule = Config.getInstance().getDvirModule();

        if(dvirModule.isCommentWhenDefectsExistsRequired())
        {
            return false;
        }

        for(DefectField defect : mDefectFields)
        {
            IFormFieldData fieldData = defect.getFormFieldData();
            IFormField field = defect.getFormField();

            if (field == null)
            {
                continue;
            }

            IMessaging m = Container.getInstance().resolve(IMessaging.class);
            boolean isDefectControlFilled = isCanadianDvir ? m.isFormCanadianDefectFieldValueChecked(fieldData):
                                                             m.isFormDefectFieldValueChecked(fieldData);

            if(isDefectControlFilled)
            {
                // need to check the comment here.
                if (field.getLabel().equalsIgnoreCase(getResources().getString(R.string.inspection_hos_defects_option_other)))
                {
                    // Stored even when the comment is long enough; onActivityResult reads it only
                    // after a note was requested.
                    mOtherFieldData = fieldData;

                    String comment = fieldData.getFieldData();
                    // Text after the first slash is the comment, so "1/ ab" gives " ab", which
                    // trims to 2 characters and asks for a note. With no slash, indexOf returns -1
                    // and the whole string is kept.
                    String trimmedComment = comment.substring(comment.indexOf("/") + 1);
                    if(StringUtils.isEmpty(trimmedComment.trim())
                        || trimmedComment.trim().length() < 3)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the final defect state into the form message and hands the message and the names of
     * the checked defects to the selected inspection item.
     */
    private void autoCompleteMessage()
    {
        IFormMessageData messageData = mFormMessage.getFormMessageData();
        List<String> defectsList = new ArrayList<String>();

        for(DefectField defect : mDefectFields)
        {
            IFormFieldData fieldData = defect.getFormFieldData();
            IFormField field = defect.getFormField();

            if (field == null)
            {
                continue;
            }
            IMessaging m = Container.getInstance().resolve(IMessaging.class);

            boolean isDefectControlFilled = isCanadianDvir ? m.isFormCanadianDefectFieldValueChecked(fieldData):
                                                             m.isFormDefectFieldValueChecked(fieldData);

            if (isDefectControlFilled)
            {
                defectsList.add(field.getName());
            }

            // Empty data is set to "0/" so that every defect field carries a value in the message.
            if (StringUtils.isEmpty(fieldData.getFieldData()))
            {
                fieldData.setFieldData("0/");
            }
            // Puts each field back at the index recorded when its view was collected.
            messageData.setFieldDataToList(fieldData, defect.getIndex());
        }

        InspectionItem item = mDvirApp.getSelectedInspectItem();
        item.setReportFormMessage(mFormMessage);
        item.setDefectsList(defectsList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            case REQUEST_INSP_NOTES:
                // Appends the note to the Other defect's data, so "1/" plus "Worn wiper" gives
                // "1/Worn wiper", then completes the same way a direct accept would; a cancelled
                // input leaves the screen open.
                if(resultCode == RESULT_OK)
                {
                    String inspNotes = data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput");
                    if(mOtherFieldData != null)
                    {
                        mOtherFieldData.setFieldData(mOtherFieldData.getFieldData() + inspNotes);
                        autoCompleteMessage();
                        setResult(RESULT_CODE_FINISH_DEFECTS);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks whether it is the canadian or the us dvir we deal with
     */
    private void checkCanadaDvir()
    {
        // The state code comes from the selected inspection item and is also handed back to the
        // DVIR application for the current inspection.
        mStateCode = mDvirApp.getInspectionStateCode(mDvirApp.getSelectedInspectItem());
        mDvirApp.setStateCodeWhenInspection(mStateCode);

        isCanadianDvir = AutoFieldData.isStateCodeForCountry(mStateCode,
                                                             "Canada");
    }

    @Override
    protected void initMessageTemplateData()
    {
        ApplicationManager cManager = ApplicationManager.getInstance();

        // Resolved first, because the country check below and the later view setup both depend on
        // it.
        mDvirApp = (DvirApplication)cManager.getApplicationById(ApplicationID.APP_ID_DVIR);

        checkCanadaDvir();

        String countryCode = isCanadianDvir ? "CAN" :
                                              "USA";

        Bundle bundle = getIntent().getExtras();
        VehicleApplication manager = VehicleApplication.getInstance();
        ICountryType countryType;
        VehicleType vehicleType;
        String languageCode;
        String inspectionTemplateId;

        // Without extras the vehicle is inspected; with extras that lack the key, getBoolean
        // returns false and a trailer is inspected.
        mIsVehicle = bundle == null ? true : bundle.getBoolean(InspectionFormMessageEditActivity.KEY_IS_TRACTOR);
        if (mIsVehicle) //Vehicle Inspection
        {
            // The tractor is looked up by the serial number of the linked OBC; an unknown tractor
            // or vehicle type leaves an empty template id.
            Tractor tractor = Fleet.getInstance().getTractor(VehicleApplication.getLinkedObc().getSerialNoLong());
            if (tractor == null) {
                inspectionTemplateId = "";
            }
            else
            {
                vehicleType = manager.getVehicleType(tractor.getVehicleTypeId());
                if(vehicleType == null)
                {
                    inspectionTemplateId = "";
                }
                else
                {
                    countryType = vehicleType.getICountryType(countryCode);
                    languageCode = new Locale(IgnitionApp.getLocale()).getLanguage();
                    // Template choice: the country type's template for the device language, else
                    // the type's default template, else an empty id. For example, a country type
                    // with no template for the language and a default of "42" yields "42".
                    inspectionTemplateId = countryType != null ? countryType.getTemplateId(languageCode) : null;
                    String defaultTemplateId = vehicleType.getDefaultTemplateId();
                    inspectionTemplateId = inspectionTemplateId == null ? (defaultTemplateId == null ? "" : defaultTemplateId) : inspectionTemplateId;
                }
            }
        }
        else //Trailer Inspection
        {
            mDvirApp = (DvirApplication)cManager.getApplicationById(ApplicationID.APP_ID_DVIR);
            TrailerType trailerType = (TrailerType) mDvirApp.getSelectedTrailer().getTrailerType();
            if(trailerType == null)
            {
                inspectionTemplateId = "";
            }
            else
            {
                countryType = trailerType.getICountryType(countryCode);
                languageCode = new Locale(IgnitionApp.getLocale()).getLanguage();
                inspectionTemplateId = countryType != null ? countryType.getTemplateId(languageCode) : null;
                String defaultTemplateId = trailerType.getDefaultTemplateId();
                inspectionTemplateId = inspectionTemplateId == null ? (defaultTemplateId == null ? "" : defaultTemplateId) : inspectionTemplateId;
            }
        }

        // An empty id means no template applies, so the inspection is cancelled; otherwise the id
        // is parsed into mFormTemplateId.
        if("".equals(inspectionTemplateId))
            cancelInspections();
        else
            mFormTemplateId = Long.parseLong(inspectionTemplateId);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list counts as read when the visible rows reach the last one, for example first row
        // 10 plus 5 visible equals 15 in total. Once set to true, nothing here resets it.
        if(firstVisibleItem + visibleItemCount == totalItemCount && mLastLineViewed != firstVisibleItem + visibleItemCount)
        {
            mListCompleted = true;
            mLastLineViewed = firstVisibleItem + visibleItemCount;
        }
    }

    /**
     * Only when carry-over is on and the row's comment box is active but empty, the first
     * outstanding defect with the same name and a non-empty comment supplies the comment; an
     * existing comment is not overwritten.
     */
    private void addCarriedText(int index, IBaseFormInspectionDefectFieldView table) {
        if (!Config.getInstance().getDvirModule().isCarryOverInspDefects()) {
            return;
        }

        DefectField defect = mDefectFields.get(index);
        if (table.isCommentActive() && !StringUtils.hasContent(table.getComment())) {
            // Carry over the comment of the matching outstanding defect, if it has one.
            List<Defect> outstandingDefects = mDvirApp.getOutstandingDefects();
            for (Defect defect2 : outstandingDefects) {
                if (defect2.getDefectName().equals(defect.getFormFieldData().getFieldName())) {
                    String comment = defect2.getComment();
                    if (StringUtils.hasContent(comment)) {
                        table.setComment(comment);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pairs a defect field with its data and its index in the form field view list; the row
     * listener swaps in new data through setFormFieldData.
     */
    static class DefectField
    {
        private IFormField formField;
        private IFormFieldData formFieldData;
        private int index;

        DefectField(IFormField formField, IFormFieldData formFieldData, int index) {
            this.formField = formField;
            this.formFieldData = formFieldData;
            this.index = index;
        }

        public IFormField getFormField()
        {
            return formField;
        }

        public void setFormField(IFormField formField)
        {
            this.formField = formField;
        }

        public IFormFieldData getFormFieldData()
        {
            return formFieldData;
        }

        public void setFormFieldData(IFormFieldData formFieldData)
        {
            this.formFieldData = formFieldData;
        }

        public int getIndex()
        {
            return index;
        }

        public void setIndex(int index)
        {
            this.index = index;
        }
    }

    /**
     * Binds each DefectField to a reused defect row view, Canadian or not as isCanadianDvir
     * decides.
     */
    class DefectAdapter extends BaseAdapter
    {
        List<DefectField> defectFields;

        DefectAdapter(List<DefectField> defectFields) {
            this.defectFields = defectFields;
        }

        @Override
        public int getCount() {
            return this.defectFields.size();
        }

        @Override
        public Object getItem(int position) {
            return defectFields.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A new row is created and painted only when no view is recycled; recycled and new
            // views are both bound to the item below.
            if (view == null) {
                IMessaging m = Container.getInstance().resolve(IMessaging.class);
                if (isCanadianDvir) {
                    IFormInspectionCanadaDefectFieldView v = m.getNewFormInspectionCanadaDefectFieldView(
                            InspectionFormMessageEditActivity.this,
                            0);
                    v.paint();
                    view = v.getView();
                } else {
                    IFormInspectionDefectFieldView v = m.getNewFormInspectionDefectFieldView(InspectionFormMessageEditActivity.this,
                            0);
                    v.paint();
                    view = v.getView();
                }
            }

            final DefectField item = (DefectField) getItem(position);
            // A new listener for each binding passes selection to selectDefect and stores changed
            // data at the reported index, validating comments only when the module requires defect
            // comments.
            DefectExternalListener defectExternalListener = new DefectExternalListener() {
                @Override
                public void defectSelect(boolean isSelected) {
                    selectDefect(isSelected);
                }

                @Override
                public void defectDataChange(IFormFieldData formFieldData, int index) {
                    DefectAdapter.this.defectFields.get(index).setFormFieldData(formFieldData);
                    if (Config.getInstance().getDvirModule().isDefectCommentRequired()) {
                        checkFieldData(formFieldData, index);
                    }
                }
            };

            if (isCanadianDvir) {
                IFormInspectionCanadaDefectFieldView table = (IFormInspectionCanadaDefectFieldView) view;
                // The listener is detached while the row is rebound, so callbacks raised by
                // resetField or refreshView reach no listener; the listener for this item is
                // attached only afterwards.
                table.setExternalListener(null);
                // The tag records the row position that the view now shows.
                table.getView().setTag(position);
                table.resetField(item.getFormField(), item.getFormFieldData(), item.getIndex());
                table.refreshView();
                table.setExternalListener(defectExternalListener);
                addCarriedText(position, table);
            } else {
                IFormInspectionDefectFieldView table = (IFormInspectionDefectFieldView) view;
                table.setExternalListener(null);
                table.getView().setTag(position);
                IFormFieldData fieldData = item.getFormFieldData();
                String oldFieldData = fieldData.getFieldData();
                fieldData.setFieldData(oldFieldData);
                table.resetField(item.getFormField(), item.getFormFieldData(), item.getIndex());
                table.refreshView();
                table.setExternalListener(defectExternalListener);
                addCarriedText(position, table);
            }

            return view;
        }
    }

    /**
     * Acts only when the changed defect is checked: it records the index, then re-validates every
     * recorded defect and enables accept only if all their comments pass. A change that leaves the
     * defect unchecked touches neither the list nor the button.
     */
    public void checkFieldData(IFormFieldData data, int index)
    {
        final boolean isDefectChecked = isCanadianDvir ? mMessage.isFormCanadianDefectFieldValueChecked(data) : mMessage.isFormDefectFieldValueChecked(data);
        final boolean isCommentRequiredForAllIfAnyIsRequired = Config.getInstance().getDvirModule().isCommentWhenDefectsExistsRequired();


        if(isDefectChecked)
        {
            if(!mCheckedList.contains(index))
            {
                mCheckedList.add(index);
            }

            boolean isAllCheckedDefectsHaveCommentOrAreValid = true;

            for(int i = 0; i < mCheckedList.size(); i++)
            {
                IFormFieldData fieldData = mDefectFields.get(mCheckedList.get(i)).getFormFieldData();
                boolean isDefectControlFilled = isCanadianDvir ? mMessage.isFormCanadianDefectFieldValueChecked(fieldData) : mMessage.isFormDefectFieldValueChecked(fieldData);

                if(!isDefectControlFilled)
                {
                    // Drops a defect that has been unchecked since it was recorded.
                    mCheckedList.remove(i);
                    // stay on the same position after the removal
                    i--;
                }
                else
                {
                    String comment = fieldData.getFieldData();
                    // With the required setting on, any comment under 3 trimmed characters fails,
                    // so "1/" and "1/ab" fail and "1/abc" passes; with it off, "1/" passes, "1/ab"
                    // fails and "1/abc" passes.
                    String trimmedComment = comment.substring(comment.indexOf("/") + 1);
                    // Without the required setting, only a started comment shorter than 3 characters is invalid
                    boolean commentInvalid = (isCommentRequiredForAllIfAnyIsRequired) ? StringUtils.isEmpty(trimmedComment) || trimmedComment.trim().length() < 3 :
                                                                                        !StringUtils.isEmpty(trimmedComment) && trimmedComment.trim().length() >= 1 && trimmedComment.trim().length() < 3;

                    if(commentInvalid)
                    {
                        isAllCheckedDefectsHaveCommentOrAreValid = false;
                        // The first failing comment decides the result, so later entries are
                        // neither re-checked nor pruned in this pass.
                        break;
                    }
                }
            }

            Button callback = (Button)findViewById(R.id.btn_accept);
            callback.setEnabled(isAllCheckedDefectsHaveCommentOrAreValid);
        }
    }
}
