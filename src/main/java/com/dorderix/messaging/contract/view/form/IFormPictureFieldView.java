/*
 * Contract for a picture field view that shows an image from a bitmap or from a local file with a
 * checksum, tracks loading and download state, and switches between edit, view and download-view
 * modes.
 */
package com.dorderix.messaging.contract.view.form;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.dorderix.messaging.contract.util.IImageCompressionUtils;

import java.io.File;

public interface IFormPictureFieldView extends IBaseFormFieldView {

	final static String TMP_IMAGE_FILE_NAME = "tmp_image.jpg";
	/**
	 * Distinct request codes 1 to 3 for the camera, file and signature capture paths.
	 */
	final static int PICK_FROM_CAMERA = 1;
	final static int PICK_FROM_FILE = 2;
	final static int REQUEST_SIGNATURE_CAPTURE = 3;
	/**
	 * Built once when the interface is initialized: tmp_image.jpg inside the XRS_IMG_PATH folder,
	 * as a file Uri.
	 */
	final static Uri IMAGE_CAPTURE_FILE_URI = Uri.fromFile(new File(IImageCompressionUtils.XRS_IMG_PATH, TMP_IMAGE_FILE_NAME));

	/**
	 * Mode values for getCurrentType and setCurrentType; NO_TYPE (-1) lies outside the 0 to 2
	 * range.
	 */
	final static int FORM_PICTURE_TYPE_EDIT = 0;
	final static int FORM_PICTURE_TYPE_VIEW = 1;
	final static int FORM_PICTURE_TYPE_DOWNLOAD_VIEW = 2;
	final static int NO_TYPE = -1;

	public void updatePictureByBitmap(Bitmap bm, boolean isLoading);

	public void updatePictureByFileName(String imgFileName, String checkSum, boolean isLoading);

	public void clear();

	String getLocalFileName();

	public void setImageListener(View.OnClickListener listener);

	String getCheckSum();

	boolean isDownLoadFailed();

	boolean isNeedDownLoad();

	public void setLocalFileName(String localFileName);

	public void setCheckSum(String checksum);

	public void updateLoading(boolean isLoading);

	public boolean isLoading();

	public int getCurrentType();

	public void setCurrentType(int type);
}
