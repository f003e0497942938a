/*
 * Shows a modal confirmation or alert dialog whose title, body, button labels and layout variant
 * come from the fragment arguments, and reports display, button and close events to a
 * SerializableFeedback callback looked up by a feedback id. The factory packs the arguments.
 * onCreateView inflates the layout, and initialDialog fills it, registers the callback in a static
 * map shared by all instances and wires the click handlers. An optional countdown runs in an
 * AsyncTask that lowers a seconds counter once per second, lets an OnRefreshListener rewrite the
 * content on each tick, and acknowledges the dialog when the counter reaches zero. The counter and
 * the listener's refresh type are carried across recreation in the saved instance state.
 */
package com.pelrarel.ignition.application.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;

public class CommonFragmentDialog  extends DialogFragment {


    /**
     * Argument and saved-state keys. DIALOG_ARGS_KEY_CONTENT is public, and the generated refresh
     * listener rewrites that entry so the next initialDialog shows the new text.
     */
    private static final String DIALOG_ARGS_KEY_FEEDBACK_ID = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOGARGS_FEEDBACK_ID";
    private static final String DIALOG_ARGS_KEY_FEEDBACK = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOGARGS_FEEDBACK";
    private static final String DIALOG_ARGS_KEY_LEFT_TEXT = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOGARGS_LEFT_TEXT";
    private static final String DIALOG_ARGS_KEY_RIGHT_TEXT = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOGARGS_RIGHT_TEXT";
    private static final String DIALOG_ARGS_KEY_BOTTOM_TEXT = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOGARGS_BOTTOM_TEXT";
    private static final String DIALOG_ARGS_KEY_TOP_TEXT = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOGARGS_TOP_TEXT";
    public static final String DIALOG_ARGS_KEY_CONTENT = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOGARGS_CONTENT";
    private static final String DIALOG_ARGS_KEY_TITLE = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOGARGS_TITLE";

    private static final String DIALOG_ARGS_KEY_REFRESH_LISTENER_TYPE = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOG_ARGS_KEY_REFRESH_LISTENER_TYPE";



    private static final String DIALOG_ARGS_KEY_DIALOG_TYPE = "com.pelrarel.ignition.application.view.CommonFragmentDialog.DIALOGARGS_KEY_DIALOG_TYPE";
    private static final String COMMON_FRAGMENT_DIALOG_DATA_AUTO_COMPLETE_SECONDS = "com.pelrarel.ignition.application.view.CommonFragmentDialog.COMMON_FRAGMENT_DIALOG_DATA_AUTO_COMPLETE_SECONDS";
    // Click listeners for the left/right (confirm) and top/bottom (alert) buttons
    private View.OnClickListener mLeftListener;
    private View.OnClickListener mRightListener;
    private View.OnClickListener mTopListener;
    private View.OnClickListener mBottomListener;
    //Root view of the inflated dialog layout
    private View mDialogView;

    /**
     * Static, so it outlives any single fragment instance. initialDialog registers the callback
     * under its feedback id, and onStart and onDetach read it. Whichever button handler reports
     * first removes it. A second dialog that uses the same id overwrites the entry, and a null id
     * is a valid key.
     */
    private static final HashMap<String, SerializableFeedback> mFeedbackMap = new HashMap<>();

    //Listener interface
    private OnRefreshListener mOnRefreshListener;

    /**
     * Contract driven by the countdown. On each tick, onProgressUpdate asks isContinueRefresh and
     * then calls beforeRefresh and onRefresh. A false answer zeroes the counter, which ends the
     * loop and makes the dialog acknowledge itself. getRefreshType is what onSaveInstanceState
     * stores so generateOnRefreshListener can rebuild a matching listener.
     */
    public interface OnRefreshListener {
        public void onRefresh();
        public boolean isContinueRefresh();
        public void beforeRefresh();
        public void setFragment(CommonFragmentDialog fragment);
        void setRefreshType(int refreshType);
        int getRefreshType();
    }

    //Begin Auto Complete code
    private int mAutoCompleteRemaining = 0;
    /**
     * The current countdown task. Stopping it is cooperative through setCanRun; the task is never
     * cancelled.
     */
    private AutoCompleteAsyncTask mAutoCompleteWorker;

    /**
     * Everything except the countdown length goes into the arguments Bundle, so the fragment
     * manager can recreate the dialog from it. The length is set as a field, and
     * onSaveInstanceState carries it from there. Empty texts fall back to defaults only at display
     * time. autoCompleteSeconds of 0 means no countdown.
     */
    public static CommonFragmentDialog newCommonFragmentDialog(String feedbackId, CommonDialog.DialogType dialogType, String title, String content, SerializableFeedback callback, String leftText, String rightText, String topText, String bottomText, int autoCompleteSeconds) {
        CommonFragmentDialog dialog = new CommonFragmentDialog();
        Bundle args = dialog.getArguments();
        // A freshly constructed fragment has no arguments, so a Bundle is created and attached
        // here.
        if( args == null ) {
            args = new Bundle();
            dialog.setArguments(args);
        }
        //used to communicate events back to the activity
        args.putString(DIALOG_ARGS_KEY_FEEDBACK_ID, feedbackId);
        args.putSerializable(DIALOG_ARGS_KEY_FEEDBACK, callback);

        //used to set button text
        args.putString(DIALOG_ARGS_KEY_TITLE, title);
        args.putString(DIALOG_ARGS_KEY_RIGHT_TEXT, rightText);
        args.putString(DIALOG_ARGS_KEY_BOTTOM_TEXT, bottomText);
        args.putString(DIALOG_ARGS_KEY_TOP_TEXT, topText);
        args.putString(DIALOG_ARGS_KEY_CONTENT, content);
        args.putString(DIALOG_ARGS_KEY_LEFT_TEXT, leftText);
        //used to select display type
        args.putSerializable(DIALOG_ARGS_KEY_DIALOG_TYPE, dialogType);
        // Read only in onCreate, which starts the countdown task when the value is nonzero.
        dialog.setAutoCompleteRemaining(autoCompleteSeconds);
        dialog.setArguments(args);
        dialog.setStyle(STYLE_NO_FRAME, R.style.Dorderix_Alert_Dialog);
        return dialog;
    }

    /**
     * Same as the full factory with a countdown of 0, so no countdown task is started.
     */
    public static CommonFragmentDialog newCommonFragmentDialog(String feedbackId, CommonDialog.DialogType dialogType, String title, String content, SerializableFeedback callback, String leftText, String rightText, String topText, String bottomText) {
        return newCommonFragmentDialog(feedbackId, dialogType, title, content, callback, leftText, rightText, topText, bottomText, 0);
    }

    /**
     * Save instance state to maintain internal state of the auto complete dialog between
     * screen rotations.
     * @param savedInstanceState
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        // Only the remaining count is saved, not the task. For example, a 30 second dialog rotated
        // after 12 ticks restores 18, and onCreate starts a new task that counts down from 18.
        savedInstanceState.putInt(COMMON_FRAGMENT_DIALOG_DATA_AUTO_COMPLETE_SECONDS, mAutoCompleteRemaining);
        if (mOnRefreshListener != null){
            // The listener object is not saved. Only its type is kept, so
            // generateOnRefreshListener can build a new one bound to the recreated fragment.
            savedInstanceState.putInt(DIALOG_ARGS_KEY_REFRESH_LISTENER_TYPE, mOnRefreshListener.getRefreshType());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        if( savedInstanceState != null ){
            if(savedInstanceState.containsKey(COMMON_FRAGMENT_DIALOG_DATA_AUTO_COMPLETE_SECONDS)) {
                mAutoCompleteRemaining = savedInstanceState.getInt(COMMON_FRAGMENT_DIALOG_DATA_AUTO_COMPLETE_SECONDS, 0);
            }
            if(savedInstanceState.containsKey(DIALOG_ARGS_KEY_REFRESH_LISTENER_TYPE)) {
                // generateOnRefreshListener returns null for types it does not handle, and then no
                // refresh happens on ticks.
                mOnRefreshListener = generateOnRefreshListener(savedInstanceState.getInt(DIALOG_ARGS_KEY_REFRESH_LISTENER_TYPE));
            }
        }

        // Any earlier worker is stopped before a new one starts, so two tasks do not lower the
        // same counter.
        if (mAutoCompleteWorker != null) {
            mAutoCompleteWorker.setCanRun(false);
            mAutoCompleteWorker = null;
        }
        // A nonzero count starts the task before any view exists. A negative count also starts
        // one, but its loop exits at once, and the dialog is not acknowledged unless isDetached()
        // is true.
        if (mAutoCompleteRemaining != 0 && mAutoCompleteWorker == null) {
            mAutoCompleteWorker = new AutoCompleteAsyncTask();
            mAutoCompleteWorker.execute();
        }
    }

    //Fragment override functions
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here because the fragment returns it for the
        // framework to attach.
        mDialogView = inflater.inflate( R.layout.common_fragment_dialog, container, false );

        // initialDialog looks up every child through mDialogView, so it must run after the
        // inflate.
        initialDialog();

        return mDialogView;
    }

    /**
     * refreshDialog reruns this on countdown ticks, so it must be repeatable: each call re-reads
     * the texts, re-registers the feedback and re-wires all four buttons. The confirm layout
     * serves the two plain types, and the alert layout serves the two alert types. Any other type,
     * including null, hides neither layout and sets no button text.
     */
    private void initialDialog() {

        TextView tvTitle = (TextView) mDialogView.findViewById(R.id.common_dialog_title_text);
        TextView tvContent = (TextView) mDialogView.findViewById(R.id.common_dialog_content_text);
        // With cancel disabled, the back key and outside taps do not dismiss the dialog, so it
        // closes through its buttons, the countdown or an explicit dismiss.
        setCancelable(false);
        Bundle args = getArguments();

        // A null or empty label falls back to a string resource. For example, a null leftText
        // shows R.string.btn_ok.
        String leftText = getArgumentsStringNotEmpty(DIALOG_ARGS_KEY_LEFT_TEXT, getString(R.string.btn_ok));
        String rightText = getArgumentsStringNotEmpty(DIALOG_ARGS_KEY_RIGHT_TEXT, getString(R.string.btn_cancel));
        String topText = getArgumentsStringNotEmpty(DIALOG_ARGS_KEY_TOP_TEXT, getString(R.string.btn_acknowledge));
        String bottomText = getArgumentsStringNotEmpty(DIALOG_ARGS_KEY_BOTTOM_TEXT, getString(R.string.btn_dismiss));
        String title = getArgumentsStringNotEmpty(DIALOG_ARGS_KEY_TITLE, getString(R.string.system_state_warn));
        // Content has no default, so a null value leaves the body text empty.
        String content = args.getString(DIALOG_ARGS_KEY_CONTENT);
        View layoutAlert = mDialogView.findViewById(R.id.common_dialog_alert_layout);
        View layoutConfirm = mDialogView.findViewById(R.id.common_dialog_confirm_layout);


        tvTitle.setText(title);
        tvContent.setText(content);

        SerializableFeedback feedback = (SerializableFeedback) args.getSerializable(DIALOG_ARGS_KEY_FEEDBACK);
        if(feedback != null) {
            // Re-registering on every refresh puts the same callback back under its id.
            mFeedbackMap.put(args.getString(DIALOG_ARGS_KEY_FEEDBACK_ID), feedback);
        }
        CommonDialog.DialogType dialogType = (CommonDialog.DialogType) args.getSerializable(DIALOG_ARGS_KEY_DIALOG_TYPE);
        if(dialogType == CommonDialog.DialogType.DIALOG_TYPE_TWO_BUTTON) {
            layoutAlert.setVisibility(View.GONE);
            Button btnOk = (Button) mDialogView.findViewById(R.id.common_dialog_confirm_btn_ok);
            btnOk.setText(leftText);
            Button btnCancel = (Button) mDialogView.findViewById(R.id.common_dialog_confirm_btn_no);
            btnCancel.setText(rightText);

        } else if(dialogType == CommonDialog.DialogType.DIALOG_TYPE_ONE_BUTTON) {
            layoutAlert.setVisibility(View.GONE);
            Button btnOk = (Button) mDialogView.findViewById(R.id.common_dialog_confirm_btn_ok);
            btnOk.setText(leftText);
            Button btnCancel = (Button) mDialogView.findViewById(R.id.common_dialog_confirm_btn_no);
            btnCancel.setVisibility(View.GONE);
        } else if(dialogType == CommonDialog.DialogType.DIALOG_TYPE_ALERT_ONE_BUTTON) {
            layoutConfirm.setVisibility(View.GONE);
            Button btnOk = (Button) mDialogView.findViewById(R.id.common_dialog_alert_btn_ok);
            btnOk.setText(topText);
            Button btnCancel = (Button) mDialogView.findViewById(R.id.common_dialog_alert_btn_cancel);
            btnCancel.setVisibility(View.GONE);
        } else if(dialogType == CommonDialog.DialogType.DIALOG_TYPE_ALERT_TWO_BUTTON) {
            layoutConfirm.setVisibility(View.GONE);
            Button btnOk = (Button) mDialogView.findViewById(R.id.common_dialog_alert_btn_ok);
            btnOk.setText(topText);
            Button btnCancel = (Button) mDialogView.findViewById(R.id.common_dialog_alert_btn_cancel);
            btnCancel.setText(bottomText);
        }
        // All four buttons are wired whatever the type, because GONE views stay in the hierarchy
        // and findViewById still returns them.
        initButtonListener();
    }
    private void initButtonListener(){
        setTopButtonClick(mTopListener);
        setBottomButtonClick(mBottomListener);
        setLeftButtonClick(mLeftListener);
        setRightButtonClick(mRightListener);
    }
    /**
     * The listeners are only stored here. They are attached in initialDialog, so setting them
     * after the view exists has no effect until the next refresh. Each handler calls its listener
     * before reporting to the feedback and dismissing.
     */
    public void setClickListener(View.OnClickListener leftListener, View.OnClickListener rightListener, View.OnClickListener topListener, View.OnClickListener bottomListener){
        mLeftListener = leftListener;
        mRightListener = rightListener;
        mTopListener = topListener;
        mBottomListener = bottomListener;
    }

    /**
     * The generated listener changes the content argument first and then calls this to redraw from
     * the arguments.
     */
    public void refreshDialog(){
        initialDialog();
    }
    /**
     * Returns the argument unless it is null or empty. For example, a stored "" for the title key
     * yields the warning string passed as defaultValue.
     */
    public String getArgumentsStringNotEmpty(String key, String defaultValue){
        Bundle args = getArguments();
        String result = args.getString(key);
        return !StringUtils.isEmpty(result)? result : defaultValue;
    }
    /**
     * Changing this while a task runs changes the live counter, but it starts no task on its own;
     * only onCreate does that.
     */
    public void setAutoCompleteRemaining(int autoCompleteRemaining){
        mAutoCompleteRemaining = autoCompleteRemaining;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Fragment life cycle for when the screen is actually shown
     */
    @Override public void onStart() {
        super.onStart();
        // Reports display each time the fragment starts, including a return from the background.
        // The entry is kept, so later button reports still find it.
        Bundle args = getArguments();
        String feedbackId = args.getString(DIALOG_ARGS_KEY_FEEDBACK_ID);
        // The guard skips the callback when no feedback was given or a button has already removed
        // it.
        if ( mFeedbackMap.containsKey(feedbackId) ) {
            SerializableFeedback callback = mFeedbackMap.get(feedbackId);
            callback.processFeedback( 6, "IBaseContract.NOTIFICATION_ACK_DISPLAY", true,
                    null);
        }
    }

    /**
     * Click order: stop the countdown, run the caller's listener, remove the feedback and report
     * the positive result with the activity, then dismiss. Removing the entry first means onDetach
     * later finds no entry and sends no page-closed report.
     */
    public void setLeftButtonClick(View.OnClickListener listener) {
        Button btnOk = (Button) mDialogView.findViewById(R.id.common_dialog_confirm_btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAutoCompleteThread();
                Bundle args = getArguments();
                String feedbackId = args.getString(DIALOG_ARGS_KEY_FEEDBACK_ID);
                if(listener != null) {
                    listener.onClick(v);
                }
                if ( mFeedbackMap.containsKey(feedbackId) ) {
                    SerializableFeedback feedback = mFeedbackMap.remove(feedbackId);
                    feedback.processFeedback( 6, "IBaseContract.NOTIFICATION_ACK_OK", true, getActivity() );
                }
                // The state-loss variant does not throw when the click arrives after the activity
                // has saved its state.
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Same sequence as the left button, but it reports the cancel result with false.
     */
    public void setRightButtonClick(View.OnClickListener listener) {
        Button btnReject = (Button) mDialogView.findViewById(R.id.common_dialog_confirm_btn_no);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAutoCompleteThread();
                Bundle args = getArguments();
                String feedbackId = args.getString(DIALOG_ARGS_KEY_FEEDBACK_ID);
                if(listener != null) {
                    listener.onClick(v);
                }
                if ( mFeedbackMap.containsKey(feedbackId) ) {
                    SerializableFeedback feedback = mFeedbackMap.remove(feedbackId);
                    feedback.processFeedback( 6, "IBaseContract.NOTIFICATION_ACK_CANCEL", false, getActivity() );
                }
                dismissAllowingStateLoss();

            }
        });
    }

    /**
     * The top button shares its whole path with the countdown's automatic acknowledgement.
     */
    public void setTopButtonClick(View.OnClickListener listener) {
        Button btnOk = (Button) mDialogView.findViewById(R.id.common_dialog_alert_btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAckButton();
            }
        });
    }
    /**
     * Calls the stored mTopListener rather than the listener passed to setTopButtonClick, handing
     * it the top button view. The countdown calls this as well, so a tap and a timeout take the
     * same path.
     */
    public void clickAckButton(){
        stopAutoCompleteThread();
        Bundle args = getArguments();
        String feedbackId = args.getString(DIALOG_ARGS_KEY_FEEDBACK_ID);
        if(mTopListener != null) {
            mTopListener.onClick((Button) mDialogView.findViewById(R.id.common_dialog_alert_btn_ok));
        }
        if ( mFeedbackMap.containsKey(feedbackId) ) {
            SerializableFeedback feedback = mFeedbackMap.remove(feedbackId);
            feedback.processFeedback( 6, "IBaseContract.NOTIFICATION_ACK_OK", true, getActivity() );
        }

        dismissAllowingStateLoss();
    }
    /**
     * Mirrors the right button for the alert layout and reports the cancel result.
     */
    public void setBottomButtonClick(View.OnClickListener listener) {
        Button btnReject = (Button) mDialogView.findViewById(R.id.common_dialog_alert_btn_cancel);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAutoCompleteThread();
                Bundle args = getArguments();
                String feedbackId = args.getString(DIALOG_ARGS_KEY_FEEDBACK_ID);
                if(listener != null) {
                    listener.onClick(v);
                }
                if ( mFeedbackMap.containsKey(feedbackId) ) {
                    SerializableFeedback feedback = mFeedbackMap.remove(feedbackId);
                    feedback.processFeedback( 6, "IBaseContract.NOTIFICATION_ACK_CANCEL", false, getActivity() );
                }
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Set listener that handles the refresh callbacks triggered by the auto complete task
     * while it counts down.
     *
     * @param onRefreshListener
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener)
    {
        this.mOnRefreshListener = onRefreshListener;
    }

    /**
     * Stops the auto complete task and notifies the feedback that the page was closed
     */
    @Override
    public void onDetach(){
        // The task is stopped before the close is reported. The page-closed report is sent only if
        // no button removed the entry, and the entry stays in the map afterwards.
        if (mAutoCompleteWorker != null) {
            mAutoCompleteWorker.setCanRun(false);
            mAutoCompleteWorker = null;
        }
        super.onDetach();
        Bundle args = getArguments();
        String feedbackId = args.getString(DIALOG_ARGS_KEY_FEEDBACK_ID);
        if ( mFeedbackMap.containsKey(feedbackId) ) {
            SerializableFeedback callback = mFeedbackMap.get(feedbackId);
            callback.processFeedback(6, "IBaseContract.NOTIFICATION_ACK_PAGE_CLOSED", false, null);
        }
    }

    /**
     * Signals the auto complete task to stop
     */
    public void stopAutoCompleteThread () {
        // This only raises the stop flag. The task finishes its current one-second sleep, leaves
        // the loop and then skips the acknowledgement unless isDetached() is true.
        if (mAutoCompleteWorker != null) {
            mAutoCompleteWorker.setCanRun(false);
        }
    }

    //Inner class to decrement counter while the dialog is alive
    public class AutoCompleteAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Cleared through setCanRun to end the loop and to suppress the final acknowledgement.
         */
        private boolean m_canRun = true;

        @Override
        protected Integer doInBackground(Integer... voids) {
            // The counter is lowered before each sleep, so each published value is the number of
            // seconds left after that second. Starting from 3, it publishes 2, 1 and then 0 and
            // returns 0 after about three seconds. The loop also stops once the fragment is no
            // longer added.
            while (mAutoCompleteRemaining > 0 && m_canRun && isAdded()) {
                mAutoCompleteRemaining--;
                try {
                    Thread.sleep(1000);
                    publishProgress(mAutoCompleteRemaining);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged. The count was already lowered, so the
                    // loop goes on to the next second.
                    e.printStackTrace();
                }
            }
            return mAutoCompleteRemaining;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // Runs on the main thread, so the listener may touch the views. Nothing refreshes once
            // the task is stopped or the fragment is removed.
            if (m_canRun && isAdded() && mOnRefreshListener != null) {
                if (mOnRefreshListener.isContinueRefresh()){
                    mOnRefreshListener.beforeRefresh();
                    mOnRefreshListener.onRefresh();
                } else {
                    // Zeroing the counter ends the loop at its next check, and onPostExecute then
                    // acknowledges the dialog.
                    mAutoCompleteRemaining = 0;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A detached fragment is always acknowledged. Otherwise, the dialog is acknowledged
            // only if the task was not stopped and the counter reached zero. The counter can still
            // be above zero when the loop ended because the fragment was removed.
            if (isDetached()){
                clickAckButton();
            } else if (m_canRun && mAutoCompleteRemaining == 0) {
                clickAckButton();
            }
        }

        public void setCanRun(boolean canRun) {
            m_canRun = canRun;
        }
    }


    /**
     * Builds the listener for a known refresh type, binds it to this fragment and records its
     * type. Any other type yields null.
     */
    public OnRefreshListener generateOnRefreshListener(final int refreshType) {
        OnRefreshListener listener = null;
        switch (refreshType) {
            // paper log mode, truck disconnected, with countdown
            case 1114115:
                listener = new OnRefreshListener() {
                    // setFragment fills this field after construction. Until then, onRefresh and
                    // beforeRefresh do nothing.
                    CommonFragmentDialog commonFragmentDialog;
                    int refreshType;

                    @Override
                    public void onRefresh() {
                        if (commonFragmentDialog != null) {
                            commonFragmentDialog.refreshDialog();
                        }
                    }

                    @Override
                    public void beforeRefresh() {
                        // This redraws before it rewrites the content, so the new text appears
                        // only when onRefresh redraws again. Each tick therefore rebuilds the view
                        // twice.
                        if (commonFragmentDialog != null) {
                            commonFragmentDialog.refreshDialog();
                            Bundle args = commonFragmentDialog.getArguments();
                            if (args != null) {
                                // The two config values are summed and then reduced by the seconds
                                // elapsed since the connection was lost. For example, if the sum
                                // is 900 and 125 seconds have passed, timeLeft is 775 and the
                                // message shows ceil(775 / 60) = 13. A timeLeft of -30 shows 0,
                                // and -90 shows -1.
                                int timeLeft = Config.getInstance().getHosModule().getPlmActivationTime() + Config.getInstance().getHosModule().getBtRecoveryTime() - DTDateTime.now().getDiffInSeconds(HOSApplication.getInstance().getVehicleLostConnectionTime());
                                // The text is stored in the arguments, so the next initialDialog
                                // shows it and a recreated dialog keeps the last value.
                                args.putString(
                                        DIALOG_ARGS_KEY_CONTENT,
                                        CommonFragmentDialog.this.getString(R.string.notification_paper_log_mode_truck_disconnected_with_countdown, DTUtils.toLocal(HOSApplication.getInstance().getVehicleLostConnectionTime()).toUniversalString(), (int) Math.ceil(timeLeft * 1.0 / 60)));
                            }
                        }
                    }

                    @Override
                    public boolean isContinueRefresh() {
                        // Once the lost-connection time is cleared, this returns false, the
                        // counter is zeroed and the dialog acknowledges itself.
                        return HOSApplication.getInstance().getVehicleLostConnectionTime() != null;
                    }

                    @Override
                    public void setFragment(CommonFragmentDialog fragment) {
                        commonFragmentDialog = fragment;
                    }

                    @Override
                    public void setRefreshType(int givenRefreshType) {
                        refreshType = givenRefreshType;
                    }

                    @Override
                    public int getRefreshType() {
                        return refreshType;
                    }
                };
                // Binding the fragment lets the callbacks redraw it, and storing the type lets
                // onSaveInstanceState save it.
                listener.setFragment(this);
                listener.setRefreshType(refreshType);
                break;
            // For unhandled types, listener stays null and that null is returned.
            default:
        }

        return listener;
    }
}
