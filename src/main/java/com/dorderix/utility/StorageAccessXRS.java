/*
 * Gives SAF-based file access to a configurable folder on primary storage, named by the
 * constructor's path. It builds a folder-picker intent that starts at that folder, persists the
 * picked tree's read/write grant, and later finds the grant by scanning persisted permissions
 * through isCorrectFolder. File descriptors, deletion and listing all resolve paths inside that
 * tree with getOrCreatePath and findFileFromDocumentFile. From Android 10 on, external files go
 * through SAF, while internal files and older releases use java.io paths under the app files
 * directory or the external storage root.
 */
package com.dorderix.utility;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageAccessXRS {
	private static final String LOG_TAG = StorageAccessXRS.class.getSimpleName();
	private static final String SAF_AUTHORITY = "com.android.externalstorage";
	/**
	 * These fields are static and not final: each constructor call overwrites them, so every
	 * instance checks against the folder given most recently.
	 */
	private static String SAF_FOLDER_NAME = "XRS";
	private static String SAF_BASE_PATH = "primary:XRS";
	private static final String SAF_BASE_PATH_ALTERNATE = "home:";
	private final Context mContext;

	/**
	 * For example "XRS" gives base path "primary:XRS", and a nested path "a/b" gives
	 * "primary:a/b", while isCorrectFolder compares the name with "b" only.
	 */
	public StorageAccessXRS(Context context, String xrsFolderPath) {
		mContext = context;
		SAF_FOLDER_NAME = xrsFolderPath;
		SAF_BASE_PATH = "primary:" + xrsFolderPath;
	}

	/**
	 * Returns the names in the Logs subfolder of the granted tree; the list is empty without a
	 * grant or on error.
	 */
	public List<String> getListOfFilesInDirectory() {
		Uri persistedFolder = getPersistedFolder();
		List<String> fileList = new ArrayList<>();
		if (persistedFolder != null) {
			try {
				// "Logs/" splits to "Logs", so the Logs subfolder is looked up or created.
				DocumentFile parentFileFolder = getOrCreatePath(persistedFolder, "Logs/");
				fileList = listAllFiles(parentFileFolder);
			} catch (Exception e) {
				Log.d(LOG_TAG, "getListOfFilesInDirectory(): " + e);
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

	/**
	 * Builds the picker's starting document URI from the initial URI in the primary volume's own
	 * tree intent. It rewrites root and tree segments to document, removes an encoded
	 * ":Documents", and appends the encoded folder; for example, a string ending
	 * ".../document/primary" with folder "a/b" becomes ".../document/primary%3Aa%2Fb".
	 */
	private Uri getXRSFolderPath(String xrsFolder) {
		StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		Uri uri = null;
		if (PermissionUtils.isAndroidQOrGreater()) {
			StorageVolume volume = sm.getPrimaryStorageVolume();
			Intent intent = volume.createOpenDocumentTreeIntent();
			Uri locationToStartFrom = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
			String archos = locationToStartFrom.toString();
			Log.d(LOG_TAG, "INITIAL_URI scheme: " + archos);
			archos = archos.replace("/root/", "/document/");
			archos = archos.replace("/tree/", "/document/");
			// The slash is encoded so the whole folder path stays inside one document id.
			xrsFolder = xrsFolder.replace("/", "%2F");
			archos = archos.replace("%3ADocuments", "");
			archos = archos + "%3A" + (xrsFolder);
			uri = Uri.parse(archos);
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
			Log.d(LOG_TAG, "uri: " + uri.toString());
		}

		// Null below Android 10, so the intent's initial URI extra is then null.
		return uri;
	}

	/**
	 * Note the order: file first, then folder. getOrCreateDocumentFile creates missing folders and
	 * the file before it is deleted; failures are only printed.
	 */
	public void deleteFile(String filePath, String folderPath) {
		Uri persistedFolder = getPersistedFolder();
		if (persistedFolder != null) {
			try {
				DocumentFile folderFile = getOrCreateDocumentFile(persistedFolder, folderPath, filePath);
				boolean i = DocumentsContract.deleteDocument(mContext.getContentResolver(), folderFile.getUri());
				Log.e(LOG_TAG, "\ndeleteFile(): delete status of " + filePath + " from " + folderPath + " : " + i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An empty path skips the folder walk, so this deletes the granted tree root itself. It gives
	 * false without a grant or when an exception is thrown, and otherwise the result of delete.
	 */
	public boolean deleteXRSDirectory() {
		Uri persistedFolder = getPersistedFolder();
		if (persistedFolder != null) {
			try {
				DocumentFile parent = getOrCreatePath(persistedFolder, "");
				return parent.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Read, write, persistable and prefix grants let takePersistablePermission keep access to the
	 * whole picked tree.
	 */
	public Intent getStorageAccessIntent() {
		final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

		intent.addFlags(takeFlags);

		// DocumentsContract.EXTRA_INITIAL_URI exists only from API 26; older pickers open at their
		// default location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getXRSFolderPath(SAF_FOLDER_NAME));
		}

		return intent;
	}

	public Uri getPersistedFolder() {
		try {
			// Returns the first grant whose tree passes isCorrectFolder and that allows both
			// reading and writing; exceptions are logged and give null.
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

	public boolean isCorrectFolder(Uri folderUri) {
		try {
			// Non-tree URIs and exceptions give false.
			if (DocumentsContract.isTreeUri(folderUri)) {
				DocumentFile folderFile = DocumentFile.fromTreeUri(mContext, folderUri);
				String folderName = folderFile != null ? folderFile.getName() : null;

				// The folder name must match the last segment of the configured folder path, and
				// the tree id must be "primary:<name>" or "home:".
				if (!SAF_FOLDER_NAME.substring(SAF_FOLDER_NAME.lastIndexOf('/') + 1).equals(folderName)) {
					return false;
				}

				// getPath is decoded, so "/tree/primary:XRS" becomes "primary:XRS" once the prefix
				// is removed.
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

	/**
	 * Works like the Documents version but switches to SAF from Android 10 itself, has no append
	 * mode, and uses "wt" for every write, so existing contents are truncated.
	 */
	private ParcelFileDescriptor getFileDescriptor(String folderName, String fileName, int mode, boolean isInternalStorage) throws Exception {
		// From Android 10 on, external files are opened through the persisted SAF folder.
		ParcelFileDescriptor fd;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isInternalStorage) {
			DocumentFile file = getOrCreateDocumentFile(folderName, fileName);
			String openModeFlag = "";
			if (file != null) {
				// for write operations, we need these modes
				if (ParcelFileDescriptor.MODE_READ_ONLY == mode) {
					openModeFlag = "r";
				} else {
					openModeFlag = "wt";
				}
				fd = mContext.getContentResolver().openFileDescriptor(file.getUri(), openModeFlag);
			} else {
				fd = null;
			}
		} else {
			File folder = getOrCreateFile(folderName, isInternalStorage);
			File file = new File(folder, fileName);
			// For example MODE_READ_WRITE opens with READ_WRITE, CREATE and TRUNCATE, so the old
			// contents are discarded.
			int openMode = mode != ParcelFileDescriptor.MODE_READ_ONLY
					? mode | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE : mode;
			fd = ParcelFileDescriptor.open(file, openMode);
		}

		if (fd == null) {
			// A missing grant on the SAF route ends here, because getOrCreateDocumentFile returns
			// null.
			throw new Exception(String.format("Failed to open file descriptor for %s%s%s", folderName, File.separator, fileName));
		}

		return fd;
	}

	/**
	 * External folders are joined directly under the external storage root, not under Documents;
	 * an existing directory is reused and a failed mkdirs throws.
	 */
	private File getOrCreateFile(String folderName, boolean isInternalStorage) throws Exception {
		File baseFolder = isInternalStorage ?
				mContext.getFilesDir() : Environment.getExternalStorageDirectory();
		File file = new File(baseFolder, folderName);
		if (!file.exists() && !file.mkdirs()) {
			throw new Exception("DIRECTORY_FAILED");
		}

		return file;
	}

	/**
	 * Returns null when no matching read/write grant is persisted.
	 */
	private DocumentFile getOrCreateDocumentFile(String folderName, String fileName) throws Exception {
		Uri persistedFolder = getPersistedFolder();

		if (persistedFolder != null) {
			return getOrCreateDocumentFile(persistedFolder, folderName, fileName);
		}

		return null;
	}

	private DocumentFile getOrCreateDocumentFile(Uri folderUri, String folderName, String fileName) throws Exception {
		DocumentFile folderFile = getOrCreatePath(folderUri, folderName);
		DocumentFile file = findFileFromDocumentFile(folderFile, fileName);

		// Only a missing file is created; both outcomes are logged at error level.
		if (file == null) {
			file = folderFile.createFile("application/octet-stream", fileName);
			Log.e(LOG_TAG, "getOrCreateDocumentFile(): creating " + fileName + " in " + SAF_FOLDER_NAME + "/" + folderName);
		} else {
			Log.e(LOG_TAG, "getOrCreateDocumentFile(): file already there " + fileName + " in " + SAF_FOLDER_NAME + "/" + folderName);
		}

		return file;
	}

	private DocumentFile getOrCreatePath(Uri folderUri, String filePath) throws Exception {
		DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, folderUri);
		// Splits on the platform separator, so "a/b" walks or creates a, then b inside it.
		String[] folders = filePath.split(File.separator);

		// An empty path returns the tree root without walking any folders.
		if(!filePath.isEmpty()) {
			for (String folder : folders) {
				DocumentFile file = findFileFromDocumentFile(documentFile, folder);

				if (file == null) {
					documentFile = documentFile.createDirectory(folder);
				} else {
					documentFile = file;
				}
			}
		}

		return documentFile;
	}

	/**
	 * Scans the children for an exact, case-sensitive name; the first match wins and null means
	 * none.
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
		// True only while a read/write grant on the configured folder's tree is persisted.
		return getPersistedFolder() != null;
	}

	public boolean takePersistablePermission(Uri folderUri) {
		// A URI that isCorrectFolder refuses is rejected before any grant is taken, so only the
		// configured folder can be kept.
		if (!isCorrectFolder(folderUri)) {
			return false;
		}

		final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

		mContext.getContentResolver().takePersistableUriPermission(folderUri, takeFlags);

		return true;
	}
}
