/*
 * Chooses between two ways of starting the integration once overrides from an optional properties
 * file have been applied to the parameters. It either starts PridatraService in the foreground
 * with the parameters packed into an intent, or broadcasts a JSON partner registration for another
 * app to receive. stop only stops the service. showDashboard depends on the service's static
 * running flag and on the context that start resolves from the container, so start must run first.
 */
package com.dorderix.pridatra;

import android.content.Context;
import com.pelrarel.xrsmainlibs.R;
import android.content.Intent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pridatra.contract.PridatraConfiguration;
import com.dorderix.pridatra.contract.PridatraParameters;
import com.dorderix.pridatra.contract.IPridatra;
import com.dorderix.portableioc.contract.IPortableIoC;

/**
 * Starts, stops and surfaces the Pridatra integration, either through the in-process
 * PridatraService (SDK) or by broadcasting a partner registration to a separately installed app
 * (legacy).
 */
public class Pridatra implements IPridatra {
    private static final String LOG_TAG = Pridatra.class.getSimpleName();

    private static final String PARTNER_ID = "XRS";
    private static final String PARTNER_REGISTRATION_ACTION = "com.pridatra.agatha.PARTNER_REGISTRATION";
    private static final String EXTRA_REGISTRATION_DATA = "REGISTRATION_DATA";

    /**
     * Resolved from the container in start, not taken from the method argument; showDashboard
     * sends its broadcast through it, so it stays null until start has run.
     */
    private Context mApplicationContext;
    private IPortableIoC mContainer;

    @Override
    public void start(Context applicationContext, PridatraConfiguration configuration, PridatraParameters parameters) {
        mContainer = Container.getInstance();
        mApplicationContext = mContainer.resolve(Context.class);

        PridatraParameterOverrideManager overrideManager = new PridatraParameterOverrideManager(configuration, parameters);
        // apply changes and returns the same parameters object, so the caller's parameters also
        // carry any overrides.
        PridatraParameters finalParameters = overrideManager.apply();

        if (configuration.useSdkIntegration()) {
            startSdkIntegration(applicationContext, finalParameters);
        } else {
            startLegacyIntegration(applicationContext, finalParameters);
        }
    }

    @Override
    public void stop(Context applicationContext) {
        Intent pridatraService = new Intent(applicationContext, PridatraService.class);
        // Only the service is stopped; the legacy registration broadcast is not withdrawn here.
        applicationContext.getApplicationContext().stopService(pridatraService);
    }

    @Override
    public void showDashboard(Context applicationContext) {
        // The flag is static and is set by the service once onStartCommand has started the manager
        // and registered its receiver; otherwise a long toast is shown and no broadcast goes out.
        if (PridatraService.isRunning()) {
            Intent intent = new Intent();
            intent.setAction(PridatraService.DASHBOARD_LAUNCH_ACTION);

            // Restrict the broadcast to this application's package
            intent.setPackage(applicationContext.getApplicationContext().getPackageName());

            mApplicationContext.sendBroadcast(intent);
        } else {
            Toast.makeText(applicationContext.getApplicationContext(), R.string.pridatra_service_is_not_running,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void startSdkIntegration(Context applicationContext, PridatraParameters parameters) {
        Logger.get().d(LOG_TAG, "startSdkIntegration: " + parameters.toString());
        applicationContext = applicationContext.getApplicationContext();
        // startForegroundService lets the service start from the background; the service's
        // onCreate calls startForeground to meet the deadline this imposes.
        ContextCompat.startForegroundService(applicationContext,
                PridatraService.createStartIntent(applicationContext, parameters));
    }

    private void startLegacyIntegration(Context applicationContext, PridatraParameters parameters) {
        String registrationData;
        PridatraPartnerRegistration partnerRegistration = new PridatraPartnerRegistration();
        partnerRegistration.partnerId = PARTNER_ID;
        // The registration's userId takes the driver ID, not the user ID that the override manager
        // may have set.
        partnerRegistration.userId = parameters.getDriverId();
        partnerRegistration.vehicleId = parameters.getVehicleId();

        Intent partnerRegistrationIntent = new Intent();
        // Lets this implicit broadcast also reach receivers in packages that are in the stopped
        // state.
        partnerRegistrationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        partnerRegistrationIntent.setAction(PARTNER_REGISTRATION_ACTION);
        // Gson writes the public fields and skips nulls, e.g. driver D1 and vehicle V7 give
        // {"partnerId":"XRS","userId":"D1","vehicleId":"V7"}.
        registrationData = new Gson().toJson(partnerRegistration);
        Logger.get().d(LOG_TAG, "startLegacyIntegration: " + registrationData);
        partnerRegistrationIntent.putExtra(EXTRA_REGISTRATION_DATA, registrationData);
        applicationContext = applicationContext.getApplicationContext();
        applicationContext.sendBroadcast(partnerRegistrationIntent);
    }
}
