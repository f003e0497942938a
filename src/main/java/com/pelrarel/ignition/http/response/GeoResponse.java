/*
 * Carries a single location string as the response body. It is written and read only when the
 * status is STATUS_OK, so other statuses travel without a body.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;

public class GeoResponse extends HttpResponse
{
  private String mLocation;

  //--------------------------------------------------------------------------
  public String getLocation()
  {
    return mLocation;
  }
  //--------------------------------------------------------------------------
  public void setLocation(String location)
  {
    mLocation = location;
  }
  //--------------------------------------------------------------------------
  @Override
  protected byte[] bodyToBytes()
  {
    if (getResponseStatus() == STATUS_OK)
    {
      // Paired with readBodyContent, which reads the body only under the same STATUS_OK check.
      return ByteConvertor.stringToBytes(mLocation);
    }
    return null;
  }
  //----------------------------------------------------------------------------
  @Override
  protected String bodyToString()
  {
    // For a non-OK status this returns an empty string; with STATUS_OK an unset location prints as
    // "mLocation=null".
    StringBuilder sb = new StringBuilder();

    if (getResponseStatus() == STATUS_OK)
    {
      sb.append("mLocation=");
      sb.append(mLocation);
    }
    return sb.toString();
  }
  //----------------------------------------------------------------------------
  @Override
  protected void readBodyContent(ITransactionStream stream)
  {
    if (getResponseStatus() == STATUS_OK)
    {
      mLocation = stream.readString();
    }
  }
}
