/*
 * Confirmation screen shown after a log edit, for either the driver or the co-driver as chosen by
 * EXTRA_IS_PRIMARY_DRIVER. onCreate picks the title, name and driver log for that person, then
 * builds a PresenterManager whose factory method create() makes a LogEditConfirmPresenter over the
 * chosen log. Button clicks and activity results go to the presenter. The presenter calls back
 * showRemarkInput to start a text input screen, and finishDisplay to return a result code and
 * close.
 */
package com.dorderix.hos.ui.logeditconfirm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logeditconfirm.presenter.LogEditConfirmPresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.common.TextInputConfig;

public class LogEditConfirmActivity extends BaseHOSTitleBarActivity implements ILogEditConfirmContract.View, IPresenterFactory<ILogEditConfirmContract.Presenter> {

    /**
     * Boolean extra. When it is absent it reads as true, so the primary driver is the default.
     */
    public static final String EXTRA_IS_PRIMARY_DRIVER = "LogEditConfirmActivity.KEY_IS_PRIMARY_DRIVER";
    private ILogEditConfirmContract.Presenter mPresenter;
    private String mTitle;
    private IDriverLog mDriverLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_edit_confirm);

        LoginApplication loginApplication = LoginApplication.getInstance();
        String driverName;
        // Example: with no extra, the screen uses the driver title, the driver name and
        // getDriverLog. With false, it uses the co-driver title, name and log.
        if(getIntent().getBooleanExtra(EXTRA_IS_PRIMARY_DRIVER, true)) {
            mTitle = getString(R.string.hos_log_edit_title_for_driver);
            driverName = loginApplication.getDriverName();
            mDriverLog = mDriverLogManager.getDriverLog();
        } else {
            mTitle = getString(R.string.hos_log_edit_title_for_co_driver);
            driverName = loginApplication.getCoDriverName();
            mDriverLog = mDriverLogManager.getCoDriverLog();
        }
        initTitleBar(false, mTitle, null);

        // Setup the text view for displaying message
        TextView textMsg = (TextView) findViewById(R.id.hos_log_edit_confirm_text_msg);
        textMsg.setText(getString(R.string.hos_log_edit_confirm_text_msg, driverName));

        // Placed after the branch above because create() reads mDriverLog, which has to be chosen
        // before a presenter can be built.
        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, including the one from the remark text input started by
        // showRemarkInput, so the presenter can match it by request code.
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {/* disable the back button */}

    /**
     * Sends each of the three buttons to its presenter action by view id, and any other id does
     * nothing.
     */
    public void onBtnClick(android.view.View v) {
        int id = v.getId();
        if (id == R.id.hos_log_edit_btn_ok) {
            mPresenter.confirmOk();
        } else if (id == R.id.hos_log_edit_btn_remark) {
            mPresenter.addRemark();
        } else if (id == R.id.hos_log_edit_btn_acknowledge_errors) {
            mPresenter.acknowledgeError();
        }
    }

    @Override
    public void showRemarkInput(int activityRequestCode, String title) {
        TextInputConfig textInputConfig = new TextInputConfig();
        textInputConfig.setSelectCaption(getString(R.string.btn_ok));
        textInputConfig.setCancelCaption(getString(R.string.btn_cancel));
        textInputConfig.setTitle(title);
        textInputConfig.setPrompt(getString(R.string.hos_add_remark));
        textInputConfig.setAllowAllCharacters(true);
        textInputConfig.setDefault("");
        // Remarks must be 2 to 100 characters long. The hint is formatted with getMinLength, so it
        // shows 2.
        textInputConfig.setMinLength(2);
        textInputConfig.setHint(getString(R.string.inspection_hos_inspection_comment_hint, textInputConfig.getMinLength()));
        textInputConfig.setMaxLength(100);
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", textInputConfig);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.titleHomeButtonAvailable", false);
        // The request code comes from the presenter and comes back through onActivityResult, which
        // passes it on to the presenter again.
        startActivityForResult(intent, activityRequestCode);
    }

    @Override
    public void setPresenter(IBasePresenter presenter) {
        // Stores the presenter as the contract type so that clicks and activity results can reach
        // it.
        mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    public void finishDisplay(int resultCode) {
        setResult(resultCode);
        finish();
        // Written after finish on BaseActivity's static field, which all activities share rather
        // than holding one per screen.
        BaseActivity.mHasHomeMenu = true;
    }

    @Override
    public ILogEditConfirmContract.Presenter create() {
        return new LogEditConfirmPresenter(this, mDriverLog);
    }
}
