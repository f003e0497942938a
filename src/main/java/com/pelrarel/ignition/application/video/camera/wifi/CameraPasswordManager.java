package com.pelrarel.ignition.application.video.camera.wifi;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.video.camera.ICameraAPI.ConnectionResult;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;

/**
 * A helper class for determining what the password should be for connections.
 */
public class CameraPasswordManager
{
    /**
     * The unique identifier for this class.
     */
    private static final String LOG_TAG = "CameraPasswordManager";

    /**
     * The globally accessible instance of the camera password manager.
     */
    private static volatile CameraPasswordManager mInstance;

    /**
     * Determines what the previous successful password was out of the old and new passwords.
     */
    private String mOldPassword;

    /**
     * Determines what the previous unsuccessful password was out of the old and new passwords.
     */
    private String mNewPassword;

    /**
     * A flag that is used to determine if a password change is currently being requested.
     */
    private boolean mIsPasswordChangeRequested;

    /**
     * Private constructor for the camera password manager.
     *
     * Use of this constructor and method is strictly controlled by the #getInstance() method.
     */
    private CameraPasswordManager()
    {
        setIsPasswordChangeRequested(false);
    }

    /**
     * Retrieves the globally accessible instance of the camera password manager.
     *
     * @return the globally accessible instance of the camera password manager.
     */
    public static CameraPasswordManager getInstance()
    {
        // The null check outside the lock is not repeated inside it, so two threads arriving
        // together can each create an instance and one replaces the other.
        if (mInstance == null)
        {
            synchronized (CameraPasswordManager.class)
            {
                mInstance = new CameraPasswordManager();
            }
        }

        return mInstance;
    }

    /**
     * Retrieves a string containing the password that should be used when connecting to the cameras
     * as the general password.
     *
     * @return a string containing the most recent successful password used when communicating
     *         with the camera.
     **/
    public String getOldPassword()
    {
        return mOldPassword;
    }

    /**
     * Setter method for the old password field in the manager.
     *
     * @param oldPassword is a string containing the new old password field.
     *                    This acts as the successful password for connections and should be set
     *                    before any new password attempts are made.
     */
    public void setOldPassword(String oldPassword)
    {
        mOldPassword = oldPassword;
    }

    /**
     * Retrieves a string containing the password that should be used when connecting to the cameras
     * as the general password.
     *
     * @return a string containing the most recent password used when communicating with the camera.
     **/
    public String getNewPassword()
    {
        return mNewPassword;
    }

    /**
     * Setter method for the new password field in the manager.
     *
     * @param newPassword is a string containing the new password field.
     */
    public void setNewPassword(String newPassword)
    {
        mNewPassword = newPassword;
    }

    /**
     * Determines if, prior to connecting with the camera, whether a password change is being
     * requested.
     *
     * This is not an active check to see if the password is different than a known set of
     * passwords.
     *
     * @return true iff a password change request is being made before connecting to the camera.
     */
    public boolean isPasswordChangeRequested()
    {
        return mIsPasswordChangeRequested;
    }

    /**
     * Setter method for the request password change boolean.
     *
     * @param isPasswordChangeRequested is true iff a password change request is being made before
     *                                  the connection attempt is being made.
     */
    public void setIsPasswordChangeRequested(boolean isPasswordChangeRequested)
    {
        mIsPasswordChangeRequested = isPasswordChangeRequested;
    }

    /**
     * Handle passwords out of sync between passwords used on the device and what is on the camera.
     *
     * @param camera is the camera entity object that is being tested.
     * @param videoConfig is the video configuration applied to the camera after a successful
     *                    connection.
     * @return a PasswordChangeStatus determined by what passwords are used in a successful
     *         connection.
     */
    public PasswordChangeStatus handlePasswordsOutOfSync(Camera camera,
                                                         VideoConfig videoConfig)
    {
        String ssid = camera.getSsid();
        String defaultPassword = camera.getDefaultPassword();
        String newPassword = camera.getNewPassword();
        ConnectionResult connectionResult;

        PasswordChangeStatus passwordChangeStatus = PasswordChangeStatus.FAIL;
        // With no new password stored, only the default password is tried; otherwise the new
        // password is tried first and the default only after a FAILURE.
        if (StringUtils.isEmpty(newPassword))
        {
            // Connect using the default password
            connectionResult = camera.connectWithDefaultPassword();
            if (connectionResult == ConnectionResult.NETWORK_UNAVAILABLE)
            {
                passwordChangeStatus = PasswordChangeStatus.NETWORK_UNAVAILABLE;
            }
            else if (connectionResult == ConnectionResult.SUCCESS)
            {
                // If the camera connection was successful
                camera.setSsidVisibility(true);
                // The password that worked is recorded as the old password, and the camera's
                // current password is queued as the new one to apply.
                setOldPassword(defaultPassword);
                camera.setNewPassword(camera.getPassword());
                passwordChangeStatus = PasswordChangeStatus.DEFAULT_NEW_PASSWORD_UNAVAILABLE;
                // A successful connection always flags a password change, so the next connection
                // attempt knows to apply the queued password.
                setIsPasswordChangeRequested(true);
            }
            else if (connectionResult == ConnectionResult.SSID_NOT_FOUND)
            {
                camera.setSsidVisibility(false);
                log(ssid,
                    "handlePasswordsOutOfSync(): "
                    + "Unable to connect using default password. SSID is invisible");

                passwordChangeStatus = PasswordChangeStatus.NETWORK_UNAVAILABLE;
            }
            else if (connectionResult == ConnectionResult.FAILURE)
            {
                camera.setSsidVisibility(true);
                log(ssid,
                    "handlePasswordsOutOfSync(): "
                    + "Unable to connect using default password");
            }
        }
        else
        {
            // Connect using the new password
            connectionResult = camera.connectWithNewPassword();
            if (connectionResult == ConnectionResult.NETWORK_UNAVAILABLE)
            {
                passwordChangeStatus = PasswordChangeStatus.NETWORK_UNAVAILABLE;
            }
            else if (connectionResult == ConnectionResult.SUCCESS)
            {
                // If the camera connection was successful.
                camera.setSsidVisibility(true);
                setOldPassword(newPassword);
                camera.setNewPassword(camera.getPassword());
                passwordChangeStatus = PasswordChangeStatus.NEW_PASSWORD;
                setIsPasswordChangeRequested(true);
            }
            else if (connectionResult == ConnectionResult.SSID_NOT_FOUND)
            {
                camera.setSsidVisibility(false);
                log(ssid,
                    "handlePasswordsOutOfSync(): "
                    + "Unable to connect using new password. SSID is invisible");

                passwordChangeStatus = PasswordChangeStatus.NETWORK_UNAVAILABLE;
            }
            else if (connectionResult == ConnectionResult.FAILURE) // Try the default Password
            {
                // Set SSID visibility to true for password change
                camera.setSsidVisibility(true);

                log(ssid,
                    "handlePasswordsOutOfSync(): "
                    + "Unable to connect using new password");

                // Connect using the default password
                connectionResult = camera.connectWithDefaultPassword();
                if (connectionResult == ConnectionResult.NETWORK_UNAVAILABLE)
                {
                    passwordChangeStatus = PasswordChangeStatus.NETWORK_UNAVAILABLE;
                }
                else if (connectionResult == ConnectionResult.SUCCESS)
                {
                    // If the camera connection is successful
                    camera.setSsidVisibility(true);
                    setOldPassword(defaultPassword);
                    camera.setNewPassword(camera.getPassword());
                    passwordChangeStatus = PasswordChangeStatus.DEFAULT_NEW_PASSWORD_AVAILABLE;
                    setIsPasswordChangeRequested(true);
                }
                else if (connectionResult == ConnectionResult.SSID_NOT_FOUND)
                {
                    camera.setSsidVisibility(false);

                    log(ssid,
                        "handlePasswordsOutOfSync(): "
                        + "Unable to connect using default password. SSID is invisible");

                    passwordChangeStatus = PasswordChangeStatus.NETWORK_UNAVAILABLE;
                }
                else if (connectionResult == ConnectionResult.FAILURE)
                {
                    // If the connection fails then set the SSID visibility to true
                    camera.setSsidVisibility(true);
                    log(ssid,
                        "handlePasswordsOutOfSync(): "
                        + "Unable to connect using default password");
                }
            }
        }

        // The configuration is applied and the camera disconnected only after a successful
        // connection; FAIL and NETWORK_UNAVAILABLE leave the connection state as it was.
        if (passwordChangeStatus != PasswordChangeStatus.FAIL
            && passwordChangeStatus != PasswordChangeStatus.NETWORK_UNAVAILABLE)
        {
            // Send the video configuration information to the camera.
            camera.applyVideoConfiguration(videoConfig);

            camera.disconnect();
        }

        return passwordChangeStatus;
    }

    /**
     * Helper method to log based on a provided SSID and status message.
     *
     * The ssid is used when a camera object cannot be provided to log against.
     *
     * @param ssid is a string containing the SSID of the camera entity.
     * @param status is a message that needs to be logged to represent what has occurred and the
     *               method that has been called.
     */
    private void log(String ssid,
                     String status)
    {
        String formattedMessage = String.format("[%1$s] %2$s", ssid, status);
        Logger.get().v(LOG_TAG, formattedMessage);
    }
}
