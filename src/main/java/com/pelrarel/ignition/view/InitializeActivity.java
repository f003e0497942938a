/*
 * Runs the start-up sequence that must finish before the app proceeds: privacy policy consent,
 * runtime permissions, background location, the install-unknown-apps setting, and on Android Q and
 * later document-tree access to the Documents, XRS and .XRS folders. Control passes back and forth
 * between the platform callbacks onRequestPermissionsResult and onActivityResult, keyed by the
 * request codes below, and helper methods that each open the next prompt or call
 * InitializeViewModel to start or continue initializing. The fields mIsInitialized,
 * mIsPermissionRepeatedlyDenied and the background location flags carry state between these
 * callbacks. Registration results arrive through processFeedback and
 * processInitializationRequirement, which end the screen through finishDisplayWithData with
 * RESULT_OK, or with RESULT_CANCELED and an INITIALIZATION_REQUIREMENT extra naming the
 * requirement not met.
 */
package com.pelrarel.ignition.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.Objects;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StorageAccessXRS;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.lib.util.FileUtils;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The first screen shown at start.
 * It requests the needed permissions and storage access, then initializes the session
 * and checks the device registration before finishing with the result.
 **/
public class InitializeActivity extends TitleBarActivity implements IInitializeContract.View, IFeedbackSink
{
    private static final String LOG_TAG = InitializeActivity.class.getSimpleName();
    /**
     * Permission requests and activity results share these codes, so each value must stay
     * distinct. onRequestPermissionsResult checks codes 1, 4 and 6, and the switch in
     * onActivityResult handles the rest.
     */
    private static final int REQUEST_APP_PERMISSIONS = 1;   // Request code for needed app permissions.
    private static final int REQUEST_INSTALL_UNKNOWN_APP_SETTING = 2;   // Request code for "install unknown app" setting.
    private static final int REQUEST_NEED_PERMISSIONS_TO_PROCEED = 3;   // Request code for prompt to acknowledge the need for permissions to proceed.
    private static final int REQUEST_BACKGROUND_PERMISSIONS = 4;    // Request code for background location permission.
    private static final int REQUEST_DOCUMENT_PERMISSIONS = 5;  // Request code for document permissions.
    private static final int REQUEST_PHONE_NUMBER_PERMISSIONS = 6;  // Request code for phone number permission.
    private static final int REQUEST_XRS_FOLDER_PERMISSIONS = 7;  // Request code for "XRS" folder access.
    private static final int REQUEST_DOT_XRS_FOLDER_PERMISSIONS = 8;  // Request code for ".XRS" folder access.
    private static final int REQUEST_ALL_PERMISSIONS_REQUIRED = 19;  // Request code for the missing permissions notice.
    public static final int REQUEST_ENABLE_BLUETOOTH_REQUIRED = 21;  // Request code for the bluetooth address prompt.
    private static final int REQUEST_PRIVACY_POLICY_CONSENT_REQUIRED = 20; // Privacy policy consent screen.
    /**
     * When permissions are denied, broadcastMissingPermissions sends
     * ACTION_PERMISSIONS_NOT_GRANTED with the denied permission names under
     * KEY_PERMISSIONS_NOT_GRANTED, just before the missing-permissions notice is shown.
     */
    public static final String KEY_PERMISSIONS_NOT_GRANTED  = "PermissionsNotGranted";
    public static final String ACTION_PERMISSIONS_NOT_GRANTED="com.pelrarel.ignition.broadcast.PERMISSIONS_NOT_GRANTED";

    /**
     * Set to true after several of the mViewModel.startInitializing calls below, and checked
     * before some of them to avoid starting twice. It is not saved in onSaveInstanceState, so it
     * is false again after recreation.
     */
    private boolean mIsInitialized;
    /**
     * Set only in the Android Q and later branch of the REQUEST_APP_PERMISSIONS result, to true
     * when any result there was not granted. Later steps use it to choose between the
     * missing-permissions notice and asking again.
     */
    private boolean mIsPermissionRepeatedlyDenied;
    /**
     * Written by callBackgroundLocationPermission from the current grant. The
     * REQUEST_BACKGROUND_PERMISSIONS handler reads it to tell whether background location was
     * already granted before that request.
     */
    private boolean mBackgroundLocationPermissionsGranted;
    /**
     * Set from the background location result when no entry was granted. After that,
     * callBackgroundLocationPermission skips the consent prompt and goes straight to the storage
     * check.
     */
    private boolean mIsBackgroundLocationDenied;
    /**
     * Ensures the bluetooth confirm screen is started at most once for each activity instance,
     * however often BLUETOOTH_CAPABLE_REQUIREMENT is processed.
     */
    private boolean mIsBluetoothEnabledPrompted;

    /**
     * Used both as the extra name on the launching intent and as the saved-state key for
     * mDeviceId.
     */
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    /**
     * Extra name in the result intent. Its value is the toString() of an
     * IgnitionApp.InitializationRequirement constant.
     */
    private static final String INITIALIZATION_REQUIREMENT = "INITIALIZATION_REQUIREMENT";
    public static final String BACKGROUND_PERMISSION_CONSENT_DONE = "com.pelrarel.ignition.view.InitializeActivity.BACKGROUND_PERMISSION_CONSENT_DONE";
    public static final String BACKGROUND_PERMISSION_CONFIGURATION_PREFERENCES="BackgroundPermissionConfiguration";
    private TextView mStatusTextView;
    /**
     * Registration map taken from the registration feedback. It stays null until that feedback
     * arrives, and processInitializationRequirement treats null as a sign that the register check
     * has not run yet.
     */
    private HashMap<String, String> mRegistrationInfo;
    /**
     * Upper-cased id from the launching intent, read only when the workflow app is installed. It
     * can stay null, and the registration paths check it with TextUtils.isEmpty.
     */
    private String mDeviceId;
    public CommonWaitView mWaitView;
    private InitializeViewModel mViewModel;

    public InitializeActivity() {
        // The view model is created in onCreate().
        mUseDefaultViewModel = false;
    }

    /************************************************************************
     *                  Android methods
     ***********************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already true while the base class runs its own
        // onCreate.
        IgnitionApp.setWasLaunchedCorrectly(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize);
        setIsMenuVisible(false);
        Logger.get().d(LOG_TAG, "onCreate()");
        mStatusTextView = (TextView) findViewById(R.id.tv_initialization_status);
        initTitleBar(false,getString(R.string.wait_title), null);
        mWaitView = findViewById(R.id.common_wait_view);
        // ViewModelProvider keeps the view model in this activity's ViewModelStore, so the same
        // instance survives configuration changes. setContract then attaches the current activity
        // instance to it again.
        mViewModel  = new ViewModelProvider(this).get(InitializeViewModel.class);
        initViewModel(mViewModel,this);
        mViewModel.setContract(this);
        // The device id is read only on a fresh start. After recreation mDeviceId is restored from
        // the saved state.
        if (savedInstanceState == null) {
            // Only on a fresh start. After recreation, mDeviceId comes from the bundle written in
            // onSaveInstanceState.
            mStatusTextView.setText(getString(R.string.initialization_status_start));
            if(IgnitionGlobals.isWorkflowAppInstalled()) {
                Intent intent = getIntent();
                if(intent.hasExtra(KEY_DEVICE_ID)) {
                    mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
                    if(mDeviceId != null) {
                        // Upper-casing lets processFeedback compare the id with DeviceSession's
                        // stored id regardless of the caller's case, for example "ab12" becomes
                        // "AB12".
                        mDeviceId = mDeviceId.toUpperCase();
                    }
                }
            }
        } else {
            mDeviceId = savedInstanceState.getString(KEY_DEVICE_ID);
        }
        // onCreate runs again on recreation, so the sequence restarts from here each time. Without
        // consent, the consent screen's result leads to showPermissionsExplanation instead of
        // checkIfPermissionsIsNeeded.
        if (!DeviceSession.getInstance().isPrivacyPolicyConsentConfirmed()) {
            showPrivacyPolicyConfirmScreen();
        } else {
            checkIfPermissionsIsNeeded();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mDeviceId is kept across recreation. The flags and mRegistrationInfo start fresh.
        outState.putString(KEY_DEVICE_ID, mDeviceId);
    }

    /**
     * Android Q and later ask for READ_PHONE_NUMBERS and older versions ask for READ_PHONE_STATE.
     * getPermissionString maps both to the same phone label.
     */
    private String getApplicablePhonePermission(){
        if(PermissionUtils.isAndroidQOrGreater()){
            return Manifest.permission.READ_PHONE_NUMBERS;
        }else{
            return Manifest.permission.READ_PHONE_STATE;
        }
    }
    private void requestAppPermissions(@NonNull String[] permissionsNeeded)
    {
        Logger.get().d(LOG_TAG, "requestAppPermissions() permissions to Request : " + permissionsNeeded.length);
        // With an empty array no request is made, so no REQUEST_APP_PERMISSIONS result follows
        // from this call.
        if (permissionsNeeded.length > 0) {
            ActivityCompat.requestPermissions(getActivity(), permissionsNeeded, REQUEST_APP_PERMISSIONS);
        }
    }
    private void checkInstallPackagePermission() {

        // If the install setting is needed, the flow continues in onActivityResult under
        // REQUEST_INSTALL_UNKNOWN_APP_SETTING. Otherwise Android Q and later move on to the
        // background location step, and older versions migrate the session file and continue
        // initializing directly.
        if (needsInstallPackagePermission()) {
            requestInstallPackagePermission();
        }
        else
        {
            if (PermissionUtils.isAndroidQOrGreater()) {
                callBackgroundLocationPermission();
            }else{
                DeviceSession.getInstance().performMigrationForDeviceSessionFile();
                mViewModel.continueInitializing();
            }
        }
    }

    private void callBackgroundLocationPermission() {
        // Initialization starts here only once, and only when the Documents access and any
        // existing XRS and .XRS folders are already granted. Otherwise it starts later, from the
        // document-tree results in onActivityResult.
        if(!mIsInitialized && !needsStorageAccessPermission() && !needsXRSFolderPermission("XRS") && !needsXRSFolderPermission(".XRS")){
            DeviceSession.getInstance().performMigrationForDeviceSessionFile();
            mViewModel.startInitializing();
            mIsInitialized = true;
        }
        // The location flow continues from the background location result. Consent is shown when
        // the grant is missing and was not denied on this screen; otherwise the storage check
        // follows directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            mBackgroundLocationPermissionsGranted = false;
            if (PermissionUtils.isAndroidQOrGreater() && !mIsBackgroundLocationDenied) {
                DeviceSession.getInstance().setBackgroundLocationConsentConfirmed(false);
                mViewModel.showBackgroundLocationConsent();
            }
            else {
                checkForStorageAccessAndRedirect();
            }
        }
        else
        {
            mBackgroundLocationPermissionsGranted = true;
            checkForStorageAccessAndRedirect();
        }
    }

    /**
     * Before Android Q, document-tree access is not required and initializing continues at once.
     * On Q and later, missing access opens the Storage Access dialog, and its picker result
     * returns under REQUEST_DOCUMENT_PERMISSIONS.
     */
    void checkForStorageAccessAndRedirect(){
        StorageAccess storageAccess = new StorageAccess(this);
        if(PermissionUtils.isAndroidQOrGreater()) {
            if (!storageAccess.hasStorageAccessPermission()) {
                getStorageAccessPermission(false);
            }
            else {
                mViewModel.continueInitializing();
            }
        }
        else{
                mViewModel.continueInitializing();
        }
    }
    /**
     * Returns true only when IgnitionApp asks for package installs, the device runs API 26 (O) or
     * later, and the app cannot yet request installs. The SDK check guards
     * canRequestPackageInstalls, which exists only from API 26, hence the lint suppression.
     */
    @SuppressLint("NewApi")
    boolean needsInstallPackagePermission(){
        if ((IgnitionApp.requestInstallPackages()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                return true;
            }
        }
        return false;
    }    /**
     * Request the "install unknown app" setting without which we won't be able report and
     * install new application builds.
     **/
    private void requestInstallPackagePermission() {
        // The status text changes before the app leaves for the system settings screen.
        mStatusTextView.setText(getString(R.string.initialization_requirements_additional));

        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // The "package:" URI scopes the settings screen to this app, so it reads as "package:"
        // followed by getPackageName().
        intent.setData(Uri.parse(String.format("package:%s", getContext().getPackageName())));
        startActivityForResult(intent, REQUEST_INSTALL_UNKNOWN_APP_SETTING);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only codes 1 (app permissions), 6 (phone number) and 4 (background location) are handled
        // here. Any other code is ignored after the base class call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_APP_PERMISSIONS) {
            boolean permissionsGranted;
            // Before Android Q, grantResults decides permissionsGranted and the next step. Both
            // branches below can run in the same call; the second one starts initializing and the
            // install check only if the first has not.
            if(!PermissionUtils.isAndroidQOrGreater()){
                // Any single non-granted entry makes the result false, for example [GRANTED,
                // DENIED] gives false. An empty grantResults array, as for a cancelled request,
                // leaves it true.
                permissionsGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
                if(permissionsGranted) {

                    if(!mIsInitialized){
                        Logger.get().restart();

                        mViewModel.startInitializing();
                        mIsInitialized = true;
                    }

                    checkInstallPackagePermission();
                }
                else{
                    Logger.get().d(LOG_TAG, "requestPermissionResult() !permissionsGranted");
                    showPermissionsExplanation();
                }
                // The phone permission is checked on its own. If it is still missing, only it is
                // requested under REQUEST_PHONE_NUMBER_PERMISSIONS, whatever the outcome above.
                if(ContextCompat.checkSelfPermission(getApplicationContext(), getApplicablePhonePermission()) == PackageManager.PERMISSION_GRANTED){
                    if (permissionsGranted && !mIsInitialized) {
                        Logger.get().restart();

                        mViewModel.startInitializing();
                        checkInstallPackagePermission();
                    }
                    else if (!permissionsGranted) {
                        Logger.get().d(LOG_TAG, "requestPermissionResult() !permissionsGranted");
                        showPermissionsExplanation();
                    }
                }
                else{

                    ActivityCompat.requestPermissions(getActivity(), new String[]{getApplicablePhonePermission()}, REQUEST_PHONE_NUMBER_PERMISSIONS);

                }
            }
            else{
                // Same all-granted test as the pre-Q branch. On Android Q and later the outcome is
                // also stored in mIsPermissionRepeatedlyDenied for later steps.
                permissionsGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
                mIsPermissionRepeatedlyDenied = !permissionsGranted;
                if(!permissionsGranted){
                    // The denied list is read again from IgnitionApp, not taken from grantResults,
                    // so it names every permission still missing.
                    List<String> deniedPermissions = IgnitionApp.getInstance().getPermissionsNotGranted();
                    handleDeniedPermissions(deniedPermissions);
                }else{
                    // All granted: the background location consent comes next, and its button
                    // continues in processAlertDialogOneButton.
                    mViewModel.showBackgroundLocationConsent();
                }
            }
        }
        else if (requestCode == REQUEST_PHONE_NUMBER_PERMISSIONS) {
            List<String> permissionsNotGranted = IgnitionApp.getInstance().getPermissionsNotGranted();
            if(!PermissionUtils.isAndroidQOrGreater()){
                // Before Android Q, initialization starts only when nothing is missing and it has
                // not started yet. Otherwise the notice appears only if the repeatedly-denied flag
                // is set.
                if(permissionsNotGranted.isEmpty() && !mIsInitialized){
                    Logger.get().restart();
                    mViewModel.startInitializing();
                    checkInstallPackagePermission();
                }
                else{
                    if(mIsPermissionRepeatedlyDenied) {
                        Logger.get().d(LOG_TAG, "requestPermissionResult() !permissionsGranted");
                        handleDeniedPermissions(permissionsNotGranted);
                    }
                }
            }else{
                // On Android Q and later, document access is handled first, then any repeated
                // denial, and only then the background location step.
                if(needsStorageAccessPermission()){
                    getStorageAccessPermission(false);
                }else{
                    if (mIsPermissionRepeatedlyDenied) {
                        Logger.get().d(LOG_TAG, "requestPermissionResult() !permissionsGranted");
                        handleDeniedPermissions(permissionsNotGranted);
                    }
                    else{
                        callBackgroundLocationPermission();
                    }
                }
            }

        }
        else if(requestCode == REQUEST_BACKGROUND_PERMISSIONS)
        {
            // If background location was already granted at the last
            // callBackgroundLocationPermission, this result only moves on when no other permission
            // is missing.
            if(mBackgroundLocationPermissionsGranted) {

                List<String> permissionsNotGranted = IgnitionApp.getInstance().getPermissionsNotGranted();
                if(permissionsNotGranted.isEmpty()){
                    callBackgroundLocationPermission();
                }else {
                    if (mIsPermissionRepeatedlyDenied) {
                        Logger.get().d(LOG_TAG, "requestPermissionResult() !permissionsGranted");
                        handleDeniedPermissions(permissionsNotGranted);
                    }
                }
            }
            else{
                // Unlike the all-granted test above, a single granted entry is enough here, for
                // example [DENIED] gives false and marks background location as denied.
                boolean permissionsGranted = Arrays.stream(grantResults).anyMatch(grantResult -> grantResult == PackageManager.PERMISSION_GRANTED);
                mIsBackgroundLocationDenied = !permissionsGranted;
                if(permissionsGranted){
                    callBackgroundLocationPermission();
                }

                // The phone permission is requested after this result whether or not background
                // location was granted, so its result continues under
                // REQUEST_PHONE_NUMBER_PERMISSIONS.
                ActivityCompat.requestPermissions(getActivity(), new String[]{getApplicablePhonePermission()}, REQUEST_PHONE_NUMBER_PERMISSIONS);
            }
        }
    }

    private void handleDeniedPermissions(List<String> deniedPermissions) {

        // The broadcast goes out first, then the notice screen, whose OK result under
        // REQUEST_ALL_PERMISSIONS_REQUIRED exits the app.
        broadcastMissingPermissions(deniedPermissions);
        showDeniedPermissionsExplanation(deniedPermissions);
    }

    private void showDeniedPermissionsExplanation(List<String> deniedPermissions ){
        StringBuilder permissionString = new StringBuilder();
        // Joins the labels with ", ". For example, [CAMERA, READ_PHONE_STATE] gives the camera
        // label, ", ", then the phone label. An empty list gives an empty string.
        for(int i = 0; i<deniedPermissions.size();i++){
            permissionString.append(getApplicationContext().getString(getPermissionString(deniedPermissions.get(i))));
            if(i+1 < deniedPermissions.size()){
                permissionString.append( ", ");
            }
        }
        Object [] permissionDetails  = new Object[1];
        // The joined labels fill the single format argument of the permissions_missing string.
        permissionDetails[0] = permissionString.toString();
        startConfirmActivityCannotGoBack(true,
                getApplicationContext().getString(R.string.permission_title),
                null,
                true,
                getApplicationContext().getString(R.string.permissions_missing, permissionDetails),
                null,
                null,
               REQUEST_ALL_PERMISSIONS_REQUIRED);
    }

    private void broadcastMissingPermissions(List<String> permissions){
        Intent intent = new Intent();
        intent.setAction(ACTION_PERMISSIONS_NOT_GRANTED);
        // The cast requires the list from getPermissionsNotGranted to be an ArrayList. Any other
        // List type throws ClassCastException here.
        intent.putStringArrayListExtra(KEY_PERMISSIONS_NOT_GRANTED, (ArrayList<String>) permissions);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped state
        // receive this broadcast too.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    private int getPermissionString(String permission){


        // Any permission not listed, such as ACCESS_BACKGROUND_LOCATION, falls back to the generic
        // permission_all label.
        switch(permission){
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.string.permission_location;
            case Manifest.permission.CAMERA :
                return R.string.permission_camera;
            case Manifest.permission.BLUETOOTH_CONNECT :
                return R.string.permission_bluetooth_connect;
            case Manifest.permission.BLUETOOTH_SCAN :
                return R.string.permission_bluetooth_scan;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE :
                return R.string.permission_storage;
            case Manifest.permission.READ_PHONE_STATE :
            case Manifest.permission.READ_PHONE_NUMBERS :
                return R.string.permission_phone;
            case Manifest.permission.POST_NOTIFICATIONS :
                return R.string.permission_notification;
            case Manifest.permission.NEARBY_WIFI_DEVICES :
                return R.string.permission_nearby_wifi;
            default:
                return R.string.permission_all;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case REQUEST_INSTALL_UNKNOWN_APP_SETTING:

                // RESULT_OK means the user came back from the install-unknown-apps settings screen
                // with the setting accepted.
                if (resultCode == Activity.RESULT_OK) {

                    // We have successfully requested the install packages permission.
                    mStatusTextView.setText(getString(R.string.wait_title));

                    // On Android Q and later initialization starts here and the flag is set before
                    // the background location step, so callBackgroundLocationPermission does not
                    // start it a second time.
                    if(PermissionUtils.isAndroidQOrGreater()){
                        DeviceSession.getInstance().performMigrationForDeviceSessionFile();
                        mViewModel.startInitializing();
                        mIsInitialized = true;
                        callBackgroundLocationPermission();
                    }
                    else {
                        DeviceSession.getInstance().performMigrationForDeviceSessionFile();
                        mViewModel.continueInitializing();
                    }
                }
                else {

                    // Not successful.  Request permissions again.
                    Logger.get().d(LOG_TAG, "onActivityResult() case REQUEST_INSTALL_UNKNOWN_APP_SETTING resultCode != RESULT_OK");

                    // The setting may have been enabled even though the screen returned a non-OK
                    // code. It is checked again, and the explanation screen appears only if it is
                    // still off.
                    if(needsInstallPackagePermission()){
                        showPermissionsExplanation();
                    }
                    else {
                        callBackgroundLocationPermission();
                    }
                }
                break;
            case REQUEST_NEED_PERMISSIONS_TO_PROCEED:

                // Clicked OK. Attempt again.
                checkPermissions();
                break;
            case REQUEST_DOCUMENT_PERMISSIONS:
                StorageAccess storageAccess = new StorageAccess(this);
                // A cancelled picker returns null data, which the checks below treat like a wrong
                // selection.
                Uri treeUri = resultData != null ? resultData.getData() : null;
                // The document-tree flow runs only on Nougat and later. Older versions continue
                // initializing without it.
                if(PermissionUtils.isAndroidNougatOrGreater()) {

                    if (treeUri != null && storageAccess.takePersistablePermission(treeUri)) {
                        // Taking the persistable grant is not enough. hasStorageAccessPermission
                        // must also confirm it. If not, the dialog opens again with the "Wrong
                        // Folder Selected!" title.
                        if (storageAccess.hasStorageAccessPermission()) {

                            // The XRS folder is asked for next, but only if it exists on external
                            // storage. Otherwise initialization starts, and any remaining runtime
                            // permissions are requested before the install check.
                            if(needsXRSFolderPermission("XRS")){
                                getXRSFolderPermission(false);
                            }else{
                                Logger.get().restart();
                                DeviceSession.getInstance().performMigrationForDeviceSessionFile();
                                mViewModel.startInitializing();
                                mIsInitialized = true;
                                List<String> permissionsNeeded = IgnitionApp.getInstance().getPermissionsNotGranted();
                                if(permissionsNeeded.isEmpty()) {
                                    checkInstallPackagePermission();
                                }
                                else{
                                    checkPermissions();
                                }
                            }
                        } else {
                            getStorageAccessPermission(true);
                        }
                    }else{
                        getStorageAccessPermission(true);
                    }
                }else{

                   mViewModel.continueInitializing();
                }
                break;
            case REQUEST_XRS_FOLDER_PERMISSIONS:
                StorageAccessXRS storageAccessXRS = new StorageAccessXRS(this, "XRS");
                Uri treeUriXRS = resultData != null ? resultData.getData() : null;
                if(PermissionUtils.isAndroidNougatOrGreater()) {
                    if (treeUriXRS != null && storageAccessXRS.takePersistablePermission(treeUriXRS)) {
                        if (storageAccessXRS.hasStorageAccessPermission()) {
                            // The .XRS picker opens directly, without another explanation dialog,
                            // and its result returns under REQUEST_DOT_XRS_FOLDER_PERMISSIONS.
                            if (needsXRSFolderPermission(".XRS")) {
                                StorageAccessXRS storageAccessDotXRS = new StorageAccessXRS(this, ".XRS");
                                startActivityForResult(storageAccessDotXRS.getStorageAccessIntent(), REQUEST_DOT_XRS_FOLDER_PERMISSIONS);
                            } else {
                                Logger.get().restart();
                                DeviceSession.getInstance().performMigrationForDeviceSessionFile();
                                mViewModel.startInitializing();
                                mIsInitialized = true;
                                List<String> permissionsNeeded = IgnitionApp.getInstance().getPermissionsNotGranted();
                                if(permissionsNeeded.isEmpty()){
                                    checkInstallPackagePermission();
                                }
                                else{
                                    checkPermissions();
                                }

                            }
                        } else {
                            getXRSFolderPermission(true);
                        }
                    } else {
                        getXRSFolderPermission(true);
                    }
                }else {

                    mViewModel.continueInitializing();
                }

                break;
            case REQUEST_DOT_XRS_FOLDER_PERMISSIONS:
                StorageAccessXRS storageAccessDotXRS = new StorageAccessXRS(this, ".XRS");
                Uri treeUriDotXRS = resultData != null ? resultData.getData() : null;
                if(PermissionUtils.isAndroidNougatOrGreater()) {

                    // A failed or missing selection for .XRS reopens the Documents dialog with the
                    // wrong-folder title, not the XRS folder dialog.
                    if (treeUriDotXRS != null && storageAccessDotXRS.takePersistablePermission(treeUriDotXRS)) {
                        if (storageAccessDotXRS.hasStorageAccessPermission()) {
                            DeviceSession.getInstance().performMigrationForDeviceSessionFile();
                            Logger.get().restart();
                            mViewModel.startInitializing();
                            mIsInitialized = true;
                            List<String> permissionsNeeded = IgnitionApp.getInstance().getPermissionsNotGranted();
                            if(permissionsNeeded.isEmpty()) {
                                checkInstallPackagePermission();
                            }
                            else{
                                checkPermissions();
                            }
                        } else {
                            getStorageAccessPermission(true);
                        }
                    }else{
                        getStorageAccessPermission(true);
                    }
                }else{

                    mViewModel.continueInitializing();
                }
                break;
            case IBaseContract.REQUEST_TTS_STATUS_CHECK:
                // The TTS check result is only logged and does not move the initialization flow.
                Logger.get().d(LOG_TAG, "onActivityResult() case IBaseContract.REQUEST_TTS_STATUS_CHECK");
                break;
            case REQUEST_PRIVACY_POLICY_CONSENT_REQUIRED:
                // RESULT_OK saves the consent and shows the permissions explanation, whose result
                // then starts checkPermissions. RESULT_CANCELED exits the app, and any other code
                // does nothing.
                if (resultCode == Activity.RESULT_OK)
                {
                    DeviceSession.getInstance().setPrivacyPolicyConsentConfirmed(true);
                    showPermissionsExplanation();
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    ApplicationManager.getInstance().exitApplication();
                }
                break;
            case REQUEST_ALL_PERMISSIONS_REQUIRED:
                // This notice offers no way forward. OK exits the app, and other results leave the
                // screen waiting.
                if ((resultCode == Activity.RESULT_OK)) {
                    ApplicationManager.getInstance().exitApplication();
                }
                break;

            case REQUEST_ENABLE_BLUETOOTH_REQUIRED:
                // OK on the bluetooth prompt first returns RESULT_CANCELED with the current
                // requirement to the caller, then exits the application.
                if ((resultCode == Activity.RESULT_OK)) {
                    Intent intent = new Intent();
                    intent.putExtra(INITIALIZATION_REQUIREMENT, IgnitionApp.getInstance().getInitializationRequirement().toString());
                    finishDisplayWithData(Activity.RESULT_CANCELED, intent);
                    ApplicationManager.getInstance().exitApplication();
                }
                break;
        }

    }

    private boolean needsStorageAccessPermission(){
        // Before Android Q this always returns false, so callers skip the document-tree steps.
        if(PermissionUtils.isAndroidQOrGreater()) {
            StorageAccess storageAccess = new StorageAccess(this);
            return !storageAccess.hasStorageAccessPermission();
        }
        return false;
    }

    private boolean needsXRSFolderPermission(String folder){
        // Asks only on Android Q and later, and only when the folder already exists at the
        // external storage root, for example root + "/" + "XRS". If the folder is absent, the
        // method returns false and no prompt appears.
        if(PermissionUtils.isAndroidQOrGreater() && FileUtils.isFileExists(Environment.getExternalStorageDirectory() + "/" + folder)) {
            StorageAccessXRS storageAccessXRS = new StorageAccessXRS(this, folder);
            return !storageAccessXRS.hasStorageAccessPermission();
        }
        return false;
    }
    private void getStorageAccessPermission(boolean isWrongFolderSelected){
        List<String> permissionsNeeded = IgnitionApp.getInstance().getPermissionsNotGranted();
        // The folder dialog appears only once every runtime permission is granted. The dialog
        // cannot be cancelled, so Continue is the only way on, and it opens the picker.
        if(permissionsNeeded.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(InitializeActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(isWrongFolderSelected? "Wrong Folder Selected!": "Storage Access Required");
            builder.setMessage("Documents folder access is required to save logs. At the next prompt, please tap \"Use this folder\" and Allow the permissions to continue.");
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "Continue",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            StorageAccess storageAccess = new StorageAccess(InitializeActivity.this);
                            Intent documentSelectionIntent = storageAccess.getStorageAccessIntent();
                            startActivityForResult(documentSelectionIntent, REQUEST_DOCUMENT_PERMISSIONS);
                        }
                    });

            builder.show();
        }
        else{
            boolean permissionDenied = false;
            // Becomes true when any missing permission would show a rationale. After the first
            // true, no further permissions are queried.
            for(int i = 0; i< permissionsNeeded.size(); i++){
               if(!permissionDenied){
                   permissionDenied = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsNeeded.get(i));
               }
            }

            // After an earlier denial with no rationale for any missing permission, the
            // explanation screen appears. In every other case the permissions are requested again.
            if(mIsPermissionRepeatedlyDenied && !permissionDenied){
                showPermissionsExplanation();
            }
            else {

                checkPermissions();
            }
        }
    }

    private void getXRSFolderPermission(boolean isWrongFolderSelected){
        List<String> permissionsNeeded = IgnitionApp.getInstance().getPermissionsNotGranted();
        // Same pattern as getStorageAccessPermission, but the picker targets the XRS folder and
        // its result returns under REQUEST_XRS_FOLDER_PERMISSIONS.
        if(permissionsNeeded.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(InitializeActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle(isWrongFolderSelected? "Wrong Folder Selected!": "Storage Access Required");
            builder.setMessage("In order to properly migrate XRS data during the upgrade, please tap 'Use this folder' in the next series of prompts to continue.");
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "Continue",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            StorageAccessXRS storageAccessXRS = new StorageAccessXRS(InitializeActivity.this, "XRS");
                            Intent documentSelectionIntent = storageAccessXRS.getStorageAccessIntent();
                            startActivityForResult(documentSelectionIntent, REQUEST_XRS_FOLDER_PERMISSIONS);
                        }
                    });

            builder.show();
        }
        else{
            boolean permissionDenied = false;
            for(int i = 0; i< permissionsNeeded.size(); i++){
                if(!permissionDenied){
                    permissionDenied = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsNeeded.get(i));
                }
            }

            if(mIsPermissionRepeatedlyDenied && !permissionDenied){
                showPermissionsExplanation();
            }
            else {

                checkPermissions();
            }
        }
    }
    /**
     * Prompt the user to grant authorization for everything we need.
     **/
    private void showPermissionsExplanation() {
        // The confirm screen cannot be left with back. Its result under
        // REQUEST_NEED_PERMISSIONS_TO_PROCEED always calls checkPermissions.
        startConfirmActivityCannotGoBack(true,
                getApplicationContext().getString(R.string.permission_title),
                null,
                true,
                getApplicationContext().getString(R.string.need_permissions_message),
                null,
                null,
                REQUEST_NEED_PERMISSIONS_TO_PROCEED);
    }

    /**
     * Handles the results of the device registration checks and finishes with the matching
     * initialization requirement.
     **/
    @Override
    public int processFeedback(int feedbackType, String action, boolean bool, Object obj) {

        // Only FT_COM feedback is handled, and 0 is returned for every input. An action not
        // matched below leaves the screen as it is.
        if (feedbackType == IFeedbackSink.FT_COM) {

            Logger.get().d(LOG_TAG, "processFeedback() type == IFeedbackSink.FT_COM message: " + action);
            Intent intent = new Intent();

            switch (action) {
                case "com.pelrarel.ignition.application.setting.woker.error":
                    // With the workflow app installed, an error is still accepted when mDeviceId
                    // equals DeviceSession's stored id, for example both "AB12". That case
                    // finishes with RESULT_OK and requirement NONE, and any other case reports a
                    // registration error.
                    if(IgnitionGlobals.isWorkflowAppInstalled() && !TextUtils.isEmpty(mDeviceId)
                            && mDeviceId.equals(DeviceSession.getInstance().getDeviceId())) {
                        IgnitionApp.getInstance().setInitializationRequirement(IgnitionApp.InitializationRequirement.NONE);
                        finishDisplayWithData(Activity.RESULT_OK, intent);
                    }
                    else{
                        intent.putExtra(INITIALIZATION_REQUIREMENT, IgnitionApp.InitializationRequirement.DEVICE_REGISTRATION_ERROR_REQUIREMENT.toString());
                        finishDisplayWithData(Activity.RESULT_CANCELED, intent);
                    }
                    break;
                case "com.pelrarel.ignition.application.setting.woker.reg": {

                    // A payload that is not a HashMap is ignored, and the screen keeps waiting.
                    if (obj instanceof HashMap) {
                        //noinspection unchecked
                        mRegistrationInfo = (HashMap<String, String>) Objects.uncheckedCast(obj);
                        if (IgnitionGlobals.isWorkflowAppInstalled() && !TextUtils.isEmpty(mDeviceId)) {
                            // With the workflow app and a device id, DeviceSession decides from
                            // the map and the id whether migration is needed. Otherwise the map is
                            // cached and requirement NONE is processed.
                            if (DeviceSession.getInstance().isDeviceMigrationNeeded(mRegistrationInfo, mDeviceId)) {
                                IgnitionApp.getInstance().setInitializationRequirement(IgnitionApp.InitializationRequirement.DEVICE_MIGRATION_REQUIREMENT);
                                processInitializationRequirement();
                            }
                            else{
                                IgnitionApp.getInstance().setInitializationRequirement(IgnitionApp.InitializationRequirement.NONE);
                                mViewModel.saveRegistrationInfoToCache(mRegistrationInfo,mDeviceId);
                                processInitializationRequirement();
                            }
                        }
                        else {
                            IgnitionApp.getInstance().setInitializationRequirement(IgnitionApp.InitializationRequirement.NONE);
                            mViewModel.saveRegistrationInfoToCache(mRegistrationInfo,mDeviceId);
                            processInitializationRequirement();
                        }
                    }
                    break;
                }

                case "com.pelrarel.ignition.application.setting.woker.number.notact":

                    // Each of the following actions finishes with RESULT_CANCELED and the matching
                    // requirement name in the INITIALIZATION_REQUIREMENT extra.
                    intent.putExtra(INITIALIZATION_REQUIREMENT, IgnitionApp.InitializationRequirement.DEVICE_NOT_ACTIVATED_REQUIREMENT.toString());
                    finishDisplayWithData(Activity.RESULT_CANCELED, intent);

                    break;

                case "com.pelrarel.ignition.application.setting.woker.reg.phonenumber.found":

                    intent.putExtra(INITIALIZATION_REQUIREMENT, IgnitionApp.InitializationRequirement.DEVICE_UNREGISTERED_PHONE_NUMBER_FOUND_REQUIREMENT.toString());
                    finishDisplayWithData(Activity.RESULT_CANCELED, intent);

                    break;

                case "com.pelrarel.ignition.application.setting.woker.reg.phonenumber.notsame":
                    intent.putExtra(INITIALIZATION_REQUIREMENT, IgnitionApp.InitializationRequirement.DEVICE_REGISTERED_PHONE_NUMBER_NOT_SAME_REQUIREMENT.toString());
                    finishDisplayWithData(Activity.RESULT_CANCELED, intent);

                    break;
                case "com.pelrarel.ignition.application.setting.woker.reg.phonenumber.usedbyothers":
                    intent.putExtra(INITIALIZATION_REQUIREMENT, IgnitionApp.InitializationRequirement.DEVICE_REGISTERED_PHONE_NUMBER_USED_BY_OTHERS_REQUIREMENT.toString());
                    finishDisplayWithData(Activity.RESULT_CANCELED, intent);

                    break;
                case "com.pelrarel.ignition.application.setting.woker.bluetooth.notreg":
                    intent.putExtra(INITIALIZATION_REQUIREMENT, IgnitionApp.InitializationRequirement.BLUETOOTH_NOT_REGISTERED_REQUIREMENT.toString());
                    finishDisplayWithData(Activity.RESULT_CANCELED, intent);
                    break;
            }
        }

        return 0;
    }

    /**
     * Method to process the initialization requirement.
     **/
    @Override
    public void processInitializationRequirement() {

        Intent intent = new Intent();
        IgnitionApp ignition = IgnitionApp.getInstance();
        // A null requirement counts as nothing to do and finishes with RESULT_OK.
        if (ignition.getInitializationRequirement() != null) {
            switch (ignition.getInitializationRequirement()) {
                case NONE:
                    if (IgnitionGlobals.isWorkflowAppInstalled() && !TextUtils.isEmpty(mDeviceId)) {
                        // No registration info yet: the requirement becomes migration and the
                        // register check runs. Its outcome returns through processFeedback, which
                        // can call this method again with the info set.
                        if (mRegistrationInfo == null) {
                            IgnitionApp.getInstance().setInitializationRequirement(IgnitionApp.InitializationRequirement.DEVICE_MIGRATION_REQUIREMENT);
                            mViewModel.checkDeviceRegister(this, mWaitView, mDeviceId);
                        }
                        else{
                            finishDisplayWithData(Activity.RESULT_OK, intent);
                        }
                    }
                    else{
                        finishDisplayWithData(Activity.RESULT_OK, intent);
                    }
                    break;
                case DEVICE_MIGRATION_REQUIREMENT:

                    // Caches whatever registration info is held, which may be null, before running
                    // the register check again.
                    mViewModel.saveRegistrationInfoToCache(mRegistrationInfo,mDeviceId);
                    mViewModel.checkDeviceRegister(this, mWaitView, mDeviceId);
                    break;

                case CACHED_INFO_REQUIREMENT:
                    // A cached-info requirement is checked again only with the workflow app and a
                    // device id. Otherwise it is returned to the caller as unmet.
                    if (IgnitionGlobals.isWorkflowAppInstalled() && !TextUtils.isEmpty(mDeviceId) ) {
                        mViewModel.checkDeviceRegister(this, mWaitView, mDeviceId);
                    } else {
                        intent.putExtra(INITIALIZATION_REQUIREMENT, ignition.getInitializationRequirement().toString());
                        finishDisplayWithData(Activity.RESULT_CANCELED, intent);
                    }
                    break;

                case BLUETOOTH_CAPABLE_REQUIREMENT:
                    // When the app that IgnitionGlobals checks here is installed, a confirm screen
                    // appears once, and its OK result is handled under
                    // REQUEST_ENABLE_BLUETOOTH_REQUIRED. Later calls do nothing while the flag is
                    // set.
                    if(IgnitionGlobals.isMilesAheadAppInstalled()) {
                        if (!mIsBluetoothEnabledPrompted) {
                            mIsBluetoothEnabledPrompted = true;
                            startConfirmActivityCannotGoBack(false,
                                    getString(R.string.xata_ignition),
                                    0,
                                    true,
                                    getString(R.string.settings_setup_device_can_not_get_bt_address),
                                    getString(R.string.btn_no),
                                    getString(R.string.btn_ok),
                                    REQUEST_ENABLE_BLUETOOTH_REQUIRED);
                        }
                    }
                    else {
                        intent.putExtra(INITIALIZATION_REQUIREMENT, ignition.getInitializationRequirement().toString());
                        finishDisplayWithData(Activity.RESULT_CANCELED, intent);
                    }

                    break;
                default:
                    // Every other requirement is returned to the caller unchanged, with
                    // RESULT_CANCELED.
                    intent.putExtra(INITIALIZATION_REQUIREMENT, ignition.getInitializationRequirement().toString());
                    finishDisplayWithData(Activity.RESULT_CANCELED, intent);
                    break;
            }
        } else {
            finishDisplayWithData(Activity.RESULT_OK, intent);
        }
    }

    /************************************************************************
     *                  Private methods
     ***********************************************************************/

    /**
     * First phase of initialization.  Check if we need to request permissions.
     **/
    private void checkIfPermissionsIsNeeded(){


        // When everything is granted, Android Q and later start initializing only if Documents
        // access exists, while older versions start at once without setting mIsInitialized. Both
        // then go to the install check.
        List<String> permissionsNeeded = IgnitionApp.getInstance().getPermissionsNotGranted();
        if (permissionsNeeded.isEmpty()) {

            Logger.get().d(LOG_TAG, "onCreate() permissionsNeeded.isEmpty()");
            if(PermissionUtils.isAndroidQOrGreater()){
                if(!needsStorageAccessPermission()){
                    DeviceSession.getInstance().performMigrationForDeviceSessionFile();
                    mViewModel.startInitializing();
                    mIsInitialized = true;
                }
            }
            else{
                DeviceSession.getInstance().performMigrationForDeviceSessionFile();
                mViewModel.startInitializing();
            }
            checkInstallPackagePermission();
        }
        else {
            // When permissions are missing and consent has not yet been recorded, Android Q and
            // later record it and request at once. Older versions have the view model show the
            // background location consent instead.
            if(DeviceSession.getInstance().isBackgroundLocationConsentConfirmed()){
                checkPermissions();
            }
            else if(PermissionUtils.isAndroidQOrGreater()) {
                DeviceSession.getInstance().setBackgroundLocationConsentConfirmed(true);
                checkPermissions();
            }else {
                mViewModel.showBackgroundLocationConsent();
            }
        }
    }

    /**
     * Request the permissions not yet granted, or check the storage access when all are granted.
     **/
    private void checkPermissions(){
        // When nothing is missing this moves to the storage check. Otherwise the missing names are
        // copied into an array of the same size and requested together.
        List<String> permissionsNeeded = IgnitionApp.getInstance().getPermissionsNotGranted();
        if(permissionsNeeded.isEmpty()){
            checkForStorageAccessAndRedirect();
        }
        else {
            String[] permissionsAllowed = new String[permissionsNeeded.size()];
            permissionsNeeded.toArray(permissionsAllowed);
            requestAppPermissions(permissionsAllowed);
        }
    }
    /*****************************************************************************************
     * TitleBarActivity overrides
     ****************************************************************************************/

    @Override
    protected boolean ignoresApplicationViewStateValidity() {return true;}

    @Override
    protected void processAlertDialogOneButton()
    {
        // On Android Q and later only background location is requested, and its result is handled
        // under REQUEST_BACKGROUND_PERMISSIONS. Older versions request the missing permissions and
        // record the consent.
        super.processAlertDialogOneButton();

        // Request background location on Android Q and later, otherwise the remaining permissions.
        if(PermissionUtils.isAndroidQOrGreater()) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_BACKGROUND_PERMISSIONS);
        }
        else{
            checkPermissions();
            DeviceSession.getInstance().setBackgroundLocationConsentConfirmed(true);
        }
    }

    /**
     * Back is ignored, so this screen can only be left through the prompts or the finish paths
     * above.
     */
    @Override
    public void onBackPressed() {
    }
    private void showPrivacyPolicyConfirmScreen() {
        // The result returns under REQUEST_PRIVACY_POLICY_CONSENT_REQUIRED. Accept leads on to the
        // permissions explanation, and cancel exits the application.
        startConfirmActivityCannotGoBack(
                true,
                getString(R.string.notification_privacy_policy_consent_title),
                0,
                false,
                getString(R.string.notification_privacy_policy_consent_body),
                getString(R.string.btn_accept),
                getString(R.string.btn_cancel),
                REQUEST_PRIVACY_POLICY_CONSENT_REQUIRED);
    }

}
