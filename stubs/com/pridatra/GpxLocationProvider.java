package com.pridatra;

import com.pridatra.internal.Log;
import com.pridatra.model.Location;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Drive SDK's GPX location provider (com.pridatra, an outside SDK that is not
 * available): plays the track points of a .gpx file back to the listener, one a second.
 */
public class GpxLocationProvider extends LocationProvider {
    private static final Pattern TRACK_POINT = Pattern.compile("<trkpt\\s+lat=\"([-0-9.]+)\"\\s+lon=\"([-0-9.]+)\"");

    private final String gpxFilePath;
    private Timer timer;

    public GpxLocationProvider(String gpxFilePath) {
        this.gpxFilePath = gpxFilePath;
    }

    @Override
    public synchronized void start() {
        stop();
        final Matcher points;
        try {
            points = TRACK_POINT.matcher(new String(Files.readAllBytes(new File(gpxFilePath).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.exception("GPX", "Cannot read " + gpxFilePath + ": " + e.getMessage());
            return;
        }
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!points.find()) {
                    cancel();
                } else if (listener != null) {
                    listener.onLocationChange(new Location(System.currentTimeMillis(),
                            Double.parseDouble(points.group(1)), Double.parseDouble(points.group(2)), 0f, 0f, 0f));
                }
            }
        }, 0, 1000);
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
