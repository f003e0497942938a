/*
 * Tracks the latest vehicle connection status. When an incoming connected event carries a
 * different status code, it stores that status and publishes a status-changed event on the
 * EventBus with the new code and its begin time. Only the code is compared, so an event with the
 * same code but a new time is ignored. The setter replaces the status without publishing anything.
 */
package com.pelrarel.ignition.application.vehicle;

import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.VehicleConnectedEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleConnectionStatusChangedEventData;

/**
 * Stores vehicle connection information
 *
 */

public class VehicleConnection
{
  private VehicleConnectionStatus currentVehicleConnectionStatus;

  public VehicleConnection()
  {
    // Starting as Unknown means the first event carrying Success or Failure counts as a change and
    // is published.
    currentVehicleConnectionStatus = new VehicleConnectionStatus();
  }

  public void vehicleConnectionHandler(EventData eventData)
  {
    VehicleConnectedEventData obc =  (VehicleConnectedEventData)eventData;

    if (obc == null)
    {
      return;
    }

    if (currentVehicleConnectionStatus.getStatus() != obc.getVehicleConnectionStatus().getStatus())
    {
      // The field is replaced before publishing because onVehicleConnectionStatusChanged reads the
      // code and time from it.
      currentVehicleConnectionStatus = obc.getVehicleConnectionStatus();
      onVehicleConnectionStatusChanged();
    }
  }

  private void onVehicleConnectionStatusChanged()
  {
    VehicleConnectionStatusChangedEventData obc = new VehicleConnectionStatusChangedEventData();
    obc.setConnectionStatusCode(currentVehicleConnectionStatus.getStatus());
    obc.setConnectionChangedTime(currentVehicleConnectionStatus.getBeginTime());

    EventBus.publish(BusEvent.VehicleConnectionStatusChanged, obc);
  }

  public VehicleConnectionStatus getCurrentVehicleConnectionStatus()
  {
    return currentVehicleConnectionStatus;
  }

  public void setCurrentVehicleConnectionStatus(VehicleConnectionStatus status)
  {
    currentVehicleConnectionStatus = status;
  }
}
