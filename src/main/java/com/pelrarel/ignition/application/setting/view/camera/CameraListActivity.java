/*
 * Shows the cameras known to the camera manager and lets the user refresh them. If the linked unit
 * is not associated to a driver, onCreate opens a confirm screen instead of the layout and
 * returns, and a RESULT_OK from that screen finishes this activity. Otherwise onResume rebuilds
 * the list view on every resume. The refresh button shows a wait screen and runs a worker with
 * this activity as its feedback receiver. processFeedback then closes the wait screen, reloads the
 * cameras and toggles between the list and the empty-state text.
 */
package com.pelrarel.ignition.application.setting.view.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.worker.RetrieveVideoSettingWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.camera.wifi.CameraPasswordManager;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.feedback.BaseFeedback;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CameraListActivity extends BaseSettingsTitleBarActivity implements BaseFeedback {

	private List<Camera> cameras = null;
	private ListView mListView;
	private TextView mTextView;
	private CameraListAdapter mAdapter;
	/**
	 * Generated once per process and used both to show and later to finish the same wait screen.
	 */
	private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
	private static final String LOG_TAG = CameraListActivity.class.getSimpleName();
	private static final int REQUEST_VIDEO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before setting the layout, which is why onResume checks the association again
		// before touching any view.
		if (!VehicleApplication.getLinkedObc().isAssociatedToDriver()) {
			startConfirmActivity();
			return;
		}
		super.setContentView(R.layout.video_camera_list);
		initTitleBar(true, getString(R.string.video_camera_list_title), null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on each resume makes the list reflect camera state after returning from the
		// log or connect screens.
		if (VehicleApplication.getLinkedObc().isAssociatedToDriver()) {
			initCameraListView();
		}
	}

	private void initCameraListView() {
		mListView = (ListView) findViewById(R.id.camera_list);
		mTextView = (TextView) findViewById(R.id.camera_list_empty);
		Button refreshCameraButton = (Button) findViewById(R.id.btn_bt_refresh_camera);
		
		// Without an associated driver the list is empty and the text explains that no vehicle is
		// connected instead of no camera.
		if (VehicleApplication.getLinkedObc().isAssociatedToDriver()) {
			cameras = CameraManager.getInstance().getAllCameras();
			mTextView.setText(getString(R.string.video_camera_list_no_camera));
		} else {
			cameras = new ArrayList<>();
			mTextView.setText(getString(R.string.video_camera_list_no_vehicle));
		}

		Logger.get().i(LOG_TAG, cameras.size() + " cameras found in total.");
		mListView.setDividerHeight(20);
		mAdapter = new CameraListAdapter(this, R.layout.video_camera_list_item, cameras);
		mListView.setAdapter(mAdapter);
		// An empty list hides the list view and shows the message text in its place.
		if (cameras.size() > 0) {
			mTextView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);
		}
		// While a camera password change is requested, the refresh button is hidden and gets no
		// click listener.
		if (CameraPasswordManager.getInstance().isPasswordChangeRequested()) {
			refreshCameraButton.setVisibility(View.INVISIBLE);
		} else {
			refreshCameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					freshCameraList();
				}
			});
		}
	}

	private void freshCameraList() {
		showWaitScreen(getString(R.string.video_camera_retrieve_msg), WAIT_SCREEN_VIEW_ID);
		// The worker runs asynchronously; its completion is reported back through processFeedback
		// on this activity.
		RetrieveVideoSettingWorker worker = new RetrieveVideoSettingWorker(2, null, this);
		worker.execute(new Void[0]);
	}

	@Override
	public int processFeedback(int feedbackCode, String workerName, boolean result, Object param) {
		// Only feedback code 6 from the named worker triggers a refresh; every other feedback is
		// ignored and the method always returns 0.
		if (feedbackCode == 6 && workerName.equals("com.pelrarel.ignition.application.setting.worker.RetrieveCameraListWorker")) {
			processRefreshFeedback();
		}
		return 0;
	}
	
	private void processRefreshFeedback() {
		AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
		// Closes the wait screen before reloading, so the user sees the refreshed list or message
		// directly.
		cameras = CameraManager.getInstance().getAllCameras();
		showRefreshListView();
	}
	
	/**
	 * Set camera list view.
	 */
	private void showRefreshListView() {
		// Repeats the association check because it may have changed while the worker ran; three
		// outcomes are no vehicle, cameras present, or no camera.
		if (!VehicleApplication.getLinkedObc().isAssociatedToDriver()) {
			mListView.setVisibility(View.GONE);
			mTextView.setText(getString(R.string.video_camera_list_no_vehicle));
			mTextView.setVisibility(View.VISIBLE);
		} else {
			if (cameras != null && cameras.size() > 0) {
				mTextView.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				mListView.setVisibility(View.VISIBLE);
			} else {
				mListView.setVisibility(View.GONE);
				mTextView.setText(getString(R.string.video_camera_list_no_camera));
				mTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void updateScreen(Bundle arg0) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the confirm screen started with REQUEST_VIDEO finishes
		// this activity; other results leave it open.
		if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK) {
			finish();
			return;
		}
	}

	private void startConfirmActivity() {
		// Builds the message as the not-available line, a newline, then the request and
		// must-connect strings joined without a separator.
		StringBuilder message = new StringBuilder();
		message.append(getString(R.string.video_request_video__not_available));
		message.append("\n");
		message.append(getString(R.string.video_request_video));
		message.append(getString(R.string.video_request_video_must_connect_vehicle));
		startConfirmActivityCannotGoBack(true, getString(R.string.video_camera_list_title), null, true, message.toString(),
				null, null, REQUEST_VIDEO);
	}
}
