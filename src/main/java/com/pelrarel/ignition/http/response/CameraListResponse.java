/*
 * Reads a camera list from an OK reply through the stream's annotation-driven class reader. It
 * renders each camera's model and SSID as text for logging.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.application.video.entity.Camera;

import java.util.List;

public class CameraListResponse extends HttpResponse{

	/**
	 * readClass fills this field from the stream using the index and element type given in this
	 * annotation.
	 */
	@IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Class, index = 1, actualType = Camera.class)
	private List<Camera> mCameraList;
	public List<Camera> getCameraList() {
		return mCameraList;
	}
	public void setCameraList(List<Camera> mCameraList) {
		this.mCameraList = mCameraList;
	}
	
	@Override
	protected byte[] bodyToBytes() {
		return null;
	}

	@Override
	protected String bodyToString() {
		// Returns null if the list was never read, for example when the status is not 0. Returns null
		// for an empty list.
		if(mCameraList == null || mCameraList.size() == 0) {
			return null;
		}		
		StringBuilder oBuilder = new StringBuilder();
		for(Camera oCamera : mCameraList) {
			// Example: two cameras give "{Model=a, SSID=x}{Model=b, SSID=y}", with no separator
			// between entries.
			oBuilder.append("{Model=").append(oCamera.getHostModel()).append(", SSID=").append(oCamera.getSsid()).append("}"); 
		}
		return oBuilder.toString();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		if (this.getResponseStatus() == STATUS_OK) {
			// Fills the annotated fields of this object. For other statuses mCameraList stays null
			// unless setCameraList was called.
			stream.readClass(this);
		}		
	}

}
