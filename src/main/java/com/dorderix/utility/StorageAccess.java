/*
 * Gives read, write and append access to files under the public Documents folder, using the
 * Storage Access Framework above Android 10 and plain file paths otherwise. getStorageAccessIntent
 * opens the folder picker, takePersistablePermission keeps the picked tree's read/write grant, and
 * getPersistedFolder later finds that grant by scanning persisted grants through isCorrectFolder.
 * The descriptor methods all go through getFileDescriptor, which either walks or creates folders
 * and the file inside the granted tree, or opens a java.io.File below Documents or the app files
 * directory. Without a persisted grant the SAF route gives null and getFileDescriptor throws.
 */
package com.dorderix.utility;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageAccess {

	private static final String LOG_TAG = StorageAccess.class.getSimpleName();

	/**
	 * Authority of the platform external storage documents provider; together with SAF_BASE_PATH
	 * it forms the picker's starting document URI.
	 */
	private static final String SAF_AUTHORITY = "com.android.externalstorage.documents";
	private static final String SAF_FOLDER_NAME = "Documents";
	/**
	 * Tree document id that a picked folder must have, besides SAF_BASE_PATH_ALTERNATE, for
	 * isCorrectFolder to accept it.
	 */
	private static final String SAF_BASE_PATH = "primary:Documents";
	private static final String SAF_BASE_PATH_ALTERNATE = "home:";

	private final Context mContext;

	public StorageAccess (Context context) {
		mContext = context;
	}

	public Intent getStorageAccessIntent() {

		// The document id is encoded so that its colon survives inside the URI path.
		Uri uri = Uri.parse("content://" + SAF_AUTHORITY + "/document/"  + Uri.encode(SAF_BASE_PATH));

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

		// Persistable and prefix grants let takePersistablePermission keep access to the picked
		// tree and everything below it.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
				Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
				Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

		// DocumentsContract.EXTRA_INITIAL_URI exists only from API 26, so older pickers open at
		// their own default location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
		}

		return intent;
	}

	public Uri getPersistedFolder() {
		try {
			// Returns the first grant whose tree passes isCorrectFolder and that allows both
			// reading and writing; any exception is logged and gives null.
			for (UriPermission persistableUri : mContext.getContentResolver().getPersistedUriPermissions()) {
				Uri folderUri = persistableUri.getUri();
				if (isCorrectFolder(folderUri) && persistableUri.isReadPermission() && persistableUri.isWritePermission()) {
					return folderUri;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getPersistedFolder(): " + Log.getStackTraceString(e));
		}

		return null;
	}

	/**
	 * Accepts only tree URIs whose display name is "Documents" and whose tree id is
	 * "primary:Documents" or "home:"; non-tree URIs and exceptions give false.
	 */
	public boolean isCorrectFolder(Uri folderUri) {
		try {
			if (DocumentsContract.isTreeUri(folderUri)) {
				DocumentFile folderFile = DocumentFile.fromTreeUri(mContext, folderUri);
				String folderName = folderFile != null ? folderFile.getName() : null;

				// Calling equals on the constant lets a null name fail the check instead of
				// throwing.
				if (!SAF_FOLDER_NAME.equals(folderName)) {
					return false;
				}

				// getPath returns the decoded path, so "/tree/primary:Documents" becomes
				// "primary:Documents" after the prefix is removed and is compared with a literal
				// colon.
				String folderPath = folderUri.getPath();

				if (folderPath != null && folderPath.startsWith("/tree/")) {
					folderPath = folderPath.substring("/tree/".length());
				}

				return SAF_BASE_PATH.equals(folderPath) || SAF_BASE_PATH_ALTERNATE.equals(folderPath);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "isCorrectFolder(): " + Log.getStackTraceString(e));
		}

		return false;
	}

	public ParcelFileDescriptor getReadFileDescriptor(String folderName, String fileName, boolean isInternalStorage) throws Exception {
		return getFileDescriptor(folderName, fileName, ParcelFileDescriptor.MODE_READ_ONLY, isInternalStorage);
	}

	public ParcelFileDescriptor getWriteFileDescriptor(String folderName, String fileName, boolean isInternalStorage) throws Exception {
		return getFileDescriptor(folderName, fileName, ParcelFileDescriptor.MODE_READ_WRITE, isInternalStorage);
	}

	public ParcelFileDescriptor getAppendFileDescriptor(String folderName, String fileName, boolean isInternalStorage) throws Exception {
		return getFileDescriptor(folderName, fileName, ParcelFileDescriptor.MODE_APPEND, isInternalStorage);
	}

	/**
	 * Converts the requested mode into either a content resolver mode string or java.io open
	 * flags, and throws rather than returning null, so callers get an open descriptor or an
	 * exception.
	 */
	private ParcelFileDescriptor getFileDescriptor(String folderName, String fileName, int mode, boolean isInternalStorage) throws Exception {
		// Above Android 10, external files are opened through the persisted SAF folder.
		ParcelFileDescriptor fd;
		// The check is strictly greater than Q, so Android 10 itself takes the java.io branch
		// below, apart from external append.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q  && !isInternalStorage) {
			DocumentFile file = getOrCreateDocumentFile(folderName, fileName);
			String openModeFlag = "";
			if (file != null) {
				// "wa" appends, "r" reads and "wt" truncates before writing, so MODE_READ_WRITE
				// through SAF discards the old contents.
				if (mode == ParcelFileDescriptor.MODE_APPEND) {
					openModeFlag = "wa";
				} else if (ParcelFileDescriptor.MODE_READ_ONLY == mode) {
					openModeFlag = "r";
				} else {
					// for all other write operations, we need these modes
					openModeFlag = "wt";
				}
				fd = mContext.getContentResolver().openFileDescriptor(file.getUri(), openModeFlag);
			}
			else{
				fd = null;
			}
		} else {
			// The folder is created first so ParcelFileDescriptor.open only has to create the
			// file.
			File folder = getOrCreateFile(folderName, isInternalStorage);
			File file = new File(folder, fileName);
			// Append adds WRITE_ONLY and CREATE. Every other non-read mode adds CREATE and TRUNCATE.
			int openMode = mode == ParcelFileDescriptor.MODE_APPEND
					? mode | ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
					: mode != ParcelFileDescriptor.MODE_READ_ONLY
					? mode | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE : mode;
			Log.d(LOG_TAG,"\nMode for writing is " + mode);
			// On Android 10 itself only external append goes through SAF, and it needs a persisted grant.
			// Without one, file2 is null and the exception below is thrown.
			if(mode == ParcelFileDescriptor.MODE_APPEND && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !isInternalStorage) {
				// On Android 10, appending goes through the SAF copy of the file
				DocumentFile file2 = getOrCreateDocumentFile(folderName, fileName);
				String openModeFlag = "wa";
				fd = file2 != null ? mContext.getContentResolver().openFileDescriptor(file2.getUri(), openModeFlag) : null;
			} else {
				// For example MODE_READ_WRITE opens with READ_WRITE, CREATE and TRUNCATE here,
				// matching the SAF "wt" case.
				fd = ParcelFileDescriptor.open(file, openMode);
			}
		}

		if (fd == null) {
			// The message joins folder and file with the platform separator, e.g. "Logs" and
			// "a.txt" give "Logs/a.txt".
			throw new Exception(String.format("Failed to open file descriptor for %s%s%s", folderName, File.separator, fileName));
		}

		return fd;
	}

	/**
	 * Get the folder inside the public Documents folder
	 * or the internal storage dir, creating it if needed
	 * @return File exportPath
	 */
	public File getOrCreateFile(String folderName, boolean isInternalStorage) throws Exception {
		File baseFolder = isInternalStorage ?
				mContext.getFilesDir(): Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		// When folderName's absolute form lies under baseFolder only the remainder is kept, e.g.
		// baseFolder plus "/Logs" gives "Logs/"; otherwise relativize returns the absolute path
		// unchanged and it is joined under baseFolder.
		String relativePath = new File(baseFolder.getPath()).toURI().relativize(new File(folderName).toURI()).getPath();
		File file = new File(baseFolder, relativePath);
		// An existing directory is reused; mkdirs also creates missing parents, and a failure
		// becomes an exception instead of a null.
		if (!file.exists() && !file.mkdirs()) {
			throw new Exception("DIRECTORY_FAILED");
		}

		return file;
	}

	/**
	 * Returns null when no read/write grant on the Documents tree is persisted, which
	 * getFileDescriptor turns into its exception.
	 */
	public DocumentFile getOrCreateDocumentFile(String folderName, String fileName) throws Exception {
		Uri persistedFolder = getPersistedFolder();

		if (persistedFolder != null) {
			return getOrCreateDocumentFile(persistedFolder, folderName, fileName);
		}

		return null;
	}

	private DocumentFile getOrCreateDocumentFile(Uri folderUri, String folderName, String fileName) throws Exception {
		DocumentFile folderFile = getOrCreatePath(folderUri, folderName);
		DocumentFile file = findFileFromDocumentFile(folderFile, fileName);

		if (file == null) {
			// Only a missing file is created, so an existing file of that name is reused and not
			// duplicated.
			file = folderFile.createFile("application/octet-stream", fileName);
		}

		return file;
	}

	private DocumentFile getOrCreatePath(Uri folderUri, String filePath) throws Exception {
		DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, folderUri);
		// Splits on the platform separator and walks one segment at a time, so "a/b" finds or
		// creates a, then b inside it; split drops trailing empty segments.
		String[] folders = filePath.split(File.separator);

		for (String folder : folders) {
			DocumentFile file = findFileFromDocumentFile(documentFile, folder);

			if (file == null) {
				documentFile = documentFile.createDirectory(folder);
			} else {
				documentFile = file;
			}
		}

		return documentFile;
	}

	/**
	 * Scans the children for an exact, case-sensitive name match; the first match wins and null
	 * means none.
	 */
	private DocumentFile findFileFromDocumentFile(DocumentFile parent, String fileName) {
		for (DocumentFile child : parent.listFiles()) {
			if (child.getName() != null && child.getName().equals(fileName)) {
				return child;
			}
		}

		return null;
	}

	public boolean hasStorageAccessPermission() {
		// True only while a read/write grant on the expected Documents tree is persisted.
		return getPersistedFolder() != null;
	}

	public boolean takePersistablePermission(Uri folderUri) {
		// A URI that isCorrectFolder refuses is rejected without taking any grant.
		if (!isCorrectFolder(folderUri)) {
			return false;
		}

		final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

		mContext.getContentResolver().takePersistableUriPermission(folderUri, takeFlags);

		return true;
	}

	/**
	 * Note the order: file first, then folder. The file is resolved through
	 * getOrCreateDocumentFile, which creates missing folders and the file before it is deleted;
	 * failures are only printed.
	 */
	public void deleteFile(String filePath, String folderPath) {
			Uri persistedFolder = getPersistedFolder();
			if (persistedFolder != null) {
				try {
					DocumentFile folderFile = getOrCreateDocumentFile(persistedFolder, folderPath, filePath);
					boolean i = DocumentsContract.deleteDocument(mContext.getContentResolver(), folderFile.getUri());
					Log.e(LOG_TAG, "\ndeleteFile(): delete status of " +filePath + " from " + folderPath + " : " + i) ;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Returns the names of the direct children of parentFolder in the granted tree, creating the
	 * folder path when absent; the list is empty without a grant or on error.
	 */
	public List<String> getListOfFilesInDirectory(String parentFolder) {
		Uri persistedFolder = getPersistedFolder();
		List<String> fileList = new ArrayList<>();
		if (persistedFolder != null) {
			try {
				DocumentFile parentFileFolder = getOrCreatePath(persistedFolder, parentFolder);
				fileList = listAllFiles(parentFileFolder);
			} catch (Exception e) {
				Log.d(LOG_TAG, "getListOfFilesInDirectory(): " +e);
			}
		}
		return fileList;
	}

	/**
	 * Lists names only, one level deep, in the order the provider returns them.
	 */
	private List<String> listAllFiles(DocumentFile parent) {
		List<String> fileList = new ArrayList<>();
			DocumentFile[] files = parent.listFiles();
			for (DocumentFile file : files) {
				fileList.add(file.getName());
			}
		return fileList;
	}
}
