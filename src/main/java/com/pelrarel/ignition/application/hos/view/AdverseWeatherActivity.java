/*
 * Shows the adverse weather options as a list, and the view model decides what each choice does.
 * The view model calls back through the View contract to open ConfirmActivity as a yes/no
 * confirmation or as an acknowledgement alert. onActivityResult passes the outcome back to the
 * view model, which can finally send the user to the dashboard.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;

import com.pelrarel.ignition.application.hos.view.viewmodel.AdverseWeatherViewModel;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.xrsmainlibs.R;

public class AdverseWeatherActivity extends BaseHOSTitleBarActivity implements IAdverseWeatherContract.View {
    private AdverseWeatherViewModel mViewModel;

    public AdverseWeatherActivity() {
        super();
        // Cleared in the constructor, before onCreate, because this screen supplies its own view
        // model through initViewModel.
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);
        // A view model from the activity's ViewModelProvider survives configuration changes, so
        // the option list and pending state are kept.
        mViewModel = new ViewModelProvider(this).get(AdverseWeatherViewModel.class);
        initViewModel(mViewModel, this);

        initTitleBar(true, getString(R.string.hos_adverse_weather_name), null);
        initialize();
    }

    private void initialize() {
        ListView list = findViewById(R.id.list);
        OptionListAdapter adapter = new OptionListAdapter(this, R.layout.common_option_list_item,
                android.R.id.text1, mViewModel.getOptionList(), true);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position reaches the view model; it maps the position to an option
                // itself.
                mViewModel.onItemClick(position);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request and result codes are forwarded; the data intent is not used.
        mViewModel.result(requestCode, resultCode);
    }

    @Override
    public void showDeclareAdverseWeatherConfirmScreen(String message, int requestCode) {
        // ConfirmActivity reads these string keys; Yes is the left button and No the right, and
        // the request code lets the view model match the answer.
        Intent callConfirmScreenIntent = new Intent(this, ConfirmActivity.class);
        callConfirmScreenIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", this.getString(R.string.hos_confirm_weather_extension_title));
        callConfirmScreenIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        callConfirmScreenIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", this.getString(R.string.btn_yes));
        callConfirmScreenIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", this.getString(R.string.btn_no));
        startActivityForResult(callConfirmScreenIntent, requestCode);
    }

    @Override
    public void showAdverseWeatherAckScreen(String message, int requestCode) {
        Intent callConfirmScreenIntent = new Intent(this, ConfirmActivity.class);
        callConfirmScreenIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", this.getString(R.string.hos_adverse_weather_name));
        callConfirmScreenIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        // Alert mode with left aligned text and no button labels, used as an acknowledgement.
        callConfirmScreenIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
        callConfirmScreenIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
        startActivityForResult(callConfirmScreenIntent, requestCode);
    }

    @Override public void goBackToDashBoard() {
        backToDashBoard();
    }
}
