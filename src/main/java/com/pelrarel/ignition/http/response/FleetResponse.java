/*
 * Holds a list of VehicleGroup records for a fleet response and moves it between the object and
 * the binary stream. addVehicleGroups creates the list lazily, bodyToBytes writes it as a class
 * array, and readBodyContent reads it back only when the status is STATUS_OK. A null or empty list
 * makes both body writers return null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.common.inspect.VehicleGroup;

import java.util.ArrayList;
import java.util.List;

public class FleetResponse extends HttpResponse
{
  /**
   * Null until groups are added or a successful body is read; isFleetListEmpty treats null and
   * empty alike.
   */
  private List<VehicleGroup> mFleetList;

  //--------------------------------------------------------------------------
  public List<VehicleGroup> getVehicleGroups()
  {
    return mFleetList;
  }
  //--------------------------------------------------------------------------
  public void addVehicleGroups(VehicleGroup ... vehicleGroups)
  {
    // A null or empty argument leaves the list untouched, even when it is still null.
    if ((vehicleGroups != null) && (vehicleGroups.length > 0))
    {
      if (mFleetList == null)
      {
        mFleetList = new ArrayList<VehicleGroup>();
      }

      for (VehicleGroup vehicleGroup : vehicleGroups)
      {
        // Null elements are skipped, so passing (a, null, b) adds two groups.
        if (vehicleGroup != null)
        {
          mFleetList.add(vehicleGroup);
        }
      }
    }
  }
  //--------------------------------------------------------------------------
  @Override
  protected byte[] bodyToBytes()
  {
    if (isFleetListEmpty())
    {
      return null;
    }
    ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
    transactionStream.appendArray(mFleetList.toArray(), IgnitionSerializeType.Class);
    return transactionStream.toByteArray();
  }
  //----------------------------------------------------------------------------
  @Override
  protected String bodyToString()
  {
    if (isFleetListEmpty())
    {
      return null;
    }
    StringBuilder strBuffer = new StringBuilder();
    // Groups are joined with no separator: "North" with vehicles [A, B] then "South" with [C]
    // gives "North{[A, B]}South{[C]}".
    for (VehicleGroup vehicleGroup : mFleetList)
    {
      String organizationName = vehicleGroup.getOrganizationName();
      if(organizationName != null) {
        strBuffer.append(organizationName);
      }
      List<String> vehicleInfoList = vehicleGroup.getVehicleInfoList();
      if(vehicleInfoList != null)
      {
        strBuffer.append('{');
        strBuffer.append(vehicleInfoList.toString());
        strBuffer.append('}');
      }
    }
    return strBuffer.toString();
  }
  //----------------------------------------------------------------------------
  @Override
  protected void readBodyContent(ITransactionStream stream)
  {
    // On any other status the stream is not read and the current list is kept.
    if (getResponseStatus() == STATUS_OK)
    {
      mFleetList = stream.readList(IgnitionSerializeType.Class, VehicleGroup.class);
    }
  }
  //--------------------------------------------------------------------------
  private boolean isFleetListEmpty()
  {
    return mFleetList == null || mFleetList.size() == 0;
  }
}
