/*
 * Decodes a binary response frame whose body is a JSON document of ELD malfunctions. fromBytes
 * skips a short header, reads the JSON string and hands it to deserializeData. deserializeData
 * builds a Gson with EldMalfunctionJsonAdapter registered for each list element. The parsed data
 * is kept for getEldMalfunctionResponseData. The response status comes from its rsp field, or is
 * set to STATUS_PARSE_EXCEPTION when parsing yields nothing.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.stream.contract.ITransactionStream;

public class EldMalfunctionResponse extends HttpResponse
{
  private static final String LOG_TAG = EldMalfunctionResponse.class.getSimpleName();

  //--------------------------------------------------------------------------
  private EldMalfunctionResponseData mEldMalfunctionResponseData;

  //--------------------------------------------------------------------------
  @Override
  protected byte[] bodyToBytes()
  {
    return null;
  }

  //----------------------------------------------------------------------------
  @Override
  protected String bodyToString()
  {
    return "";
  }

  //----------------------------------------------------------------------------
  @Override
  protected void readBodyContent(ITransactionStream stream)
  {

  }

  //--------------------------------------------------------------------------
  @Override
  public void fromBytes(byte[] aBuffer)
  {
    try
    {
      ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class,
          true);

      transactionStream.appendBytes(aBuffer);

      // The short is consumed only to move past the header; its value is not checked.
      transactionStream.readShort(); // For reading header

      String jsonResponse = transactionStream.readString();

      Logger.get().d(LOG_TAG, "fromBytes(): json response: " + jsonResponse);

      mEldMalfunctionResponseData = deserializeData(jsonResponse);
      if(mEldMalfunctionResponseData == null)
      {
        // Reached for malformed JSON, failed reads and empty input, for which Gson returns null.
        setResponseStatus(STATUS_PARSE_EXCEPTION);
      }
      else
      {
        setResponseStatus(mEldMalfunctionResponseData.getStatus());
      }
    }
    catch (OutOfMemoryError e)
    {
      Logger.get().e(LOG_TAG, "fromBytes(): OutOfMemoryError: " + e.getMessage(), e);
    }
  }

  //--------------------------------------------------------------------------
  public EldMalfunctionResponseData deserializeData(String strJson)
  {
    try
    {

      GsonBuilder build = new GsonBuilder();
      // Lets Gson build each Malfunctions element through the adapter instead of by reflection.
      build.registerTypeAdapter(EldMalfunction.class, new EldMalfunctionJsonAdapter());

      Gson gson = build.create();
      EldMalfunctionResponseData eldMalfunctionResponseData = gson.fromJson(strJson,
          EldMalfunctionResponseData.class);

      return eldMalfunctionResponseData;
    }
    catch (JsonSyntaxException jsEx)
    {
      Logger.get().e(LOG_TAG, "Json syntax error.", jsEx);
    }
    catch (JsonIOException jsIOEx)
    {
      Logger.get().e(LOG_TAG, "Json read failed.", jsIOEx);
    }
    return null;
  }

  //--------------------------------------------------------------------------
  public EldMalfunctionResponseData getEldMalfunctionResponseData()
  {
    return mEldMalfunctionResponseData;
  }
}
