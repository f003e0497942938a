/*
 * Shows the work-extension option list and turns the view model's requests into screens. onCreate
 * binds the view model, fills the list and, on a first creation only, passes the cancel-big-day
 * flag from the launching intent to start. Item clicks go to the view model by position. The view
 * model then calls the IWorkExtensionContract.View methods here to open confirm, adverse-weather
 * or off-duty-deferral screens. Screens started with startActivityForResult report back through
 * onActivityResult, which forwards the request and result codes to the view model.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;

import com.pelrarel.ignition.application.hos.view.viewmodel.WorkExtensionViewModel;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.xrsmainlibs.R;

public class WorkExtensionActivity extends BaseHOSTitleBarActivity implements IWorkExtensionContract.View {

    private WorkExtensionViewModel mViewModel;
    public WorkExtensionActivity() {
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);
        initTitleBar(true, getString(R.string.hos_work_extension_name), null);

        // The view model must be bound before initialize(), which reads its option list.
        mViewModel = new ViewModelProvider(this).get(WorkExtensionViewModel.class);
        initViewModel(mViewModel, this);
        initialize();
        // Start runs only when there is no saved state, so an activity recreated with saved state
        // does not start the flow a second time.
        if (savedInstanceState == null) {
            boolean cancelBigDayFlag = getIntent().getBooleanExtra("KEY_CANCEL_BIG_DAY_FLAG", false);
            mViewModel.start(cancelBigDayFlag);
        }
    }

    private void initialize() {

        ListView mainMenuView = (ListView) findViewById(R.id.list);
        // The adapter gets the option list as it is now; refreshCurrentScreen builds a new adapter
        // to show later changes.
        OptionListAdapter mainMenuListView = new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1, mViewModel.getOptionList(), true);
        mainMenuView.setAdapter(mainMenuListView);
        mainMenuView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is passed, so the adapter's order must match the view model's
                // option list.
                mViewModel.onItemClick(position);
            }
        });
    }

    @Override
    public void refreshCurrentScreen() {
        ListView mainMenuView = (ListView) findViewById(R.id.list);
        OptionListAdapter mainMenuListView = new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1, mViewModel.getOptionList(), true);
        mainMenuView.setAdapter(mainMenuListView);
        mainMenuView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mViewModel.onItemClick(position);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request and result codes reach the view model; any returned Intent data is
        // dropped.
        mViewModel.result(requestCode, resultCode);
    }


    @Override
    public void showDeclareBigDayConfirmScreen(String message, int requestCode) {
        Intent finishDialog = new Intent(this, ConfirmActivity.class);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", getString(R.string.hos_list_option_big_day_title));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", getString(R.string.btn_yes));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", getString(R.string.btn_no));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
        startActivityForResult(finishDialog, requestCode);
    }

    @Override
    public void showCancelBigDayConfirmScreen(String message, int requestCode) {
        Intent finishDialog = new Intent(this, ConfirmActivity.class);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", getString(R.string.hos_main_hos_options_extensions_cancel_big_day_title));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", getString(R.string.btn_yes));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", getString(R.string.btn_no));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
        startActivityForResult(finishDialog, requestCode);
    }

    @Override
    public void showAdverseWeatherScreen() {
        Intent mainMenuItemClick = new Intent(this, AdverseWeatherActivity.class);
        this.startActivity(mainMenuItemClick);
    }

    @Override
    public void showOffDutyDeferralDay1ConfirmScreen(int requestCode) {
        Intent finishDialog = new Intent(this, OffDutyDeferralActivity.class);
        startActivityForResult(finishDialog, requestCode);
    }

    @Override
    public void showBigDayCanceledScreen() {
        Intent finishDialog = new Intent(this, ConfirmActivity.class);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", getString(R.string.hos_list_option_big_day_title));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", getString(R.string.btn_ok));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", getString(R.string.hos_list_text_big_day_selection_canceled));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
        startActivity(finishDialog);
    }

    @Override
    public void showConfirmScreen(String title, String message, int requestCode) {
        Intent finishDialog = new Intent(this, ConfirmActivity.class);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", title);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", getString(R.string.btn_ok));
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
        finishDialog.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
        startActivityForResult(finishDialog, requestCode);
    }

    @Override
    public void goBackToDashBoard() {
        backToDashBoard();
    }
}
