package com.pelrarel.ignition.application.vehicle.view;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * MVP contract for the check stop activity.
 */
public interface ICheckStopObcContract
{

  /**
   * This interface is implemented by the View class {@link CheckStopObcActivity}
   */
  interface View extends IBaseContract.View
  {

  }

}
