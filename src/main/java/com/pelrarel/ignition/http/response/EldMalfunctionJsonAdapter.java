/*
 * Turns one JSON object into an EldMalfunction for Gson. It copies RecTime, EvtCode and MalfCode
 * only when each key is present and not JSON null, so absent fields keep whatever defaults
 * EldMalfunction gives them.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Type;

public class EldMalfunctionJsonAdapter implements JsonDeserializer<EldMalfunction>
{

  //--------------------------------------------------------------------------
  @Override
  public EldMalfunction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
  {
    JsonObject jsonObject = json.getAsJsonObject();

    EldMalfunction eldMalfunction =  new EldMalfunction();
    JsonElement recTime = jsonObject.get("RecTime");
    if(recTime != null && !recTime.isJsonNull()){
      // Swapping 'T' for a space turns an ISO-style date-time text into space-separated form
      // before DTDateTime parses it.
      eldMalfunction.setRecordTime(new DTDateTime(recTime.getAsString().replace('T', ' ')));
    }
    JsonElement eventCode = jsonObject.get("EvtCode");
    if(eventCode != null && !eventCode.isJsonNull()){
      eldMalfunction.setEventCode(eventCode.getAsInt());
    }
    JsonElement malfunCode = jsonObject.get("MalfCode");
    if(malfunCode != null && !malfunCode.isJsonNull()){
      // getAsByte narrows a JSON number, so a value outside -128..127 wraps: for example, 300
      // becomes 44.
      eldMalfunction.setMalFunctionCode(malfunCode.getAsByte());
    }
    return eldMalfunction;
  }
}
