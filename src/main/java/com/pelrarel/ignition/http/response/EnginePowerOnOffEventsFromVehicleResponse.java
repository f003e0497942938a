/*
 * Decodes a binary response frame carrying JSON engine power-on/off events. fromBytes skips a
 * short header, reads the JSON text and passes it to deserializeData. deserializeData parses it
 * with a Gson that the driver-log reader has configured so Events entries typed as IDriverLogEntry
 * can be built, plus a CoDriverModel adapter. The parsed object is held for the getter and its rsp
 * value becomes the response status. A null parse sets STATUS_PARSE_EXCEPTION instead.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.gson.IDriverLogReaderV2;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.application.login.model.CoDriverModel;
import com.pelrarel.ignition.application.login.model.gson.CoDriverModelJsonAdapter;

public class EnginePowerOnOffEventsFromVehicleResponse extends HttpResponse
{
  private static final String LOG_TAG = EnginePowerOnOffEventsFromVehicleResponse.class.getSimpleName();

  //--------------------------------------------------------------------------
  private EnginePowerOnOffEventsFromVehicleResponseData mEnginePowerOnOffEventsFromVehicleResponseData;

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
    stream.readClass(this);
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

      // The header short is read and discarded so the next read lands on the JSON string.
      transactionStream.readShort(); // For reading header

      String jsonResponse = transactionStream.readString();

      Logger.get().d(LOG_TAG, "fromBytes(): json response: " + jsonResponse);
      mEnginePowerOnOffEventsFromVehicleResponseData = deserializeData(jsonResponse);

      // deserializeData returns null on syntax or read errors, and also when Gson yields null, for
      // example for empty input.
      if(mEnginePowerOnOffEventsFromVehicleResponseData == null)
      {
        setResponseStatus(STATUS_PARSE_EXCEPTION);
      }
      else
      {
        setResponseStatus(mEnginePowerOnOffEventsFromVehicleResponseData.getStatus());
      }
    }
    catch (OutOfMemoryError e)
    {
      Logger.get().e(LOG_TAG, "fromBytes(): OutOfMemoryError: " + e.getMessage(), e);
    }
  }
  //--------------------------------------------------------------------------
  EnginePowerOnOffEventsFromVehicleResponseData deserializeData(String strJson)
  {
    try
    {
      GsonBuilder build = new GsonBuilder();
      // IDriverLogEntry is an interface, so Gson needs the adapters this reader adds to the
      // builder. They must be added before create(), because the built Gson ignores later builder
      // changes.
      IDriverLogReaderV2 driverLogReaderV2 = Container.getInstance().resolve(IDriverLogReaderV2.class);
      driverLogReaderV2.addDriverLogEntryReaderAdapters(build, "-998");
      // Any CoDriverModel value found in the JSON is read through CoDriverModelJsonAdapter instead
      // of by reflection.
      build.registerTypeAdapter(CoDriverModel.class, new CoDriverModelJsonAdapter());

      Gson gson = build.create();
      EnginePowerOnOffEventsFromVehicleResponseData data =
          gson.fromJson(strJson, EnginePowerOnOffEventsFromVehicleResponseData.class);
      if (data != null)
      {
        return data;
      }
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
  public EnginePowerOnOffEventsFromVehicleResponseData getEnginePowerOnOffEventsFromVehicleResponseData()
  {
    return mEnginePowerOnOffEventsFromVehicleResponseData;
  }
}
