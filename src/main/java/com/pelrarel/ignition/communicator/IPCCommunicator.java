/*
 * Bound Android service that exposes a single IPC call, sendCommandToServer, through the
 * IIPCCommunicator stub returned by onBind. Each call first makes sure the application is
 * initialized, blocking until that completes. It then looks up the MobileAPI application through
 * ApplicationManager and returns whatever its executeCommand returns.
 */
package com.pelrarel.ignition.communicator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.api.MobileAPIApplication;

/**
 * The <code>IPCCommunicator</code> class is meant to be kept simple, acting as a means of executing any
 * and all possible commands given to the service (not the device).
 */
public class IPCCommunicator extends Service {
	private static final String DEFAULT_ERROR_RESPONSE = "Nobody's listening... Either no connection could be made because the target machine actively refused it or the MobileAPI package hasn't been enabled for this company.";
	private static final String LOG_TAG = "IPCCommunicator";

	private IBinder mBinder = new IIPCCommunicator.Stub() {

		@Override
		public String sendCommandToServer(String command) {
			Logger.get().z(LOG_TAG, "Run command :" + command);
			
			IgnitionApp app = IgnitionApp.getInstance();
			
			// If the wait is interrupted, the error is logged and the launch flag is not set, but
			// the command still goes on to the lookup below.
			if (!app.isInitialized()) {
				try {
					//Initialization may take a while; the caller waits for it to complete.
					app.initializeApplication();
					app.waitForInitializeApplicationToComplete();
					IgnitionApp.setWasLaunchedCorrectly(true);
				} catch (InterruptedException e) {
					Logger.get().e(LOG_TAG, "onBind() Interrupted while waiting for the initialization threads to sync for the application.", e);
				}
			}
			// 69648 is the MobileAPI application id
			MobileAPIApplication cmdExecutor = (MobileAPIApplication)ApplicationManager.getInstance().getApplicationById(69648);
			String retString;
			// With no MobileAPI application registered, the caller gets a fixed explanatory text.
			// An exception from the command is returned as its toString, so it does not cross the
			// IPC boundary.
			if (cmdExecutor == null) {
				retString = DEFAULT_ERROR_RESPONSE;
			} else {
				try {
					retString = cmdExecutor.executeCommand(command);
				} catch (Exception e) {
					retString = e.toString();
				}
			}
			return retString;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		IgnitionApp app = IgnitionApp.getInstance(); 
		// Missing permissions only log a warning; the binder is still returned.
		if (!app.permissionsGranted()) {
			Logger.get().w(LOG_TAG, "onBind() Application doesn't have correct permissions to initialize");
		}
		return mBinder;
	}
}
