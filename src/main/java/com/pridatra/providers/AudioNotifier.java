/*
 * Plays one audio clip from a packaged raw resource, a file path or base64 MP3 data on a chosen
 * audio stream, optionally repeats it, then runs a completion callback. Each play method builds a
 * new MediaPlayer, sets its source and stream, prepares it synchronously, calls init to take
 * transient ducking audio focus and attach the completion listener, and only then starts playback.
 * The repeat counter is instance state that init resets, so overlapping plays on one instance
 * would share it. The callback runs after the last repetition, or at once if any step throws.
 */
package com.pridatra.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.pridatra.NoParameterCallback;
import com.pridatra.internal.Log;

import java.io.File;

class AudioNotifier {

    /**
     * A helper class for playing audio resources.
     */

    private static final String TAG = "AudioNotifier";

    /**
     * Number of plays started so far, including the current one; init sets it to 1 and the
     * completion listener compares it with the requested repeat.
     */
    private int _repeatCount = 0;

    /**
     * AudioManager stream type used both for the player output and for the audio focus request.
     */
    private int audioStream;

    /**
     * May be null; every call site checks it before calling.
     */
    NoParameterCallback playbackCompletedCallback;

    public AudioNotifier(NoParameterCallback playbackCompletedCallback, int audioStream) {
        this.playbackCompletedCallback = playbackCompletedCallback;
        this.audioStream = audioStream;
    }

    /**
     * Must run after prepare and before start, so the listener is in place before playback can
     * finish.
     */
    private void init(final MediaPlayer mediaPlayer, Context context, final int repeat) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        _repeatCount = 1;

        final MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With repeat 3: the first completion sees 1 < 3 and replays with count 2, the
                // second sees 2 < 3 and replays with count 3, and the third sees 3 < 3 false and
                // finishes, giving three plays; repeat 0 or 1 gives a single play.
                if (_repeatCount < repeat) {
                    _repeatCount++;
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } else {
                    // Passing null here matches the null listener used in the request below.
                    audioManager.abandonAudioFocus(null);
                    if (mediaPlayer != null) { mediaPlayer.release(); }
                    if (playbackCompletedCallback != null) { playbackCompletedCallback.callback(); }
                }
            }
        };
        audioManager.requestAudioFocus(null, audioStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        mediaPlayer.setOnCompletionListener(listener);
    }

    public void playRawFile(Context context, int resourceId, final int repeat) {
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();

            Uri uri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(context.getPackageName())
                    .path(String.valueOf(resourceId))
                    .build();

            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setAudioStreamType(audioStream);

            // prepare blocks until the source is ready; playChime reaches here from the background
            // thread started by playAudio.
            mediaPlayer.prepare();
            init(mediaPlayer, context, repeat);
            mediaPlayer.start();
        }
        catch (Exception e) {
            // On failure the completion callback is still called, so speech after the chime goes on.
            Log.exception(TAG + ".playRawFile", e.toString());
            if (playbackCompletedCallback != null) { playbackCompletedCallback.callback(); }
        }
    }

    public void playBase64Data(Context context, String data, final int repeat) {
        try {
            // The data holds only base64 MP3 bytes; the prefix turns it into a data URI.
            String from = "data:audio/mp3;base64," + data;
            Uri uri = Uri.parse(from);
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(uri.toString());
            mediaPlayer.setAudioStreamType(audioStream);

            mediaPlayer.prepare();
            init(mediaPlayer, context, repeat);
            mediaPlayer.start();
        } catch (Exception e) {
            Log.exception(TAG + ".playBase64Data", e.toString());
            if (playbackCompletedCallback != null) { playbackCompletedCallback.callback(); }
        }
    }

    public void playExtFile(Context context, String filename, final int repeat) {
        try {
            File file = new File(filename);
            MediaPlayer mediaPlayer = new MediaPlayer();
            // getAudibleResource passes an absolute path; a relative name would resolve against
            // the process working directory.
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setAudioStreamType(audioStream);

            mediaPlayer.prepare();
            init(mediaPlayer, context, repeat);
            mediaPlayer.start();
        }
        catch (Exception e) {
            Log.exception(TAG + ".playExtFile", e.toString());
            if (playbackCompletedCallback != null) { playbackCompletedCallback.callback(); }
        }
    }
}
