/*
 * Shows a confirmation screen asking whether to swap the linked OBC, with OK and Cancel buttons
 * that forward to the presenter, and carries out the screen changes the presenter asks for. The
 * title and message are worded with the linked device's name from getObcString. The presenter
 * comes from create() through the PresenterManager and is stored by setPresenter. When the
 * swap-complete page returns, onActivityResult hands the result to the presenter, which calls
 * finishObcClear to close the views, finish this screen and start the dashboard application.
 */
package com.pelrarel.ignition.application.setting.view.setup.obcclear;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.view.setup.obcclear.presenter.ObcClearPresenter;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

public class ObcClearActivity extends BaseSettingsTitleBarActivity implements
    IObcClearContract.View, IPresenterFactory<IObcClearContract.Presenter>
{
    private Button mLeftButton;
    private Button mRightButton;
    private IObcClearContract.Presenter mPresenter;
    private LinkedObc mLinkedObc;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_confirm);

        // Must be read before initTitleBar and initView, because both call getObcString, which
        // reads mLinkedObc.
        mLinkedObc = VehicleApplication.getLinkedObc();
        initTitleBar(true, getObcString(R.string.settings_setup_list_option_swap_obc), null);
        initView();

        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    private void initView()
    {
        TextView confirmMessageTv = findViewById(R.id.confirm_message);
        confirmMessageTv.setGravity(Gravity.CENTER);


        mLeftButton = findViewById(R.id.btn_yes);
        mLeftButton.setText(getString(R.string.btn_ok));

        mRightButton = findViewById(R.id.btn_no);
        mRightButton.setText(getString(R.string.btn_cancel));

        confirmMessageTv.setText(getObcString(R.string.settings_setup_do_swap_obc));

        final LinearLayout alertLayout = findViewById(R.id.alert_layout);
        alertLayout.setVisibility(View.GONE);

        mLeftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mPresenter stays null until setPresenter runs, so taps before then are ignored
                // rather than throwing.
                if (mPresenter != null)
                {
                    mPresenter.confirmObcSwap();
                }
            }
        });

        mRightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mPresenter != null)
                {
                    mPresenter.cancelObcSwap();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded; the presenter acts only on its own request code and ignores
        // the rest.
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public void finishDisplay(int resultCode)
    {
        setResult(resultCode);
        finish();
    }

    @Override
    public void finishObcClear(int resultCode)
    {
        // Views down to this one are closed first, then this screen finishes with the result, and
        // only then is the dashboard application started with this activity as its argument.
        AppViewHandler.getInstance().finishViewsUntilGivenView(getBaseViewModel());
        finishDisplay(resultCode);

        // return to the startup activities
        ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD).onStart(this);
    }

    @Override
    public void showObcSwapComplete(String message, int resultCode)
    {
        // ObcClearPresenter passes its RESULT_OBC_CLEAR as resultCode here and, in result(),
        // compares the returned requestCode with that same constant, so the two must stay equal.
        startConfirmActivityCanGoBack(true, getObcString(R.string.settings_setup_list_option_swap_obc), null, true,
            message, null, null, false, resultCode);
    }

    @Override
    public void enableButtons(boolean areEnabled)
    {
        // Both buttons are always switched together; the presenter disables them when a swap
        // starts and enables them again only in result().
        mLeftButton.setEnabled(areEnabled);
        mRightButton.setEnabled(areEnabled);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    public IObcClearContract.Presenter create()
    {
        return new ObcClearPresenter();
    }

    private String getObcString(int message)
    {
        String obcName;
        // Maps the device type to a display name and passes it as the format argument of the given
        // string resource. For example, an AMGC device yields the obc_name_amgc text inside the
        // message, and any type other than IVGB or AMGC falls back to the relay name.
        switch (mLinkedObc.getTelematicsDeviceType())
        {
            case IVGB:
                obcName = getString(R.string.obc_name_ivgb);
                break;
            case AMGC:
                obcName = getString(R.string.obc_name_amgc);
                break;
            default:
                obcName = getString(R.string.obc_name_relay);
                break;
        }

        return getString(message, obcName);
    }
}
