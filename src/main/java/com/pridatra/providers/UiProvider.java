/*
 * Base for UI providers: subclasses render visuals, control screens and play chime and speech,
 * while this class orders audio and reports results to the drive manager. playAudio plays the
 * chime on a new thread and starts speech from the chime's completion callback when spoken alerts
 * are on. notifyActionComplete sends a clone of the event back with a past-tense or failed action
 * and a success flag. processScreenData decodes base64 JSON and emits each entry of its
 * "emitEvents" array. Both static reporting helpers return without effect when no drive manager
 * instance exists.
 */
package com.pridatra.providers;

import com.pridatra.AbstractDriveManager;
import com.pridatra.NoParameterCallback;
import com.pridatra.internal.JDrive;
import com.pridatra.internal.Log;
import com.pridatra.model.EventBuilder;
import com.pridatra.model.UiEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drive manager delegates the work of actually displaying alerts and playing audio to the UIProvider.
 */
public abstract class UiProvider {
    private static final String TAG = "UiProvider";

    // Public constants
    final public static String AUDIBLE_TYPE_NONE = "NONE";
    final public static String AUDIBLE_TYPE_TONE = "TONE";
    final public static String AUDIBLE_TYPE_VOICE = "VOICE";

    /**
     * Compared with UiEvent.getFrameName, whose default equals FRAME_NAME_ALERT.
     */
    final public static String FRAME_NAME_ALERT = "alert";
    final public static String FRAME_NAME_RECALL = "recall";
    final public static String FRAME_NAME_DASHBOARD = "dashboard";

    final public static String SCREEN_NAME_RECALL = "recall";
    final public static String SCREEN_NAME_DASHBOARD = "dashboard";

    final public static String POPUP_TYPE_NONE = "NONE";
    final public static String POPUP_TYPE_TEXT = "TEXT";
    final public static String POPUP_TYPE_WEB = "WEB";

    protected abstract void renderVisual(UiEvent event);

    public abstract void showScreen(UiEvent event);

    public abstract void hideScreen(UiEvent event);

    public abstract void notifyScreen(UiEvent event);

    /**
     * Implementations must eventually call doneCallback, since playAudio starts speech only from
     * it.
     */
    protected abstract void playChime(UiEvent event, NoParameterCallback doneCallback);

    protected abstract void playSpeech(UiEvent event);
    
    /**
     * Only the exact string "true" enables speech; "TRUE", other values or a missing option
     * disable it.
     */
    protected static final boolean isSpokenAlertEnabled() {
        if(AbstractDriveManager.getInstance() != null) {
            return "true".equals(AbstractDriveManager.getInstance().getOption("spokenAlertsOn"));
        }
        return false;
    }

    protected void playAudio(final UiEvent event) {
        // Create a new thread and play the sound or speech
        Thread thrAudio = new Thread(new Runnable() {
            public void run() {

                final NoParameterCallback doneCb = new NoParameterCallback() {
                    @Override
                    public void callback() {
                        // The option is read when the chime finishes, not when audio starts.
                        if(isSpokenAlertEnabled()) {
                            playSpeech(event);
                        }
                    }
                };
                // The callback can run later from the chime's completion, after this thread's run
                // has returned.
                playChime(event, doneCb);
            }
        });
        thrAudio.start();
    }

    public static void notifyActionComplete(UiEvent event) { notifyActionComplete(event, true); }

    /**
     * For "show" with success false the action becomes "showFailed"; any action outside the four
     * listed, such as "custom", is sent unchanged.
     */
    public static void notifyActionComplete(UiEvent event, boolean success) {

        if (AbstractDriveManager.getInstance() == null) {
            return;
        }
        if (event == null) {
            Log.warn(TAG + ".notifyActionComplete(UiEvent, boolean)", "event received is null");
            return;
        }

        String action = event.getAction();
        // Map the requested action to its completed or failed counterpart
        switch (event.getAction()) {
            case "hide" :
                action = success ? "hidden" : "hideFailed";
                break;
            case "notify" :
                action = success ? "notified" : "notifyFailed";
                break;
            case "show" :
                action = success ? "shown" : "showFailed";
                break;
            case "update" :
                action = success ? "updated" : "updateFailed";
                break;
        }
        // Changes go to a copy, so the caller's event keeps its original action.
        UiEvent newEvent = event.clone();
        EventBuilder.setProperty(newEvent, "action", action);
        EventBuilder.setProperty(newEvent, "success", success);
        AbstractDriveManager.getInstance().emitEvent(newEvent.getJsonString());
    }

    /**
     * Expects base64 text of JSON such as {"emitEvents":[{...},{...}]}; an object without
     * "emitEvents" emits nothing. Bad base64 or JSON is logged and dropped.
     */
    public static void processScreenData(String rawData) {

        if (AbstractDriveManager.getInstance() == null) {
            return;
        }

        try {

            String decodedData = JDrive.instance().decodeBase64(rawData);

            JSONObject jsonObject = new JSONObject(decodedData);
            if (jsonObject.has("emitEvents")) {
                JSONArray eventList = jsonObject.getJSONArray("emitEvents");
                // Entries are emitted in array order; a non-object entry throws and stops the
                // rest, while those already emitted stay sent.
                for (int iCount = 0; iCount < eventList.length(); iCount++) {
                    JSONObject event = eventList.getJSONObject(iCount);
                    AbstractDriveManager.getInstance().emitEvent(event.toString());
                }
            }
        } catch (IllegalArgumentException | JSONException iea) {
            Log.exception(TAG, iea.getMessage());
        }
    }
}
