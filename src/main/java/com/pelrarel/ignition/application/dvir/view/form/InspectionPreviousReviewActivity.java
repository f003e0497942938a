/*
 * Shows the last inspection report for the selected tractor or trailer and controls whether the
 * driver may confirm it. onCreate wires the buttons and posts the retrieval, which runs a worker
 * that reports back through processFeedback. processFeedback routes each result by its correlation
 * ID: the retrieval result builds read-only label views and sets the button states, and a failed
 * certify-repair upload offers a retry. Defects that require certification are walked one at a
 * time through CertifyRepairPreviewActivity and then uploaded together. Confirm can carry
 * outstanding defects over to the DVIR application before the screen closes with RESULT_OK.
 */
package com.pelrarel.ignition.application.dvir.view.form;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.inspect.Defect;
import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.util.IndexHolder;
import com.dorderix.messaging.contract.view.form.AbsFieldView;
import com.dorderix.messaging.contract.view.form.IFieldContainerView;
import com.dorderix.messaging.contract.view.form.IFormReportedDefectFieldView;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.dvir.view.CertifyRepairPreviewActivity;
import com.pelrarel.ignition.application.dvir.worker.UpdateCertifyRepairWorker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.collector.SyncLastInspectionMessage;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.ignition.worker.RetrieveInspectionWorker;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Screen that displays a report of the last inspection done on this vehicle
 *
 */
public class InspectionPreviousReviewActivity extends TitleBarActivity implements IFeedbackSink
{
    /*************************************************************************************************/
    // Class Fields
    /*************************************************************************************************/
    private static final  int REQUEST_NO_INSPECTION_SCREEN = 1;
    private static final String LOG_TAG = "InspectionPreviousReviewActivity";
    /**
     * Both wait screens use this one ID, so the single finishView call in processFeedback
     * dismisses whichever of them is showing.
     */
    private static final UUID   WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    /**
     * The request codes must stay distinct, since onActivityResult tells results apart only by
     * these values.
     */
    private final static int REQUEST_CERTIFY_REPAIR = 2;
    private final static int REQUEST_UPDATE_CERTIFY_REPAIR_RETRY = 3;

    private LinearLayout mMainLayout; // main layout of this screen
    private DvirApplication mDvirApplication;
    /**
     * Kept so the no-inspection confirm screen can use the same title as this screen.
     */
    private String mMenuTitle;
    private InspectionItem mInspectionItem;
    /**
     * Set in retrieveInspection; used in log lines and passed to UpdateCertifyRepairWorker.
     */
    private String mVehicleDisplayName;


    /**
     * Null until a report is displayed. After that it holds the reported defects flagged as
     * needing certification. The same list is walked by getNextCertifyRepairDefect, uploaded by
     * updateCertifyRepair and consulted by carryOverInspectionDefects.
     */
    private List<Defect> mRequiredCertifyRepairDefects;
    /**
     * The defect currently shown in CertifyRepairPreviewActivity; onActivityResult writes the
     * returned result onto it.
     */
    private Defect mCurrentCertifyRepairDefect;
    /**
     * Set by displayOneView when a field named ReportedDefects is displayed; it is the source of
     * every defect list this screen reads.
     */
    private IFormReportedDefectFieldView mFormReportedDefectFieldView;

    // views created from the fields of the previous inspection form
    private final List<AbsFieldView> mDisplayingFormViews = new ArrayList<AbsFieldView>();

    /*************************************************************************************************/
    // Initializing defaults
    /*************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvir_inspection_previous_review);

        // Initialize all members
        mMainLayout = (LinearLayout)findViewById(R.id.last_inspection_form_body_layout);

        // DVIR application
        mDvirApplication = (DvirApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        // Returning here ensures no later line dereferences the missing application.
        if (mDvirApplication == null)
        {
            Logger.get().w(LOG_TAG, "onCreate() - Invalid state. DVIR application is not available.");
            finish();
            return;
        }

        // Get the selected inspection item
        mInspectionItem = mDvirApplication.getSelectedInspectItem();

        // A tractor gets the previous-inspection viewer title. A trailer gets the inspection-note
        // title formatted with the upper-case trailer word.
        String screenTitle = mInspectionItem.isTractor() ? getString(R.string.inspection_hos_previous_inspection_viewer_title) : getString(R.string.inspection_hos_inspection_note_title, getString(R.string.inspection_upper_case_trailer));
        mMenuTitle = screenTitle;


        // Title Bar
        initTitleBar(true, screenTitle, null);

        // Wire confirm button
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        Button button = (Button) findViewById(R.id.btn_confirm);
        // Defects are carried over before close, so they are stored on the DVIR application before
        // the OK result is delivered.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                carryOverInspectionDefects();
                close(true);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes without touching the outstanding defects.
                close(false);
            }
        });

        // Retrieve the previous inspection once the UI is set up
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted to the main thread's queue, so retrieval starts only after onCreate has
                // returned and the layout is set up.
                retrieveInspection();
            }


        });
    }

    @Override
    protected void processAlertDialogOneButton() {
        // Within this class the one-button alert is the unsafe-to-operate warning, so
        // acknowledging it closes the screen with RESULT_CANCELED.
        super.processAlertDialogOneButton();
        close(false);
    }

    /**
     * This needs mFormReportedDefectFieldView, which displayOneView sets only when a field named
     * ReportedDefects exists; otherwise the list stays empty.
     */
    private void initializeRequiredCertifyRepairDefects()
    {
        // A fresh list is assigned before the null check, so after any report is shown later
        // isEmpty calls see an empty list rather than null.
        mRequiredCertifyRepairDefects = new ArrayList<>();
        if (mFormReportedDefectFieldView == null) return;
        List<Defect> allDefects = mFormReportedDefectFieldView.getAllReportedDefects();

        for(Defect defect: allDefects)
        {
            if(defect.isRequiredCertify())
            {
                mRequiredCertifyRepairDefects.add(defect);
            }
        }
    }

    private void showNextButton(boolean show)
    {
        Button nextButton = (Button)findViewById(R.id.dvir_next_preview);
        nextButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void enableConfirmButton(boolean enabled)
    {
        Button confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setEnabled(enabled);
    }

    /*************************************************************************************************/
    // Methods for Wait Screen
    /*************************************************************************************************/
    private void displayWaitScreen()
    {
        String message = getString(R.string.inspection_hos_retrieve_inspection_msg);
        showWaitScreen(message, WAIT_SCREEN_VIEW_ID);
    }

    /*************************************************************************************************/
    // Methods for inspection form creation
    /*************************************************************************************************/
    private void retrieveInspection()
    {
        if (mDvirApplication == null)
        {
            Logger.get().w(LOG_TAG, "retrieveInspection() - Invalid state. DVIR application is not available.");
            finish();
            return;
        }

        // Decide the vehicle BT address and trailer
        String btAddress = mInspectionItem.getBtAddress();
        ITrailer trailer = mInspectionItem.getTrailer();

        // Get the name of vehicle
        mVehicleDisplayName = "???";

        // Naming order: with a BT address, the fleet tractor name is used, or the address itself
        // when that name is empty. Otherwise the trailer name is used, and "???" when there is
        // neither.
        if (StringUtils.hasContent(btAddress))
        {
            String tractorName = Fleet.getInstance().getTractorName(btAddress);

            mVehicleDisplayName =  StringUtils.isEmpty(tractorName) ? btAddress : tractorName;
        }
        else if (trailer != null)
            mVehicleDisplayName = trailer.getName();



        // Request last inspection info from vehicle
        if (!IgnitionSession.getInstance().isOffline(true))
        {
            // Show Wait Screen
            displayWaitScreen();
            Logger.get().d(LOG_TAG, "retrieveInspection: Retrieving previous inspection");
            RetrieveInspectionWorker worker = new RetrieveInspectionWorker(this, btAddress, trailer);
            // The thread-pool executor runs this task in parallel with other AsyncTasks. The
            // worker is handed this activity as its feedback sink.
            worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            // Give user the feedback when offline
            processFeedback(6, "req_prev_insp", false, null);
        }
    }

    @Override
    public int processFeedback(int msgType, String correlationID, boolean success, Object hint)
    {
        // Dismiss wait screen
        AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);

        // Common method for the offline/comm failure feedback
        if (msgType == 6)
        {
            // Only msgType 6 is acted on, and then only for the two correlation IDs checked here;
            // any other feedback just returns 0.
            if (correlationID.equals("req_prev_insp"))
                displayPreviousInspectionReport(success, hint);
            else if (correlationID.equals("com.pelrarel.ignition.application.dvir.worker.UpdateCertifyRepairWorker")) {

                if(!success)
                {
                    // On failure the hint is cast to Integer and used as the HTTP response code. A
                    // successful upload needs no action here.
                    int httpResponseCode =  (Integer)hint;
                    showUpdateCertifyRepairRetry(httpResponseCode);
                }
            }
        }

        return 0;
    }

    /**
     * Displays the report of the previous inspection if successful
     * @param isInspectionNoteAvailable <code>TRUE</code> if the last inspection note is available
     */
    private void displayPreviousInspectionReport(boolean isInspectionNoteAvailable, Object hint)
    {
        // Acknowledge the status of "Last Inspection"
        mDvirApplication.setLastInspAck( isInspectionNoteAvailable ? 1 : 2);

        // Action
        if (isInspectionNoteAvailable)
        {
            // Remove previous form view
            mDisplayingFormViews.clear();

            // Parse the form message
            SyncLastInspectionMessage syncLastInspectionMessage = (SyncLastInspectionMessage)hint;
            IFormMessage formMessage = syncLastInspectionMessage.convertToFormMessage();

            // Load the form template
            IMessaging imm = Container.getInstance().resolve(IMessaging.class);
            IFormTemplate formTemplate = imm.getFormTemplate(syncLastInspectionMessage.getFormTemplateSid(), LoginApplication.getInstance().getDriverId());
            // Without a template the method returns before building views or changing the button
            // states.
            if (formTemplate == null) return;

            // Set template
            imm.parseFormTemplate(formTemplate);
            formTemplate.setTemplateBody(null);
            formMessage.setFormTemplate(formTemplate);
            IFormTemplate messageTemplate = formMessage.getFormTemplate();
            // The template id is set on whichever template the message now holds, and only when it
            // holds one.
            if (messageTemplate != null)
                messageTemplate.setFormTemplateId(syncLastInspectionMessage.getFormTemplateSid());

            // Create a label view for each field
            IndexHolder preAvailIndexHolder = new IndexHolder();
            AbsFieldView formFieldView;
            for (IFieldBase field : formTemplate.getAllFields())
            {
                formFieldView = imm.getBaseFieldLabelView(this, field, formMessage, preAvailIndexHolder);
                if (formFieldView == null) continue;
                mDisplayingFormViews.add(formFieldView);
            }

            // Has to run before the two steps below, because displayOneView is what sets
            // mFormReportedDefectFieldView, and both of them read it.
            displayFormViews();

            initializeRequiredCertifyRepairDefects();

            //Check & Show the unsafe to operate dialog
            if (shouldShowUnsafeToOperateAlert(syncLastInspectionMessage)) {

                Logger.get().w(LOG_TAG, "displayPreviousInspectionReport() Preventing driver from using unsafe vehicle "+mVehicleDisplayName+" that has un-repaired defects.");
                // In the unsafe case Next is hidden and Confirm is disabled, so the driver can
                // only acknowledge the alert, which closes the screen with RESULT_CANCELED.
                showNextButton(false);
                enableConfirmButton(false);
                showUnsafeToOperateAlertDialog();
            } else {

                // Example: with two defects needing certification, Next is shown and Confirm is
                // disabled; with none, Next is hidden and Confirm is enabled.
                boolean allRepairsCompleted = mRequiredCertifyRepairDefects.isEmpty();
                showNextButton(!allRepairsCompleted);
                enableConfirmButton(allRepairsCompleted);
            }
        }
        else
        {
            // With no report, a tractor gets a confirm screen whose answer is handled in
            // onActivityResult, while a trailer closes with RESULT_OK at once.
            if (mInspectionItem.isTractor())
            {
                String str = getString(R.string.inspection_hos_previous_inspection_viewer_no_inspection_details_available);
                startConfirmActivityCannotGoBack(true, mMenuTitle, null, false, str, getString(R.string.btn_confirm), getString(R.string.btn_cancel), REQUEST_NO_INSPECTION_SCREEN);
            }
            else
                close(true);
        }
    }

    //returns true if the vehicle is not safe to operate and has any unrepaired defects
    private boolean shouldShowUnsafeToOperateAlert(SyncLastInspectionMessage formMessage) {

        // Reads the IsSafe answer from the received message body, compared without regard to case.
        // Any answer other than Yes, with a defects view present, starts a scan, and the first
        // defect that is not repaired makes the result true.
        if(!formMessage.getBody().getFieldDataByFieldName("IsSafe").getFieldData().equalsIgnoreCase("Yes")
                && mFormReportedDefectFieldView != null)
        {
            List<Defect> allDefects = mFormReportedDefectFieldView.getAllReportedDefects();
            for (Defect defect : allDefects)
            {
                if (defect.isNotRepaired())
                {
                    Logger.get().d(LOG_TAG, "shouldShowUnsafeToOperateAlert (): "+mVehicleDisplayName+" is unsafe to operate and has un-repaired defect " + defect);
                    return true;
                }
            }
        }

        return false;
    }

    private void displayFormViews()
    {
        // Emptying the layout first lets a repeated report replace what was shown before.
        mMainLayout.removeAllViews();

        for (int i = 0; i < mDisplayingFormViews.size(); i++)
        {
            // Get the field view
            AbsFieldView fieldView = mDisplayingFormViews.get(i);

            // Containers are flattened: each sub view goes through displayOneView, so the hidden
            // and ReportedDefects handling applies to it. A container with no sub views is shown
            // as itself.
            if(fieldView instanceof IFieldContainerView)
            {
                IFieldContainerView fieldContainerView = (IFieldContainerView)fieldView;

                // A container without sub views is displayed itself
                List<AbsFieldView> subViews = fieldContainerView.getAllSubViews();
                if(subViews == null || subViews.isEmpty())
                {
                    // The background gets the container's position in mDisplayingFormViews, unlike
                    // the chained value used in the form editor.
                    fieldView.setCustomFieldBackground(i);
                    mMainLayout.addView(fieldView);
                    fieldView.paint();
                }
                else
                {
                    for(AbsFieldView subView : subViews)
                    {
                        displayOneView(subView);
                    }
                }
            }
            else
            {
                displayOneView(fieldView);
            }
        }
    }

    private void displayOneView(AbsFieldView fieldView)
    {
        mMainLayout.addView(fieldView);
        fieldView.paint();

        IFieldBase fieldBase = fieldView.getField();

        if(fieldBase.isHidden())
            fieldView.setVisibility(View.GONE);

        // The field name is matched without regard to case, and the view is cast to the defects
        // interface. If several fields match, the last one displayed is kept.
        if("ReportedDefects".equalsIgnoreCase(fieldBase.getName()))
            this.mFormReportedDefectFieldView = (IFormReportedDefectFieldView) fieldView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_NO_INSPECTION_SCREEN) {
            // From the no-inspection confirm screen, the OK result closes this screen with OK; any
            // other result closes it cancelled.
            close(RESULT_OK == resultCode);
        }
        else if(requestCode == REQUEST_CERTIFY_REPAIR)
        {
            // Only these two result codes change the defect's statuses. Every result still stamps
            // the certify time and moves on to the next defect.
            if (resultCode == CertifyRepairPreviewActivity.RESULT_CODE_CERTIFIED)
            {
                mCurrentCertifyRepairDefect.setCertifiedStatus((byte) 1);
            }
            else if(resultCode == CertifyRepairPreviewActivity.RESULT_CODE_NOT_REPAIR)
            {
                mCurrentCertifyRepairDefect.setCertifiedStatus((byte) 3);
                mCurrentCertifyRepairDefect.setRepairStatus((byte) 0);
            }

            mCurrentCertifyRepairDefect.setCertifyDateTime(DTDateTime.now());

            // Opens the next defect still flagged, or uploads the whole list when none is left.
            showCertifyRepairForNextDefect();
        }else if(requestCode == REQUEST_UPDATE_CERTIFY_REPAIR_RETRY)
        {
            // Only an OK answer retries the upload; otherwise the screen stays as it is.
            if(RESULT_OK == resultCode)
            {
                //Lets try to save Certify & Repair again
                updateCertifyRepair();
            }
        }
    }

    /**
     * Closes the window
     * @param result Whether this activity is being closed with success
     */
    private void close(boolean result)
    {
        // The result carries no extras; callers can rely only on the result code.
        Intent intent = new Intent();
        setResult(result ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    /*************************************************************************************************/
    // UI Listeners
    /*************************************************************************************************/
    public void doCertifyRepair(View view)
    {
        // Starts the certify-repair walk; the View argument is not used.
        showCertifyRepairForNextDefect();
    }

    private void showCertifyRepairForNextDefect(){

        // Null means no defect in the required list is still flagged as needing certification.
        mCurrentCertifyRepairDefect = getNextCertifyRepairDefect();
        if(mCurrentCertifyRepairDefect == null){

            // With nothing left, Next is hidden, Confirm is enabled and the whole required list is
            // uploaded.
            showNextButton(false);
            enableConfirmButton(true);
            updateCertifyRepair();
        }
        else{

            Intent intent = new Intent(this, CertifyRepairPreviewActivity.class);
            // Only the defect name and the work performed are passed to the preview screen, under
            // fully qualified extra keys.
            intent.putExtra("com.pelrarel.ignition.application.dvir.view.CertifyRepairPreviewActivity.defect", mCurrentCertifyRepairDefect.getDefectName());
            intent.putExtra("com.pelrarel.ignition.application.dvir.view.CertifyRepairPreviewActivity.WorkPerformed", mCurrentCertifyRepairDefect.getWorkPerformed());
            startActivityForResult(intent, REQUEST_CERTIFY_REPAIR);
        }
    }

    private void updateCertifyRepair(){
        // Uses the shared wait-screen ID so processFeedback can dismiss it when the worker reports
        // back.
        showWaitScreen(getString(R.string.dvir_certify_repair_submit_message), WAIT_SCREEN_VIEW_ID);
        UpdateCertifyRepairWorker worker = new UpdateCertifyRepairWorker(
                InspectionPreviousReviewActivity.this, mRequiredCertifyRepairDefects, mInspectionItem.isTractor(),
                mVehicleDisplayName);
        // execute() runs on AsyncTask's default executor, unlike the retrieval, which uses the
        // thread pool.
        worker.execute();
    }

    //<editor-fold desc="Certify Repair Not Ok Error dialog" defaultstate="collapsed">
    private void showUpdateCertifyRepairRetry(int responseCode) {

        // The dialog text is looked up from the HTTP response code passed in by processFeedback.
        String displayMessage = HttpIgnitionErrors.getErrorMessageByResponseCode(responseCode);
        String title = getString(R.string.dvir_certify_repair_title_certify_repairs);

        // Retry comes back through onActivityResult under REQUEST_UPDATE_CERTIFY_REPAIR_RETRY,
        // which calls updateCertifyRepair again.
        startConfirmActivityCannotGoBack(true, title, null, false, displayMessage,
                getString(R.string.btn_retry), getString(R.string.btn_cancel),
                REQUEST_UPDATE_CERTIFY_REPAIR_RETRY);

    }
    //</editor-fold>

    //<editor-fold desc="Unsafe to operate dialog" defaultstate="collapsed">
    private void showUnsafeToOperateAlertDialog(){

        startDialogBox(
                getString(R.string.system_state_warn),
                getString(R.string.dvir_warning_vehicle_unsafe),
                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
    }
    //</editor-fold>


    private Defect getNextCertifyRepairDefect()
    {
        // Returns null for an empty list without scanning it.
        if(mRequiredCertifyRepairDefects.isEmpty()){

            return null;
        }

        //Decide which defect we are suppose to show next.
        Defect nextDefect = null;
        // Returns the first entry in list order whose isRequiredCertify() is true.
        for(Defect defect: mRequiredCertifyRepairDefects) {

            if(defect.isRequiredCertify()) {

                nextDefect = defect;
                break;
            }
        }

        return nextDefect;
    }

    private void carryOverInspectionDefects()
    {
        // Defects are carried over only when the DVIR module config enables it and a defects view
        // was found; otherwise the outstanding defects are set to null.
        if(Config.getInstance().getDvirModule().isCarryOverInspDefects()
                && mFormReportedDefectFieldView != null)
        {
          List<Defect> allDefects = mFormReportedDefectFieldView.getAllReportedDefects();

          // When some defects needed certification, only those that are now repaired are removed.
          // For example, a repaired defect that was not in that list is still carried over.
          if(mRequiredCertifyRepairDefects != null && !mRequiredCertifyRepairDefects.isEmpty()){

              //All repaired defects from last inspection, do not carry over.
              for(Defect defect: mRequiredCertifyRepairDefects){
                  if(defect.isRepaired()){
                      allDefects.remove(defect);
                  }
              }
          }
          else{

              //No defect certify-repaired from last inspection. Dont carry over repaired defects from last inspection.
              List<Defect> repairedDefects = new ArrayList<>();
              for(Defect defect: allDefects)
              {
                  if(defect.isRepaired())
                  {
                      repairedDefects.add(defect);
                  }
              }

              allDefects.removeAll(repairedDefects);
          }

          // Whatever remains in the reported-defects list is handed to the DVIR application as the
          // outstanding defects.
          mDvirApplication.setOutstandingDefects(allDefects);
        }
        else
        {
            mDvirApplication.setOutstandingDefects(null);
        }
    }
}
