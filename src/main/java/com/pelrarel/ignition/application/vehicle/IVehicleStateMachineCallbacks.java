package com.pelrarel.ignition.application.vehicle;

/**
 * Interface to get callback from the states
 *
 */
public interface IVehicleStateMachineCallbacks
{
  /**
   * Handle the vehicle association with a failed obc config event.
   */
  void handleVehicleAssociationWithFailedObcConfig();
}
