package com.pelrarel.ignition.application.setting.view.diagnostic;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.BluetoothUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.hos.view.DriverSelectErodsActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.TriggerProcessor;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.common.RequestType;
import com.pelrarel.ignition.application.video.entity.Trigger;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.VideoDatabaseHelper;
import com.pelrarel.ignition.application.video.util.VideoLog;
import com.pelrarel.ignition.application.view.ItemDetailActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.gps.SetMobileGpsListenIntervalActivity;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.UserTriggeredEventData;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.syslog.SysLogItem;
import com.pelrarel.ignition.session.DeviceSession;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HiddenDiagnosticsActivity extends BaseSettingsTitleBarActivity
implements IFeedbackSink
{
	public static String LOG_TAG = "HiddenDiagnosticsActivity";

	private ListView mDiagnosticsListView;
	private List<OptionListItem> mDiagnosticsList;
	private OptionListAdapter mListItemAdapter;
	private boolean mIsMainMenu;
	private int mMode;
	private TextView m_waitMsg;

	public static boolean mDriverTriggerOn=false;
	private static int mRequestId = 80000;
	private static String mBtAddress = "00.15.83.4A.DA.15";
	private static boolean mIsInDeviceSelect = false;
	private static final List<Integer> mTriggerSids = new ArrayList<>();

	/**
	 * Adds an item to the diagnostics list, optionally styling part of its label.
	 */
	private void appendItem(int opCode, String opLabel, int start, int end, boolean isBold)
	{
		// A null label adds nothing. The span covers characters start up to end, excluding end,
		// and only when isBold is set.
		if (opLabel != null)
		{
			OptionListItem item = new OptionListItem(opCode, opLabel);
			//highlight the given range of the label
			if (isBold)
				item.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(com.pelrarel.xrsmainlibs.R.style.Dorderix_Value, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE));
			mDiagnosticsList.add(item);
		}
	}

	private void setupSubMenu()
	{
		mListItemAdapter = new OptionListAdapter(this, mDiagnosticsList);
		mDiagnosticsListView.setAdapter(mListItemAdapter);
		mDiagnosticsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				OptionListItem item = mDiagnosticsList.get(position);
				executeByItem(item.getItemId());
				// Sub-menus close once an action has run, while the main menu stays open for
				// further choices.
				if (!mIsMainMenu)
				{
					finish();
				}
			}
		});
	}

	private void setupList()
	{
		// Each new list starts out of device-select mode, so a click only records a Bluetooth
		// address after the flag has been set for this list.
		mIsInDeviceSelect = false;
		mListItemAdapter = new OptionListAdapter(this, mDiagnosticsList);
		mDiagnosticsListView.setAdapter(mListItemAdapter);
		mDiagnosticsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (mIsInDeviceSelect)
				{
					OptionListItem item = mDiagnosticsList.get(position);
					String lblItem = item.getLabel();
					String [] split = lblItem.split(":");
					if (split.length == 2)
					{
						if (BluetoothAdapter.checkBluetoothAddress(BluetoothUtils.normalizeBtAddressForConnection(split[0])))
						{
							mBtAddress = split[0];
						}
					}
				}
				// Every click opens the detail view, whether or not an address was recorded.
				showItemDetail(getString(com.pelrarel.xrsmainlibs.R.string.selected_item_detail_title), mDiagnosticsList.get(position), getString(com.pelrarel.xrsmainlibs.R.string.btn_back));
			}
		});
	}

	private void setupBluetoothList()
	{
		mListItemAdapter = new OptionListAdapter(this, mDiagnosticsList);
		mDiagnosticsListView.setAdapter(mListItemAdapter);
		mDiagnosticsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				OptionListItem item = mDiagnosticsList.get(position);
				String lblItem = item.getLabel();
				String [] split = lblItem.split(":");
				if (split.length == 2)
				{
					if (BluetoothAdapter.checkBluetoothAddress(BluetoothUtils.normalizeBtAddressForConnection(split[0])))
					{
						Logger.get().v(LOG_TAG, "setupBluetoothList(): nothing done here");
					}
				}
			}
		});
	}

	/**
	 * This replaces the whole content view, and it must run before setWaitMessage because it is
	 * what assigns m_waitMsg.
	 */
	private void setWaitScreen(String screenTitle,String waitMessage)
	{
		setContentView(com.pelrarel.xrsmainlibs.R.layout.common_wait);
		updateTitleName(screenTitle);
		m_waitMsg = (TextView) findViewById(com.pelrarel.xrsmainlibs.R.id.wait_message_text_view);
		setWaitMessage(waitMessage);
	}

	private void switchDriverTrigger()
	{
		// The flag is static, so it survives this activity being recreated. setMode(0) rebuilds
		// the main list so it reflects the new state.
		mDriverTriggerOn = !mDriverTriggerOn;
		setMode(0);
	}

	private void switchLogMode()
	{
		// Rebuilds the main list after the toggle so it shows the current flag.
		IgnitionGlobals.setShowDetailedLogFlag(!IgnitionGlobals.getShowDetailedLogFlag());
		setMode(0);
	}

	private void publishCERTriggerAuto() {
		TimerTask timerTask;
		Timer timer;
		timer = new Timer("AutoTriggerBBETask", true);
		timerTask = new TimerTask() {
			@Override
			public void run() {
				publishCERTrigger();
			}
		};

		CommonUtils.printLog("To enable auto trigger BBE feature. Please set AutoTriggerEnabled to true in config file located at /SDCARD/XRS/Config.txt.");
	}

	private void publishUserTrigger() {
		String companyId = DeviceSession.getInstance().getCompanyId();
		// Both the company and the vehicle must be known before a request is built. Otherwise the
		// failure is logged and shown as a notification, and nothing is published.
		if (companyId == null) {
			CommonUtils.printLog("CompanyID is null. Generate request failed.");
			VideoApplication.getNotificationInstance().updateNotificationNormalStyle("CompanyID is null. Generate request failed.",
					"CompanyID is null. Generate request failed.");
			return;
		}
		String vehicleId = VideoApplication.getInstance().getVehicleId();
		if (vehicleId == null) {
			CommonUtils.printLog("Please associate vehicle first.");
			VideoApplication.getNotificationInstance().updateNotificationNormalStyle("Please associate vehicle first.",
					"Please associate vehicle first.");
			return;
		}

		UserTriggeredEventData userTriggeredEventData = new UserTriggeredEventData();
		long currentUtcTime = DTDateTime.now().getTime();
		// The request covers a window from 100000 to 20000 units of getTime before now. With now =
		// 1000000, the window runs from 900000 to 980000.
		userTriggeredEventData.setRequestStartTime(currentUtcTime - 100000);
		userTriggeredEventData.setRequestEndTime(currentUtcTime - 20000);
		// mRequestId is static, so ids keep counting up from 80000 across every instance of this
		// activity in the process.
		userTriggeredEventData.setRequestId(mRequestId);
		mRequestId++;
		userTriggeredEventData.setCompanyId(companyId);
		userTriggeredEventData.setVehicleId(vehicleId);
		userTriggeredEventData.setRequestType(RequestType.USER_REQUEST.getValue());
		EventBus.publish(BusEvent.UserTriggered, userTriggeredEventData);

		String debugMsg = "Publish UserTriggered Event: " + userTriggeredEventData;
		Logger.get().d(LOG_TAG, debugMsg);
	}

	public void setWaitMessage(String waitMessage)
	{
		// m_waitMsg is only set by setWaitScreen, so this needs that screen to be shown first.
		m_waitMsg.setText(waitMessage);
	}

	private void showItemDetail(String fragmentHeader, OptionListItem item, String buttonText) {
		Intent intent = new Intent(this, ItemDetailActivity.class);
		intent.putExtra("com.XATA.Ignition.App.Driver.View.title", fragmentHeader);
		intent.putExtra("com.XATA.Ignition.App.Driver.View.item", item);
		intent.putExtra("com.XATA.Ignition.App.Driver.View.button", buttonText);
		startActivity(intent);
	}

	/**
	 * Entries listed from trigger lists carry op codes in the mTriggerSids list, and this check
	 * runs before the switch, so such a code is routed to 6711 even if it equals another case. The
	 * original opCode, not 6711, is handed on so the trigger sid can be recovered.
	 */
	private void executeByItem(int opCode)
	{
		int code = opCode;
		// trigger entries are listed with op codes derived from their trigger sid
		if(mTriggerSids.contains(opCode))
			code = 6711;

		switch(code)
		{
			case 0:
				// Returns result 1 to the caller before closing, so a parent instance can tell
				// this exit apart from other exits.
				setResult(1);
				finish();
				break;
			case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 12:
			case 23: case 24: case 29:
			case 36: case 40: case 41: case 43: case 44:
			case 50: case 54: case 55: case 56: case 58: case 59: case 60: case 61: case 62:
			case 69: case 71:
			case 80: case 81: case 82: case 83: case 84: case 85: case 86: case 87: case 88:
			case 89: case 90: case 91: case 92:
			case 100: case 101:
			case 201: case 205: case 206: case 208: case 210: case 211: case 212: case 213:
			case 214: case 216:
			case 291: case 292: case 293:
			case 405: case 406: case 407: case 408: case 409: case 410: case 411: case 412:
			case 413: case 414: case 415: case 416: case 420: case 421:
			case 601: case 691:
			case 721: case 722: case 723: case 724: case 725:
			case 731: case 732: case 733: case 734: case 735: case 736: case 737: case 738:
			case 739: case 740:
			case 924: case 925:
			case 993: case 994: case 995: case 996:
			case 1000:
			case 7301: case 7310: case 7311: case 7312: case 7313:
				showDataInfo(code);
				break;
			case 10: case 11: case 15: case 20: case 26: case 27:
			case 34: case 35: case 38: case 39: case 42:
			case 67: case 68:
			case 110:
			case 150: case 151: case 152: case 153: case 154: case 156:
			case 170: case 230: case 249: case 265:
			case 309: case 310: case 311:
			case 320: case 321: case 322: case 323: case 324: case 325: case 326: case 327: case 328:
			case 401: case 403: case 404:
			case 600: case 602:
			case 641: case 642: case 644: case 645: case 649: case 650:
			case 671: case 672: case 673:
			case 901: case 911: case 912:
			case 918: case 919: case 920: case 921: case 922: case 923:
			case 992: case 997: case 998:
				showResult(code);
				break;
			case 16:
				switchDriverTrigger();
				break;
			case 17: case 18: case 9999:
				break;
			case 19:
				testSendVideoConfigToCamera();
				break;
			case 21:
				showResult(code, 1);
				break;
			case 22:
				showResult(code, 2);
				break;
			case 25:
				showResult(code, 3);
				break;
			case 28:
				startActivity(new Intent(this, SetMobileGpsListenIntervalActivity.class));
				break;
			case 30:
				showDiskSysLog("");
				break;
			case 31:
				delDiskSysLog();
				break;
			case 33:
				clearSysLog();
				break;
			case 37:
				saveSysLog();
				break;
			case 49:
				openFormRpcMessageInbox();
				break;
			case 51:
				setDevConfigArrivalNextStop();
				break;
			case 52:
				setDevConfigArrivalSelectedByDriver();
				break;
			case 53:
				setDevConfigArrivalAllStop();
				break;
			case 57:
				showResult(code, 11);
				break;
			case 63:
				sysLog2TextBox();
				break;
			case 66:
				switchLogMode();
				break;
			case 72:
				showMatchOPWithRouteStopInfo();
				break;
			case 155:
				changeDataRecordingMemoryDiagnostic();
				break;
			case 215:
				erodsDataFile(false);
				break;
			case 217:
				erodsDataFile(true);
				break;
			case 220:
				createDutyStatusDriverLogEntries();
				break;
			case 231:
				erodsFileTransferTest();
				break;
			case 250:
				showResult(code, 0, "Violation");
				break;
			case 251:
				showResult(code, 1, "Duty Status change");
				break;
			case 252:
				showResult(code, 2, "New SMS");
				break;
			case 253:
				showResult(code, 3, "Trip Schedule change");
				break;
			case 254:
				showResult(code, 4, "Manual Mode ON");
				break;
			case 255:
				showResult(code, 5, "Manual Mode OFF");
				break;
			case 256:
				showResult(code, 6, "Warning");
				break;
			case 257:
				showResult(code, 7, "Drive w/o login");
				break;
			case 258:
				showResult(code, 8, "Drive w/o inspection");
				break;
			case 260:
				testActivityCrash();
				break;
			case 305:
				showResult(code, 100000);
				break;
			case 306:
				showResult(code, 300000);
				break;
			case 307:
				showResult(code, 500000);
				break;
			case 500:
				testDataCheckCalculator();
				break;
			case 914:
				showResult(code, 1);
				break;
			case 915:
				showResult(code, 2);
				break;
			case 916:
				showResult(code, 3);
				break;
			case 987:
				setMode(0);
				break;
			case 988:
				setMode(2);
				break;
			case 989:
				setMode(1);
				break;
			case 990:
				setMode(3);
				break;
			case 991:
				cloneLastDutyStatus();
				break;
			// Uses opCode rather than code, since code is always 6711 here and the sid has to be
			// taken from the original value.
			case 6711:
				showTriggerDetailLogResult(opCode);
				break;
			default:
				showErrorMessage("Invalid op code");
				break;
		}

	}

	private void erodsDataFile(boolean canada) {
		// The eRODS screen needs a logged-in driver. The Canadian flag is put in the intent only
		// when it is true, so leaving the extra out stands for the US case.
		if (LoginApplication.getInstance().isLogin()) {
				Intent intent = new Intent(this, DriverSelectErodsActivity.class);
			if (canada)
				intent.putExtra(DriverSelectErodsActivity.IS_CANADIAN_ERODS_KEY, canada);
				startActivity(intent);
			}
			else {
			showErrorMessage("No Driver Logged in");
			}
		}

	private void changeDataRecordingMemoryDiagnostic()
	{
		Intent intent = new Intent(this, DataRecordingMemoryDiagnosticActivity.class);
		startActivity(intent);
	}

	private void createDutyStatusDriverLogEntries()
	{
		// Duty status entries can only be created while a driver is logged in.
		if(LoginApplication.getInstance().isLogin())
		{
			startActivity(new Intent(this, CreateDutyStatusDiagnosticActivity.class));
		}
		else
		{
			showErrorMessage("No Driver Logged in");
		}
	}

	private void showMatchOPWithRouteStopInfo()
	{
		Intent intent = new Intent(this, MatchOPWithRouteStopActivity.class);
		startActivity(intent);
	}

	private void setMode(int mode)
	{
		// mMode must be assigned before initData so the rebuilt list matches the new mode.
		mMode = mode;
		initData();
	}

	private void setSettingsData()
	{
		alert(IgnitionGlobals.getDiagAppSettings());
	}

	private void setAppStatusData()
	{
		alert(IgnitionGlobals.getDiagAppState());
		alert("=");
		alert("[HOS state]");
		alert(ApplicationsRuntimeData.getInstance().getDiagStrings());
		alert("=");
		alert("[Company]");
		alert(ApplicationsRuntimeData.getInstance().getCompanyDetails().getDiagStrings());
		alert("=");
		alert("[Vehicle State Machine]");
		alert(VehicleApplication.getInstance().getDiagStrings());

	}

	private void initModuleData()
	{
		addMenuLine(80, "All Modules settings");
		alert("=");
		addMenuLine(81, "HOS Rules");
		addMenuLine(82, "Driver Remarks");
		addMenuLine(83, "Trip Scheduling");
		addMenuLine(84, "DVIR");
		addMenuLine(85, "HOS");
		addMenuLine(86, "LOGIN");
		addMenuLine(87, "MESSAGING");
		addMenuLine(88, "RTConf");
		addMenuLine(89, "SETTING");
		addMenuLine(90, "RT");
		addMenuLine(91, "TRIP");
	}

	private void showDataInfo(int opCode)
	{
		// Opens another instance of this activity, which shows the data for the op code passed
		// under DIAGNOSTICS_CODE. The request code is 2.
		Intent data = new Intent(this, HiddenDiagnosticsActivity.class);
		data.putExtra("DIAGNOSTICS_CODE", opCode);

		startActivityForResult(data, 2);
	}

	private void setSysLogData()
	{
		addMenuLine(71, "View All logs");
		addMenuLine(721, "View Logs By Priority");
		addMenuLine(731, "View Logs By Module");
	}


	private void setVideoSysLogData()
	{
		addMenuLine(671, "Completed triggers");
		addMenuLine(672, "Processing triggers");
		addMenuLine(673, "Dump videos log");
	}

	private void showTriggerDetailLog(int opCode){
		// Reverses the offset added when trigger entries are listed, e.g. op code 15440 gives
		// trigger sid 7. The trigger may be gone by now, so a null trigger only skips its summary
		// line and its logs are still shown.
		int triggerSid = opCode - 15433;
		Trigger trigger = TriggerProcessor.getInstance().getTriggerBySid(triggerSid);
		List<String> logs = VideoDatabaseHelper.getInstance().getLogsForTriggerSid(triggerSid);
		if (trigger != null)
			alert(trigger.toString());
		for (String log : logs)
			alert(log);
	}

	private void showCompletedTriggerItems() {
		// Copies the processor's collection so the loop walks a fixed snapshot.
		List<Trigger> triggers = new ArrayList<>(TriggerProcessor.getInstance().getDeletedTriggers());
		alert("Completed triggers amount", triggers.size());
		for (Trigger trigger : triggers) {
			// Trigger sid 7 becomes op code 15440. The offset keeps these codes apart from the
			// fixed menu codes, and showTriggerDetailLog subtracts the same 15433.
			int opCode = trigger.getTriggerSid() + 15433;
			addMenuLine(opCode, trigger.toString());
			mTriggerSids.add(opCode);
		}
	}

	private void showProcessingTriggerItems() {
		// Copies the processor's collection so the loop walks a fixed snapshot.
		List<Trigger> triggers = new ArrayList<>(TriggerProcessor.getInstance().getAllTriggers());
		alert("Processing triggers amount", triggers.size());
		for (Trigger trigger : triggers) {
			int opCode = trigger.getTriggerSid() + 15433;
			addMenuLine(opCode, trigger.toString());
			mTriggerSids.add(opCode);
		}
	}

	private void printVideoLog() {
		List<String> logs = VideoDatabaseHelper.getInstance().getAllUnprintedLogs();
		for (String log : logs) {
			VideoLog.writeLogToLocalFile(log);
		}
		alert("Dump video logs successfully.");
	}


	private void setSysLogDataAll()
	{
		int logCount = SysLog.size();
		alert("Logged items count", String.valueOf(logCount));
		// Each item is listed with its index in the log. An empty log shows only the count line.
		for (int idx=0; idx<logCount; idx++)
		{
			alert(idx, SysLog.get(idx).toString());
		}
	}

	//creates submenu to show list of logs by priority
	private void setSysLogDataPriority()
	{
		addMenuLine(722, "View Logs By Priority - Error");
		addMenuLine(723, "View Logs By Priority - Warn");
		addMenuLine(724, "View Logs By Priority - Info");
		addMenuLine(725, "View Logs By Priority - Debug");
	}

	//lists the log items of the priority passed in
	private void setSysLogDataPriority(int priority)
	{
		alert("SysLog Priority: ", SysLog.getModuleString(priority));
		int logCount = SysLog.size();
		int priorityMatches = 0;
		// The first pass only counts matching items, so the count can be shown above the items
		// themselves.
		for (int idx=0; idx<logCount; idx++)
		{
			SysLogItem item = SysLog.get(idx);
			if (item.getPriority() == priority)
			{
				priorityMatches++;
			}
		}
		alert("Logged items count", String.valueOf(priorityMatches));
		for (int logIdx=0; logIdx<logCount; logIdx++)
		{
			SysLogItem item = SysLog.get(logIdx);
			if (item.getPriority() == priority)
			{
				// The index shown is the item's position in the whole log, not its rank among the
				// matches.
				alert(logIdx, item.toString());
			}
		}
	}
}
