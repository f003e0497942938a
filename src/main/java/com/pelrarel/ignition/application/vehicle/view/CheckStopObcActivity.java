/*
 * Shows a full-screen wait view with no title bar while CheckStopObcViewModel runs its check. It
 * sets the waiting message, hides the cancel button, and starts the view model only when the
 * activity is created fresh.
 */
package com.pelrarel.ignition.application.vehicle.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.ViewModelProvider;

import com.pelrarel.ignition.application.vehicle.view.viewmodel.CheckStopObcViewModel;
import com.pelrarel.ignition.application.view.WaitScreenActivity;
import com.pelrarel.xrsmainlibs.R;

/**
 * Process activity which checks the status of Vehicle.
 *
 */
public class CheckStopObcActivity extends WaitScreenActivity implements ICheckStopObcContract.View
{
  public CheckStopObcActivity()
  {
    // The base class must not create its default view model, because onCreate binds a
    // CheckStopObcViewModel instead.
    mUseDefaultViewModel = false;
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    // Window features must be requested before content is added, so this call comes before the
    // base onCreate.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    CheckStopObcViewModel viewModel = new ViewModelProvider(this).get(CheckStopObcViewModel.class);
    initViewModel(viewModel, this);

    mWaitView.updateView(getString(R.string.dvir_force_stop_relay_waiting));
    mCancelButton.setVisibility(View.GONE);

    // On recreation ViewModelProvider returns the retained view model, so starting it again would
    // repeat the check.
    if (savedInstanceState == null)
    {
      viewModel.start();
    }
  }
}
