/*
 * Shows a modal dialog that cannot be cancelled. It has a title, content text and either one alert
 * button or a pair of confirm and cancel buttons, and it can confirm itself when a countdown ends.
 * The constructors store the texts and register a feedback object in a static map keyed by dialog
 * id. onCreate fills the views through initialDialog and starts the countdown task when the count
 * is non-zero. The feedback is told of display in onStart and of auto-dismiss in onStop. It is
 * told of OK or cancel by the button handlers, which then ask the owner BaseActivity to remove the
 * dialog by id.
 */
package com.pelrarel.ignition.application.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;

public class CommonDialog extends Dialog {

    private static final String LOG_TAG = "CommonDialog";
    private static final String KEY_ID = CommonDialog.class.getName() + ".mId";
    private final String KEY_COUNT_DOWN_NUMBER = "com.pelrarel.ignition.application.view.WarningDialog.mCountDownNumber";

    /**
     * Shared by every instance and keyed by dialog id, so a later dialog with the same id replaces
     * the earlier feedback. Only the cancel handler removes an entry; the OK paths read it and
     * leave it in place.
     */
    private static final HashMap<Integer, SerializableFeedback> mFeedbackMap = new HashMap<Integer, SerializableFeedback>();

    private int mId;
    private String mTitle;
    private String mContent;
    private String mLeftBtnText;
    private String mRightBtnText;
    /**
     * -1 means no limit; only values above zero change the content view.
     */
    private int mMaxLines = -1;
    private CountDownAsyncTask mCountDownWorker;
    /**
     * Read from the layout in the constructor, before any countdown update, so each countdown
     * label is this base text plus the number in brackets.
     */
    private String mConfirmButtonText;
    /**
     * Seconds left; 0 means no countdown. The background task decrements it, and it is saved for
     * restore.
     */
    private int mCountDownNumber;
    private View.OnClickListener mLeftBtnListener;

    /**
     * TWO_BUTTON hides the alert layout, and ONE_BUTTON and ALERT_ONE_BUTTON hide the confirm
     * layout. ALERT_TWO_BUTTON hides neither, and it gets no countdown label updates and no
     * auto-confirm.
     */
    public enum DialogType {
        DIALOG_TYPE_ONE_BUTTON,
        DIALOG_TYPE_TWO_BUTTON,
        DIALOG_TYPE_ALERT_ONE_BUTTON,
        DIALOG_TYPE_ALERT_TWO_BUTTON
    }

    private DialogType mType;

    /**
     * CommonDialog with custom texts for the two confirm buttons
     */
    public CommonDialog(Context context, int id, DialogType type, String title, String content, SerializableFeedback fb, String leftBtnText, String rightBtnText, int num){
        // The delegated constructor runs first, so these texts are only applied later, when
        // initialDialog runs in onCreate.
        this(context, id, type, title, content, fb, num);
        this.mLeftBtnText = leftBtnText;
        this.mRightBtnText = rightBtnText;
    }

    /**
     * CommonDialog with a maximum number of content lines
     */
    public CommonDialog(Context context, int id, DialogType type, String title, String content, SerializableFeedback fb, int maxLines, int num){
        this(context, id, type, title, content, fb, num);
        this.mMaxLines = maxLines;
    }

    /**
     * CommonDialog; a non-zero count down number confirms the dialog automatically when it reaches zero
     */
    public CommonDialog(Context context, int id, DialogType type, String title, String content, SerializableFeedback fb, int num){
        super(context, R.style.Dorderix_Alert_Dialog);
        this.mTitle = title;
        this.mContent = content;
        this.mCountDownNumber = num;
        this.mId = id;
        this.mType = type;
        // A null feedback leaves any earlier entry for the same id untouched.
        if (fb != null) {
            mFeedbackMap.put(id, fb);
        }
        // The layout is set here rather than in onCreate so that findViewById works in the setters
        // before the dialog is shown, and so that the default confirm text can be captured.
        setContentView(R.layout.common_dialog);
        this.mConfirmButtonText = ((Button) findViewById(R.id.common_dialog_confirm_btn_ok)).getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored values replace the constructor's, which keeps the feedback lookup key and the
        // remaining count across recreation.
        if (savedInstanceState != null) {
            mId = savedInstanceState.getInt(KEY_ID);
            mCountDownNumber = savedInstanceState.getInt(KEY_COUNT_DOWN_NUMBER);
        }
        initialDialog();
        // The countdown starts only when the count is non-zero and no task is already held.
        if (mCountDownNumber != 0 && mCountDownWorker == null) {
            mCountDownWorker = new CountDownAsyncTask();
            mCountDownWorker.execute();
            Logger.get().v(LOG_TAG, "onCreate() " + "new CountDownAsyncTask()");
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = super.onSaveInstanceState();
        savedInstanceState.putInt(KEY_ID, mId);
        savedInstanceState.putInt(KEY_COUNT_DOWN_NUMBER, mCountDownNumber);
        return savedInstanceState;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports display to the feedback registered under this id, if one exists.
        if (mFeedbackMap.containsKey(mId)) {
            mFeedbackMap.get(mId).processFeedback(6, "IBaseContract.NOTIFICATION_ACK_DISPLAY", true, null);
        }
    }

    @Override
    public void onStop() {
        // Clearing the run flag keeps a stopped dialog from updating its label or confirming
        // itself when the task finishes.
        if (mCountDownWorker != null) {
            mCountDownWorker.setCanRun(false);
            mCountDownWorker = null;
        }
        // Runs on every stop, including after an OK click, because the OK paths keep the map
        // entry; after cancel the entry is gone and nothing is sent.
        if (mFeedbackMap.containsKey(mId)) {
            mFeedbackMap.get(mId).processFeedback(6, "IBaseContract.NOTIFICATION_ACK_AUTO_DISMISS", true, null);
        }
        super.onStop();
    }

    private void initialDialog(){
        TextView titleText = (TextView) findViewById(R.id.common_dialog_title_text);
        TextView contentText = (TextView) findViewById(R.id.common_dialog_content_text);
        TextView countDownText = (TextView) findViewById(R.id.common_dialog_countdown_text);

        // With a positive limit the content may wrap up to that many lines; otherwise the layout's
        // own line settings stay.
        if (mMaxLines > 0){
            contentText.setSingleLine(false);
            contentText.setMaxLines(mMaxLines);
            contentText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }

        // Back presses and outside touches are ignored, so only the buttons or the countdown close
        // the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first search key event is consumed; repeats return false and go on as
                // normal.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    // Consume KEYCODE_SEARCH so it does not reach the dialog
                    return true;
                }
                return false;
            }
        });


        if(mType == DialogType.DIALOG_TYPE_TWO_BUTTON){
            findViewById(R.id.common_dialog_alert_layout).setVisibility(View.GONE);
            if (!StringUtils.isEmpty(mLeftBtnText)){
                Button commonDialogConfirmBtnOk = (Button) findViewById(R.id.common_dialog_confirm_btn_ok);
                commonDialogConfirmBtnOk.setText(mLeftBtnText);
            }
            
            if (!StringUtils.isEmpty(mRightBtnText)){
                Button commonDialogConfirmBtnNo = (Button) findViewById(R.id.common_dialog_confirm_btn_no);
                commonDialogConfirmBtnNo.setText(mRightBtnText);
            }
        }else if(mType == DialogType.DIALOG_TYPE_ONE_BUTTON || mType == DialogType.DIALOG_TYPE_ALERT_ONE_BUTTON){
            findViewById(R.id.common_dialog_confirm_layout).setVisibility(View.GONE);
        }

        // The alert one-button form uses a fixed warning title, shows mTitle in bold as the
        // content and puts mContent in the countdown text view, left aligned.
        if(mType == DialogType.DIALOG_TYPE_ALERT_ONE_BUTTON){
            titleText.setText(getContext().getResources().getString(R.string.system_state_warn));
            contentText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            contentText.setText(mTitle);
            countDownText.setText(mContent);
            countDownText.setGravity(Gravity.LEFT);
        }else{
            titleText.setText(mTitle);
            contentText.setText(mContent);
        }
    }

    /**
     * Handles a click in this order: stop the countdown, run the caller's listener, send OK
     * feedback, then remove the dialog through the activity when it reports a dialog, otherwise
     * dismiss directly. The owner activity must be a BaseActivity.
     */
    public void setOneButtonClick(View.OnClickListener listener){
        Button btn = (Button) findViewById(R.id.common_dialog_alert_btn_ok);
        btn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                stopCountDownThread();
                BaseActivity activity = (BaseActivity) getOwnerActivity();
                if (listener != null){
                    listener.onClick(view);
                }

                if (mFeedbackMap.containsKey(mId)){
                    mFeedbackMap.get(mId).processFeedback(6,
                            "IBaseContract.NOTIFICATION_ACK_OK", true, activity);

                }

                if (activity.getDialog() != null){
                    activity.removeDialogById(mId);;
                } else {
                    dismiss();
                }
            }
        });
    }
    
    public void setOneButtonText(String text){
        Button btn = (Button) findViewById(R.id.common_dialog_alert_btn_ok);
        btn.setText(text);
    }

    /**
     * The listener is stored so that clickLeftOkButton runs the same listener whether it is
     * triggered by a tap or by the countdown ending.
     */
    public void setLeftButtonClick(View.OnClickListener l){
        mLeftBtnListener = l;
        Button btn = (Button) findViewById(R.id.common_dialog_confirm_btn_ok);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                clickLeftOkButton(v);
            }
        });
    }

    /**
     * Removes the feedback entry while reporting cancel with false, so the later onStop sends no
     * auto-dismiss for this id.
     */
    public void setRightButtonClick(View.OnClickListener listener){
        Button btn = (Button) findViewById(R.id.common_dialog_confirm_btn_no);
        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                stopCountDownThread();
                BaseActivity activity = (BaseActivity) getOwnerActivity();
                if (listener != null){
                    listener.onClick(view);
                }

                if (mFeedbackMap.containsKey(mId)){
                    mFeedbackMap.remove(mId).processFeedback(6,
                            "IBaseContract.NOTIFICATION_ACK_CANCEL", false, activity);
                }
                activity.removeDialogById(mId);;
            }
        });
    }

    /**
     * Removes the dialog before calling the listener and the feedback, then resets the activity's
     * feedback. The countdown end calls this for TWO_BUTTON dialogs.
     */
    public void clickLeftOkButton(View v) {
        stopCountDownThread();
        BaseActivity activity = (BaseActivity) getOwnerActivity();
        activity.removeDialogById(mId);;
        if (mLeftBtnListener != null){
            mLeftBtnListener.onClick(v);
        }

        if (mFeedbackMap.containsKey(mId)){
            mFeedbackMap.get(mId).processFeedback(6,
                    "IBaseContract.NOTIFICATION_ACK_OK", true, activity);
            activity.resetFeedBack();
         }
     }

    /**
     * Used when the countdown ends for the one-button types; it does not run a listener passed to
     * setOneButtonClick.
     */
    public void clickAlertOKButton(View v) {
        stopCountDownThread();
        BaseActivity activity = (BaseActivity) getOwnerActivity();
        if (mFeedbackMap.containsKey(mId)){
            mFeedbackMap.get(mId).processFeedback(6,
                    "IBaseContract.NOTIFICATION_ACK_OK", true, activity);

        }
        activity.removeDialogById(mId);
     }

    /**
     * Only when TripApplication recognises the registered feedback as a stop arrival or departure
     * feedback, this records an alert built from its type, its stops and the seconds still left.
     */
    public void processStopAutoArrivalDepartureFeedback(){
        SerializableFeedback stopAutoDepartFeedback = mFeedbackMap.get(mId);
        TripApplication tripApplication =  TripApplication.getInstance();
        if (tripApplication != null && stopAutoDepartFeedback != null) {
            if (tripApplication.isStopArrivalDepartureFeedback(stopAutoDepartFeedback)) {
                TripApplication.ScheduleStopFeedback stopFeedback = (TripApplication.ScheduleStopFeedback) stopAutoDepartFeedback;
                TripApplication.StopArrivalDepartureAlert alert = new TripApplication.StopArrivalDepartureAlert(stopFeedback.getStopArrivalDepartureFeedbackType(), stopFeedback.getStops(), mCountDownNumber);
                tripApplication.setStopArrivalDepartureAlert(alert);
            }
        }
    }

    /**
     * Only clears the flag; the task's loop exits on its next check and mCountDownWorker stays
     * set.
     */
    public void stopCountDownThread(){
        if (mCountDownWorker != null){
            mCountDownWorker.setCanRun(false);
        }
    }

    /**
     * The label is the base text plus the count in brackets, so a base text "OK" with num 5 shows
     * "OK(5)".
     */
    public void updateLeftOkButtonCoundDownText(int num){
        Button commanOkButton = (Button) findViewById(R.id.common_dialog_confirm_btn_ok);
        commanOkButton.setText(mConfirmButtonText+"("+num+")");
    }

    public void updateCommonDialogAlertBtnOK(int num){
        Button commanOkButton = (Button) findViewById(R.id.common_dialog_alert_btn_ok);
        commanOkButton.setText(mConfirmButtonText+"("+num+")");
    }

    /**
     * Counts mCountDownNumber down on a background thread, publishes each value to the UI thread
     * and auto-confirms at the end unless stopped.
     */
    public class CountDownAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        private boolean m_canRun = true;
        @Override
        protected Integer doInBackground(Integer... params) {
            // The count is decremented before each one-second sleep. A start of 3 publishes 2, 1
            // and 0 about a second apart, returns 0, and onPostExecute then confirms.
            while(mCountDownNumber > 0 && m_canRun){
                mCountDownNumber--;
                try {
                    Thread.sleep(1000);
                    this.publishProgress(mCountDownNumber);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mCountDownNumber;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Skips label updates that arrive after the countdown was stopped.
            if (m_canRun) {
                if (mType == DialogType.DIALOG_TYPE_ONE_BUTTON || mType == DialogType.DIALOG_TYPE_ALERT_ONE_BUTTON) {
                    updateCommonDialogAlertBtnOK(values[0]);
                }else if(mType == DialogType.DIALOG_TYPE_TWO_BUTTON){
                    updateLeftOkButtonCoundDownText(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Confirms only if no one stopped the countdown; the one-button types take the alert
            // OK path and TWO_BUTTON takes the left OK path.
            if (m_canRun) {
                if (mType == DialogType.DIALOG_TYPE_ONE_BUTTON || mType == DialogType.DIALOG_TYPE_ALERT_ONE_BUTTON) {
                    Button alertOkButton = (Button) findViewById(R.id.common_dialog_alert_btn_ok);
                    clickAlertOKButton(alertOkButton);
                } else if (mType == DialogType.DIALOG_TYPE_TWO_BUTTON) {
                    Button commanOkButton = (Button) findViewById(R.id.common_dialog_confirm_btn_ok);
                    clickLeftOkButton(commanOkButton);
                }
            }
        }

        /**
         * Called from the UI thread to stop the loop and block any later update or auto-confirm.
         */
        public void setCanRun(boolean canRun) {
            m_canRun = canRun;
        }
    }
}
