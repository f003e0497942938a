/*
 * Lets the user pick a vehicle from a scanned list, or waits while a connection is made. onCreate
 * reads the scan mode and, for reconnect modes, the last Bluetooth address from the intent. It
 * then builds the list and rescan button and binds ScanVehicleViewModel. Two LiveData streams
 * drive the screen: menu items refill the list, and wait data with a title swaps the layout to the
 * common wait view. User actions go back to the view model, which calls setVisibilityForDiscovery
 * and showWifiAlertDialog through the contract.
 */
package com.pelrarel.ignition.application.vehicle.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.vehicle.view.entity.ScanVehicleListItem;
import com.pelrarel.ignition.application.vehicle.view.entity.VehicleWaitData;
import com.pelrarel.ignition.application.vehicle.view.viewmodel.ScanVehicleViewModel;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan vehicle activity.
 */
public class ScanVehicleActivity extends BaseSettingsTitleBarActivity implements IScanVehicleContract.View
{

  // List items of scan screen.
  private final List<ScanVehicleListItem> mScanVehicleListItems = new ArrayList<>();

  // Button guard for the scan again button.
  private boolean mRescanButtonIsProcessing;

  // Array adapter for the data bind to scan list.
  private ArrayAdapter<ScanVehicleListItem> mScanVehicleListItemsAdapter;

  // Bluetooth address of most recently checked truck.
  private String mLastCheckedBtAddress;

  /**
   * Bound in onCreate after initialize, and used by every click handler and by back handling.
   */
  private ScanVehicleViewModel mViewModel;

  /**
   * Stays null until wait data with a title swaps in the common_wait layout.
   */
  private CommonWaitView mWaitView = null;

  /**
   * The base class must not create a default view model, because onCreate binds
   * ScanVehicleViewModel itself.
   */
  public ScanVehicleActivity()
  {
    // Don't use the default as we have a custom view model
    mUseDefaultViewModel = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.vehicle_scan);

    Intent intent = getIntent();
    // Defaults to false when the extra is absent, and is passed unchanged to the view model's
    // start.
    boolean isMilesAheadRequest = intent.getBooleanExtra("ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN", false);
    String vehicleNameApiCommand = intent.getStringExtra(IVehicleContract.KEY_VEHICLE_NAME_API_COMMAND);
    // Used when the intent has no extras, or has extras but no mode key.
    int mode = IScanVehicleContract.MODE_SCAN_TRUCK;

    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
      // Check for parameters
      mode = bundle.getInt(IScanVehicleContract.KEY_MODE, IScanVehicleContract.MODE_SCAN_TRUCK);
      // Only the two reconnect modes carry a last address. Every other mode leaves it null, and
      // that also decides the title chosen in initialize.
      if (mode == IScanVehicleContract.MODE_RECONNECT_LAST_TRUCK || mode == IScanVehicleContract.MODE_RECONNECT_LAST_TRUCK_RT2)
      {
        mLastCheckedBtAddress = bundle.getString(IScanVehicleContract.KEY_LAST_BLUETOOTH_ADDRESS);
      }
      else
      {
        mLastCheckedBtAddress = null;
      }
    }
    else
    {
      mLastCheckedBtAddress = null;
    }
    // Must run after mLastCheckedBtAddress is set, because it picks the title and rescan
    // visibility from it. It also creates the adapter that the menu list observer notifies.
    initialize();

    mViewModel = new ViewModelProvider(this).get(ScanVehicleViewModel.class);
    initViewModel(mViewModel, this);

    mViewModel.getMenuListLiveData().observe(this, new Observer<List<ScanVehicleListItem>>()
    {
      @Override
      public void onChanged(@Nullable List<ScanVehicleListItem> menuListItems)
      {
        // Null updates are ignored. The list is refilled in place because the adapter wraps this
        // same list object.
        if (menuListItems != null)
        {
          // Update the list with menu items
          mScanVehicleListItems.clear();
          mScanVehicleListItems.addAll(menuListItems);
          mScanVehicleListItemsAdapter.notifyDataSetChanged();
        }
      }
    });


    mViewModel.getVehicleWaitLiveData().observe(this, new Observer<VehicleWaitData>()
    {
      @Override
      public void onChanged(@Nullable VehicleWaitData vehicleWaitData)
      {
        // Wait data with an empty title leaves the selection list on screen.
        if ((vehicleWaitData != null) && (StringUtils.hasContent(vehicleWaitData.getTitle())))
        {
          // This is a transition of view from truck select to wait for connect
          // refresh title bar and wait view content
          setContentView(R.layout.common_wait);
          hideHomeAndHelpButton();
          initTitleBar(false, vehicleWaitData.getTitle(), null);

          // Update the wait view with messages
          mWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
          if (mWaitView != null)
          {
            mWaitView.updateView(vehicleWaitData.getMessage());
          }
        }
      }
    });

    // On recreation the retained view model is not started again, so scanning is not repeated.
    if (savedInstanceState == null)
    {
      mViewModel.start(mode, mLastCheckedBtAddress, isMilesAheadRequest, vehicleNameApiCommand);
    }
  }

  @Override
  public void setVisibilityForDiscovery(boolean isScanning)
  {
    View scanProgressContainer = findViewById(R.id.scan_vehicle_progress_container);
    Button btnBtScanAgain = findViewById(R.id.btn_bt_scan_again);

    if ((scanProgressContainer != null) && (btnBtScanAgain != null))
    {
      if (isScanning)
      {
        scanProgressContainer.setVisibility(View.VISIBLE);
        btnBtScanAgain.setVisibility(View.GONE);
      }
      else
      {
        // Clears the rescan click guard once scanning stops, so the button responds again.
        mRescanButtonIsProcessing = false;

        scanProgressContainer.setVisibility(View.GONE);
        btnBtScanAgain.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  protected void processAlertDialogOneButton()
  {
    super.processAlertDialogOneButton();

    // The base class handles the dialog first, then the view model is told the button was pressed.
    mViewModel.alertButtonClick();
  }

  /**
   * Show WiFi permission alert.
   */
  @Override
  public void showWifiAlertDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);
    builder.setTitle(getString(R.string.wifi_permission_alert));
    builder.setMessage(getString(R.string.wifi_permission_alert_msg));
    builder.setPositiveButton(getString(R.string.wifi_permission_success), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        mViewModel.alertButtonClick();
      }
    });
    // The dialog cannot be dismissed without pressing the button, so the view model is always
    // notified.
    builder.setCancelable(false);
    builder.show();
  }

  @Override
  public void onBackPressed()
  {
    // The view model returns true when it has handled back itself.
    if (!mViewModel.checkAmgcBackPressed())
    {
      // Default back behavior only when the view model doesn't handle it
      super.onBackPressed();
    }
  }

  private void initialize()
  {
    // Setup the UI elements
    Button btnBtScanAgain = findViewById(R.id.btn_bt_scan_again);
    // With miles-ahead integration and a known last address, the screen connects directly, so it
    // shows the wait title and hides rescan.
    if ((IgnitionGlobals.isMilesAheadIntegrationEnabled()) &&
        (mLastCheckedBtAddress != null))
    {
      initTitleBar(true, getString(R.string.wait_title), null);
      // Connect to the last device when miles ahead is enabled, so no rescan button.
      btnBtScanAgain.setVisibility(View.GONE);
    }
    else
    {
      initTitleBar(true, getString(R.string.vehicle_selection_prompt), null);
    }

    // The flag ignores repeated taps until setVisibilityForDiscovery(false) clears it after the
    // scan.
    if (btnBtScanAgain != null)
    {
      btnBtScanAgain.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Guard button click
          if (!mRescanButtonIsProcessing)
          {
            mRescanButtonIsProcessing = true;

            mViewModel.scanClick();
          }
        }
      });
    }

    // Setup the ListView
    ListView lstBtScanList = findViewById(R.id.bt_scan_list);
    if (lstBtScanList != null)
    {
      // The adapter is backed by mScanVehicleListItems, so the observer's in-place refill plus
      // notifyDataSetChanged updates the list.
      mScanVehicleListItemsAdapter = new ArrayAdapter<>(this, R.layout.common_option_list_item, android.R.id.text1, mScanVehicleListItems);
      lstBtScanList.setAdapter(mScanVehicleListItemsAdapter);
      lstBtScanList.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // The position indexes the same list that backs the adapter, so it maps straight to the
          // tapped item.
          ScanVehicleListItem menuItem = mScanVehicleListItems.get(position);
          mViewModel.menuItemClick(menuItem);
        }
      });
    }

  }
}
