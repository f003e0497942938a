/*
 * Hosts the vehicle option screen. It shows an option list fed by VehicleViewModel and forwards
 * list taps, activity results, back presses and alert-button taps to that view model. It also
 * carries out the view callbacks the view model asks for. State arrives through three LiveData
 * streams: the menu list refills the adapter's backing list, a wait record with a non-empty title
 * swaps the whole layout to a wait screen, and a Boolean decides whether back and menu keys are
 * honoured. The view model is started with the launch extras only on a fresh creation, not on
 * recreation.
 */
package com.pelrarel.ignition.application.vehicle.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.vehicle.view.entity.VehicleWaitData;
import com.pelrarel.ignition.application.vehicle.view.viewmodel.VehicleViewModel;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class VehicleActivity extends BaseVehicleTitleBarActivity implements IVehicleContract.View
{
    /**
     * Obtained through ViewModelProvider in onCreate, so every listener and override below assumes
     * onCreate has already run.
     */
    private VehicleViewModel mViewModel;
    /**
     * Backing list shared with the adapter by reference; it is changed in place with clear and
     * addAll rather than replaced, so the adapter keeps seeing the same list.
     */
    private final List<OptionListItem> mOptionList = new ArrayList<>();
    private OptionListAdapter mOptionListAdapter;
    /**
     * Only set once a wait record switches the layout; it stays null while the option list is
     * shown.
     */
    private CommonWaitView mWaitView = null;

    /**
     * Starts true, so back works before the view model has sent any value.
     */
    private boolean mCanBack = true;

    public VehicleActivity()
    {
        super();
        // The activity supplies its own VehicleViewModel through initViewModel in onCreate, so the
        // inherited default is switched off here.
        mUseDefaultViewModel = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);
        initTitleBar(true, getString(R.string.vehicle_title_name), null);

        mViewModel = new ViewModelProvider(this).get(VehicleViewModel.class);
        initViewModel(mViewModel, this);

        // Must run before the observers are registered, because the menu observer calls
        // notifyDataSetChanged on the adapter created in initialize.
        initialize();

        mViewModel.getMenuListLiveData().observe(this, new Observer<List<OptionListItem>>() {
            @Override
            public void onChanged(final List<OptionListItem> optionListItems)
            {
                // A null emission is ignored and leaves the current list on screen, while an empty
                // list clears it.
                if (optionListItems != null)
                {
                    mOptionList.clear();
                    mOptionList.addAll(optionListItems);

                    mOptionListAdapter.notifyDataSetChanged();
                }
            }
        });
        mViewModel.getVehicleWaitLiveData().observe(this, new Observer<VehicleWaitData>() {
            @Override
            public void onChanged(final VehicleWaitData vehicleWaitData)
            {
                // Only a record with a non-empty title switches screens. Each qualifying record
                // calls setContentView again, replacing the list view and its adapter with the
                // wait layout.
                if (vehicleWaitData != null && StringUtils.hasContent(vehicleWaitData.getTitle()))
                {
                    setContentView(R.layout.common_wait);
                    initTitleBar(false, vehicleWaitData.getTitle(), null);
                    mWaitView = (CommonWaitView)findViewById(R.id.common_wait_view);

                    // If the wait layout has no view with that id, the message update is skipped.
                    if (mWaitView != null)
                    {
                        mWaitView.updateView(vehicleWaitData.getMessage());
                    }
                }
            }
        });
        mViewModel.getCanBackLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(final Boolean aBoolean)
            {
                if (aBoolean != null)
                {
                    mCanBack = aBoolean;
                }
            }
        });

        // When savedInstanceState is non-null the activity is being recreated, so the extras are
        // not reread and start is not called a second time on the retained view model.
        if (savedInstanceState == null)
        {
            int vehicleMode;
            boolean isAMGCLinkingLoginProcess;
            boolean isMobileApiLogin;
            String vehicleApiCommand;
            String vehicleNameApiCommand;
            String vehicleBTAddr;
            Intent intent = getIntent();
            // Missing extras fall back to mode 1, false for both flags and null for the three
            // strings.
            vehicleMode = intent.getIntExtra("IVehicleContract.KEY_VEHICLE_MODE", 1);
            isAMGCLinkingLoginProcess = intent.getBooleanExtra("IVehicleContract.KEY_AMGC_LINKING_LOGIN_PROCESS", false);
            isMobileApiLogin = intent.getBooleanExtra("ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN", false);
            vehicleNameApiCommand = intent.getStringExtra("IVehicleContract.VEHICLE_NAME_API_COMMAND");
            vehicleApiCommand = intent.getStringExtra("IVehicleContract.KEY_VEHICLE_API_COMMAND");
            vehicleBTAddr = intent.getStringExtra("IVehicleContract.KEY_VEHICLE_BT_ADDRESS");

            mViewModel.start(vehicleMode, isAMGCLinkingLoginProcess, isMobileApiLogin, vehicleNameApiCommand, vehicleApiCommand, vehicleBTAddr);
        }
    }

    private void initialize()
    {
        updateTitleName(getString(R.string.vehicle_title_name));

        mOptionListAdapter = new OptionListAdapter(this,
                R.layout.common_option_list_item,
                android.R.id.text1,
                mOptionList);

        ListView listView = (ListView)findViewById(R.id.list);
        if (listView != null)
        {
            listView.setAdapter(mOptionListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                {
                    // Ignores a click position at or past the list size. For example, with 3 items
                    // a position of 3 returns without reaching the view model.
                    if (position >= mOptionList.size())
                    {
                        return;
                    }
                    mViewModel.menuSelectionClick(mOptionList.get(position));
                }
            });
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded, including the one from the check-stop screen with
        // the requestCode the view model chose.
        mViewModel.result(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // The view model is told about every back press, even when mCanBack is false and the press
        // is swallowed.
        mViewModel.backPressClick();

        if (mCanBack)
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // While mCanBack is false, Back and Menu key-down events are consumed here, so neither
        // reaches the base handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && mCanBack == false)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void processAlertDialogOneButton()
    {
        // The base dialog handling runs first, and only then is the view model told that the
        // single alert button was tapped.
        super.processAlertDialogOneButton();
        mViewModel.alertButtonClick();
    }

    // region IVehicleContract.View

    @Override
    public void showAlertDialog(final String titleMessage, final String message)
    {
        startDialogBox(titleMessage, message, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
    }

    @Override
    public void removeAlertDialog()
    {
        removeDialogById(IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
    }

    @Override
    public void showCheckStopObcScreen(final IVehicleContract.View activity, final int requestCode)
    {
        // The intent is built from the passed view's context rather than this activity's. The
        // result returns through onActivityResult with the same requestCode.
        Intent intent = new Intent(activity.getContext(), CheckStopObcActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void jumpToHomeScreen()
    {
        super.jumpToHomeScreen();
    }

// endregion IVehicleContract.View
}
