package com.pelrarel.ignition.application.setting.view.camera;

import android.content.Intent;
import android.os.Bundle;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.worker.ConnectCameraWorker;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * Connects the device to the camera chosen in the camera list, behind a wait screen, and shows
 * whether the connection succeeded. The camera comes in KEY_CAMERA_CONFIG as "host model|SSID|
 * password".
 */
public class ConnectCameraActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink
{
    private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    private static final int REQUEST_CONNECT_RESULT = 1;

    private String mCameraSsid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String cameraConfig = getIntent().getStringExtra(CameraListAdapter.KEY_CAMERA_CONFIG);
        if (cameraConfig != null)
        {
            String[] cameraInfo = cameraConfig.split("\\|");
            if (cameraInfo.length > 1)
            {
                mCameraSsid = cameraInfo[1];
            }
        }

        if (savedInstanceState == null)
        {
            showWaitScreen(getString(R.string.video_camera_connect_msg, mCameraSsid), WAIT_SCREEN_VIEW_ID);
            new ConnectCameraWorker(this, mCameraSsid).execute();
        }
    }

    @Override
    public int processFeedback(int feedbackCode, String workerName, boolean isConnected, Object data)
    {
        AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
        if (isConnected)
        {
            showSuccessMessage(getString(R.string.video_camera_list_title), getString(R.string.video_camera_connect_success, mCameraSsid),
                               REQUEST_CONNECT_RESULT);
        }
        else
        {
            showErrorMessage(getString(R.string.video_camera_list_title), getString(R.string.video_camera_connect_failed, mCameraSsid),
                             REQUEST_CONNECT_RESULT);
        }
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONNECT_RESULT)
        {
            finish();
        }
    }
}
