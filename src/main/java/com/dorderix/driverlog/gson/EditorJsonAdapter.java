/*
 * Converts an Editor to and from a JSON object with the keys Last, First, ID, SID and AccType, and
 * EditorGson registers it for IUser. The account type travels as one character. Serialize writes
 * 'S' for NON_DRIVER and 'D' for anything else, and deserialize reads 'S' as NON_DRIVER and any
 * other character as DRIVER.
 */
package com.dorderix.driverlog.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.driverlog.assist.Editor;
import com.dorderix.xrselddatafile.contract.IUser;

import java.lang.reflect.Type;

public class EditorJsonAdapter implements JsonDeserializer<Editor>, JsonSerializer<Editor>
{

    @Override
    public Editor deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
    {
        final JsonObject object = json.getAsJsonObject();
        final Editor editor = new Editor();

        JsonElement element;

        // A key that is absent or JSON null leaves the Editor's default value in place.
        if((element = object.get("Last")) != null && !element.isJsonNull())
        {
            editor.setLastName(element.getAsString());
        }

        if((element = object.get("First")) != null && !element.isJsonNull())
        {
            editor.setFirstName(element.getAsString());
        }

        if((element = object.get("ID")) != null && !element.isJsonNull())
        {
            editor.setUsername(element.getAsString());
        }

        if((element = object.get("SID")) != null && !element.isJsonNull())
        {
             editor.setUserSid(element.getAsLong());
        }

        if((element = object.get("AccType")) != null && !element.isJsonNull())
        {
            // getAsCharacter takes only the first character, so "Sx" also reads as NON_DRIVER and
            // "X" reads as DRIVER, while an empty string throws.
            if(element.getAsCharacter() == 'S')
            {
                editor.setAccountType(IUser.AccountType.NON_DRIVER);
            }
            else
            {
                editor.setAccountType(IUser.AccountType.DRIVER);
            }
        }


        return editor;
    }

    @Override
    public JsonElement serialize(final Editor src, final Type typeOfSrc, final JsonSerializationContext context)
    {
        final JsonObject object = new JsonObject();

        object.addProperty("Last", src.getLastName());
        object.addProperty("First", src.getFirstName());
        object.addProperty("ID", src.getUsername());
        object.addProperty("SID", src.getUserSid());

        // A null account type also takes the else branch and is written as 'D', so it reads back
        // as DRIVER.
        if(src.getAccountType() == IUser.AccountType.NON_DRIVER)
        {
            object.addProperty("AccType", 'S');
        }
        else
        {
            object.addProperty("AccType", 'D');
        }


        return object;
    }
}
