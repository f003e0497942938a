/*
 * Binds each camera to a row showing its SSID, last communication time and status icon, with log
 * and connect buttons. The log button opens CameraLogListActivity with the SSID under
 * KEY_CAMERA_SSID. The connect button opens ConnectCameraActivity with host model, SSID and
 * password joined by DELIMITER under KEY_CAMERA_CONFIG. Available cameras are drawn white with
 * connect hidden, and unavailable ones grey with connect shown.
 */
package com.pelrarel.ignition.application.setting.view.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Adapter for the camera list
 */
public class CameraListAdapter extends ArrayAdapter<Camera> {

	/**
	 * Public keys so the receiving activities can read the extras; CameraLogListActivity reads
	 * KEY_CAMERA_SSID.
	 */
	public static final String KEY_CAMERA_CONFIG = "Camera";
	public static final String KEY_CAMERA_SSID = "CameraSSID";
	/**
	 * Joins the connect payload; host model "M", SSID "S" and password "P" become "M|S|P".
	 */
	private static final String DELIMITER = "|";
	private List<Camera> mItems;
	private int mViewResourceId;
	private Context mContext;

	/**
	 * Initialize a new adapter
	 * @param context Host context
	 * @param viewList List of cameras
	 */
	public CameraListAdapter(Context context, List<Camera> viewList) {
		// Uses the default camera row layout.
		this(context, R.layout.video_camera_list_item, viewList);
	}

	/**
	 * Initialize a new adapter
	 * @param context Host context
	 * @param textViewResourceId Layout id for each item view
	 * @param items List of cameras
	 */
	public CameraListAdapter(Context context, int textViewResourceId, List<Camera> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		mItems = items;
		mViewResourceId = textViewResourceId;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as is; only a new row is inflated, without a parent.
		if (v == null) {
			LayoutInflater vi;
			vi = LayoutInflater.from(getContext());
			v = vi.inflate(mViewResourceId, null);

		}

		// A null camera leaves the row unbound, so a recycled view keeps its previous content.
		final Camera item = mItems.get(position);

		if (item != null) {
			TextView textViewSSID = (TextView) v.findViewById(R.id.camera_ssid);
			TextView textViewLastCommunicationTime = (TextView) v.findViewById(R.id.camera_last_communication_time);
			ImageView imageViewCameraStatus = (ImageView) v.findViewById(R.id.camera_status);
			Button logButton = (Button) v.findViewById(R.id.camera_log);
			Button connectButton = (Button) v.findViewById(R.id.camera_connect);
			final String cameraSSID = item.getSsid();

			// Listeners are reattached on every bind so a recycled row always acts on its current
			// camera.
			logButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), CameraLogListActivity.class);
					intent.putExtra(KEY_CAMERA_SSID, cameraSSID);
					getContext().startActivity(intent);
				}
			});
			
			connectButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					Intent intent = new Intent(getContext(), ConnectCameraActivity.class);
					String cameraInfo = item.getHostModel() + DELIMITER + item.getSsid() + DELIMITER + item.getPassword();
					intent.putExtra(KEY_CAMERA_CONFIG, cameraInfo);
					getContext().startActivity(intent);
				}
			});

			textViewSSID.setText(item.getSsid());

			StringBuilder lastCommunicationBuilder = new StringBuilder(mContext.getString(R.string.video_camera_last_communication_time));
			lastCommunicationBuilder.append(" ");
			// A time of zero or less shows the not-available text instead of a 12-hour "MM/dd
			// hh:mm ap" timestamp.
			if (item.getLastCommunicationTime() > 0) {
				lastCommunicationBuilder.append(new DTDateTime(item.getLastCommunicationTime()).toString("MM/dd hh:mm ap"));
			} else {
				lastCommunicationBuilder.append(mContext.getString(R.string.video_camera_last_communication_time_not_available));
			}
			textViewLastCommunicationTime.setText(lastCommunicationBuilder.toString());
			
			// Availability drives colour, icon and whether the connect button is visible.
			if (item.isAvailable()) {
				connectButton.setVisibility(View.INVISIBLE);
				textViewSSID.setTextColor(Color.WHITE);
				textViewLastCommunicationTime.setTextColor(Color.WHITE);
				imageViewCameraStatus.setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.camera_available));
			} else {
				connectButton.setVisibility(View.VISIBLE);
				textViewSSID.setTextColor(Color.GRAY);
				textViewLastCommunicationTime.setTextColor(Color.GRAY);
				imageViewCameraStatus.setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.camera_not_available));
			}
		}

		return v;
	}

}
