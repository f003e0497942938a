/*
 * Deserializes a polymorphic JSON object by reading the string in a configured type field, looking
 * up the subclass registered for that string and handing the same JSON back to Gson's context to
 * build that subclass. Subclasses must be registered before deserialization.
 */
package com.dorderix.utility.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ClassJsonAdapter<T> implements JsonDeserializer<T> {
    private String jsonTypeFieldName;
    private Map<String, Class<? extends T>> classTypeRegistry;

    public ClassJsonAdapter(String jsonTypeFieldname) {
        this.jsonTypeFieldName = jsonTypeFieldname;
        this.classTypeRegistry = new HashMap<>();
    }

    public void registerClassType(String classTypeFieldValue, Class<? extends T> clazz) {
        // A repeated type value replaces the class registered earlier for it.
        classTypeRegistry.put(classTypeFieldValue, clazz);
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Input that is not a JSON object, such as an array or primitive, makes getAsJsonObject
        // throw.
        JsonObject jsonObject = json.getAsJsonObject();
        // The type field must exist. An unregistered name is rejected as a parse error.
        JsonElement typeElement = jsonObject.get(jsonTypeFieldName);
        if (typeElement == null || typeElement.isJsonNull()) {
            throw new JsonSyntaxException("Missing type field: " + jsonTypeFieldName);
        }
        String typeName = typeElement.getAsString();
        Class<? extends T> clazz = classTypeRegistry.get(typeName);
        if (clazz == null) {
            throw new JsonSyntaxException("Unregistered type: " + typeName);
        }
        // The concrete registered class is passed instead of typeOfT, so Gson builds the subclass
        // with its own fields.
        return context.deserialize(json, clazz);
    }
}
