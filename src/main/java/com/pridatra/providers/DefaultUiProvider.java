/*
 * Android implementation of UiProvider: sends visual events to an activity chosen by frame name,
 * plays chimes through AudioNotifier and speaks event text with TextToSpeech. The constructor
 * starts the speech engine asynchronously, and playSpeech does nothing until onInit has reported
 * success. Speech takes transient audio focus just before speaking and the utterance listener
 * gives it back when the utterance ends, stops or fails. Chime and speech use the stream type from
 * the "audioStream" option, defaulting to STREAM_MUSIC.
 */
package com.pridatra.providers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.content.ContextCompat;

import com.pridatra.AbstractDriveManager;
import com.pridatra.AlertActivity;
import com.pridatra.DashboardActivity;
import com.pridatra.DriveManager;
import com.pridatra.NoParameterCallback;
import com.pridatra.RecallActivity;
import com.pridatra.internal.Log;
import com.pridatra.model.AudibleResource;
import com.pridatra.model.UiEvent;
import com.pridatra.model.VisualContentType;

import java.util.HashMap;
import java.util.Locale;

public class DefaultUiProvider extends UiProvider {

    private static final String TAG = "DefaultUiProvider";

    /**
     * Stays false until the engine reports success; playSpeech returns early while it is false.
     */
    private boolean ttsReady = false;

    private final Context mContext;

    private final AudioManager audioManager;

    /**
     * One engine for the provider's lifetime, shut down in finalize.
     */
    private final TextToSpeech tts;

    public DefaultUiProvider(Context context) {

        super();

        this.mContext = context;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        // Create the text to speech engine and save a reference to it
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                ttsReady = true;
                } else {
                    ttsReady = false;
                    Log.debug(TAG, "Failed to initialized text to speech engine");
                }
            }
        });

        // Each way an utterance can end goes through cleanup, so the focus requested before speak
        // is always given back.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) { }

            private void cleanup() {
                // Release the audio focus taken for speaking
                audioManager.abandonAudioFocus(null);
            }

            @Override
            public void onError(String s) {
                cleanup();
            }

            @Override
            public void onStop(String s, boolean b) {
                cleanup();
            }

            @Override
            public void onDone(String s) { cleanup(); }
        });

        // Check for this permission and warn if it is not there.
        if (!canDisplayOverOtherApps()) {
            Log.warn(TAG,"Application does not have 'Display Over Other Apps' permission");
        }
    }

    /**
     * From Android Q on the overlay setting is read directly; on older versions the
     * SYSTEM_ALERT_WINDOW permission state is checked. A false result only logs a warning.
     */
    private boolean canDisplayOverOtherApps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.canDrawOverlays(mContext);
        }
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Stops any speech and releases the engine when the provider is finalized.
     */
    @Override
    public void finalize() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * NEW_TASK lets the activity start from a non-activity context; SINGLE_TOP reuses an instance
     * already on top. The event travels as a Serializable extra, carried through UiEvent's
     * writeObject and readObject as JSON text.
     */
    private void sendIntent(UiEvent event) {
        Class<?> cls = getActivityClass(event);
        Intent intent = new Intent(mContext, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("uiEvent", event);
        mContext.startActivity(intent);
    }

    @Override
    protected void renderVisual(UiEvent event) { sendIntent(event); }

    @Override
    public void showScreen(final UiEvent event) {
        // Without visual content the action is reported as failed; otherwise show the visuals and play the audio.
        if (event.getVisualContent().type.equals(VisualContentType.NONE)) {
            notifyActionComplete(event, false);
        } else {
            // playAudio runs on its own thread, so audio does not wait for the activity to appear.
            renderVisual(event);
            playAudio(event);
        }
    }

    /**
     * Hide and notify go to the same activity as rendering, with the event's action unchanged.
     */
    @Override
    public void hideScreen(UiEvent event) { sendIntent(event); }

    @Override
    public void notifyScreen(UiEvent event) { sendIntent(event); }

    /**
     * "dashboard" and "recall" pick their own activities; any other frame name, including the
     * "alert" default from getFrameName, picks AlertActivity.
     */
    private Class<?> getActivityClass(UiEvent event) {
        Class<?> cls;
        switch (event.getFrameName()) {
            case FRAME_NAME_DASHBOARD:
                cls = DashboardActivity.class;
                break;
            case FRAME_NAME_RECALL:
                cls = RecallActivity.class;
                break;
            default:
                cls = AlertActivity.class;
                break;
        }
        return cls;
    }

    /**
     * Every branch must end by running doneCallback, since speech starts only from it:
     * AudioNotifier runs it after playback or on failure, and the default branch runs it at once.
     */
    @Override
    protected void playChime(final UiEvent event, final NoParameterCallback doneCallback) {
        AudibleResource ar = event.getAudibleResource();
        final int repeat = event.getAudibleRepeat();
        int soundId;
        String filePath;
        AudioNotifier audioNotifier;

        switch (ar.type) {
            case RESOURCE:
                audioNotifier = new AudioNotifier(doneCallback, getAudioStream());
                // getIdentifier returns 0 when no raw resource has that name.
                soundId = mContext.getResources().getIdentifier(
                        ar.data, "raw", mContext.getPackageName()); // Get resource
                audioNotifier.playRawFile(mContext, soundId, repeat);
                break;

            case FILE:
                filePath = ar.data;
                audioNotifier = new AudioNotifier(doneCallback, getAudioStream());
                audioNotifier.playExtFile(mContext, filePath, repeat);
                break;

            case B64DATA:                           // Support for embedded base 64 data in event
                audioNotifier = new AudioNotifier(doneCallback, getAudioStream());
                audioNotifier.playBase64Data(mContext, ar.data, repeat);
                break;

            default:
                // Execute callback asap
                doneCallback.callback();
                break;
        }
    }

    /**
     * With lang "de" and text present, the language is not standard, so the English text and "en"
     * are used; with lang "fr", French text and no French voice, it retries with the English text
     * and English voice; it stops if either English step fails.
     */
    @Override
    protected void playSpeech(UiEvent event) {
        if (DriveManager.getInstance() == null) {
            return;
        }
        if (!ttsReady){
            return;
        }
        // A null option fails isStandardLanguage, which sets lang to "en", so the equals call
        // below never sees null.
        String lang = DriveManager.getInstance().getOption("lang");
        String text = event.getSpeechText();                                                        // Find the events spoken text
        if (text == null || text.trim().length() <= 0 || !isStandardLanguage(lang)) {               // Not found fall back to English
            Log.warn("DefaultUiProvider.playSpeech", "Not able to find text for speaking in requested language, trying fallback language.");
            text = event.getSpeechText(true);
            lang = "en";
        }
        if (text == null || text.trim().length() <= 0) {
            Log.warn("DefaultUiProvider.playSpeech", "Not able to find text for speaking in requested or in fallback language.");
            return;
        }
        // Here lang is either a standard language with non-empty text or "en".
        if (!setTtsLanguage(tts, lang)) {                                                           // Try and set voice to match text (it might not match users preferred language)
            Log.warn("DefaultUiProvider.playSpeech","Not able to find voice for speaking in language matching text.");
            if (lang.equals("en")) {
                Log.warn("DefaultUiProvider.playSpeech", "Not able to find voice for speaking in fallback language.");
                return;
            }
            text = event.getSpeechText(true);
            if(text == null || text.trim().length() <= 0) {
                Log.warn("DefaultUiProvider.playSpeech", "Had to fall back to English voice, but matching English text not found.");
                return;
            }
            if (!setTtsLanguage(tts, "en")) {
                Log.warn("DefaultUiProvider.playSpeech", "Not able to find voice for speaking in fallback language.");
                return;
            }
        }
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(getAudioStream()));
        // The utterance id lets the progress listener receive the end of this utterance.
        parameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "pridatraDefaultTTS");
        audioManager.requestAudioFocus(null, getAudioStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        // QUEUE_FLUSH drops any speech still queued before this text.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, parameters);
    }

    /**
     * Only missing data and unsupported language count as failure; other results, such as language
     * or country available, count as success.
     */
    private boolean setTtsLanguage(TextToSpeech text2speech, String targetLanguage) {
        int rv = text2speech.setLanguage(new Locale(targetLanguage));
        return !((rv == TextToSpeech.LANG_MISSING_DATA) || (rv == TextToSpeech.LANG_NOT_SUPPORTED));
    }

    /**
     * Matches by prefix, ignoring case, so "en-US" and "FR" pass while "de" and null fail.
     */
    private boolean isStandardLanguage(String language) {

        return language != null && (language.toLowerCase().startsWith("en")
                || language.toLowerCase().startsWith("fr") || language.toLowerCase().startsWith("es"));
    }

    /**
     * An option of "abc" logs the parse failure and keeps STREAM_MUSIC; a missing or empty option
     * also keeps it.
     */
    final protected static int getAudioStream() {
        int stream = AudioManager.STREAM_MUSIC;  // Default
        try {
            if(AbstractDriveManager.getInstance() != null) {
                String streamStr = DriveManager.getInstance().getOption("audioStream");
                if (streamStr != null && !streamStr.isEmpty()) {
                    stream = Integer.parseInt(streamStr);
                }
            }
        }
        catch (NumberFormatException e) {
            Log.exception("DefaultUiProvider.getAudioStream", "Failure reading audio stream setting: " + e.getMessage());
        }
        return stream;
    }
}
