/*
 * Gson target for the malfunction response: rsp maps to the status and Malfunctions to the element
 * list.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EldMalfunctionResponseData
{

  //---------------------------------------------------------------------------
  @SerializedName("rsp")
  private short  mStatus = 13;
  @SerializedName("Malfunctions")
  private List<EldMalfunction> mMalfunctions = new ArrayList<EldMalfunction>();
  //---------------------------------------------------------------------------
  public short getStatus()
  {
    return mStatus;
  }

  public List<EldMalfunction> getEldMalfunctionsList()
  {
    return mMalfunctions;
  }

}
