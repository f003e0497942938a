/*
 * Full-screen UVA review confirmation that Back cannot dismiss; its OK button calls a presenter
 * created through PresenterManager, with this activity acting as both factory and view. The
 * presenter closes the screen through finishDisplay. finishDisplay and onDestroy both report the
 * outcome to the IUvaReviewRouter resolved from the Container, and a flag makes sure the router is
 * told only once.
 */
package com.dorderix.hos.ui.uvareviewconfirm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.hos.contract.ui.IUvaReviewRouter;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.uvareviewconfirm.presenter.UvaReviewConfirmPresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;

/**
 * UVA review confirm information
 */
public class UvaReviewConfirmActivity extends BaseHOSTitleBarActivity implements IUvaReviewConfirmContract.View, IPresenterFactory<IUvaReviewConfirmContract.Presenter>
{
    private static final String LOG_TAG = UvaReviewConfirmActivity.class.getSimpleName();

	private IUvaReviewConfirmContract.Presenter mPresenter;
    /**
     * True only when finishDisplay received RESULT_OK; onDestroy reports this value, so a screen
     * that finishes any other way reports failure.
     */
    private boolean             mConfirmed;
    /**
     * Set on the first call to notifyRouterFinished, so the second call, from finishDisplay or
     * onDestroy, returns early.
     */
    private boolean             mRouterFinishedNotified;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.get().i(LOG_TAG, "onCreate(): UvaReviewConfirmActivity entered");
        setContentView (R.layout.uva_review_confirm);

        Button confirmBtn;

        initTitleBar(false, getString(R.string.uva_review_notify_title), null);

        setIsMenuVisible(false);
		setRequiresAuthentication(false);

		confirmBtn = (Button) findViewById(R.id.btn_ok);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// The presenter arrives through setPresenter; taps made before then are ignored.
				if ( null != mPresenter )
				{
					mPresenter.uvaReviewConfirmed();
				}
            }
        });

		// This activity is passed for all three arguments; it supplies create() as the factory and
		// receives setPresenter as the view.
		mPresenterManager = new PresenterManager<>(this, this, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Relies on setPresenter having already run; results are handed to the presenter,
		// including the reply to showObcDisconnected.
		mPresenter.result(requestCode, resultCode, data);
	}

    /**
     * The empty body swallows Back, so the screen closes only through finishDisplay or other code
     * calling finish.
     */
    @Override
    public void onBackPressed()
    {
        /*
         *  Do not allow to go back from the activity.
         */
    }
	/////////////////////////////////////////////////////////////////////////////
	// IUvaReviewConfirmContract.View interface
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public void setPresenter(IBasePresenter presenter)
	{
        mPresenter = Objects.uncheckedCast(presenter);
	}

	/////////////////////////////////////////////////////////////////////////////
	// IPresenterFactory<Presenter> interface
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public IUvaReviewConfirmContract.Presenter create()
	{
		return new UvaReviewConfirmPresenter();
	}

    @Override
    public void showObcDisconnected(final int requestCode) {
        // The request code is passed through so the presenter's result() can recognise the reply
        // from this dialog.
        startConfirmActivityCannotGoBack(false, getString(R.string.uva_review_title), 0, true, getString(R.string.uva_review_obc_disconnected_message), getString(R.string.btn_ok), null, requestCode);
    }

    @Override
    public void finishDisplay(final int resultCode)
    {
        // Any code other than RESULT_OK, such as RESULT_CANCELED, counts as not confirmed.
        mConfirmed = resultCode == RESULT_OK;
        // Reports before finish(), so the call from onDestroy returns early.
        notifyRouterFinished(mConfirmed);
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        /*
         * Report an unsuccessful presentation if the screen is finishing without having been
         * confirmed.
         */
        if (isFinishing())
        {
            // isFinishing is false when the activity is destroyed for a configuration change, so
            // recreation does not report an outcome.
            notifyRouterFinished(mConfirmed);
        }
        super.onDestroy();
    }

    private void notifyRouterFinished(final boolean wasSuccessful)
    {
        if (mRouterFinishedNotified)
        {
            return;
        }

        mRouterFinishedNotified = true;

        try
        {
            // The flag is already set, so if resolution throws or returns null the outcome is only
            // logged and never reported again.
            final IUvaReviewRouter router = Container.getInstance().resolve(IUvaReviewRouter.class);

            if (router != null)
            {
                router.notifyPresentationFinished(wasSuccessful);
            }
        }
        catch (Throwable t)
        {
            Logger.get().w(LOG_TAG, "notifyRouterFinished(): unable to notify router", t);
        }
    }
}
