/*
 * Runs the screen where a driver picks a delay type for the current stop, times it, and records it
 * as an activity on that stop. Beginning a delay builds an ActivityDetail with a begin-time field,
 * adds it to the stop and sends it to the host. Ending it appends end-time and manual-end fields,
 * saves them through TripDatabaseHelper and sends the delay again. A background task ticks once a
 * second to show elapsed time, raise delay alert events from the TripModule settings, and end the
 * delay by itself when the vehicle moves or the trip becomes inactive. Before a delay starts and
 * after it ends, a dialog may offer a duty status change on the HOS screen, and the delay start
 * waits on that choice.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDelayDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.view.HOSActivity;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.FieldTypeValue;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.worker.UpdateActivityInfoWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.DutyStatusChangeEventData;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.TripModule;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements IFeedbackSink so processFeedback can take results keyed by a worker ID; the activity
 * itself is handed to UpdateActivityInfoWorker when a delay is sent.
 */
public class TripDelayActivity extends TitleBarActivity implements IFeedbackSink
{
    /**
     * Extra carrying an already started delay; when present, the screen resumes timing it instead
     * of offering a new one.
     */
    public static final String INTENT_KEY_ACTIVITY_DETAIL = "com.pelrarel.ignition.application.trip.view.TripDelayActivity.INTENT_KEY_ACTIVITY_DETAIL";
    public static final String INTENT_KEY_DELAY = "com.pelrarel.ignition.application.trip.view.TripDelayActivity.INTENT_KEY_DELAY";
    /**
     * Extra carrying the stop a new delay is attached to; a resumed delay replaces it with the
     * delay's own stop.
     */
    public static final String INTENT_KEY_STOP = "com.pelrarel.ignition.application.trip.view.TripDelayActivity.INTENT_KEY_STOP";

    /**
     * Values written to the delay's manual-end field: "FALSE" when the delay ended automatically
     * because the vehicle moved or the trip became inactive, "TRUE" when it was ended from the
     * screen.
     */
    public static final String DELAY_IS_AUTO_END = "FALSE";
    private static final String DELAY_IS_MANUAL_END = "TRUE";

    /**
     * The only dialog type; both confirm-dialog handlers switch on mDialogType and ignore any
     * other value.
     */
    private static final int TWO_BUTTON_DIALOG_TYPE_PROMPT_CHANGE_DUTY_STATUS = 1;
    private int mDialogType = TWO_BUTTON_DIALOG_TYPE_PROMPT_CHANGE_DUTY_STATUS;

    /**
     * Shown until the first tick of the elapsed-time task replaces it.
     */
    private static final String TRIP_DELAY_ELAPSED_TIME_DEFAULT_VALUE = "00:00:00";

    private List<CustomActivity> mDelayList;
    private ListView mTripDelayListView;
    private DelayListViewAdapter mDelayListAdapter;
    private TextView mTripDelayElapsedTimeTextView;
    /**
     * Null while no delay is being timed. When set, it blocks the back and menu keys, locks the
     * delay list, and is the base for elapsed time.
     */
    private DTDateTime mDelayStartedTime;
    private Button mTripDelayBeginButton;
    private Button mTripDelayEndButton;
    private IStopDetail mStop;
    private ActivityDetail mDelay;
    /**
     * True once the delay activity has been generated and sent, or resumed. It stays true after
     * endDelay, which lets the dialog handlers tell an end-of-delay prompt (finish) from a begin
     * prompt (start the delay).
     */
    private boolean mDelayStarted;
    private CountElapsedTimeTask mCountElapsedTimeTask;
    private TripModule mTripModule;
    private IMessaging mMessaging;
    private IDriverLogManager mDriverLogManager;
    /**
     * Set by resumeDelay and consumed on the task's first alert check, which rebuilds the alert
     * schedule for a delay that began earlier.
     */
    private boolean mIsResumeDelay;

    public static final int REQUEST_CODE_HOS_ACTIVITY_COMPLETE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init()
    {
        // initData must run first because the check below reads mDelay and mStop from the intent.
        initData();               
        ITripDetail trip = TripApplication.getInstance().getCurrentTrip();
        // When there is a current trip and the vehicle is moving or the trip is inactive, no UI is
        // built. An existing delay is ended at once with an auto-end field. With no view, the
        // end-field helpers find the delay type in the database instead of the list.
        if(trip != null && (VehicleApplication.getInstance().isInMotion() || !trip.isActive()))
        {
            if(mDelay != null)
            {
                mStop = mDelay.getStop();
                endDelay();
            }
            return;
        }
        initView();       
        resumeDelay();
    }

    /**
     * Waits for a duty status change after the driver chose Yes on the begin prompt. On the first
     * DutyStatusChange event with mode 1 while no delay is started, it unsubscribes itself so it
     * fires only once, then starts the delay.
     */
    private IBusEventHandler mDutyStatusChangeEventHandler = new IBusEventHandler()
    {
        @Override
        public void handler(BusEvent eventEnum, EventData data)
        {
            if((!mDelayStarted) && (eventEnum == BusEvent.DutyStatusChange))
            {
                DutyStatusChangeEventData event = (DutyStatusChangeEventData)data;
                if(event.getMode() == 1)
                {
                    EventBus.handleBusEventSubscribe(false,BusEvent.DutyStatusChange,mDutyStatusChangeEventHandler);
                    startDelay();
                }
            }
        }
    };

    /**
     * Returns the time to record as the delay's end. With no current trip or an active trip this
     * is now. For an inactive trip it scans the inbox from its last entry backward for an end-trip
     * or suspend-trip form message and uses that message's ModifiedDate field. Only the first such
     * message is read; if it lacks the field, now is kept. An end earlier than the delay start
     * falls back to now: start 10:00:00 with ModifiedDate 09:58:00 records now.
     */
    private DTDateTime getDelayEndTime()
    {
        DTDateTime delayEndTime = DTDateTime.now();
        ITripDetail trip = TripApplication.getInstance().getCurrentTrip();              
        if(trip == null || trip.isActive())
        {
            return delayEndTime;
        }        
        List<IMessage> messageList = mMessaging.getInboxMessages(trip.getDriverId());
        for(int i = messageList.size()-1; i >= 0; i--)
        {
            // Each inbox entry is cast to IFormMessage, so the inbox list must hold only form
            // messages.
            IFormMessage message = (IFormMessage)messageList.get(i);
            if(!message.isEndTripFormMessage() && !message.isSuspendTripFormMessage())
            {
                continue;
            }
            // Loads the form data into the message before its field list is read.
            mMessaging.getFormMessageData(message);
            List<IFormFieldData> dataList = message.getFormMessageData().getFieldDataList();
            for(IFormFieldData data : dataList)
            {
                if(data.getFieldName().equalsIgnoreCase("ModifiedDate"))
                {
                    delayEndTime = DTUtils.getDTDateTime(data.getFieldData(), "MM/dd/yyyy HH:mm:ss");
                    if(mDelayStartedTime != null && delayEndTime.getTime() < mDelayStartedTime.getTime())
                    {
                         delayEndTime = DTDateTime.now();
                    }
                }
            }
            break;
        }

        return delayEndTime;
    }

    private void initData()
    {
        mDelayStarted = false;
        // Null when the screen was opened to begin a new delay rather than resume one.
        mDelay = (ActivityDetail) getIntent().getSerializableExtra(INTENT_KEY_ACTIVITY_DETAIL);
        mStop = (IStopDetail) getIntent().getSerializableExtra(INTENT_KEY_STOP);
        // Delay types offered in the list. The adapter holds this same list, and resumeDelay
        // searches it by custom activity SID.
        mDelayList = TripDatabaseHelper.getInstance().getDelayList();
        mTripModule = Config.getInstance().getTripModule();
        mMessaging = Container.getInstance().resolve(IMessaging.class);
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);       
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // When the HOS screen returns cancelled before a delay started, the delay starts anyway.
        // On any other result the start is left to the duty status change handler subscribed when
        // Yes was chosen.
        if(requestCode == REQUEST_CODE_HOS_ACTIVITY_COMPLETE)
        {
            if(resultCode == RESULT_CANCELED && !mDelayStarted)
            {
                startDelay();
            }
        }
    }

    private void initView()
    {
        // The layout must be set before the view lookups in the helpers that follow.
        setContentView(R.layout.trip_delay);
        initTitleBar(false,getString(R.string.trip_delay),null);
        initDelayListView();
        initTextView();
        initButton();
    }

    private void initDelayListView()
    {
        mTripDelayListView = (ListView) findViewById(R.id.trip_delay_list_view);
        mDelayListAdapter = new DelayListViewAdapter(this,mDelayList);
        mTripDelayListView.setAdapter(mDelayListAdapter);
    }

    private void initTextView()
    {
        mTripDelayElapsedTimeTextView = (TextView) findViewById(R.id.trip_delay_elapsed_time_text_view);
        mTripDelayElapsedTimeTextView.setText(TRIP_DELAY_ELAPSED_TIME_DEFAULT_VALUE);
    }

    private void initButton()
    {
        mTripDelayBeginButton = (Button) findViewById(R.id.trip_delay_begin_button);
        mTripDelayBeginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                beginDelay();
            }
        });

        mTripDelayEndButton = (Button) findViewById(R.id.trip_delay_end_button);
        mTripDelayEndButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                endDelay();
            }
        });   
    }

    @Override
    protected void processConfirmDialogClickOk()
    {
        // The dialog answers both the prompt shown by beginDelay and the one shown by endDelay;
        // mDelayStarted tells them apart.
        switch(mDialogType)
        {
            case TWO_BUTTON_DIALOG_TYPE_PROMPT_CHANGE_DUTY_STATUS:
                // Yes opens the HOS screen. After an ended delay this screen then closes. Before a
                // delay starts, the start is deferred to the duty status change handler subscribed
                // below, or to onActivityResult if the HOS screen is cancelled.
                changeDutyStatus();
                if(mDelayStarted)
                {
                    finish();
                }
                else
                {
                    EventBus.handleBusEventSubscribe(true,BusEvent.DutyStatusChange,mDutyStatusChangeEventHandler);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void processConfirmDialogClickNo()
    {
        switch(mDialogType)
        {
            case TWO_BUTTON_DIALOG_TYPE_PROMPT_CHANGE_DUTY_STATUS:
                    // No: after an ended delay the screen closes; before a delay starts, the delay
                    // starts right away without a duty status change.
                    if(mDelayStarted)
                    {
                        finish();                        
                    }
                    else
                    {
                        startDelay();
                    }
                break;
            default:
                break;
        }
    }

    /**
     * Restores a delay passed in the intent: marks it started, selects its delay type in the list,
     * reads its recorded begin time and restarts the ticking task. Elapsed time therefore counts
     * from the original begin rather than from now.
     */
    private void resumeDelay()
    {    
        if (mDelay != null)
        {
            mStop = mDelay.getStop();
            mDelayStarted = true;
            mIsResumeDelay = true;
            // position is incremented before the comparison, so it stops on the matching index; a
            // match at the second entry leaves 1. With no match it ends on the last index, and on
            // an empty list it stays -1.
            int position = -1;
            for(CustomActivity customActivity : this.mDelayList)
            {
                position++;
                if(customActivity.getCustomActivitySID() == mDelay.getCustomActivitySID())
                {
                    break;
                }
            }
            DelayListViewAdapter adapter = (DelayListViewAdapter) mTripDelayListView.getAdapter();          
            adapter.setSelectedPosition(position);
            String delayStartTime = getDelayStartTime();
            // The begin time is parsed as the 24-hour value generateDelay writes. An empty string
            // results when the delay has no begin-time field.
            mDelayStartedTime = DTUtils.getDTDateTime(delayStartTime, "MM/dd/yyyy HH:mm:ss");          
            setButtonState(true);           
            countElapsedTime();
        }
    }
    
    /**
     * Finds the begin-time value among the delay's fields by asking the database which field SID
     * is the begin-time field for the delay's type. The last matching field wins, and "" is
     * returned when the delay has no fields or none matches.
     */
    private String getDelayStartTime()
    {
        String delayStartTime = "";
        TripDatabaseHelper tripDatabaseHelper = TripDatabaseHelper.getInstance();
        CustomActivity customActivity = tripDatabaseHelper.getCustomActivityByActivitySID(mDelay.getCustomActivitySID());
        int fieldCount = mDelay.getFieldsCount();
        if(fieldCount > 0)
        {
            List<IFieldTypeValue> delayFields = mDelay.getFields();
            for(IFieldTypeValue fieldTypeValue : delayFields)
            {
                if(fieldTypeValue.getCustomActivityFieldSID() == customActivity.getDelayBeginTimeFieldSID())
                {
                    delayStartTime = fieldTypeValue.getValue();
                }
            }
        }
        return delayStartTime;
    }
    

    /**
     * Starts the elapsed-time task with no start time, so the display stays at zeros while any
     * duty status prompt is open. When the selected type needs no prompt the delay starts at once.
     * Otherwise startDelay is reached from a dialog answer, the HOS result or the duty status
     * change event.
     */
    private void beginDelay()
    {
        mDelayStarted = false;
        mDelayStartedTime = null;
        setButtonState(true);
        countElapsedTime();
        if(!promptChangeDutyStatusDialog())
        {
            startDelay();
        }
    }

    private void startDelay()
    {
        // generateDelay must run first: it creates mDelay and sets mDelayStartedTime, which
        // sendDelayToHost and the ticking task read.
        generateDelay();         
        sendDelayToHost();
        TripApplication.getInstance().setIsDelayStarted(true);
        mDelayStarted = true;
    }

    /**
     * Builds a new activity for the selected delay type on mStop with only the begin-time field;
     * endDelay appends the end-time and manual-end fields. A list selection must exist, since
     * getSelectedDelay reads the adapter's selected position.
     */
    private void generateDelay()
    {
        DelayListViewAdapter adapter = (DelayListViewAdapter) mTripDelayListView.getAdapter();
        CustomActivity customActivity = adapter.getSelectedDelay();

        mDelay = new ActivityDetail();       
        mDelay.setStop(mStop);
        mDelay.setCustomActivitySID(customActivity.getCustomActivitySID());
        mDelay.setActivityUUID(UUID.randomUUID().toString());
        // Places the delay after the stop's existing activities; a stop with 3 activities gives
        // sequence 4.
        mDelay.setSequence(mStop.getActivitiesCount() + 1);
        mDelay.setIsManualEdited(false);                

        List<IFieldTypeValue> fileds = new ArrayList<IFieldTypeValue>();        
        FieldTypeValue delayBeginTimeField = new FieldTypeValue();
        delayBeginTimeField.setCustomActivityFieldSID(customActivity.getDelayBeginTimeFieldSID());
        // Setting the start time here is what makes the already running task start counting up
        // from zeros.
        mDelayStartedTime = DTDateTime.now();
        delayBeginTimeField.setValue(mDelayStartedTime.toString("MM/dd/yyyy hh:mm:ss"));
        fileds.add(delayBeginTimeField);

        mDelay.setFields(fileds);                        
        TripApplication.getInstance().addActivityToRouteStop(mDelay, mDelay.getStop());
    }

    private void setButtonState(Boolean isBegun)
    {
        // true disables Begin and enables End; false does the reverse.
        if(isBegun)
        {
            mTripDelayBeginButton.setEnabled(false);
            mTripDelayEndButton.setEnabled(true);
        }
        else
        {
            mTripDelayBeginButton.setEnabled(true);
            mTripDelayEndButton.setEnabled(false);
        }
    }

    /**
     * Called both when the delay starts and when it ends. The planned flag passed to the worker is
     * the negation of isUnPlannedActivity.
     */
    private void sendDelayToHost()
    {
        UpdateActivityInfoWorker updateActivityInfoWorker = new UpdateActivityInfoWorker(this,mStop.getTrip().getID(),
                mStop.getUnplannedUUID(),!mDelay.isUnPlannedActivity(),mDelay.getID(),false);              
        
        updateActivityInfoWorker.execute();
    }

    @Override
    public int processFeedback(int FeedbackToken, String WorkerID, boolean IsSuccessful, Object AttachedData)
    {
        // Only feedback whose worker ID matches the actual-SID update worker is handled. The send
        // result is stored on the delay, which is then saved again. Every call returns 0.
        if (WorkerID.equals("com.pelrarel.ignition.application.trip.worker.UpdateActivityForActualSIDWorker.UPDATE_ACTIVITY_FOR_ACTUAL_SID_FEEDBACK"))
        {
            mDelay.setIsSendSuccessful(IsSuccessful);
            mDelay.setIsActivityInfoUpdated(true);
            TripDatabaseHelper.getInstance().updateActivityWithCheckActualSid(mDelay,mDelay.getStop(),mDelay.getStop().getTrip());
        }  
        return 0;
    }

    /**
     * Each call creates and starts a new task; endDelay and onDestroy stop the one held in
     * mCountElapsedTimeTask.
     */
    private void countElapsedTime()
    {

        mCountElapsedTimeTask = new CountElapsedTimeTask();
        mCountElapsedTimeTask.execute();
    }

    // Back and menu keys are swallowed while a delay is being timed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && mDelayStartedTime != null)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ticks once a second off the UI thread, publishing elapsed time as hours:minutes:seconds and
     * checking delay alerts, until Stop clears mCanRun. The loop notices that only after its
     * current sleep.
     */
    private class CountElapsedTimeTask extends AsyncTask<Void,String,Void>
    {
        private boolean mCanRun;
        /**
         * Whole minutes since the delay began. It is updated only while mDelayStartedTime is set,
         * so it stays 0 while a duty status prompt is pending.
         */
        private long mElapsedMinutes;
        /**
         * True until the first-alert check has been passed. mDelayAlertRepeatTime holds the
         * elapsed minute at which the next repeat alert fires.
         */
        private boolean mIsDelayAlertFirstCreated;
        private long mDelayAlertRepeatTime;

        public CountElapsedTimeTask()
        {
            mCanRun = true;
            mIsDelayAlertFirstCreated = true;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            while(mCanRun)
            {
                try
                {
                    Thread.sleep(1000);
                    publishProgress(calculateDelayElapsedTime());
                    // The alert check runs on this background thread right after each publish.
                    addNewDelayAlert();
                } catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Runs on the UI thread. While the task runs, a current trip with the vehicle moving
            // or the trip inactive ends a started delay by itself, and its manual-end field is
            // written as auto end. Once the task is stopped, the published value is still shown.
            Boolean isInForbiddenTripStatus = false;
            if(mCanRun)
            {
                ITripDetail currentTrip = TripApplication.getInstance().getCurrentTrip();
                isInForbiddenTripStatus =
                        currentTrip != null && (VehicleApplication.getInstance().isInMotion() || !currentTrip.isActive());

            }
            if(!isInForbiddenTripStatus)
            {
                mTripDelayElapsedTimeTextView.setText(values[0]);
            }
            else if(mDelayStarted)
            {
                endDelay();
            }
        }

        /**
         * Formats the span from the start time to now, or 00:00:00 when there is no start time.
         */
        String calculateDelayElapsedTime()
        {
            String hour,minute,second;
            if(mDelayStartedTime == null)
            {
                hour = addLeadingZero(String.valueOf(0));
                minute = addLeadingZero(String.valueOf(0));
                second = addLeadingZero(String.valueOf(0));
            }
            else
            {
                DTDateTime now = DTDateTime.now();
                DTTimeSpan timeSpan = new DTTimeSpan(now,mDelayStartedTime);
                mElapsedMinutes = timeSpan.getTotalMinutes();

                // Below 24 hours the span's milliseconds are turned into a DTDateTime and its
                // clock fields are read. From 24 hours on, the hour count is kept whole:
                // 90,061,000 ms gives 25 hours, (90,061,000 − 90,000,000) / 60,000 = 1 minute and
                // (61,000 − 60,000) / 1,000 = 1 second, so "25:01:01".
                if(timeSpan.getTotalHours() < 24)
                {
                    DTDateTime delayElapsedTime = new DTDateTime(timeSpan.getTime());

                    hour = addLeadingZero(String.valueOf(delayElapsedTime.getHour()));
                    minute = addLeadingZero(String.valueOf(delayElapsedTime.getMinute()));
                    second = addLeadingZero(String.valueOf(delayElapsedTime.getSecond()));
                }
                else
                {
                    long hourL = timeSpan.getTotalHours();
                    long minuteL = (timeSpan.getTime() - 3600000 * hourL) / (1000 * 60);
                    long secondL = (timeSpan.getTime() - 3600000 * hourL - 1000 * 60 * minuteL) / 1000;

                    hour = addLeadingZero(String.valueOf(hourL));
                    minute = addLeadingZero(String.valueOf(minuteL));
                    second = addLeadingZero(String.valueOf(secondL));
                }
            }
            return hour + ":" + minute + ":" + second;
        }

        /**
         * Pads only single-character values: "7" becomes "07", while "125" stays as it is.
         */
        private String addLeadingZero(String value)
        {
            if(value.length() == 1)
            {
                return "0" + value;
            }
            return value;
        }

        public void Stop()
        {
            mCanRun = false;
        }



        /**
         * Raises delay alert events through TripManager. A first alert fires when elapsed minutes
         * reach the module's alert time, then one every repeat time; alert 15 with repeat 10 fires
         * at minutes 15, 25 and 35. Because this runs every second, each minute mark is advanced
         * or its flag cleared on the first hit, so it fires once.
         */
        private void addNewDelayAlert()
        {
            // For a resumed delay the schedule is rebuilt once, on the first tick, since earlier
            // alerts may already have fired.
            if(mIsResumeDelay)
            {
                mIsResumeDelay = false;

                mIsDelayAlertFirstCreated = false;
                IDelayDriverLogEntry lastDelayLogEntry = (IDelayDriverLogEntry)(mDriverLogManager.getDriverLog().getLastDriverLogEntry(95));

                // Compares the delay's begin time with the begin time of the last driver log entry
                // fetched with 95; when they are equal, the next repeat is timed from that entry's
                // timestamp.
                if(mDelayStartedTime.toString().equalsIgnoreCase(lastDelayLogEntry != null ? lastDelayLogEntry.getBeginTime().toString() : ""))
                {
                    if(mTripModule.getDelayAlertRepeatTime() != 0)
                    {
                        DTTimeSpan dtTimeSpan = new DTTimeSpan(DTDateTime.now(),lastDelayLogEntry != null ? lastDelayLogEntry.getTimestamp() : null);
                        long currentDelayLogEntryIdleMinutes = dtTimeSpan.getTotalMinutes();

                        // If a full repeat interval has passed since that entry, an event fires
                        // now; otherwise the remainder is added to elapsed minutes. With repeat
                        // 30, an entry 10 minutes old and elapsed 50, the next alert comes at 70.
                        if(mTripModule.getDelayAlertRepeatTime() <= currentDelayLogEntryIdleMinutes)
                        {
                            mDelayAlertRepeatTime = mElapsedMinutes + mTripModule.getDelayAlertRepeatTime();
                            TripManager.getInstance().createDelayEvent(mDelay);
                        }
                        else
                        {
                            long delayAlertRepeatTime = mTripModule.getDelayAlertRepeatTime() - currentDelayLogEntryIdleMinutes;
                            mDelayAlertRepeatTime = mElapsedMinutes + delayAlertRepeatTime;
                        }                      
                    }
                }
                else
                {
                    // Without a matching entry, timing is from the delay start. With an alert time
                    // set, an overdue alert fires now and schedules the repeat, while an alert not
                    // yet due turns the first-alert flag back on so the normal check below fires
                    // it. With only a repeat time, the same remainder rule applies.
                    DTTimeSpan dtTimeSpan = new DTTimeSpan(DTDateTime.now(),mDelayStartedTime);
                    long currentDelayLogEntryIdleMinutes = dtTimeSpan.getTotalMinutes();
                    if(mTripModule.getDelayAlertTime() != 0)
                    {
                        if(mTripModule.getDelayAlertTime() <= currentDelayLogEntryIdleMinutes)
                        {
                            mDelayAlertRepeatTime = mElapsedMinutes + mTripModule.getDelayAlertRepeatTime();
                            TripManager.getInstance().createDelayEvent(mDelay);
                        }
                        else
                        {
                            mIsDelayAlertFirstCreated = true;
                        }
                        
                    }
                    else if(mTripModule.getDelayAlertRepeatTime() != 0)
                    {
                        if(mTripModule.getDelayAlertRepeatTime() <= currentDelayLogEntryIdleMinutes)
                        {
                            mDelayAlertRepeatTime = mElapsedMinutes + mTripModule.getDelayAlertRepeatTime();
                            TripManager.getInstance().createDelayEvent(mDelay);
                        }
                        else
                        {
                            long delayAlertRepeatTime = mTripModule.getDelayAlertRepeatTime() - currentDelayLogEntryIdleMinutes;
                            mDelayAlertRepeatTime = mElapsedMinutes + delayAlertRepeatTime;
                        }                        
                    }                                                                   
                }
            }

            // With alert time 0 this matches at minute 0 and only schedules repeats; no event is
            // created.
            if(mIsDelayAlertFirstCreated && mElapsedMinutes == mTripModule.getDelayAlertTime())
            {
                mIsDelayAlertFirstCreated = false;
                mDelayAlertRepeatTime = mElapsedMinutes + mTripModule.getDelayAlertRepeatTime();
                if(mTripModule.getDelayAlertTime() != 0)
                {
                    TripManager.getInstance().createDelayEvent(mDelay);
                }               
            }

            // Matching the scheduled minute exactly and then advancing it by the repeat time makes
            // each repeat fire on one tick only.
            if(!mIsDelayAlertFirstCreated && mTripModule.getDelayAlertRepeatTime() != 0 && mDelayAlertRepeatTime == mElapsedMinutes)
            {
                mDelayAlertRepeatTime = mDelayAlertRepeatTime + mTripModule.getDelayAlertRepeatTime();
                TripManager.getInstance().createDelayEvent(mDelay);
            }
        }

    }

    private void changeDutyStatus()
    {
        // Opens the HOS screen for a result; onActivityResult handles its return under
        // REQUEST_CODE_HOS_ACTIVITY_COMPLETE.
        Intent intent = new Intent(this,HOSActivity.class);
        intent.putExtra(HOSActivity.class.getName(),true);
        startActivityForResult(intent,REQUEST_CODE_HOS_ACTIVITY_COMPLETE);
    }

    /**
     * Shows the Yes/No duty status dialog only when the HOS app is available and the selected
     * delay type asks for it. It returns whether the dialog was shown, so callers carry on by
     * themselves on false. A list selection must exist.
     */
    private boolean promptChangeDutyStatusDialog()
    {
        DelayListViewAdapter adapter = (DelayListViewAdapter) mTripDelayListView.getAdapter();
        CustomActivity customActivity = adapter.getSelectedDelay();        
        ApplicationManager appMangager = ApplicationManager.getInstance();
        boolean isDutyStatusAvaliable = appMangager.isAppAvailable(ApplicationID.APP_ID_HOS);
        boolean isNeedToPrompt = customActivity.promptDutyStatusChange();

        if(isDutyStatusAvaliable && isNeedToPrompt)
        {
            mDialogType = TWO_BUTTON_DIALOG_TYPE_PROMPT_CHANGE_DUTY_STATUS;
            startDialogBox(getString(R.string.trip_delay_change_duty_status_dialog_title),
                    getString(R.string.trip_delay_change_duty_status_dialog_content),IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
                    getString(R.string.btn_yes),getString(R.string.btn_no));
            
            return true;
        }
        return false;
    }

    /**
     * Single-choice list over the delay types. The checked row comes from mSelectedPosition, which
     * is -1 until a row is clicked or a delay is resumed.
     */
    private class DelayListViewAdapter extends BaseAdapter
    {
        private LayoutInflater mLayoutInflater;
        private List<CustomActivity> mDelayList;
        private int mSelectedPosition = -1;

        public DelayListViewAdapter(Context context,List<CustomActivity> delayList)
        {
            mLayoutInflater = LayoutInflater.from(context);
            this.mDelayList = delayList;
        }

        @Override
        public int getCount()
        {
            // A null list and an empty list both count as 0 rows.
            if(mDelayList != null && mDelayList.size() > 0)
            {
                return mDelayList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Positions outside the list return null.
            if(position >= 0 && position < mDelayList.size() && mDelayList != null && mDelayList.size() > 0)
            {
                return mDelayList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            DelayListViewHolder viewHolder;
            // Rows are recycled. A new row gets a holder stored as its tag and one click listener;
            // a reused row keeps both. The holder's position is updated on each bind so the
            // listener acts on the row now shown.
            if(convertView == null)
            {
                convertView = mLayoutInflater.inflate(R.layout.trip_delay_list_item,parent,false);
                viewHolder = new DelayListViewHolder(convertView);
                viewHolder.getRadioButton().setOnClickListener(new OnDelayListItemClickListener(this,viewHolder));
            }
            else
            {
                viewHolder = (DelayListViewHolder) convertView.getTag();
            }
            viewHolder.setDelayListItemPosition(position);
            viewHolder.getRadioButton().setText(mDelayList.get(position).getCustomActivityName());
            // The checked state is recomputed on every bind, so after notifyDataSetChanged only
            // the selected row appears checked.
            viewHolder.getRadioButton().setChecked(mSelectedPosition == position);
            return convertView;
        }

        public CustomActivity getSelectedDelay()
        {
            // Callers must have set a valid selection; with -1 the list lookup throws
            // IndexOutOfBoundsException.
            return mDelayList.get(mSelectedPosition);
        }

        public void setSelectedPosition(int position)
        {
            mSelectedPosition = position;
        }
    }

    private class DelayListViewHolder
    {
        private RadioButton mRadioButton;
        private int mDelayListItemPosition;

        public DelayListViewHolder(View convertView)
        {
            // The tag lets getView fetch this holder back from a recycled view.
            convertView.setTag(this);
            mRadioButton = (RadioButton) convertView.findViewById(R.id.trip_delay_list_item_radio_button);
        }

        public RadioButton getRadioButton()
        {
            return mRadioButton;
        }

        public void setDelayListItemPosition(int position)
        {
            mDelayListItemPosition = position;
        }

        public int getDelayListItemPosition()
        {
            return mDelayListItemPosition;
        }
    }

    private class OnDelayListItemClickListener implements View.OnClickListener
    {
        private DelayListViewAdapter mDelayListViewAdapter;
        private DelayListViewHolder mDelayListViewHolder;

        public OnDelayListItemClickListener(DelayListViewAdapter adapter,DelayListViewHolder holder)
        {
            mDelayListViewAdapter = adapter;
            mDelayListViewHolder = holder;
        }

        public void onClick(View v)
        {
            // While a delay is timed, the clicked radio button is disabled and the selection is
            // kept; notifyDataSetChanged then rebinds the rows, which moves the checked mark back
            // to the selected row. Otherwise the click selects the row and enables Begin.
            if(mDelayStartedTime != null)
            {
                mDelayListViewHolder.getRadioButton().setEnabled(false);
            }
            else
            {
                mDelayListViewAdapter.setSelectedPosition(mDelayListViewHolder.getDelayListItemPosition());
                setButtonState(false);
            }            
            mDelayListViewAdapter.notifyDataSetChanged();
        }

    }

    private void endDelay()
    {
        // Stops the ticking task first so it raises no more alerts and cannot end the delay again.
        // It then appends and saves the end-time and manual-end fields before sending the delay to
        // the host. Clearing mDelayStartedTime unlocks the back key and the list.
        if(mCountElapsedTimeTask != null)
        {
            mCountElapsedTimeTask.Stop();
            mCountElapsedTimeTask = null;
        }
        addDelayEndTimeField();
        addDelayIsManualEndField();
        TripApplication.getInstance().setIsDelayStarted(false);
        TripApplication.getInstance().setWidgetDataAndRefreshMyScheduleScreen(true);
        sendDelayToHost();
        mDelayStartedTime = null;
        // The button is null on the path from init that ends a delay without building the view.
        if(mTripDelayEndButton != null)
        {
            mTripDelayEndButton.setEnabled(false);
        }
        
        Intent intent = new Intent();
        intent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY",mDelay); 
        this.setResult(RESULT_OK,intent);        
        ITripDetail currentTrip = TripApplication.getInstance().getCurrentTrip();
        // The finished delay is already set as the result. The screen closes when the vehicle is
        // moving, or when the trip is active and no prompt is shown. After a prompt, the dialog
        // handlers close it because mDelayStarted stays true.
        if(VehicleApplication.getInstance().isInMotion())
        {
            finish();
        }
        else if(currentTrip != null && currentTrip.isActive() && !promptChangeDutyStatusDialog())
        {
            finish();
        }
    }

    /**
     * The delay type comes from the list selection when the view exists, otherwise from the
     * database by the delay's custom activity SID. For an inactive trip, getDelayEndTime may
     * record the end-trip or suspend-trip message time rather than now.
     */
    private void addDelayEndTimeField()
    {
        CustomActivity customActivity;
        if(mTripDelayListView != null)
        {
            DelayListViewAdapter adapter = (DelayListViewAdapter) mTripDelayListView.getAdapter();
             customActivity = adapter.getSelectedDelay();
        }
        else
        {
            TripDatabaseHelper tripDatabaseHelper = TripDatabaseHelper.getInstance();
            customActivity = tripDatabaseHelper.getCustomActivityByActivitySID(mDelay.getCustomActivitySID());
        }
        
        FieldTypeValue delayEndTimeField = new FieldTypeValue();
        delayEndTimeField.setCustomActivityFieldSID(customActivity.getDelayEndTimeFieldSID());
        DTDateTime delayEndTime = getDelayEndTime();
        delayEndTimeField.setValue(delayEndTime.toString("MM/dd/yyyy hh:mm:ss"));
        mDelay.getFields().add(delayEndTimeField);
        mDelay.setIsActivityInfoUpdated(true);
        TripDatabaseHelper.getInstance().updateActivityWithCheckActualSid(mDelay,mDelay.getStop(),mDelay.getStop().getTrip());
    }

    /**
     * Uses the same delay-type lookup as addDelayEndTimeField. The field is FALSE under the same
     * condition that triggers automatic ending (a current trip with the vehicle moving or the trip
     * inactive), and TRUE otherwise, including when there is no current trip.
     */
    private void addDelayIsManualEndField()
    {
        CustomActivity customActivity;
        if(mTripDelayListView != null)
        {
            DelayListViewAdapter adapter = (DelayListViewAdapter) mTripDelayListView.getAdapter();
            customActivity = adapter.getSelectedDelay();
        }
        else
        {
            TripDatabaseHelper tripDatabaseHelper = TripDatabaseHelper.getInstance();
            customActivity = tripDatabaseHelper.getCustomActivityByActivitySID(mDelay.getCustomActivitySID());
        }
        
        FieldTypeValue delayEndTimeField = new FieldTypeValue();
        delayEndTimeField.setCustomActivityFieldSID(customActivity.getDelayIsManualEndFieldSID());

        TripApplication tripApplication = TripApplication.getInstance();
        boolean isManualEnd = true;

        if(tripApplication.getCurrentTrip() != null && (VehicleApplication.getInstance().isInMotion()
                || !tripApplication.getCurrentTrip().isActive()))
        {
            isManualEnd = false;
        }

        if(!isManualEnd)
        {
            delayEndTimeField.setValue(DELAY_IS_AUTO_END);
        }
        else
        {
            delayEndTimeField.setValue(DELAY_IS_MANUAL_END);
        }

        mDelay.getFields().add(delayEndTimeField);
        mDelay.setIsActivityInfoUpdated(true);
        TripDatabaseHelper.getInstance().updateActivityWithCheckActualSid(mDelay,mDelay.getStop(),mDelay.getStop().getTrip());
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stopping the task ends its loop after its current sleep. The handler is unsubscribed
        // whether or not it was ever subscribed.
        if(mCountElapsedTimeTask != null)
        {
            mCountElapsedTimeTask.Stop();
            mCountElapsedTimeTask = null;
        }
        EventBus.handleBusEventSubscribe(false,BusEvent.DutyStatusChange,mDutyStatusChangeEventHandler);
    }

    @Override
    protected void processConfirmOneButtonDialog()
    {
        // A current trip must exist here; the screen closes unless that trip is in progress.
        ITripDetail trip = TripApplication.getInstance().getCurrentTrip();
        if(!trip.isInProgress())
        {
            finish();
        }
    }
}
