package com.pelrarel.ignition.application.setting.view.camera;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.xrsmainlibs.R;

/**
 * Lets the driver request the video of the last minutes: once confirmed, a driver trigger is
 * published for the video application. Without a vehicle associated to the driver no camera can
 * record, so the driver is told so instead.
 */
public class RequestVideoActivity extends BaseSettingsTitleBarActivity
{
    private static final int REQUEST_CONFIRM_VIDEO = 1;
    private static final int REQUEST_NOT_AVAILABLE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
        {
            if (VehicleApplication.getLinkedObc().isAssociatedToDriver())
            {
                startConfirmActivityCannotGoBack(false, getString(R.string.video_request_video), null, false,
                        getString(R.string.video_request_video_confirm), getString(R.string.btn_yes), getString(R.string.btn_no),
                        REQUEST_CONFIRM_VIDEO);
            }
            else
            {
                String message = getString(R.string.video_request_video__not_available) + "\n"
                        + getString(R.string.video_request_video) + getString(R.string.video_request_video_must_connect_vehicle);
                startConfirmActivityCannotGoBack(true, getString(R.string.video_request_video), null, true, message,
                        null, null, REQUEST_NOT_AVAILABLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONFIRM_VIDEO && resultCode == RESULT_OK)
        {
            HiddenDiagnosticsActivity.publishDriverTrigger();
            Toast.makeText(this, R.string.video_request_video_sent, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
