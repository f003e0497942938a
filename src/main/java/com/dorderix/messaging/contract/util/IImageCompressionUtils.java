/*
 * Builds the image folder path once, as a folder resolved through PermissionUtils with Images
 * appended.
 */
package com.dorderix.messaging.contract.util;

import com.dorderix.utility.PermissionUtils;

import java.io.File;

public interface IImageCompressionUtils {
	public static final String XRS_IMG_PATH = PermissionUtils.getFolder(File.separator + "Dorderix/XRS" + File.separator) + "Images";
}
