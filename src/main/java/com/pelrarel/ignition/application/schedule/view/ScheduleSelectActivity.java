/*
 * Lets the user pick which of several stops count as arrived, with a count down that arrives the
 * current selection automatically when it reaches zero. initData reads stop ids from the intent,
 * resolves and sorts them, and initListView builds the list and buttons around a
 * ScheduleSelectAdapter. startCountDown then runs a CountDownAsyncTask that ticks once a second
 * and is paused or resumed by item clicks, button clicks and the confirm dialog. Confirming or
 * timing out leads to beginSelectedStops, which reports the selected stops as arrived and
 * finishes. The mCanRun flag is shared with the task and stops it once the screen is cancelled or
 * destroyed.
 */
package com.pelrarel.ignition.application.schedule.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.schedule.view.adapter.ScheduleSelectAdapter;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.xrsmainlibs.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Activity for use select stops as arrival.
 * 
 * 
 */
public class ScheduleSelectActivity extends TitleBarActivity
{
	  /**
	   * Intent extra keys used by callers: the arrival-time key is read from inside the stops
	   * bundle, and the stops-list key names that bundle in the intent.
	   */
	  public static final String SCHEDULE_ACTUAL_ARRIVAL_TIME = "com.pelrarel.ignition.application.schedule.view.ACTUAL_ARRIVAL_TIME"; 
	  public static final String SCHEDULE_SELECT_STOPS_LIST = "com.pelrarel.ignition.application.schedule.view.SCHEDULE_SELECT_STOPS_LIST";
	  
	  /**
	   * Saved-state keys: selected positions are restored in initListView, remaining seconds and
	   * pause flag in startCountDown.
	   */
	  private static final String SCHEDULE_SELECT_STOPS_INDEX = "com.pelrarel.ignition.application.schedule.view.SCHEDULE_SELECT_STOPS_INDEX";
	  private static final String SCHEDULE_SELECT_REMAIN_SECONDS = "com.pelrarel.ignition.application.schedule.view.SCHEDULE_SELECT_REMAIN_SECONDS";
	  private static final String SCHEDULE_SELECT_COUNT_DOWN_IS_PAUSE = "com.pelrarel.ignition.application.schedule.view.SCHEDULE_SELECT_COUNT_DOWN_IS_PAUSE";
	  /**stops list that current schedule have.*/
	  private List<IStop> mStopsList;
	  /**The stops that user selected as arrival.*/
	  private List<IStop> mSelectedStopsList;
	  /**List Adapter*/
	  private ScheduleSelectAdapter mAdapter;
	  /**Option list items list.*/
	  private List<OptionListItem> mScheduleStopItemList;
	  /** The UI ok button.*/
	  private Button mBtnOk,mBtnRightSelect;
	  /** The worker that counts down before the selected stops are arrived automatically.*/
      private CountDownAsyncTask mCountDownWorker;
	  /** Object of current TripApplication instance. */
      private TripApplication mScheduleApplication;
      
      /**
       * Read by CountDownAsyncTask; once false, its loop ends at the next check and its UI
       * callbacks do nothing.
       */
      private boolean mCanRun = true;
      /** The stop's actual arrival time.*/
      private long mActualArrivalTimeMilliseconds = 0;
      /**
       * Orders stops of the same type by ascending sequence; between different types, type 1 comes
       * first and every other pairing returns 1. For example (type 2, seq 1), (type 1, seq 5),
       * (type 1, seq 3) sorts to seq 3, seq 5, then the type 2 stop.
       */
      private final Comparator<IStop> mStopSequenceComparator = new Comparator<IStop>()
      {
          @Override
          public int compare( IStop item1, IStop item2 )
          {
              if( item1.getStopType() == item2.getStopType() )
              {
                  if( item1.getStopSequence() < item2.getStopSequence() )
                  {
                      return -1;
                  }
                  else if( item1.getStopSequence() > item2.getStopSequence() )
                  {
                      return 1;
                  }
                  else
                  {
                      return 0;
                  }
              }
              else
              {
                  // stop type 1 sorts before stop type 2
                  if( item1.getStopType() == 1 && item2.getStopType() == 2 )
                  {
                      return -1;
                  }
                  else
                  {
                      return 1;
                  }
              }
          }
      };
      
      /**
       * Select All enables both select buttons, pauses the count down so it cannot fire while the
       * confirm dialog is open, selects every stop, and asks for confirmation.
       */
      private final View.OnClickListener mSelectAllBtnClickListener = new View.OnClickListener() 
      {
          @Override
          public void onClick(View v) 
          {
              if (mBtnOk != null)
              {
                  mBtnOk.setEnabled(true);
              }

              if (mBtnRightSelect != null)
              {
                  mBtnRightSelect.setEnabled(true);
              }
              
              if( mCountDownWorker != null )
              {
                  mCountDownWorker.paused();
              }
              
              mAdapter.selectAllStops();
              mSelectedStopsList = mAdapter.getSelectedStops();
              didClickSelectButton();
          }
      };
      
      /**
       * Pauses the count down before asking for confirmation; if nothing is selected no dialog
       * appears and the count down stays paused.
       */
      private final View.OnClickListener mSelectBtnClickListener = new View.OnClickListener() 
      {
          @Override
          public void onClick(View v) 
          {
              TripApplication.getInstance().resetStopArrivalDepartureAlert();
              if( mCountDownWorker != null )
              {
                  mCountDownWorker.paused();
              }

              mSelectedStopsList = mAdapter.getSelectedStops();
              didClickSelectButton();
          }
      };
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.schedule_select_stop_activity);
		
		initTitleBar(true, getString(R.string.schedule_select_stop_title_bar), null );
		
		initData();

		initListView(savedInstanceState);

		// The arrival notification is sent only on first creation, not when the activity is
		// recreated from saved state.
		if (savedInstanceState == null)
		{
			sendNotification();
		}
		
		// This must run after initListView, because it dereferences mAdapter and the buttons. With
		// no stops, initListView returns early, those fields stay null and no count down starts.
		startCountDown(savedInstanceState);
	}
	
    @Override
	protected void onDestroy()
	{
	    // Stops the count down loop and keeps its pending progress and completion callbacks from
	    // touching the cleared fields.
	    mCanRun = false;
	    mStopsList = null;
	    mAdapter = null;
	    mScheduleStopItemList = null;
	    mBtnOk = null;
	    mScheduleApplication = null;
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		super.finish();
		// Clears the displaying flag that initData set, so it is reset on every way out that calls
		// finish.
		mScheduleApplication.setIsSelectStopScreenDisplaying(false);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
	    // Remaining seconds and pause flag let startCountDown resume the count down where it stood
	    // instead of restarting it.
	    if( mCountDownWorker != null )
	    {
		    outState.putInt(SCHEDULE_SELECT_REMAIN_SECONDS, mCountDownWorker.mCountDownNumber);
		    outState.putBoolean(SCHEDULE_SELECT_COUNT_DOWN_IS_PAUSE, mCountDownWorker.isPaused);
	    }
	    if (mAdapter != null)
	    {
	        outState.putBooleanArray(SCHEDULE_SELECT_STOPS_INDEX, mAdapter.getSelectedStopsPosition());
	    }
	    super.onSaveInstanceState(outState);
    }

	/**
	 * Method to init data. 
	 */
	private void initData()
	{
		// Marks the screen as displaying; finish clears this again.
		mScheduleApplication = TripApplication.getInstance();
		mScheduleApplication.setIsSelectStopScreenDisplaying(true);
		
		mStopsList = new ArrayList<IStop>();
		Intent intent = getIntent();
		if ((intent != null) && (intent.getExtras() != null))
		{
		   // Each key in this bundle is a stop id mapped to an int source code; the arrival time
		   // is stored in the same bundle under its own key.
		   Bundle bundle = intent.getBundleExtra(SCHEDULE_SELECT_STOPS_LIST);
		   Set<String> stopsId = null;
		   if (bundle != null)
		   {
			   stopsId = bundle.keySet();
		   }	
		   
		   if (bundle != null)
		   {
		   	   // Defaults to the current time when the caller gave none; every resolved stop gets
		   	   // this same time.
		   	   mActualArrivalTimeMilliseconds = bundle.getLong(SCHEDULE_ACTUAL_ARRIVAL_TIME, DTDateTime.now().getTime());
		   }
           
           DTDateTime actualArrivalTime = new DTDateTime(mActualArrivalTimeMilliseconds);
           IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		   IStop stop = null;
		   // Source 1 looks the stop up in messaging by message id, source 2 in the trip
		   // application by id, and any other value is skipped. The arrival-time entry is a long,
		   // so getInt falls back to 0 and the default branch skips it.
		   for (String stopId : stopsId) 
		   {
			   int stopSource = bundle.getInt(stopId, 0);
			   switch (stopSource) 
			   {
			   	   case 1:
			   	   {
			   	       stop = messaging.getScheduleStopByMessageId(stopId);
			   	       break;
			   	   }
			   	   
			   	   case 2:
			   	   {
	                   stop = mScheduleApplication.getStopById(stopId);
	                   break;
	               }
			   	   
	               default:
                   {
                       continue;
                   } 
			   }
			   
			   if (stop != null)
			   {
		   	       stop.setActualArrivalTime(actualArrivalTime);
			   }
			   
			   // A stop that could not be found is skipped, so no null reaches the comparator or
			   // the later loops over mStopsList.
			   if (stop != null)
			   {
			       mStopsList.add(stop);
			   }
		   }
		   // Sorted before the option items are built, so list order follows
		   // mStopSequenceComparator.
		   Collections.sort(mStopsList, mStopSequenceComparator );
		}
	}

	/**
	 * Method to init ListView and others elements.
	 * 
	 * @param savedInstanceState The saved instance state.
	 */
	private void initListView(Bundle savedInstanceState)
	{
		// With no stops the list, adapter and buttons stay uninitialised, which startCountDown
		// relies on to skip the count down.
		if (mStopsList.isEmpty())
		{
			return;
		}
		
		boolean[] selectedPosition = null;
		if (savedInstanceState != null)
		{
		    selectedPosition = savedInstanceState.getBooleanArray(SCHEDULE_SELECT_STOPS_INDEX);
		}
		
		mScheduleStopItemList = mScheduleApplication.toOptionListItemList(mStopsList);
		
		ListView listView = (ListView) findViewById(R.id.schedule_select_stop_listview);
		// A restored boolean array from saved state re-applies the earlier selection; null means
		// the adapter's own initial selection.
		mAdapter = new ScheduleSelectAdapter(this, mScheduleStopItemList, mScheduleApplication.getScheduleSortMethod(mStopsList),
		                                     selectedPosition);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
			{
			    // Separator rows are ignored. Otherwise the click toggles the row, then the select
			    // buttons and the count down follow whether anything remains selected: running
			    // when at least one stop is selected, paused when none is.
			    if (!mScheduleStopItemList.get(position).isSeparator())
			    {
				    mBtnOk.setEnabled(true);
				    mBtnRightSelect.setEnabled(true);
				    mAdapter.didClickAtPosition(position, itemView);
				    if (mAdapter.haveSelectedStop())
				    {
				    	mBtnOk.setEnabled(true);
				    	mBtnRightSelect.setEnabled(true);
				    	if (mCountDownWorker != null)
				    	{
				            mCountDownWorker.start();
				    	}
				    }
				    else
				    {
				    	mBtnOk.setEnabled(false);
				    	mBtnRightSelect.setEnabled(false);
				    	if (mCountDownWorker != null)
				    	{
				            mCountDownWorker.paused();
				    	}
				    }
			    }
			}
		});
		

		
		LinearLayout twoButtonsLayout = findViewById(R.id.schedule_select_stop_two_buttons_container);
		RelativeLayout threeButtonsLayout = findViewById(R.id.schedule_select_stop_three_buttons_container);
		Button selectAllButton = findViewById(R.id.schedule_select_stop_select_all_button);
		selectAllButton.setOnClickListener(mSelectAllBtnClickListener);

		mBtnOk = (Button)findViewById(R.id.schedule_select_stop_ok_button);
		mBtnOk.setOnClickListener(mSelectBtnClickListener);
		
		Button leftSelectAllBtn = findViewById(R.id.schedule_select_stop_left_select_all_button);
        if (leftSelectAllBtn != null)
        {
            leftSelectAllBtn.setOnClickListener(mSelectAllBtnClickListener);
        }
        
        mBtnRightSelect = findViewById(R.id.schedule_select_stop_right_select_button);
        if (mBtnRightSelect != null)
        {
            mBtnRightSelect.setOnClickListener(mSelectBtnClickListener);
        }
        
        // Disables OK when the adapter starts with no selection, matching the paused count down
        // set in startCountDown.
        if (!mAdapter.haveSelectedStop())
        {
        	mBtnOk.setEnabled(false);
        }
		
		Button cancelButton = findViewById(R.id.schedule_select_stop_cancel_button);
        // When cancelling is allowed, cancel clears alerts and every stop's arrival time, stops
        // the count down, records all listed stops as cancelled and closes. Otherwise the
        // three-button layout is swapped for the two-button one when present, or the cancel button
        // is just hidden.
        if (Config.getInstance().getMessagingModule().isAllowCancelArrival())
        {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TripApplication.getInstance().resetStopArrivalDepartureAlert();
                    ResetStopsActualArrivalTime();
                    mCanRun = false;

                    mScheduleApplication.setCanceledStopIds(mStopsList);
                    mScheduleApplication.setCanceledArrival(true);
                    ScheduleSelectActivity.this.finish();                    
                }
            });
        }
        else if (threeButtonsLayout != null)
        {
            threeButtonsLayout.setVisibility(View.GONE);
            twoButtonsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            cancelButton.setVisibility(View.GONE);
        }
	}
	
	private void sendNotification()
    {
        // Sent without a dialog; the activity itself serves as the user-facing prompt.
        Notification notification = NotificationFactory.create(Event.SMARTFORM_SCHEDULE_ARRIVED_MULTIPLE_STOPS, null);
        notification.setDialogNeeded(false);
        ApplicationManager.getInstance().sendNotification(notification);
    }
	
	/**
	 * Method to start a CountDownAsyncTask to count down.
	 * @param savedInstanceState Saved Instance State.
	 */
	private void startCountDown(Bundle savedInstanceState)
	{
		// Fresh start uses the trip application's count down seconds, given the configured
		// auto-arrival amount; a restored start uses the saved seconds, falling back to the
		// configured amount.
		int remainSeconds = TripApplication.getInstance().getDialogCountDownSecondsAmount(Config.getInstance().getMessagingModule().getAutoArrivalDialogCountDownSecondsAmount());
		boolean isPause = false;
		if (savedInstanceState != null)
		{
			remainSeconds = savedInstanceState.getInt(SCHEDULE_SELECT_REMAIN_SECONDS, Config.getInstance().getMessagingModule().getAutoArrivalDialogCountDownSecondsAmount());
			isPause = savedInstanceState.getBoolean(SCHEDULE_SELECT_COUNT_DOWN_IS_PAUSE, false);
		}
		
		// No adapter means no stops were shown, so no count down is started.
		if (mAdapter == null)
		{
			return;
		}
		
		mCountDownWorker = new CountDownAsyncTask(this, remainSeconds);
		mCountDownWorker.execute();
		// Starts paused if it was paused before recreation or nothing is selected, so the timer
		// never auto-arrives an empty selection from this state.
		if (isPause || !mAdapter.haveSelectedStop())
		{
			mCountDownWorker.paused();
		}
		
		// Shows the starting number immediately instead of waiting for the first one-second tick.
		updateOkButtonCountDownText(remainSeconds);
	}
	
	@Override
    protected void processConfirmDialogClickOk()
    {
        // Yes in the confirm dialog commits the current selection.
        beginSelectedStops();
    }

    @Override
    protected void processConfirmDialogClickNo()
    {
        // No resumes the count down that the select buttons paused before opening the dialog.
        if (mCountDownWorker != null)
		{
			mCountDownWorker.start();
		}
        super.processConfirmDialogClickNo();
    }
	
    /**
	 * Method to process schedule.
	 */
	private void beginSelectedStops()
	{
        TripApplication.getInstance().resetStopArrivalDepartureAlert();
        // Leaves only the unselected stops in mStopsList and clears their provisional arrival
        // time, so just the selected stops keep it.
        mStopsList.removeAll(mSelectedStopsList);
        for (IStop item : mStopsList)
        {
        	item.setActualArrivalTime(null);
        }
        
        if (mSelectedStopsList != null)
        {
            // Notifies, marks arrival, then runs the post-arrival actions for the selected stops,
            // in that order.
            TripApplication.getInstance().sendArrivalNotification(mSelectedStopsList, null, false, true, false);
            TripApplication.getInstance().stopsArrival(mSelectedStopsList, false);
            TripApplication.getInstance().processActionsAfterStopArrival(mSelectedStopsList);
        }
        finish();
	}
	
	/**
	 * Method to get stops list.
	 * 
	 * @return mStopsList The stops list of that auto arrived.
	 */
	public List<IStop> getSelectedStops()
	{
		// Returns the full sorted stop list; after beginSelectedStops it holds only the stops that
		// were not selected.
		return mStopsList;
	}
	
	/**
	 * Method to get ok button click count down remaining amount.
	 * 
	 * @return Remaining Amount.
	 */
	public int getCountDownRemainingAmount()
	{
		// Seconds still left on the running count down.
		return mCountDownWorker.getCountDownRemainingAmount();
	}
	
    /**
     * Method to get the stops' actual arrival time.
     * 
     * @return mActualArrivalTimeMilliseconds The actual arrival time.
     */
	public long getActualArrivalTime()
	{
		return mActualArrivalTimeMilliseconds;
	}
	
	@Override
	protected void jumpToHomeScreen()
	{
      // Leaving for the home screen drops the alert and every stop's provisional arrival time, as
      // cancel does.
      TripApplication.getInstance().resetStopArrivalDepartureAlert();
	  ResetStopsActualArrivalTime();	
	  super.jumpToHomeScreen();
	}

	/**
	 * Method to reset all stops actual arrival time to null.
	 */
	private void ResetStopsActualArrivalTime()
	{
		// Undoes the arrival time that initData set on each listed stop.
		for (IStop item : mStopsList)
        {
        	item.setActualArrivalTime(null);
        }
	}
	
	/**
     * Method to handle select button action.
     */
	private void didClickSelectButton()
	{
		// One stop names it in brackets in the confirm text; several stops use the combined dialog
		// content from the trip application.
		if (mSelectedStopsList != null && !mSelectedStopsList.isEmpty())
		{
            String message;
            // single stop will display stop name
            if(mSelectedStopsList.size() == 1)
            {
                message = getString(R.string.schedule_select_stop_as_arrival_confirm_info,  "[" + mSelectedStopsList.get(0).getStopName() + "]");
            }
   			// multiple stops use the combined dialog content
            else
            {
                message = TripApplication.getInstance().genMallStopArrivalDepartureNotificationDialogContent(mSelectedStopsList,
                        R.string.schedule_select_stops_as_arrival_confirm_info);
            }
            
            startDialogBox(getString(R.string.stop_detail_begin_stop_confirm_dialog_title), message, 
                           IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
                           getString(R.string.btn_yes), getString(R.string.btn_no));
		}
	}
	
	/**
	 * Method to update ok button count down text.
	 * 
	 * @param remainingSeconds The remaining seconds.
	 */
	private void updateOkButtonCountDownText(int remainingSeconds)
	{
		// Both select buttons show the select label followed by the seconds in parentheses, so 7
		// seconds shows the label then (7).
		mBtnOk.setText(String.format(Locale.getDefault(), "%s(%d)", getString(R.string.btn_select), remainingSeconds));
		mBtnRightSelect.setText(String.format(Locale.getDefault(), "%s(%d)", getString(R.string.btn_select), remainingSeconds));
	}
	
	/**
	 * Class for count down the time that user can choose stop as arrival.
	 * 
	 * 
	 */
	private static class CountDownAsyncTask extends AsyncTask<Integer, Integer, Integer>
	{
		/**
		 * Seconds left; written by the background loop and read on the UI thread when saving
		 * state.
		 */
		private int mCountDownNumber;
		/**
		 * Set and cleared from the UI thread; while true the loop keeps ticking but does not
		 * decrement.
		 */
		boolean isPaused;
		/**
		 * Weak so the running task does not keep a destroyed activity alive; a cleared reference
		 * ends the loop.
		 */
		private final WeakReference<ScheduleSelectActivity> mActivityRef;
		
		/**
		 * Constructor of CountDownAsyncTask.
		 * 
		 * @param activity The activity that shows the count down.
		 * @param seconds The seconds to count down from.
		 */
    	private CountDownAsyncTask(ScheduleSelectActivity activity, int seconds)
        {
            mCountDownNumber = seconds;
            mActivityRef = new WeakReference<ScheduleSelectActivity>(activity);
        }
		
    	private void paused()
        {
            isPaused = true;
        }
		
    	private void start()
        {
            isPaused = false;
        }
		
		@Override
    	protected Integer doInBackground(Integer...params)
        {
            // Each pass sleeps one second, decrements only when not paused, and publishes the
            // value either way. From 10 seconds unpaused, ten passes reach 0 and the loop ends,
            // returning 0.
            while (mActivityRef.get() != null && mCountDownNumber > 0 && mActivityRef.get().mCanRun)
            {
                try
                {
                    Thread.sleep(1000);
                    if(!isPaused)
                    {
                    	mCountDownNumber--;
                    }
                    publishProgress(mCountDownNumber);
                }
                catch (InterruptedException e)
                {
                   // An interrupted sleep is logged and the loop simply tries again.
                   e.printStackTrace();
                }
            }
            return mCountDownNumber;
        }
		
		@Override
        protected void onProgressUpdate(Integer... progresses)
        {
			ScheduleSelectActivity activity = mActivityRef.get();
            
            // Skips the text update once the screen is cancelled, destroyed or finishing.
            if (activity != null && activity.mCanRun && !activity.isFinishing() )
            {
            	activity.updateOkButtonCountDownText(progresses[0]);
            }
        }
		
        @Override
        protected void onPostExecute(Integer remainSeconds)
        {
        	ScheduleSelectActivity activity = mActivityRef.get();
            
            // Reaching here while still active means the timer ran out, so the adapter's current
            // selection is taken and committed without a dialog.
            if (activity != null && activity.mCanRun && !activity.isFinishing() )
            {
            	activity.mSelectedStopsList = activity.mAdapter.getSelectedStops();
            	activity.beginSelectedStops();
            }
        }
        
        /**
    	 * Method to get ok button click count down remaining amount.
    	 * 
    	 * @return Remaining Amount.
    	 */
        public int getCountDownRemainingAmount()
        {
        	return mCountDownNumber;
        }
	}
	
    /**
     * Left empty so the back key does not dismiss the screen; leaving goes through select, cancel
     * or the home action.
     */
    @Override
    public void onBackPressed()
    {
    
    }
}
