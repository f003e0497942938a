package com.pridatra.model;

import com.pridatra.internal.JDrive;
import com.pridatra.internal.Log;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UiEvent implements Serializable {

    private static final String TAG = "UiEvent";    // Logging identifier

    /**
     * Transient because JSONObject is not Serializable; writeObject/readObject carry it as its
     * JSON text instead.
     */
    private transient JSONObject eventBody;         // Internal representation of this event

    private final String resourceDirectory;         // Where to find any resources

    private static final String fileTag = "@file/";
    private static final String resourceTag = "@res/";
    private static final String dataTag = "@data/";

    // Make this object serializable
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();                                                                   // Basics
        // Must be written after defaultWriteObject and read back in the same order in readObject.
        out.writeObject(eventBody.toString());                                                      // JSONObject
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // On bad JSON the event body stays null after deserialization, so later getters would fail
        // on it.
        try { eventBody = new JSONObject((String) in.readObject()); }                               // JSONObject
        catch (JSONException e) { Log.warn(TAG + ".readObject(ObjectInputStream)", "Failed to deserialize UiEvent object."); }
    }

    // Constructors
    public UiEvent(String eventJson) { this(eventJson, ""); }
    public UiEvent(String eventJson, String resourceDir) {
        resourceDirectory = resourceDir;
        JSONObject newEvent;
        // Unparseable text yields an empty event rather than an exception, so every getter then
        // returns its default.
        try { newEvent = new JSONObject(eventJson); }
        catch (JSONException e) {
            Log.warn(TAG + ".UiEvent(String)", "Failed to parse text provided for new UiEvent object.");
            newEvent = new JSONObject();
        }
        eventBody = newEvent;
    }
    public UiEvent(JSONObject eventJSON) { this(eventJSON, ""); }
    public UiEvent(JSONObject eventJSON, String resourceDir) {
        resourceDirectory = resourceDir;
        JSONObject newEvent;
        // Round-trips through text so the event holds its own copy, and later changes to the
        // caller's object do not show here.
        try { newEvent = new JSONObject(eventJSON.toString()); }
        catch (JSONException e) {
            Log.warn(TAG + ".UiEvent(JSONObject)", "Failed to parse text of object provided for new UiEvent object.");
            newEvent = new JSONObject();
        }
        eventBody = newEvent;
    }

    /**
     * Derived values
     */

    // getPropertyString - Gets a desired property from the specified parent container
    private String getPropertyString(String parentPath, String key, String defaultValue) {
        // A missing path or key both give defaultValue, since getPropertyParent returns an empty
        // object for a bad path.
        return getPropertyParent(parentPath).optString(key, defaultValue);
    }

    // setProperty - Sets a desired property in the specified parent container
    protected void setProperty(String parentPath, String key, Object o) {
        // putOpt with a null value sets nothing. A missing parent path writes into a throwaway
        // empty object, so the change is lost.
        try { getPropertyParent(parentPath).putOpt(key, o); }
        catch (JSONException e) { Log.warn(TAG + ".setPropertyString", "Failed to set " + key + " to " + o.toString()); }
    }

    // getPropertyInt - Gets a desired integer property from the specified parent container
    private int getPropertyInt(String parentPath, String key, int defaultValue) {
        return getPropertyParent(parentPath).optInt(key, defaultValue);
    }

    // getPropertyParent - Gets the parent JSONObject from the nested path specified
    private JSONObject getPropertyParent(String path) {
        JSONObject parent = eventBody;
        try {
            // An empty path means the top level. Otherwise the path is dot-separated, e.g.
            // "warn.layouts.html" walks warn, then layouts, then html.
            if (!path.isEmpty()) {
                String[] jsonPath = path.split("\\.");
                for (int i = 0; i < jsonPath.length; i++) {
                    parent = parent.getJSONObject(jsonPath[i]);
                }
            }
        }
        catch (JSONException e) { parent = new JSONObject(); }      // Return an empty object if the provided path is not valid
        return parent;
    }

    // getJsonString - Get property
    public String getJsonString() { return eventBody.toString(); }
    public JSONObject getJSONObject() {                             // Return a *copy* of the internal representation
        try { return new JSONObject(getJsonString()); }
        catch (JSONException e) {
            Log.warn(TAG + ".getJSONObject", "Failed to clone JSONObject to return");
            return new JSONObject();
        }
    }

    @Override
    public UiEvent clone() { return new UiEvent(this.getJSONObject(), resourceDirectory); }

    /**
     * Specific values
     */

    // getAction - Gets action from this event
    public String getAction() {
        return getPropertyString("", "action", "");
    }

    // getVisualContent - Gets VisualContent object derived from this event
    public VisualContent getVisualContent() {
        VisualContent vc = new VisualContent();
        // The event's "name" selects the top-level object that holds its layouts, tts and chime
        // sections.
        String name = getPropertyString("", "name", "");
        // HTML content takes precedence over a URL. If neither is present, the type stays at
        // VisualContent's default.
        String html = getPropertyString(name + ".layouts.html", "content", "");     // Check for HTML content
        if (!html.isEmpty()) {
            vc.type = VisualContentType.HTML;
            vc.data = html;
        }
        else {
            String url = getPropertyString(name + ".layouts", "url", "");           // Check for a web server URL
            if (!url.isEmpty()){
                vc.type = VisualContentType.URL;
                vc.data = url;
            }
        }
        return vc;
    }

    // getSpeechText - Gets speech text from this event
    public String getSpeechText(boolean english) {
        String name = getPropertyString("", "name", "");
        String key = english ? "en-text" : "text";
        // English text sits under "en-text"; the other text sits under "text".
        return getPropertyString(name + ".tts", key, "");
    }
    public String getSpeechText() { return getSpeechText(false); }

    // getAudibleResource - Gets the chime/voice (if any) from this event
    public AudibleResource getAudibleResource() {
        AudibleResource ar = new AudibleResource();                                                 // Default to an empty resource
        // The configured audible option is also used as the key inside the chime section, so each
        // option can name its own sound.
        String audible = JDrive.instance().getStringOption("audible");                              // Default audible is in config file
        if (audible == null || audible.isEmpty() || audible.equals("NONE")) {
            return ar;                                                                              // No audible in effect
        }
        // If there is any specific audible resource in the document, it will override global
        String name = getPropertyString("", "name", "");
        String chime = getPropertyString(name + ".chime", audible, "");
        // The value can list alternatives separated by ':', e.g. "@file/a.mp3:@data/xyz". The
        // first usable one wins.
        String[] types = chime.split(":");
        for (String type: types) {
            if (type.startsWith(fileTag)) {
                type = type.substring(fileTag.length());
                File file = new File(resourceDirectory, type);
                // A file that is missing on disk falls through to the next alternative instead of
                // failing.
                if (file.exists()) {                                                                // If file exists
                    ar.data = file.getAbsolutePath();
                    ar.type = AudibleResourceType.FILE;
                    return ar;
                }
            }
            else if (type.startsWith(resourceTag)) {
                // "@res/" entries are only logged and never chosen.
                type = type.substring(resourceTag.length());                                        // Cannot find resource files at runtime
                Log.warn(TAG + ".getAudibleResource", "Attempt to fetch audio resource " + type);
            }
            else if (type.startsWith(dataTag)) {
                type = type.substring(dataTag.length());
                // An empty "@data/" payload is skipped.
                if (!type.isEmpty()) {
                    ar.data = type;
                    ar.type = AudibleResourceType.B64DATA;
                    return ar;
                }
            }
        }
        return ar;
    }

    // getAudibleRepeat - Gets the desired repeat count for the type of alert if any
    public int getAudibleRepeat() {
        String name = getPropertyString("", "name", "");
        // A missing repeat count means play once.
        return getPropertyInt(name + ".chime", "repeat", 1);
    }

    // getMinDisplaySeconds - Gets the minimum number of seconds alert should be displayed
    public int getMinDisplaySeconds() {
        return getPropertyInt("", "minDuration", 0);
    }

    // getMaxDisplaySeconds - Gets the maximum number of seconds alert can be displayed
    public int getMaxDisplaySeconds() {
        return getPropertyInt("", "maxDuration", 0);
    }

    // getAlertPriority - Gets the alert priority, defaults to 100
    public int getAlertPriority() { return getPropertyInt("", "priority", 100); }

    // getScreenName - Gets the name of the screen specified by this event (if any)
    public String getScreenName() { return getPropertyString("", "scrn", ""); }

    // getFrameName - Gets the frame defined by this event (or alert if not specified)
    public String getFrameName() { return getPropertyString("", "frameName", "alert"); }
}
