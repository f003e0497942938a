/*
 * Builds File objects for the public Documents directory, a subfolder of it, or the app's scoped
 * external files directory, and reports whether the running API level reaches KitKat, Nougat or Q.
 */
package com.dorderix.utility;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class PermissionUtils {

	/**
	 * Returns the public Documents folder, or the given subfolder inside it
	 */
	public static File getFolder(String xrsFolderName) {

		// An empty name returns Documents itself; otherwise the name is added after a slash, e.g.
		// "Logs" gives Documents/Logs.
		return xrsFolderName.isEmpty() ?
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) :
				new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + xrsFolderName);
	}

	public static File getScopedFolder(Context context, String xrsFolderName){
		return context.getExternalFilesDir(xrsFolderName);
	}

	public static File getLogsExportPath(Context context, String xrsFolderName) {

		// Here the subfolder is joined into the type string passed to the platform call, not
		// appended to the returned File.
		return xrsFolderName
					.isEmpty() ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
					:
					Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOCUMENTS + "/" + xrsFolderName
					);
	}

	public static boolean isAndroidKitKatOrGreater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	public static boolean isAndroidNougatOrGreater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
	public static boolean isAndroidQOrGreater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }

}
