/*
 * Lets the user export archived log files or wipe all app data. onCreate switches the window to
 * edge-to-edge and sets the layout. Each setContentView override then installs the toolbar and an
 * insets listener, and bindViews wires the two buttons. Export first checks the storage
 * permission; when that permission has to be requested, the export resumes from
 * onRequestPermissionsResult instead of from the click. A static flag records whether the screen
 * is between onStart and onStop.
 */
package com.pelrarel.ignition.application.managespace;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dorderix.container.Logger;
import com.dorderix.logger.LogExportUtils;
import com.dorderix.utility.PermissionUtils;
import com.pelrarel.ignition.logger.LogFileArchiver;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.io.File;

public class ManageStorageActivity extends AppCompatActivity {

    private final static String LOG_TAG = "ManageStorageActivity";
    /**
     * Public and static so other code can ask whether this screen is showing; it is true from
     * onStart until onStop.
     */
    public static boolean isActivityInForeground = false;

    private Button clearStorage, exportLogData;
    private TextView clearStorageLabel;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume the export.
     */
    private final int STORAGE_PERMISSION = 1;
    private boolean shouldShowMinimal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply edge-to-edge so the root receives real window insets
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Must run before bindViews, because findViewById returns null until the layout is
        // inflated.
        setContentView(R.layout.activity_manage_storage);
        bindViews();
    }

    /**
     * Each setContentView variant reapplies the toolbar and inset handling, so any layout set on
     * this activity gets them.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        applyEdgeToEdgeInsets();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyEdgeToEdgeInsets();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applyEdgeToEdgeInsets();
    }

    @Override
    public void onStart() {
        super.onStart();
        isActivityInForeground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityInForeground = false;
    }

    private void bindViews() {
        clearStorage = findViewById(R.id.clearStorage);
        exportLogData = findViewById(R.id.exportLogData);

        clearStorageLabel = findViewById(R.id.clearStorageLabel);
        // The extra defaults to false, so a plain launch shows the clear-storage option; only a
        // caller passing true hides it.
        shouldShowMinimal = getIntent().getBooleanExtra("MINIMAL_OPTIONS", false);

        if (shouldShowMinimal) {
            clearStorageLabel.setVisibility(View.GONE);
            clearStorage.setVisibility(View.GONE);
        } else {
            clearStorageLabel.setVisibility(View.VISIBLE);
            clearStorage.setVisibility(View.VISIBLE);
        }

        clearStorage.setOnClickListener(view -> clearStorage());
        exportLogData.setOnClickListener(view -> {
            // When the permission is missing, the check asks for it and returns false, and the
            // export then runs from onRequestPermissionsResult.
            if (checkStoragePermission()) {
                exportArchiveFiles();
            }
        });
    }

    private void exportArchiveFiles() {
        try {
            // Builds a new archive for the current device first, so the folder listing below
            // includes it.
            LogFileArchiver.getInstance(this).performZipOperation(DeviceSession.getInstance().getDeviceId(), true);
            String archivedFolderPath = PermissionUtils.getScopedFolder(this, "/LogArchive").getAbsolutePath();
            File directory = new File(archivedFolderPath);
            File[] files = directory.listFiles();
            // listFiles returns null when the folder is missing or is not a directory, which is
            // handled the same as an empty folder.
            if (files == null || files.length == 0) {
                Toast.makeText(this, "No archive files to Copy", Toast.LENGTH_SHORT).show();
            } else {
                // When this check is false, nothing is copied and no toast is shown.
                if (PermissionUtils.isAndroidKitKatOrGreater()) {
                    LogExportUtils utils = new LogExportUtils(this);
                    utils.copyFiles(files);
                    Toast.makeText(this, "Successfully Copied", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Any failure in zipping, listing or copying ends here; it is logged and reported with
            // a toast.
            Logger.get().e(LOG_TAG, "exportLogs currentActiveFile archive exception: ", e);
            Toast.makeText(this, "Error while Copying", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean checkStoragePermission() {
        // From API 29 (Android 10) this write permission is not checked, so the method returns
        // true at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{writePermission}, STORAGE_PERMISSION);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as when the request is interrupted, counts as a denial and shows
        // the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == STORAGE_PERMISSION) {
                exportArchiveFiles();
            }
        } else {
            Toast.makeText(this, "Permission Denied, Please accept", Toast.LENGTH_SHORT).show();
        }
    }

    private void clearStorage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("WARNING");
        builder.setMessage("This will clear all data for XRS. This will require re-provisioning. Are you sure you want to continue?");
        builder.setNegativeButton("Cancel", (dialog, which) -> { });
        // Cancel only dismisses the dialog. Clear calls clearApplicationUserData, which wipes this
        // app's data and ends its process.
        builder.setPositiveButton("Clear", (dialog, which) -> {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (PermissionUtils.isAndroidKitKatOrGreater()) {
                activityManager.clearApplicationUserData();
            }
        });
        builder.show();
    }

    private void applyEdgeToEdgeInsets() {
        // android.R.id.content is the frame that holds the inflated layout; its insets listener
        // positions both the frame and the toolbar.
        View rootView = findViewById(android.R.id.content);
        Toolbar toolbar = findViewById(R.id.manage_storage_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Manage Storage");
        }

        if (rootView == null) return;
        // Example: with a 63 px status bar, a 126 px navigation bar and no side insets, the
        // toolbar gets a 63 px top margin and the frame gets margins 0, 0, 0, 126. The frame's top
        // margin stays 0 because the toolbar already takes that space.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams paramsForToolBar = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            paramsForToolBar.topMargin = systemBars.top;
            toolbar.setLayoutParams(paramsForToolBar);
            params.setMargins(systemBars.left, 0, systemBars.right, systemBars.bottom);
            v.setLayoutParams(params);
            // Returning CONSUMED stops the insets from reaching child views, so they are not
            // offset a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests a new insets dispatch so the listener runs even if insets were already
        // delivered.
        ViewCompat.requestApplyInsets(rootView);
    }
}
