package com.pridatra;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.pridatra.internal.JDrive;
import com.pridatra.model.Location;
import com.pridatra.model.Response;
import com.pridatra.providers.DefaultUiProvider;
import com.pridatra.providers.NetworkProvider;
import com.pridatra.providers.UiProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Drive SDK's Android drive manager (com.pridatra, an outside SDK that is not
 * available). It keeps the engine's files under the app's files folder "pridatra", and gives the
 * platform parts that AbstractDriveManager asks for: Android locations, an HTTP network provider
 * and the SDK's default UI provider.
 */
public class DriveManager extends AbstractDriveManager {
    private static final String SDK_VERSION = "1";
    private static final String SDK_BUILD_NUMBER = "0";

    private final Context context;

    public DriveManager(String apiUrl, Context context) {
        super(apiUrl, folder(context, "config"), folder(context, "logs"), folder(context, "resources"));
        this.context = context.getApplicationContext();
        initialize();
    }

    private static String folder(Context context, String name) {
        File folder = new File(new File(context.getFilesDir(), "pridatra"), name);
        folder.mkdirs();
        return folder.getPath();
    }

    @Override
    protected String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    protected void setVersion() {
        JDrive.instance().setVersion(SDK_VERSION);
    }

    @Override
    protected String getDriveSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getDriveSdkBuildNumber() {
        return SDK_BUILD_NUMBER;
    }

    @Override
    protected String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    protected String getPhoneType() {
        return Build.MODEL;
    }

    @Override
    protected String getCarrier() {
        return "";
    }

    @Override
    protected String getInstallationId() {
        return JDrive.instance().getInstallationId();
    }

    @Override
    protected UiProvider createDefaultUiProvider() {
        return new DefaultUiProvider(context);
    }

    @Override
    protected NetworkProvider createDefaultNetworkProvider() {
        return new HttpNetworkProvider();
    }

    @Override
    protected LocationProvider createDefaultLocationProvider() {
        return new AndroidLocationProvider(context);
    }

    /**
     * Posts the body as JSON, with the credential as basic authorization.
     */
    private static class HttpNetworkProvider implements NetworkProvider {
        @Override
        public void postAsync(final String url, final Map<String, String> headers, final String body, final String credentialId,
                              final String token, final AbstractDriveManager.AddReplResponse callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.addReplResponse(postSync(url, headers, body, credentialId, token));
                }
            }).start();
        }

        @Override
        public Response postSync(String url, Map<String, String> headers, String body, String credentialId, String token) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                String credential = credentialId + ":" + token;
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        reply.write(buffer, 0, read);
                    }
                    in.close();
                }
                return new Response(status, new String(reply.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return new Response(0, String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * GPS fixes from the Android location service, once a second while started.
     */
    private static class AndroidLocationProvider extends LocationProvider {
        private final Context context;
        private final android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location fix) {
                if (listener != null) {
                    listener.onLocationChange(new Location(fix.getTime(), fix.getLatitude(), fix.getLongitude(),
                            fix.getBearing(), fix.getSpeed(), fix.getAccuracy()));
                }
            }
        };

        AndroidLocationProvider(Context context) {
            this.context = context;
        }

        @Override
        public void start() {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, androidListener, Looper.getMainLooper());
            }
        }

        @Override
        public void stop() {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(androidListener);
            }
        }
    }
}
