/*
 * Writes text files under folders resolved by PermissionUtils.getFolder, and checks, creates and
 * deletes files and folders. Most methods share the static SDPATH: the constructor, createSDDir
 * and both write methods overwrite it, and createSDFile and isFileExist build paths from whatever
 * value was set last, so call order decides which folder they use. The write methods append,
 * swallow their exceptions and return the File or null.
 */
package com.pelrarel.ignition.lib.util;

import android.os.ParcelFileDescriptor;

import com.dorderix.container.Logger;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.pelrarel.ignition.IgnitionApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
	private static final String LOG_TAG = FileUtils.class.getSimpleName();
	/**
	 * Folder prefix joined to file names with no separator added; it stays empty until one of the
	 * setters runs.
	 */
	private static String SDPATH = "";

	public FileUtils() {
		SDPATH = PermissionUtils.getFolder("/").getPath();
	}

	public static File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// The createNewFile result is ignored, so an existing file is returned as is.
		file.createNewFile();
		return file;
	}

	public static File createSDDir(String dirName) {
		SDPATH = PermissionUtils.getFolder(dirName).getPath();
		File dir = new File(SDPATH);
		dir.mkdirs();
		return dir;
	}

	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	public static File write2SDFromInput(String path, String fileName, String data) {
		File file = null;
		File dir = null;
		try {
			SDPATH = PermissionUtils.getFolder(path).getPath();

			dir = new File(SDPATH);
			if (!dir.exists())
				dir.mkdirs();
			file = new File(SDPATH + fileName);
			if (!file.exists())
				file.createNewFile();
			// Opened in append mode, so repeated calls add data after existing content; a failure
			// before the file is assigned makes the method return null.
			FileWriter filerWriter = new FileWriter(file.toString(), true);
			try {
				filerWriter.write(data);
			} catch (Exception e) {
				Logger.get().e(LOG_TAG, "write2SDFromInput2 error! " + e.getMessage());
			} finally {
				filerWriter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	public static File write2SDFromInput2(String path, String fileName, String data, String header) {
		File file = null;
		File dir = null;
		try {
			SDPATH = PermissionUtils.getFolder(path).getPath();

			dir = new File(SDPATH);
			if (!dir.exists())
				dir.mkdirs();
			file = new File(SDPATH + fileName);
			// The header is written only when this call creates the file, so it appears once at
			// the top.
			if (!file.exists()) {
				file.createNewFile();
				// From Android Q on, writing goes through a StorageAccess descriptor for path and
				// fileName rather than the File built from SDPATH; without storage permission
				// nothing is written.
				if (PermissionUtils.isAndroidQOrGreater()) {
					StorageAccess storageAccess = new StorageAccess(IgnitionApp.getContext());
					if (storageAccess.hasStorageAccessPermission()) {
						try (ParcelFileDescriptor pdf = storageAccess.getAppendFileDescriptor(path, fileName, false);
								FileOutputStream fileOutputStream = new FileOutputStream(pdf.getFileDescriptor())) {
							fileOutputStream.write(header.getBytes());
						}
					}
				} else {
					FileWriter filerWriter = new FileWriter(file.toString(), true);
					try {
						filerWriter.write(header);
					} catch (Exception e) {
						Logger.get().e(LOG_TAG, "write2SDFromInput2 error! " + e.getMessage());
					} finally {
						filerWriter.close();
					}
				}
			}
			if (PermissionUtils.isAndroidQOrGreater()) {
				StorageAccess storageAccess = new StorageAccess(IgnitionApp.getContext());
				if (storageAccess.hasStorageAccessPermission()) {
					try (ParcelFileDescriptor pdf = storageAccess.getAppendFileDescriptor(path, fileName, false);
							FileOutputStream fileOutputStream = new FileOutputStream(pdf.getFileDescriptor())) {
						fileOutputStream.write(data.getBytes());
					}
				}
			} else {
				FileWriter filerWriter = new FileWriter(file.toString(), true);
				try {
					filerWriter.write(data);
				} catch (Exception e) {
					Logger.get().e(LOG_TAG, "write2SDFromInput2 error! " + e.getMessage());
				} finally {
					filerWriter.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	public static boolean isFileExists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	public static boolean isSDMounted() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Deletes children depth first so each directory is empty before its own delete; a plain file
	 * or missing path is left untouched, and a null listing stops the method without deleting
	 * anything.
	 */
	public static void deleteDirectoryRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
			File[] dirFiles = fileOrDirectory.listFiles();
			if (dirFiles == null)
				return;

			for (File child : dirFiles) {
				if (child.isDirectory()) {
					deleteDirectoryRecursive(child);
				}
				child.delete();
			}
			fileOrDirectory.delete();
		}
	}
}
