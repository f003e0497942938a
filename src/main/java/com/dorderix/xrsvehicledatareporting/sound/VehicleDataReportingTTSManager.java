/*
 * Wraps Android TextToSpeech for spoken alerts. The constructor starts the engine, and the engine
 * reports back through onInit, which sets the availability flag. isAvailable combines that flag
 * with a null check, since shutDown releases and clears the engine. speak queues text on the
 * current engine.
 */
package com.dorderix.xrsvehicledatareporting.sound;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.dorderix.container.Logger;

import java.util.Locale;

public class VehicleDataReportingTTSManager implements TextToSpeech.OnInitListener {
    private static final String LOG_TAG = VehicleDataReportingTTSManager.class.getSimpleName();
    private boolean mIsAvailable = false;
    private final Locale mLocale;
    private TextToSpeech mTextToSpeech;

    /**
     * Passes this object as the init listener, so the engine's result arrives in onInit.
     */
    public TextToSpeech createTTS(Context context) {
        return new TextToSpeech(context, this);
    }

    public VehicleDataReportingTTSManager(Context context) {
        Logger.get().z(LOG_TAG, "Creating TTS instance...");
        this.mTextToSpeech = createTTS(context);
        this.mLocale = context.getResources().getConfiguration().locale;
    }

    public void onInit(int status) {
        // 0 is TextToSpeech.SUCCESS. The engine is marked available even if setting the language
        // throws; it then keeps its default language.
        if (status == 0) {
            try {
                this.mTextToSpeech.setLanguage(this.mLocale);
            } catch (Exception e) {
                Logger.get().w(LOG_TAG, "onInit(): Error setting TTS language", e);
            }
            this.mIsAvailable = true;
            return;
        }
        this.mIsAvailable = false;
        StringBuilder message = new StringBuilder().append("onInit(): Could not start TextToSpeech. Status is: ");
        Logger.get().w(LOG_TAG, message.append(status).toString());
    }
    
    public boolean isAvailable() {
        if (!this.mIsAvailable || this.mTextToSpeech == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Precondition: the engine still exists. A second call would dereference null.
     */
    public void shutDown() {
        this.mTextToSpeech.stop();
        this.mTextToSpeech.shutdown();
        this.mTextToSpeech = null;
    }
    
    public void speak(String alert) {
        TextToSpeech textToSpeech = this.mTextToSpeech;
        // Queue mode 0 is QUEUE_FLUSH, so a new alert cuts off any speech in progress. The
        // utterance id is this manager's hash code, so every alert shares one id. Precondition:
        // shutDown has not run, as the engine is read without a null check; isAvailable reports
        // that state.
        textToSpeech.speak(alert, 0, null, new StringBuilder().append("").append(hashCode()).toString());
    }
}
