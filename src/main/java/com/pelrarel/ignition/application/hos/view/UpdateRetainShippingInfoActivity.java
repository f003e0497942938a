/*
 * Acts as the passive view for UpdateRetainShippingInfoPresenter: it shows a wait screen, and the
 * presenter drives it through the contract calls to change the wait text, ask a yes/no
 * confirmation, open ShippingInfoActivity or finish. onCreate builds a PresenterManager with this
 * activity as the factory, so the presenter comes from create and reaches the activity through
 * setPresenter. Answers to the confirmation come back through onActivityResult and are handed to
 * the presenter unchanged.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.hos.view.presenter.UpdateRetainShippingInfoPresenter;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

/**
 * Wait screen that retrieves the retained shipping info and lets the user
 * confirm it.
 */

public class UpdateRetainShippingInfoActivity extends TitleBarActivity implements IUpdateRetainShippingInfoContract.View, IPresenterFactory<IUpdateRetainShippingInfoContract.Presenter>
{

    private CommonWaitView mCommonWaitView;
    private IUpdateRetainShippingInfoContract.Presenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_wait);
        initTitleBar(false, getString(R.string.wait_title), null);

        mCommonWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);

        // This activity serves as the owner, the view and the presenter factory; onActivityResult
        // relies on mPresenter having been set through setPresenter by then.
        mPresenterManager = new PresenterManager<>(this, this, this);
    }


    // ---------------------------------------------------------------------------------------------------------------
    // View implementation
    // ---------------------------------------------------------------------------------------------------------------
    @Override
    public void showWaitText(String waitText)
    {
        mCommonWaitView.updateView(waitText);
    }

    @Override
    public void finishDisplay()
    {
        finish();
    }

    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        // Unchecked cast to the contract presenter type; a presenter of another type would only
        // fail later, when one of its methods is used.
        mPresenter = Objects.uncheckedCast(presenter);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // IPresenterFactory override
    // ---------------------------------------------------------------------------------------------------------------
    @Override
    public IUpdateRetainShippingInfoContract.Presenter create()
    {
        // Each created presenter is given this activity as its view.
        return new UpdateRetainShippingInfoPresenter(this);
    }


    // ---------------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code, result code and data go to the presenter as they are, so it can match the
        // answer to the confirmation it asked for.
        mPresenter.result(requestCode, resultCode, data);
    }


    @Override
    public void confirmRetainedShippingInfo(String title, String content, int requestCode)
    {
        // Yes/No confirmation that cannot be left with back; the presenter chooses requestCode so
        // it can recognise the answer when it is forwarded from onActivityResult.
        startConfirmActivityAlignLeft(false, title, false, content,
                                      getString(R.string.btn_yes), getString(R.string.btn_no), true, requestCode);
    }


    @Override
    public void showShippingScreen()
    {
        Intent intent = new Intent(this, ShippingInfoActivity.class);
        // Starts ShippingInfoActivity with no extras, so there allow-exit keeps its default of
        // true and from-login is false.
        startActivity(intent);
    }
}
