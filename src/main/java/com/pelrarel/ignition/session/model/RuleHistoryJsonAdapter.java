/*
 * Converts RuleHistory objects to and from JSON objects with "Zone" and "RuleId" string
 * properties. extractJsonArrayFromRawRuleHistory normalises a raw stored string into a JSON array
 * string, either by taking its "rules" array or by passing through text that already looks like an
 * array. Any other input falls back to "[]".
 */
package com.pelrarel.ignition.session.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.common.module.model.RuleHistory;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleHistoryJsonAdapter implements JsonDeserializer<RuleHistory>, JsonSerializer<RuleHistory>
{
    private final static String LOG_TAG = RuleHistoryJsonAdapter.class.getSimpleName();
    private final String KEYWORD_ZONE = "Zone";
    private final String KEYWORD_RULE_ID = "RuleId";

    @Override
    public RuleHistory deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // getAsJsonObject throws IllegalStateException if the element is not a JSON object.
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement zoneElem = jsonObject.get(KEYWORD_ZONE);
        // A missing key or a JSON null both give "-1", so {"RuleId":"7"} yields zone "-1" and rule
        // id "7".
        String zone =  zoneElem != null && !zoneElem.isJsonNull() ? zoneElem.getAsString() : "-1";

        JsonElement ruleIdElem = jsonObject.get(KEYWORD_RULE_ID);
        String ruleId = ruleIdElem != null && !ruleIdElem.isJsonNull() ? ruleIdElem.getAsString() : "-1";

        return new RuleHistory(zone, ruleId);
    }

    @Override
    public JsonElement serialize(RuleHistory src, Type typeOfSrc, JsonSerializationContext context)
    {
        JsonObject jsonObject = new JsonObject();
        // Gson stores a null value as JsonNull, which deserialize reads back as "-1".
        jsonObject.addProperty(KEYWORD_ZONE, src.getOperatingZone());
        jsonObject.addProperty(KEYWORD_RULE_ID, src.getRuleId());
        return jsonObject;
    }

    public static String extractJsonArrayFromRawRuleHistory(String rawRuleHistoryJson)
    {
        String ruleHistoryJsonString  = "[]";

        // Substring test: any occurrence of "rules", even inside a value, selects the object path.
        // A top-level array containing that text then fails to parse as an object, and the result
        // is "[]".
        if (rawRuleHistoryJson.contains("rules"))
        {
            try
            {
                JSONObject jObject = new JSONObject(rawRuleHistoryJson);
                // For example, {"rules":[{"Zone":"1"}]} becomes [{"Zone":"1"}].
                ruleHistoryJsonString = jObject.getJSONArray("rules").toString();
            }
            catch (JSONException e)
            {
                Logger.get().i(LOG_TAG, "extractJsonArrayFromRawRuleHistory(): JSONException, can't parse JsonString");
            }
        }
        else
        {
            // The length check guards charAt on an empty string. The array case only checks the
            // brackets at each end, so its contents are returned without being parsed.
            if (rawRuleHistoryJson.length() > 0 && rawRuleHistoryJson.charAt(0) == '['
                    && rawRuleHistoryJson.charAt(rawRuleHistoryJson.length()-1)==']')
            {
                ruleHistoryJsonString = rawRuleHistoryJson;
            }
        }
        return ruleHistoryJsonString;
    }
}
