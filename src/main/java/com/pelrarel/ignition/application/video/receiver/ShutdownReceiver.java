/*
 * Runs on a background thread: it waits until the dependency container can resolve both driver-log
 * types, then disconnects every camera that reports itself connected. The receiver logs the
 * incoming action, calls goAsync() and does all the waiting and disconnecting off the main thread.
 * The pending result is finished only after the camera loop completes.
 */
package com.pelrarel.ignition.application.video.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.entity.Camera;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShutdownReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = ShutdownReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.getLogger(LOG_TAG).log(Level.INFO, "onReceive(): Received action: [" + intent.getAction() + "]");

        // goAsync() keeps the broadcast open after onReceive returns, so the background thread can
        // outlive this call; the finish() at the end of run() closes it.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IPortableIoC portableIoC = Container.getInstance();
                // Polls once per second with no upper limit, so camera disconnection and finish()
                // happen only once both types are resolvable.
                while (!portableIoC.canResolve(IDriverLogUtils.class) || !portableIoC.canResolve(IDriverLogManager.class)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop keeps polling.
                        Logger.getLogger(LOG_TAG).log(Level.INFO, e.getMessage(), e);
                    }
                }

                CameraManager cameraManager = CameraManager.getInstance();
                List<Camera> allCameras = cameraManager.getAllCameras();
                for (Camera camera : allCameras) {
                    // Cameras that are already disconnected are only logged and left untouched.
                    if (camera.isConnected()) {
                        Logger.getLogger(LOG_TAG).log(Level.INFO,"onReceive(): Camera hotspot is connected");
                        camera.disconnect();
                        Logger.getLogger(LOG_TAG).log(Level.INFO,"onReceive(): Camera hotspot disconnected");
                    } else {
                        Logger.getLogger(LOG_TAG).log(Level.INFO,"onReceive(): Camera is not connected");
                    }
                }

                pendingResult.finish();
            }
        }).start();
    }
}
