package com.pelrarel.ignition.application.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.common.sound.SoundBeep;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is an In Motion, Warning messages forced acknowledge popup dialog.
 */

public class InMotionWarningDialog extends Dialog implements SoundBeep
{
    static final int RED_DIALOG_STYLE = R.style.warning_red_dialog_style;
    static final int BLACK_DIALOG_STYLE = R.style.warning_black_dialog_style;
    private static final String LOG_TAG = "InMotionWarningDialog";

    static final int COUNT_DOWN_TEN_SECONDS = 10;

    private final String KEY_ID = "com.pelrarel.ignition.application.view.WarningDialog.mId";
    private final String KEY_COUNT_DOWN_NUMBER = "com.pelrarel.ignition.application.view.WarningDialog.mCountDownNumber";

    /**
     * Keyed by dialog id and static, so every dialog built with the same id shares one feedback; a
     * later dialog with a null feedback still reports through the entry an earlier one left.
     */
    private static final Map<Integer, SerializableFeedback> mFeedbackMap = new HashMap<Integer, SerializableFeedback>();
    private CountDownAsyncTask mCountDownWorker;
    private int mCountDownNumber;
    private String mConfirmButtonText;

    private int mId;

    private Button mCancelButton;
    private Button mOkButton;

    private int mMaxLines = -1;
    private boolean mIsNeedDownCountText = true;
    private TimerTask mBeepTask;
    private boolean mIsNeedBeep = false;
    private int mBeepSoundId = -1;
    private int mBeepFrequency = 0;
    private IDismissBehavior mDismissBehavior;
    private boolean mIsAnswered = false;

    /**
     * Unlike the other constructors, this one sets mMaxLines only after the main constructor has
     * already inflated and configured the text view.
     */
    InMotionWarningDialog(Context context, int id, String titleText, String messageText, SerializableFeedback oFeedback,
                   int maxLines, int countDownNumber)
    {
        // The delegated constructor checks mMaxLines while it is still -1, so the maxLines passed
        // here is applied to the TextView below.
        this(context, id, titleText, InMotionWarningDialog.BLACK_DIALOG_STYLE, messageText, oFeedback, countDownNumber);
        // We allow class/custom Utility classes to call specify the max lines
        // on the dialog text.
        mMaxLines = maxLines;
        if( mMaxLines > 0 )
        {
            TextView dialogMessageDetailView = (TextView) findViewById(R.id.dialog_message_detail);
            dialogMessageDetailView.setSingleLine(false);
            dialogMessageDetailView.setMaxLines(mMaxLines);
            dialogMessageDetailView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }
    }

    InMotionWarningDialog(Context context, int id, String titleText, String messageText, SerializableFeedback oFeedback,
                   int countDownNumber, boolean isNeedDownCountText)
    {
        this(context, id, titleText, InMotionWarningDialog.BLACK_DIALOG_STYLE, messageText, oFeedback, countDownNumber);
        // We allow class to specify whether the countdown text is visible on the dialog button.
        mIsNeedDownCountText = isNeedDownCountText;
    }

    void setBeepValue(boolean isNeedBeep, int soundId, int frequency)
    {
        mBeepFrequency = frequency;
        mBeepSoundId = soundId;
        mIsNeedBeep = isNeedBeep;
    }

    InMotionWarningDialog(Context context, int id, String titleText, int style, String messageText, SerializableFeedback oFeedback,
                   int countDownNumber)
    {
        super(context, style);
        mCountDownNumber = countDownNumber;
        mId = id;

        mConfirmButtonText = context.getString(R.string.btn_acknowledge);

        if (oFeedback != null)
        {
            // A null feedback leaves any existing entry for this id in place rather than clearing
            // it.
            mFeedbackMap.put(mId, oFeedback);
        }

        View dialogView = LayoutInflater.from(context).inflate(
                R.layout.warning_dialog, null);

        setContentView(dialogView);

        // Display is reported here and again in onStart, so a feedback receives the display
        // notification at least twice for one showing.
        if (mFeedbackMap.containsKey(mId))
        {
            // Notify that the dialog is displayed.
            mFeedbackMap.get(mId).processFeedback(6, "IBaseContract.NOTIFICATION_ACK_DISPLAY", true, null);
        }

        // Back cannot close the dialog, so it has to be acknowledged, cancelled, timed out or
        // dismissed in code.
        this.setCancelable(false);

        this.setOnKeyListener(new OnKeyListener()
        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Swallow the first search key press.
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0)
                {
                    return true;
                }
                return false;
            }
        });

        TextView titleTextView = (TextView) dialogView.findViewById(R.id.dialog_message_summary);
        titleTextView.setText(titleText);

        final TextView dialogMessageDetailView = (TextView) dialogView.findViewById(R.id.dialog_message_detail);
        dialogMessageDetailView.setText(messageText);

        // If a TextView has been configured for truncation, we need to make our final
        // display name fit.
        if( mMaxLines > 0 )
        {
            dialogMessageDetailView.setSingleLine(false);
            dialogMessageDetailView.setMaxLines(mMaxLines);
            dialogMessageDetailView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }
        mOkButton = (Button) dialogView.findViewById(R.id.warning_dialog_button);
        // Acknowledging ends the dialog as the countdown does.
        mOkButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                removeDialog();
            }
        });

        // Our cancel button.  If invisible, touch events are not propagated.
        mCancelButton = (Button) dialogView.findViewById(R.id.warning_dialog_button_cancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.get().v(LOG_TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // The id is checked because the bundle may come from the platform without this dialog's
        // keys; the countdown resumes from its saved value, not the original one.
        if (savedInstanceState != null &&
            savedInstanceState.containsKey(KEY_ID)) {
            mId = savedInstanceState.getInt(KEY_ID);
            mCountDownNumber = savedInstanceState.getInt(KEY_COUNT_DOWN_NUMBER);
        }

        // Not sure when onCreate() is called.
        // This may start multiple task threads.
        //
        // Stop any previously existing thread.
        if (mCountDownWorker != null)
        {
            // Prevent the thread from running on.
            mCountDownWorker.setCanRun(false);
            mCountDownWorker = null;
        }

        // If we do not have a countdown value, then don't launch a thread.
        if( mCountDownNumber != 0 )
        {
            // Start the count down thread.
            mCountDownWorker = new CountDownAsyncTask();
            mCountDownWorker.execute();
        }
    }

    /**
     * Called by the system with the bundle previously created.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Logger.get().v(LOG_TAG, "onRestoreInstanceState()");

        // Perform normal restoration.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called to save UI state changes at the
     * Dialog level.
     */
    @Override
    public Bundle onSaveInstanceState()
    {
        Logger.get().v(LOG_TAG, "onSaveInstanceState()");

        // Perform normal saving.
        Bundle bundle = super.onSaveInstanceState();

        // Id and remaining seconds are saved so onCreate can pick up the countdown where it
        // stopped.
        bundle.putInt(KEY_ID, mId);
        bundle.putInt(KEY_COUNT_DOWN_NUMBER, mCountDownNumber);

        return bundle;
    }

    @Override
    public void onStart()
    {
        Logger.get().v(LOG_TAG, "onStart()");

        super.onStart();
        mIsAnswered = false;
        if (mFeedbackMap.containsKey(mId))
        {
            // Notify that the dialog is displayed.
            mFeedbackMap.get(mId).processFeedback(6, "IBaseContract.NOTIFICATION_ACK_DISPLAY", true, null);
        }
    }

    @Override
    protected void onStop()
    {
        Logger.get().v(LOG_TAG, "onStop()");

        if (mCountDownWorker != null)
        {
            mCountDownWorker.setCanRun(false);
            mCountDownWorker = null;
        }

        // A stop reports an auto dismiss only when the dialog was not acknowledged or cancelled.
        if (!mIsAnswered && mFeedbackMap.containsKey(mId))
        {
            mFeedbackMap.get(mId).processFeedback(6, "IBaseContract.NOTIFICATION_ACK_AUTO_DISMISS", true, null);
        }

        stopBeep();

        super.onStop();
    }

    @Override
    public void dismiss()
    {
        Logger.get().v(LOG_TAG, "dismiss()");
        // The beep timer runs on its own thread and outlives the dialog unless it is cancelled
        // here.
        stopBeep();
        if(mDismissBehavior != null)
        {
            mDismissBehavior.dismiss();
        }

        super.dismiss();
    }

    @Override
    public void show()
    {
        Logger.get().v(LOG_TAG, "show()");
        super.show();
        startBeep();

        // If we don't have an ACK button countdown value, then dismiss,
        // except for the two message types that stay open.
        if ( mCountDownNumber == 0 &&
             mId  != 268435476 &&
             mId  != 268435475 )
        {
            dismiss();
        }
    }

    void setDismissBehavior(IDismissBehavior dismissBehavior)
    {
        mDismissBehavior = dismissBehavior;
        // Once a custom dismiss behavior is set the acknowledge button is hidden, so that behavior
        // becomes the way the dialog is closed.
        mOkButton.setVisibility(View.GONE);
    }

    /**
     * Remove this dialog.
     */
    private void removeDialog()
    {
        // Stop the count down thread if it exists.
        stopCountDownThread();
        mIsAnswered = true;

        // If our dialog invoked this call, then the activity and message ID should not be null.
        // If not someone re-directed this back to us from outside source.
        BaseActivity oActivity = (BaseActivity) getOwnerActivity();

        if (mFeedbackMap.containsKey(mId))
        {
            // Notify business logic layer of ACK recipient.
            mFeedbackMap.get(mId).processFeedback(6, "IBaseContract.NOTIFICATION_ACK_OK", true, oActivity);
        }

        if (oActivity != null)
        {
            oActivity.removeDialog();
        }
    }

    /**
     * Worker that counts down the remaining seconds.
     */
    public class CountDownAsyncTask extends AsyncTask<Integer, Integer, Integer>
    {
        private boolean mCanRun;

        CountDownAsyncTask()
        {
            mCanRun = true;
        }

        @Override
        protected Integer doInBackground(Integer... params)
        {
            // Runs on a background thread and writes the dialog's mCountDownNumber directly, so
            // onSaveInstanceState and processStopAutoArrivalDepartureFeedback see the live
            // remaining seconds. For example, 10 gives ten sleeps of one second each, publishing 9
            // down to 0.
            while (mCountDownNumber > 0 && mCanRun)
            {
                mCountDownNumber--;
                try
                {
                    Logger.get().v(LOG_TAG, "CountDownAsyncTask: seconds remaining: " + mCountDownNumber);
                    Thread.sleep(1000L);
                    publishProgress(mCountDownNumber);
                }
                catch (final InterruptedException e)
                {
                    // An interrupt does not end the loop; the counter has already been
                    // decremented, so the countdown just moves on to the next second.
                    e.printStackTrace();
                }
            }
            return mCountDownNumber;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // A stopped worker may still deliver queued progress, so this flag keeps it from
            // overwriting the button text.
            if (mCanRun)
            {
                if (mIsNeedDownCountText)
                {
                    updateAckButtonCountDownText(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Only a countdown that ran to the end acknowledges the dialog; a stopped worker ends
            // silently.
            if (mCanRun)
            {
                removeDialog();
            }
        }

        public void setCanRun(boolean canRun)
        {
            mCanRun = canRun;
        }
    }

    public interface IDismissBehavior
    {
        public void dismiss();
    }

    /**
    * If the stop arrival/departure alert dialog is dismissed then and the
    * corresponding feedback is being processed, add the stop
    * arrival/departure alert data to the application so it may be
    * redisplayed.
    */
    public void processStopAutoArrivalDepartureFeedback()
    {
        SerializableFeedback scheduleFeedback = mFeedbackMap.get(mId);
        TripApplication tripApp = TripApplication.getInstance();
        if (tripApp != null && scheduleFeedback != null)
        {
            if (tripApp.isStopArrivalDepartureFeedback(scheduleFeedback))
            {
                TripApplication.ScheduleStopFeedback stopArrivalDepartureFeedback = (TripApplication.ScheduleStopFeedback) scheduleFeedback;
                // The remaining seconds are carried over so a redisplayed alert resumes its
                // countdown rather than starting fresh.
                int currentCountDownNumber = mCountDownNumber;

                tripApp.setStopArrivalDepartureAlert(new TripApplication.StopArrivalDepartureAlert(
                        stopArrivalDepartureFeedback.getStopArrivalDepartureFeedbackType(),
                        stopArrivalDepartureFeedback.getStops(),
                        currentCountDownNumber));
            }
        }
    }

    /**
     * Set the text of the button used to acknowledge the dialog. If not set,
     * then the ACK button text defaults to an Acknowledge string.
     *
     * @param buttonText
     *        - string to display on the button.
     */
    void setAckButtonText(String buttonText)
    {
        // Kept so the countdown text can be rebuilt from it, as in "Acknowledge(7)".
        mConfirmButtonText = buttonText;
        mOkButton.setText(buttonText);
    }

    private void updateAckButtonCountDownText(int countDownNumber)
    {
        final String text = String.format(Locale.US, "%1$s(%2$d)", mConfirmButtonText, countDownNumber );
        mOkButton.setText(text);
    }

    /**
     * Sets cancel button visibility.
     *
     * @param visibility
     */
    void setCancelButtonVisibility(int visibility)
    {
        mCancelButton.setVisibility(visibility);
    }

    /**
     * Sets the on click listener to handle click events.
     *
     * @param listener
     *        The on click listener (may be null)
     */
    void setCancelButtonClick(final View.OnClickListener listener)
    {
        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Stopped before notifying so the countdown cannot also acknowledge a cancelled
                // dialog.
                stopCountDownThread();
                mIsAnswered = true;
                BaseActivity oActivity = (BaseActivity) getOwnerActivity();

                if( listener != null )
                {
                    listener.onClick(v);
                }

                // Notify the listener that the alert was cancelled
                if (mFeedbackMap.containsKey(mId))
                {
                    mFeedbackMap.get(mId).processFeedback(
                        6,
                        "IBaseContract.NOTIFICATION_ACK_CANCEL", true,
                        oActivity);
                }

                if (oActivity != null)
                {
                    oActivity.removeDialog();
                }
            }
        });
    }

    private void stopCountDownThread()
    {
        // Stop the count down thread if it exists.
        if (mCountDownWorker != null)
            mCountDownWorker.setCanRun(false);
    }

    @Override
    public void setBeepSoundId(int soundId)
    {
        mBeepSoundId = soundId;
    }

    @Override
    public void setBeepFrequency(int frequency)
    {
        mBeepFrequency = frequency;
    }

    /**
     * Create a task to run the sound.
     */
    @Override
    public void startBeep()
    {
        if (!mIsNeedBeep)
        {
            return;
        }

        // Stop any sound already playing.
        stopBeep();

        mBeepTask = new TimerTask()
        {

            @Override
            public void run()
            {
                AppSounds.play(mBeepSoundId, "", IgnitionApp.getContext());
            }
        };

        Timer timer = new java.util.Timer();
        // Repeats every mBeepFrequency seconds from now; a frequency of 0 gives a period of 0,
        // which java.util.Timer rejects with an exception.
        timer.schedule(mBeepTask, 0, (1000L * mBeepFrequency));
    }

    @Override
    public void stopBeep()
    {
        if(mBeepTask != null)
        {
            // Only the task is cancelled; each start creates a new Timer whose thread is never
            // cancelled here.
            mBeepTask.cancel();
        }
    }
}
