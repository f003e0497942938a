/*
 * Diagnostics settings screen that lists diagnostic options and shows the result of each one in a
 * list or message screen. Clicking an option either fills the shared mMsgList and immediately
 * calls processFeedback, or starts a background worker behind a wait screen. processFeedback
 * dispatches on the sender string to a handler that closes any wait screen, cancels the worker and
 * opens a list or message screen with a request code. onActivityResult then reacts to retry or
 * confirm results for three of those codes. Every show method clears mMsgList before filling it,
 * so only one result set is held at a time.
 */
package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.worker.SendPingWorker;
import com.pelrarel.ignition.application.setting.worker.SendSystemLogWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.ExportLogArchiveActivity;
import com.pelrarel.ignition.application.view.MessageActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.syslog.SysLogSendResults;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.PingResponse;
import com.pelrarel.ignition.lib.bluetooth.BTDiscovery;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.syslog.SysLogItem;
import com.pelrarel.ignition.worker.DiscoverTruckWorker;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostics screen showing system state, last HTTP results, the system log and discovered trucks.
 */
public class UserDiagnosticsActivity extends BaseSettingsTitleBarActivity implements AdapterView.OnItemClickListener, IFeedbackSink
{
    public final static int MODE_SHELL = 0;
    public final static int MODE_HOS = 1;

	/**
	 * Sender names that the show methods pass to sendFeedback and that processFeedback switches on
	 * to pick a handler.
	 */
	private static final String DBG_DOWNLOAD_RT = "downloadrt";
	private static final String DBG_HTTP_RESULT = "httpresult";
	private static final String DBG_SYSTEM_STATE = "systemstate";
	private static final String DBG_SYSTEM_LOG = "syslog";
    private static final String DBG_SYSTEM_LOG_WITH_SEND = "syslogwithsend";

	/**
	 * Joins a label and its value in list rows, and is the separator used to split HTTP diagnostic
	 * strings back into label and value.
	 */
	private static final String TEXT_DIVIDER = ": ";
    /**
     * Request codes passed to the list and message screens; only REQUEST_SEND_PING,
     * REQUEST_DISCOVER_TRUCK and REQUEST_SYSTEM_LOG_WITH_SEND are acted on in onActivityResult.
     * REQUEST_BT_SAVE and REQUEST_SYSTEM_LOG also serve as the tokens processFeedback accepts.
     */
    private static final int REQUEST_SEND_PING = 0;
	private static final int REQUEST_DISCOVER_TRUCK = 1;
	private static final int REQUEST_DOWNLOAD_RT = 2;
	private static final int REQUEST_SYSTEM_STATE = 3;
	private static final int REQUEST_BT_SAVE = 4;
	private static final int REQUEST_HTTP_RESULT = 5;
	private static final int REQUEST_SYSTEM_LOG = 6;
	private static final int REQUEST_EXPLAIN_BEEP = 7;
	private static final int REQUEST_SEND_SYSTEM_LOG = 8;
    private static final int REQUEST_SYSTEM_LOG_WITH_SEND = 10;
	/**
	 * Random identifiers created once per process for each wait screen, so the matching feedback
	 * handler can close exactly that screen through finishView.
	 */
	private static final java.util.UUID SEND_PING_WAIT_SCREEN_VIEW_ID = java.util.UUID.randomUUID();
	private static final java.util.UUID DISCOVER_TRUCK_WAIT_SCREEN_VIEW_ID = java.util.UUID.randomUUID();
	private static final java.util.UUID SEND_SYSLOG_WAIT_SCREEN_VIEW_ID = java.util.UUID.randomUUID();
	public final static String KEY_MODE = "com.pelrarel.ignition.Common.Forms.mode";

	/**
	 * Unregistered in onDestroy only when non-null.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Shared buffer of rows for the next result screen; the show methods and the discovery handler
	 * clear and refill it, and the feedback handlers hand it to OptionListConfig.
	 */
	private List<OptionListItem> mMsgList;
	/**
	 * Menu entries for the list view; click positions index into this list and each entry's item
	 * ID selects the action.
	 */
	private List<OptionListItem> mOptionList;
	private IDriverLog mDriverLog;
	/**
	 * Kept so the feedback handlers can cancel the worker once its result has arrived; each run
	 * replaces the previous instance.
	 */
	private SendPingWorker mSendPingWorker;
	private DiscoverTruckWorker mDiscoverTruckWorker;
	private SendSystemLogWorker mSendSysLogWorker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before initialize, because initialize looks up the list view by
        // R.id.list.
        setContentView(R.layout.common_option_list);
        initialize();

        initTitleBar(true, getString(R.string.settings_list_option_diagnostics), null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	if(mBroadcastReceiver != null)
        {
        	unregisterReceiver(mBroadcastReceiver);
        }
    }

	/**
	 * Only three request codes trigger new work: a ping message closed with the retry result pings
	 * again, the discovery list closed with RESULT_OK or result code 10 rediscovers, and the
	 * system log list closed with RESULT_OK sends the log. All other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case REQUEST_SEND_PING:
				if (resultCode == MessageActivity.RESULT_COMMON_MESSAGE_RETRY)
				{
					sendPING();
				}
				break;
			case REQUEST_DISCOVER_TRUCK:
				if (resultCode == android.app.Activity.RESULT_OK || resultCode == 10)
				{
					discover();
				}
				break;
			case REQUEST_SYSTEM_LOG_WITH_SEND:
				if (resultCode == android.app.Activity.RESULT_OK)
				{
					sendSysLog();
				}
				break;
		}
	}

	@Override
	public int processFeedback(int token, String sender, boolean goodActionPressed, Object extra)
	{
		// Any other token is ignored, so a caller must pass REQUEST_BT_SAVE or REQUEST_SYSTEM_LOG;
		// the local sendFeedback always passes REQUEST_BT_SAVE.
		if (token == REQUEST_BT_SAVE || token == REQUEST_SYSTEM_LOG)
		{
			// A sender that matches none of the cases does nothing.
			switch (sender)
			{
				case DBG_SYSTEM_STATE:
					processSystemStateFeedback(goodActionPressed, extra);
					break;
				case DBG_HTTP_RESULT:
					processHttpResultFeedback(goodActionPressed, extra);
					break;
				case DBG_SYSTEM_LOG:
					processSystemLogFeedback(goodActionPressed, extra);
					break;
                case DBG_SYSTEM_LOG_WITH_SEND:
                    processSystemLogFeedback(goodActionPressed, extra, true);
                    break;
				// Literal sender names, not constants, are matched for the ping, truck discovery
				// and system log send results.
				case "sendPing":
					processSendPINGFeedback(goodActionPressed, extra);
					break;
				case "com.pelrarel.ignition.Worker.discoverTruck":
					processDiscoverTruckFeedback(goodActionPressed, extra);
					break;
				case DBG_DOWNLOAD_RT:
					processDownloadRTFeedback(goodActionPressed, extra);
					break;
				case "sendsyslog":
					processSendSystemLogFeedback(goodActionPressed, extra);
					break;
			}
		}

		// The return value is always 0, whatever the sender.
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Guards against a position beyond the option list, which would otherwise throw on get.
		if (position >= mOptionList.size())
		{
			return;
		}

		// Each option's item ID, not its position, chooses the action, so reordering the settings
		// list does not change behaviour; an ID with no case is ignored.
		switch (mOptionList.get(position).getItemId())
		{
			case 74:
				showSystemState();
				break;
			case 71:
				sendPING();
				break;
			case 73:
				discover();
				break;
			case 75:
				showLastHttpResults();
				break;
			case 76:
				showSysLog(false);
				break;
			case 77:
				exportLogArchive();
				break;

		}
	}

	/**
	 * Binds the menu: the list from the settings application becomes both mOptionList and the
	 * adapter's data, so clicks and rows refer to the same entries.
	 */
	private void initialize()
    {
        mDriverLog = mDriverLogManager.getDriverLog();
        mMsgList = new java.util.ArrayList<>();
        mOptionList = new java.util.ArrayList<>();
        // This replaces the empty list created just above; the cast requires the application
        // registered under APP_ID_SETTINGS to be a SettingsApplication.
        mOptionList = ((com.pelrarel.ignition.application.setting.SettingsApplication) ApplicationManager.getInstance().
				getApplicationById(ApplicationID.APP_ID_SETTINGS)).getDiagnosticOptionsList();

        // Set option list adapter
        final android.widget.ListView listView = (android.widget.ListView) findViewById(R.id.list);
        final OptionListAdapter adapter = new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1, mOptionList, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }
		
	/**
	 * Starts a fresh ping worker and covers the screen with a wait view; the result comes back
	 * through processFeedback with sender "sendPing", which closes this wait view.
	 */
	private void sendPING()
    {
		mSendPingWorker = new SendPingWorker(this);

        mSendPingWorker.execute();

		showWaitScreen(getString(R.string.settings_diagnostic_send_ping_msg), SEND_PING_WAIT_SCREEN_VIEW_ID);
    }

	/**
	 * Clears mMsgList before the worker starts, so a failed discovery later shows an empty list
	 * rather than rows left from an earlier diagnostic.
	 */
	private void discover()
    {
		clearMsgList();

		mDiscoverTruckWorker = new DiscoverTruckWorker(this);

        mDiscoverTruckWorker.execute(false);

		showWaitScreen(getString(R.string.settings_diagnostic_discover_trucks_msg), DISCOVER_TRUCK_WAIT_SCREEN_VIEW_ID);
    }


	/**
	 * Builds one row per indicator and statistic, with the value part styled, then calls
	 * sendFeedback synchronously so processSystemStateFeedback shows the rows at once.
	 */
	private void showSystemState()
	{
		// Clear the message first
		clearMsgList();

		// Display system status
		boolean hasOBC = VehicleApplication.getLinkedObc().hasLinkedObc();
		appendToList(getString(R.string.settings_diagnostic_system_state_engine_ecm),
				SystemState.getStateLabel(SystemState.getIndicatorState(3, hasOBC)), true);
		appendToList(getString(R.string.settings_diagnostic_system_state_bluetooth_conn),
				SystemState.getStateLabel(SystemState.getIndicatorState(1, hasOBC)), true);
		appendToList(getString(R.string.settings_diagnostic_system_state_network_access),
				SystemState.getStateLabel(SystemState.getIndicatorState(0, hasOBC)), true);
		appendToList(getString(R.string.settings_diagnostic_system_state_gps),
				SystemState.getStateLabel(SystemState.getIndicatorState(2, hasOBC)), true);

		appendToList(getString(R.string.settings_diagnostic_system_state_hos_events), mDriverLog.getEventsStatString(), true);

		appendToList(getString(R.string.settings_diagnostic_system_state_bluetooth_stats), ConnectStats.statStringObc(), true);
		appendToList(getString(R.string.settings_diagnostic_system_state_bt_success_streaks), String.valueOf(ConnectStats.getObcConnectedOk()), true);
		appendToList(getString(R.string.settings_diagnostic_system_state_bt_error_streaks), String.valueOf(ConnectStats.getObcCommunicationsFailures()), true);

		appendToList(getString(R.string.settings_diagnostic_system_state_network_stats), ConnectStats.statStringNet(), true);
		appendToList(getString(R.string.settings_diagnostic_system_state_udp_stats), ConnectStats.statStringUdp(), true);

		appendToList(getString(R.string.settings_diagnostic_system_state_in_out_stats), ConnectStats.statStringInOut(), true);

		// Send feedback
		sendFeedback(this, DBG_SYSTEM_STATE, true);
	}

	/**
	 * Rebuilds the list from the last HTTP response's diagnostic strings; if the response is null,
	 * only the title and a null notice are shown.
	 */
	private void showLastHttpResults()
	{
		// clear the message first
		clearMsgList();

		// Title
		appendToList(getString(R.string.settings_diagnostic_http_result));

		// Http result
		final HttpResponse lastHttpResponse = HttpRequest.getLastHttpResponse();
		if(lastHttpResponse == null)
		{
			appendToList(getString(R.string.settings_diagnostic_results),
					"(" + getString(R.string.settings_diagnostic_null) + ")");
		}
		else
		{
			final List<String> httpResultList = lastHttpResponse.getDiagStrings();
			// A null list or one with fewer than eight entries yields only the title row.
			if(httpResultList != null && httpResultList.size() >= 8)
			{
				int index;
				String [] splitText;
				// The first nine entries are split into label and value; any of them without the
				// divider is dropped. For "Status: 200 OK" the label is "Status" and the value is
				// the substring from index 6 + 2 = 8, "200 OK". Taking a substring instead of the
				// second split piece keeps any later ": " inside the value.
				for(index = 0; index < 8; index++)
				{
					splitText = TextUtils.split(httpResultList.get(index), TEXT_DIVIDER);
					if(splitText.length > 1)
					{
						appendToList(splitText[0],
								httpResultList.get(index).substring(splitText[0].length() + TEXT_DIVIDER.length()), true);
					}
				}

				for(index = 8; index < httpResultList.size(); index++)
				{
					if(index == 8)
					{
						splitText = TextUtils.split(httpResultList.get(index), TEXT_DIVIDER);
						if(splitText.length > 1)
						{
							appendToList(splitText[0],
									httpResultList.get(index).substring(splitText[0].length() + TEXT_DIVIDER.length()), true);
						}
					}
					else
					{
						// Entries after the ninth are shown whole, without splitting or styling.
						appendToList(httpResultList.get(index));
					}
				}
			}
		}

		// Send feedback
		sendFeedback(this, DBG_HTTP_RESULT, true);
	}

	/**
	 * Lists the current system log size, then one row per entry as "index: text"; the flag only
	 * chooses which sender is reported, and so which dialog the log opens in.
	 */
	private void showSysLog(boolean needWriteLogArchive)
	{
		// Clear the message first
		clearMsgList();

		// Set system log count
		final int sysLogCount = SysLog.size();
		appendToList(getString(R.string.settings_diagnostic_system_log_item_count), String.valueOf(sysLogCount));
		SysLogItem sysLogItem;
		for(int index = 0; index < sysLogCount; index++)
		{
			sysLogItem = SysLog.get(index);
			appendToList(String.valueOf(index), sysLogItem.toString());
		}

		// Send feedback
		sendFeedback(this, needWriteLogArchive ? DBG_SYSTEM_LOG_WITH_SEND : DBG_SYSTEM_LOG, true);
	}

	private void exportLogArchive()
	{
		// Opens the export screen with MINIMAL_OPTIONS set to true.
		final Intent intentActivity = new Intent(this, ExportLogArchiveActivity.class);
        intentActivity.putExtra("MINIMAL_OPTIONS", true);
		startActivity(intentActivity);
	}

	/**
	 * Starts the log send worker, saves the logger's log, and shows a wait view that
	 * processSendSystemLogFeedback closes when the "sendsyslog" result arrives.
	 */
	private void sendSysLog()
	{
		mSendSysLogWorker = new SendSystemLogWorker(this);

        mSendSysLogWorker.execute();
		Logger.get().saveLog();

		showWaitScreen(getString(R.string.settings_diagnostic_send_system_log_msg), SEND_SYSLOG_WAIT_SCREEN_VIEW_ID);
	}

	/**
	 * Always closes the ping wait view and cancels the worker first. Either outcome opens a
	 * message with a retry option under REQUEST_SEND_PING, so a retry result in onActivityResult
	 * pings again.
	 */
	private void processSendPINGFeedback(boolean pressedOk, Object extra)
	{
		// Close the waiting screen
		AppViewHandler.getInstance().finishView(SEND_PING_WAIT_SCREEN_VIEW_ID);

		if (mSendPingWorker != null)
		{
			mSendPingWorker.cancel(true);
		}

		if (pressedOk)
		{
			showSuccessMessageAndRetry(getString(R.string.settings_diagnostic_send_ping_title),
					getString(R.string.settings_diagnostic_success), REQUEST_SEND_PING);
		}
		else
		{
			// On failure, extra must be a PingResponse; any other type throws here.
			final int errorCode = ((PingResponse) extra).getResponseStatus();
			String errorMsg = getString(R.string.settings_diagnostic_failure) +
					"\n" +
					getString(R.string.settings_diagnostic_error_code) +
					errorCode;
			showErrorMessageAndRetry(getString(R.string.settings_diagnostic_send_ping_title), errorMsg, REQUEST_SEND_PING);
		}
	}

	/**
	 * Builds the discovered device list in two passes over the addresses from BTDiscovery. Pass 1
	 * lists addresses that Fleet resolves to a tractor name, and pass 2 lists those it does not.
	 * For addresses A named "T1", B unnamed and C named "T2", pass 1 adds "1) T1", "    A", "2)
	 * T2", "    C", pass 2 adds "1) B", and the count row "3" is then placed on top.
	 */
	private void processDiscoverTruckFeedback(boolean pressedOk, Object extra)
	{
		if (pressedOk)
		{
			//noinspection SuspiciousMethodCalls
			final List<String> sortedDiscoveredBluetoothDevices = new ArrayList<>(BTDiscovery.DiscoveredDevices.keySet());

			clearMsgList();

			// Append each device names and addresses to msg list
			String tempAddress;
			String itemText;
			String tempTruckName;
			boolean repeatFlag;

			int deviceCount, itemCount = 0;

			// Pass 1 lists known trucks, pass 2 lists unknown devices
			for (int nuid = 1; nuid <= 2; nuid++)
			{
				// Numbering and duplicate tracking restart for each pass, while itemCount keeps
				// the total across both passes.
				deviceCount = 0;
				final List<String> processedDevices = new ArrayList<>();

				// Add info title
				appendToList("");
				appendToList((nuid == 1 ? getString(R.string.settings_diagnostic_trucks) :
						getString(R.string.settings_diagnostic_unknown_devices)), "");

				for (String tempDevice : sortedDiscoveredBluetoothDevices)
				{
					tempAddress = tempDevice;
					tempTruckName = Fleet.getInstance().getTractorFullName(tempAddress);

					if (nuid == 1)
					{
						repeatFlag = false;
						if (!StringUtils.isEmpty(tempTruckName))
						{
							repeatFlag = true;

							// An address already listed in this pass clears repeatFlag, so it is
							// shown only once.
							for (int index = 0; index < processedDevices.size(); index++)
							{
								if (tempAddress.compareTo(processedDevices.get(index)) == 0)
								{
									repeatFlag = false;
									break;
								}
							}

							if (repeatFlag)
							{
								itemText = (deviceCount + 1) + ") " + tempTruckName;
								appendToList(itemText, true);
								appendToList("    " + tempAddress, true);

								deviceCount++;
								itemCount++;
							}
						}
					}
					else
					{
						repeatFlag = false;
						if (StringUtils.isEmpty(tempTruckName))
						{
							repeatFlag = true;

							for (int index = 0; index < processedDevices.size(); index++)
							{
								if (tempAddress.compareTo(processedDevices.get(index)) == 0)
								{
									repeatFlag = false;
									break;
								}
							}

							if (repeatFlag)
							{
								appendToList((deviceCount + 1) + ") " + tempAddress, true);

								deviceCount++;
								itemCount++;
							}
						}
					}

					// repeatFlag is true only when a row was just added, so only newly shown
					// addresses are recorded.
					if (repeatFlag)
					{
						processedDevices.add(tempAddress);
					}
				}
			}

			// Add device count to top
			prependToList(getString(R.string.settings_diagnostic_discovered), String.valueOf(itemCount), true);
		}

		// This runs whether or not discovery succeeded, so the wait view is always closed and a
		// list is always shown, empty on failure.
		AppViewHandler.getInstance().finishView(DISCOVER_TRUCK_WAIT_SCREEN_VIEW_ID);

		if (mDiscoverTruckWorker != null)
		{
			mDiscoverTruckWorker.cancel(true);
		}

		// Show the discovered devices list
		final OptionListConfig config = new OptionListConfig(getString(
				R.string.settings_diagnostic_discover_trucks_title), mMsgList);
		// Two-button list: the main button is captioned Retry and the extra one OK; its result
		// under REQUEST_DISCOVER_TRUCK can restart discovery in onActivityResult.
		config.setButtonMode(2);
		config.setButtonCaption(getString(R.string.btn_retry));
		config.setAdditionalButtonCaption(getString(R.string.btn_ok));
		config.setClickable(false);
		config.setShowDivider(false);
		showListResult(config, REQUEST_DISCOVER_TRUCK);
	}

	/**
	 * Shows a success or warning message under REQUEST_DOWNLOAD_RT, which onActivityResult does
	 * not act on.
	 */
	private void processDownloadRTFeedback(boolean pressedOk, Object extra)
	{
		if (pressedOk)
		{
			showSuccessMessage(getString(R.string.settings_diagnostic_download_now_title),
					getString(R.string.settings_diagnostic_download_now_msg), REQUEST_DOWNLOAD_RT);
		}
		else
		{
			showErrorMessage(getString(R.string.settings_diagnostic_download_now_warning_title),
					getString(R.string.settings_diagnostic_download_now_warning_msg), REQUEST_DOWNLOAD_RT);
		}
	}

	/**
	 * Shows the system state rows in a single Back-button list that is not clickable; nothing is
	 * shown when pressedOk is false.
	 */
	private void processSystemStateFeedback(boolean pressedOk, Object extra)
	{
		if (pressedOk)
		{
			// Show a dialog for showing message list
			final OptionListConfig config = new OptionListConfig(getString(R.string.settings_diagnostic_system_status_title), mMsgList);
			config.setButtonMode(1);
			config.setButtonCaption(getString(R.string.btn_back));
			config.setClickable(false);
			config.setShowDivider(false);
			showListResult(config, REQUEST_SYSTEM_STATE);
		}
	}

	/**
	 * Unlike the system state list, HTTP rows are clickable with details shown.
	 */
	private void processHttpResultFeedback(boolean pressedOk, Object extra)
	{
		if (pressedOk)
		{
			// Show a dialog for showing message list
			final OptionListConfig config = new OptionListConfig(getString(R.string.settings_diagnostic_http_result_title), mMsgList);
			config.setButtonMode(1);
			config.setButtonCaption(getString(R.string.btn_back));
			config.setClickable(true);
			config.setShowDetail(true);
			showListResult(config, REQUEST_HTTP_RESULT);
		}
	}

	/**
	 * Read-only log view with a Back button under REQUEST_SYSTEM_LOG, which onActivityResult does
	 * not act on.
	 */
	private void processSystemLogFeedback(boolean pressedOk, Object extra)
	{
		if (pressedOk)
		{
			// Show a dialog for showing message list
			final OptionListConfig config = new OptionListConfig(getString(R.string.settings_diagnostic_system_log_title), mMsgList);
			config.setButtonMode(1);
			config.setButtonCaption(getString(R.string.btn_back));
			config.setClickable(true);
			config.setShowDetail(true);
			showListResult(config, REQUEST_SYSTEM_LOG);
		}
	}

    /**
     * Save and Cancel variant of the log view; an OK result under REQUEST_SYSTEM_LOG_WITH_SEND
     * makes onActivityResult call sendSysLog.
     */
    private void processSystemLogFeedback(boolean pressedOk, Object extra, boolean writeToLogArchive)
    {
        if (pressedOk)
        {
            // Display system log dialog to user
            final OptionListConfig config = new OptionListConfig(getString(R.string.settings_diagnostic_system_log_title), mMsgList);
            config.setButtonMode(2);
			config.setButtonCaption(getString(R.string.btn_save));
			config.setAdditionalButtonCaption(getString(R.string.btn_cancel));
            config.setClickable(true);
            config.setShowDetail(true);
            showListResult(config, REQUEST_SYSTEM_LOG_WITH_SEND);
        }
    }

	/**
	 * extra must be a SysLogSendResults; codes 0 and 1 map to fixed messages, code 2 uses the
	 * result's own error text, and any other code leaves msg null.
	 */
	private void processSendSystemLogFeedback(boolean pressedOk, Object extra)
	{
		final SysLogSendResults result = (SysLogSendResults) extra;
		final int postResult = result.getResult();
		String msg = null;

		switch (postResult)
		{
			case 0:
				msg = getString(R.string.settings_diagnostic_save_system_log_success_msg);
				break;

			case 1:
				msg = getString(R.string.settings_diagnostic_save_system_log_failed_save_msg);
				break;

			case 2:
				msg = result.getErrorMessage();
				break;
		}

		// Close the waiting screen
		AppViewHandler.getInstance().finishView(SEND_SYSLOG_WAIT_SCREEN_VIEW_ID);

		if (mSendSysLogWorker != null)
		{
			mSendSysLogWorker.cancel(true);
		}

		// Check process result and show message to user
		if (pressedOk)
		{
			showSuccessMessageAndBack(getString(R.string.settings_diagnostic_system_log_title), msg, REQUEST_SEND_SYSTEM_LOG);
		}
		else
		{
			showErrorMessageAndBack(getString(R.string.settings_diagnostic_system_log_title), msg, REQUEST_SEND_SYSTEM_LOG);
		}
	}

	private void appendToList(String string)
    {
        if (string != null)
        {
            appendToList(string, false);
        }
    }

    /**
     * With detailText, the Value style spans the whole string; without it the row is unstyled.
     */
    private void appendToList(String string, boolean detailText)
	{
        if (string != null)
        {
            appendToList(string, R.style.Dorderix_Value, 0, string.length(), detailText);
        }
	}

    /**
     * Base helper that every appendToList overload ends in; the span covers start to end with
     * inclusive-exclusive bounds.
     */
    private void appendToList(String string, int textAppearanceResId, int start, int end, boolean isTextAppearanceStyleSpan)
    {
        if (string != null)
        {
            final OptionListItem coreItem = new OptionListItem(0, string);
            if (isTextAppearanceStyleSpan)
            {
                coreItem.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(textAppearanceResId, start, end,
                        android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE));
            }

			mMsgList.add(coreItem);
        }
    }

	/**
	 * Builds "name: content" with no styling; a null name or content adds no row.
	 */
	private void appendToList(String itemName, String content)
	{
		if (itemName != null && content != null)
		{
			appendToList(itemName + TEXT_DIVIDER + content);
		}
	}

	/**
	 * Styles only the value part. For "GPS" and "On", the row "GPS: On" gets the span from 5 to 7;
	 * an empty content adds the row without any span.
	 */
	private void appendToList(String itemName, String content, boolean detailText)
	{
		if (itemName != null && content != null)
		{
			final String itemContent = itemName + TEXT_DIVIDER + content;
			if (TextUtils.isEmpty(content))
			{
				appendToList(itemContent, 0, 0, 0, false);
			}
			else
			{
				appendToList(itemContent, R.style.Dorderix_Value, (itemName + TEXT_DIVIDER).length(), itemContent.length(), detailText);
			}
		}
	}

	/**
	 * Same as the three-argument appendToList, but it uses the Description style and puts the row
	 * at the top.
	 */
	private void prependToList(String itemName, String content, boolean detailText)
	{
		if (itemName != null && content != null)
		{
			final String itemContent = itemName + TEXT_DIVIDER + content;
			if (TextUtils.isEmpty(content))
			{
				prependToList(itemContent, 0, 0, 0, false);
			}
			else
			{
				prependToList(itemContent, R.style.Dorderix_Description, (itemName + TEXT_DIVIDER).length(), itemContent.length(), detailText);
			}
		}
	}

	/**
	 * Inserts at index 0, so it shifts every existing row down by one.
	 */
	private void prependToList(String itemContent, int textAppearanceResId, int start, int end, boolean isTextAppearanceStyleSpan)
	{
		if (itemContent != null)
		{
			final OptionListItem coreItem = new OptionListItem(0, itemContent);
			if (isTextAppearanceStyleSpan)
			{
				coreItem.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(textAppearanceResId, start, end,
						android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE));
			}

			// Prepend this item to the list top
			mMsgList.add(0, coreItem);
		}
	}

	private void clearMsgList()
	{
		mMsgList.clear();
	}

    private void showListResult(OptionListConfig config, int requestCode)
    {
        showListScreen(config, requestCode);
    }

	/**
	 * Calls processFeedback directly and synchronously with token REQUEST_BT_SAVE, which passes
	 * that method's token check; a null owner does nothing.
	 */
	private static void sendFeedback(IFeedbackSink owner, String sender, boolean pressedOk)
	{
		if (owner != null)
		{
			owner.processFeedback(REQUEST_BT_SAVE, sender, pressedOk, null);
		}
	}
}
