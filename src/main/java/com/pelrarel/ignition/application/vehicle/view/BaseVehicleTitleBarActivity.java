package com.pelrarel.ignition.application.vehicle.view;

import android.os.Bundle;

import com.pelrarel.ignition.application.view.TitleBarActivity;

/**
 * Title bar activity base for vehicle screens.
 */
public class BaseVehicleTitleBarActivity extends TitleBarActivity
{
  /**
   * Adds nothing yet; kept as a common hook for vehicle screens.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }
}
