/*
 * A modal dialog in either a one-button alert layout or a two-button confirm layout, able to count
 * down once per second and act by itself when the count runs out. A button click or the timeout
 * delivers a result to a SerializableFeedback held in a static map under the caller's key, then
 * removes that entry; a click goes on to call the caller's listener and dismiss. The countdown
 * starts in onCreate only if a CountDownListener was set beforehand. onSaveInstanceState and
 * onCreate carry the count, the keys and the post-countdown listener across a recreate using
 * bundle values and a static listener map. createGooglePlayServices wires all of this into a
 * prompt that opens the Play Store page for Google Play services.
 */
package com.pelrarel.ignition.application.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.common.contract.SerializableFeedback;
import com.pelrarel.ignition.application.trip.view.IOnMapFragmentInteractionListener;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class CountDownDialog extends Dialog {
    private static final String LOG_TAG = CountDownDialog.class.getSimpleName();
    private static final int DEFAULT_COUNT = 10;
    private static final int DEFAULT_RUNNABLE_COUNTDOWN = 1000;
    private static final int DEFAULT_RESUMING_COUNT = 10;
    private static final int NO_KEY_ID = -99;
    /**
     * Static so a recreated dialog can find its post-countdown listener by id; entries are added
     * in onSaveInstanceState and nothing here removes them.
     */
    private static final Map<Integer,PostCountDownListener> mPostCountDownListenerMap = new HashMap<>();   //Map of instance id. To restore the post count down listener of its instance in onCreate
    /**
     * Shared by all instances and keyed by the int passed to a constructor, so a second dialog
     * built with the same key replaces the earlier feedback.
     */
    private static final Map<Integer,SerializableFeedback> mFeedbackMap = new HashMap<>();  //Need to static in order to get a feedback back while screen rotated
    private static final String GOOGLE_PLAY_SERVICES_URL = "https://play.google.com/store/apps/details?id=com.google.android.gms";
    /**
     * Incremented on every setPostCountDownListener call, so each registration in the process gets
     * its own id.
     */
    private static int CURR_LISTENER_ID = 0;

    private IOnMapFragmentInteractionListener mOnMapFragmentInteractionListener;
    private Context mContext;
    /**
     * Created with the looper of the thread that constructs the dialog, so the countdown runnable
     * runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Remaining ticks; with the default of 10 the timeout fires after ten 1000 ms delays.
     */
    private int mCount = DEFAULT_COUNT;
    private DialogType mDialogType;
    private CountDownListener mCountDownListener;


    private View.OnClickListener mLeftButtonOnClickListener;
    private View.OnClickListener mRightButtonOnClickListener;
    private View.OnClickListener mAlertButtonOnClickListener;
    private TextView dialogTitle;
    private TextView dialogContent;
    private TextView dialogCountdown;
    private Button mLeftButton;
    private Button mRightButton;
    private Button mAlertButton;

    private PostCountDownListener mPostCountDownListener;
    private int mPostCountDownListenerId;   //Id of its instance to identify which instance you are going to start/stop listening on PostCountDownListener

    /**
     * NO_KEY_ID (-99) marks a dialog built without a feedback key, so the map lookups below find
     * nothing unless some feedback was stored under -99.
     */
    private int        mFeedbackKeyId            = NO_KEY_ID;
    /**
     * Passed to the feedback when the countdown runs out; it defaults to true and only the
     * four-argument feedback constructor changes it.
     */
    private boolean    mTimeoutFeedbackResult    = true;
    private static final String FEEDBACK_KEY_ID = "com.pelrarel.ignition.application.view.CommonDialog.feedback.key.id";
    private static final String TIMEOUT_FEEDBACK_RESULT = "com.pelrarel.ignition.application.view.CommonDialog.timeout.feedback.result";
    private static final String KEY_ID = "com.pelrarel.ignition.application.view.CommonDialog.mId";


    /**
     * Each run calls onUpdate first, then tests mCount-- > 0. With mCount 3 the updates see 3, 2,
     * 1 and 0; the first three runs reschedule 1000 ms later, and the fourth finds 0, leaves
     * mCount at -1 and takes the timeout branch. A count of N therefore gives N+1 updates and a
     * timeout about N seconds after the first run.
     */
    private Runnable mCountDownRunnable = new Runnable() {

        @Override
        public void run() {
            if (handler != null) {
                if (mCountDownListener != null) {
                    mCountDownListener.onUpdate();
                }
                if (mCount-- > 0) {
                    // Rescheduling stops once the dialog no longer shows, so a dismissed dialog's
                    // countdown ends without timeout feedback or a post-countdown callback.
                    if (isShowing()) {
                        handler.postDelayed(mCountDownRunnable, DEFAULT_RUNNABLE_COUNTDOWN);
                    }
                } else {
                    if (isShowing()) {
                        // mContext is null when only the themed constructor ran, and then the
                        // dialog is not dismissed here.
                        if(getWindow().isFloating() && mContext != null){
                            dismiss();
                        }
                        // Timeout feedback is delivered with or without a post-countdown
                        // listener, and it passes mTimeoutFeedbackResult rather than a fixed true.
                        if(mFeedbackMap.containsKey(mFeedbackKeyId)){
                            mFeedbackMap.get(mFeedbackKeyId).processFeedback(6,
                                    "IBaseContract.NOTIFICATION_ACK_OK",
                                    mTimeoutFeedbackResult,
                                    getOwnerActivity());
                            // Removing the entry right after the call means a later click or
                            // timeout with the same key finds nothing to deliver.
                            mFeedbackMap.remove(mFeedbackKeyId);
                        }
                        // Runs after the feedback, and only if the dialog was showing when the
                        // count ran out, even though dismiss may just have been called above.
                        if (mPostCountDownListener != null) {
                            mPostCountDownListener.onPostCountDown();
                        }
                    }
                }
            }
        }
    };

    /**
     * Every other constructor ends up here: it inflates the shared layout, hides the section of
     * the other dialog type and binds only the buttons of the chosen type, so the other type's
     * button fields stay null. Back-key cancel and outside-touch cancel are both turned off.
     */
    public CountDownDialog(Context context, int theme, DialogType dialogType) {
        super(context, theme);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogView = layoutInflater.inflate(R.layout.common_dialog, null);// 得到加载view
        dialogTitle = (TextView) dialogView.findViewById(R.id.common_dialog_title_text);// 提示框标题
        dialogContent = (TextView) dialogView.findViewById(R.id.common_dialog_content_text);// 提示内容
        dialogCountdown = (TextView) dialogView.findViewById(R.id.common_dialog_countdown_text);// 计时器显示

        LinearLayout alertDialog = (LinearLayout) dialogView.findViewById(R.id.common_dialog_alert_layout);// 提示信息对话框显示区域
        LinearLayout confirmDialog = (LinearLayout) dialogView.findViewById(R.id.common_dialog_confirm_layout);// 确认对话框显示区域

        setContentView(dialogView);// 设置布局
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Swallows the first press of the search key (repeat count 0); other keys return false for
        // default handling, while back cannot cancel because the dialog is not cancelable.
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        this.mDialogType = dialogType;
        switch (dialogType) {
            case DIALOG_TYPE_ALERT:
                confirmDialog.setVisibility(View.GONE);
                mAlertButton = (Button) dialogView.findViewById(R.id.common_dialog_alert_btn_ok);// 提示确认按钮
                mAlertButton.setOnClickListener(new View.OnClickListener() {  // Alert对话框,单按钮

                    @Override
                    public void onClick(View v) {
                        // Order is feedback with true, then the caller's listener, then dismiss;
                        // the dismiss happens even when neither feedback nor listener exists.
                        if(mFeedbackMap.containsKey(mFeedbackKeyId)){
                            mFeedbackMap.get(mFeedbackKeyId).processFeedback( 6, "IBaseContract.NOTIFICATION_ACK_OK", (Boolean)(true), getOwnerActivity() );
                            mFeedbackMap.remove(mFeedbackKeyId);
                        }
                        if (mAlertButtonOnClickListener != null) {
                            mAlertButtonOnClickListener.onClick(v);
                        }
                        dismiss();
                    }
                });
                break;

            case DIALOG_TYPE_CONFIRM:
                alertDialog.setVisibility(View.GONE);// 隐藏 提示信息对话框
                mLeftButton = (Button) dialogView.findViewById(R.id.common_dialog_confirm_btn_ok);// 确认按钮 1
                mLeftButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(mFeedbackMap.containsKey(mFeedbackKeyId)){
                            mFeedbackMap.get(mFeedbackKeyId).processFeedback( 6, "IBaseContract.NOTIFICATION_ACK_OK", (Boolean)(true), getOwnerActivity() );
                            mFeedbackMap.remove(mFeedbackKeyId);
                        }
                        if (mLeftButtonOnClickListener != null) {
                            mLeftButtonOnClickListener.onClick(v);
                        }
                        dismiss();
                    }
                });

                mRightButton = (Button) dialogView.findViewById(R.id.common_dialog_confirm_btn_no);// 取消按钮  2
                mRightButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(mFeedbackMap.containsKey(mFeedbackKeyId)){
                            // The confirm dialog's right button is the only path that always
                            // reports false to the feedback.
                            mFeedbackMap.get(mFeedbackKeyId).processFeedback( 6, "IBaseContract.NOTIFICATION_ACK_OK", (Boolean)(false), getOwnerActivity() );
                            mFeedbackMap.remove(mFeedbackKeyId);
                        }
                        if (mRightButtonOnClickListener != null) {
                            mRightButtonOnClickListener.onClick(v);
                        }
                        dismiss();
                    }
                });
                break;
        }
    }

    /**
     * Builds a confirm dialog with the library's alert theme and keeps the context that
     * createGooglePlayServices and startInternetBrowser use.
     */
    public CountDownDialog(Context context) {
        this(context, DialogType.DIALOG_TYPE_CONFIRM);
        this.mContext = context;
    }

    /**
     * This listener is notified by the right button in createGooglePlayServices and by
     * startInternetBrowser.
     */
    public CountDownDialog(Context context, IOnMapFragmentInteractionListener listener){
        this(context, DialogType.DIALOG_TYPE_CONFIRM);
        this.mContext = context;
        this.mOnMapFragmentInteractionListener = listener;
    }

    public CountDownDialog(Context context, DialogType dialogType) {
        this(context, R.style.Dorderix_Alert_Dialog, dialogType);
        this.mContext = context;
    }

    /**
     * The feedback is stored statically under keyId before the dialog shows; a null feedback
     * leaves any existing entry for that key in place.
     */
    public CountDownDialog (Context context, int keyId, SerializableFeedback feedback){
        this(context);
        this.mContext    = context;
        mFeedbackKeyId   = keyId;
        if (null != feedback) {
            mFeedbackMap.put(keyId, feedback);
        }
    }

    /**
     * Also sets the value that the timeout reports, for example false to treat running out as a
     * rejection.
     */
    public CountDownDialog (Context context, int keyId, SerializableFeedback feedback, boolean timeoutFeedbackResult){
        this(context);
        this.mContext    = context;
        mFeedbackKeyId   = keyId;
        mTimeoutFeedbackResult = timeoutFeedbackResult;
        if (null != feedback) {
            mFeedbackMap.put(keyId, feedback);
        }
    }

    /**
     * Lets the caller choose the dialog type; the timeout result stays at its default of true.
     */
    public CountDownDialog (Context context, int keyId, DialogType dialogType, SerializableFeedback feedback){
        this(context, R.style.Dorderix_Alert_Dialog, dialogType);
        this.mContext    = context;
        mFeedbackKeyId   = keyId;
        if (null != feedback) {
            mFeedbackMap.put(keyId, feedback);
        }
    }


    /**
     * Dialog.onCreate runs when the dialog is first created, normally on first show. On restore
     * the count, ids and timeout result come from the bundle and the post-countdown listener from
     * the static map; the CountDownListener is not saved, so the runnable is posted only if it was
     * set on this instance before creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            // LOG_TAG serves as the bundle key for the remaining count.
            mCount = savedInstanceState.getInt(LOG_TAG);
            mPostCountDownListenerId = savedInstanceState.getInt(KEY_ID);
            mPostCountDownListener = mPostCountDownListenerMap.get(mPostCountDownListenerId);
            mFeedbackKeyId           = savedInstanceState.getInt(FEEDBACK_KEY_ID);
            mTimeoutFeedbackResult   = savedInstanceState.getBoolean(TIMEOUT_FEEDBACK_RESULT);
        }
        if (mCountDownListener != null) {
            handler.post(mCountDownRunnable);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putBoolean(TIMEOUT_FEEDBACK_RESULT, mTimeoutFeedbackResult);
        bundle.putInt(LOG_TAG, mCount);
        bundle.putInt(KEY_ID, mPostCountDownListenerId);
        bundle.putInt(FEEDBACK_KEY_ID,mFeedbackKeyId);
        // The listener object cannot go into the bundle, so it is parked in the static map under
        // its id for the restored instance to fetch in onCreate.
        mPostCountDownListenerMap.put(mPostCountDownListenerId,mPostCountDownListener);
        return bundle;
    }

    public static enum DialogType {
        DIALOG_TYPE_CONFIRM, DIALOG_TYPE_ALERT
    }

    public static interface CountDownListener {
        public void onUpdate();
    }

    public static interface PostCountDownListener {
        public void onPostCountDown();
    }

    /**
     * An overload taking String, so calls with a String land here and fill the layout's title view
     * rather than the window title.
     */
    public void setTitle(String title) {
        dialogTitle.setText(title);
    }

    // 设置提示内容
    public void setContent(String content) {
        dialogContent.setText(content);
    }

    // 设置计时器显示
    public void setMsg(String msg) {
        // createGooglePlayServices fills this view on every tick as "[n]".
        dialogCountdown.setText(msg);
    }

    public void setLeftBtnText(String text) {
        // The confirm buttons exist only for DIALOG_TYPE_CONFIRM, so on an alert dialog this call
        // does nothing.
        if (mDialogType == DialogType.DIALOG_TYPE_CONFIRM) {
            mLeftButton.setText(text);
        }
    }

    public void setRightBtnText(String rightButtonText) {
        if (mDialogType == DialogType.DIALOG_TYPE_CONFIRM) {
            mRightButton.setText(rightButtonText);
        }
    }

    // 确认单按钮
    public void setAlertBtnText(String buttonText) {
        if (mDialogType == DialogType.DIALOG_TYPE_ALERT) {
            mAlertButton.setText(buttonText);
        }
    }

    // 设置点击监听
    public void setLeftBtnOnclickListener(View.OnClickListener onClickListener) {
        // The stored listener runs after the feedback and before dismiss in the left button
        // handler; on an alert dialog it is ignored.
        if (mDialogType == DialogType.DIALOG_TYPE_CONFIRM) {
            mLeftButtonOnClickListener = onClickListener;
        }
    }

    public void setRighhtBtnOnclickListener(View.OnClickListener onClickListener) {
        if (mDialogType == DialogType.DIALOG_TYPE_CONFIRM) {
            mRightButtonOnClickListener = onClickListener;
        }
    }

    // Alert确认提示
    public void setAlertBtnOnclickListener(View.OnClickListener onClickListener) {
        if (mDialogType == DialogType.DIALOG_TYPE_ALERT) {
            mAlertButtonOnClickListener = onClickListener;
        }
    }

    // 设置计数监听
    public void setCountDownListener(CountDownListener countDownListener,int count) {
        // Must be called before the dialog is created, since onCreate decides whether to start the
        // runnable; a count of N yields N+1 updates.
        mCount = count;
        mCountDownListener = countDownListener;
    }

    public void setCountDownListener(CountDownListener countDownListener) {
        setCountDownListener(countDownListener, DEFAULT_COUNT);
    }

    public void setPostCountDownListener(PostCountDownListener postCountDownListener) {
        mPostCountDownListener = postCountDownListener;
        // Every call takes a fresh id, even when repeated on the same dialog.
        mPostCountDownListenerId = CURR_LISTENER_ID++;
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Needs a confirm-type dialog, because the setters ignore other types, and a non-null mContext
     * from one of the context-storing constructors. The left button and the timeout after 10 ticks
     * both open the browser, while the right button only notifies the listener. Returns this so
     * the caller can show it.
     */
    public Dialog createGooglePlayServices() {
        setTitle(mContext.getString(R.string.trip_google_play_services_not_updated_title));
        setContent(mContext.getString(R.string.trip_google_play_services_not_updated_content));
        setLeftBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInternetBrowser();
            }
        });

        setRighhtBtnOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMapFragmentInteractionListener != null) {
                    mOnMapFragmentInteractionListener.onGooglePlayServicesNotFound();
                }
            }
        });
        setCountDownListener(new CountDownListener() {
            @Override
            public void onUpdate() {
                // onUpdate runs before the decrement, so the display reads [10] down to [0].
                setMsg("[" + getCount() + "]");
            }
        }, DEFAULT_RESUMING_COUNT);

        setPostCountDownListener(new PostCountDownListener() {
            @Override
            public void onPostCountDown() {
                startInternetBrowser();
            }
        });
        return this;
    }

    /**
     * focus on internet browser自动跳转
     */
    private void startInternetBrowser() {
        // A VIEW intent for the Play Store page is started from mContext, then the listener is
        // notified, so both the left click and the timeout reach onGooglePlayServicesNotFound
        // after the browser launches.
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse(GOOGLE_PLAY_SERVICES_URL));
        mContext.startActivity(intent);
        if (mOnMapFragmentInteractionListener != null) {
            mOnMapFragmentInteractionListener.onGooglePlayServicesNotFound();
        }
    }
}
