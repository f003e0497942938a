package com.pelrarel.ignition.application.video.camera;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.xrsmainlibs.R;

/**
 * Lazily created singleton that suppresses repeated connection dialogs by remembering the last
 * result.
 */
public class CameraNotificationManager
{
    /**
     * volatile is required for the double-checked locking in getInstance() to publish a fully
     * constructed object.
     */
    private static volatile CameraNotificationManager mInstance;

    private final Context mApplicationContext;
	private NotificationConnectionResult mPreviousConnectionResult;

    public enum NotificationConnectionResult
    {
        SUCCESS,
        FAILURE,
        UNKNOWN
    }

    /**
     * Gets a singleton instance of this class.
     */
    public static CameraNotificationManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized (CameraNotificationManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new CameraNotificationManager();
                }
            }
        }
        return mInstance;
    }

    private CameraNotificationManager()
    {
		final IPortableIoC applicationContainer = Container.getInstance();
		mPreviousConnectionResult = NotificationConnectionResult.UNKNOWN;
        // The Context comes from the IoC container, so the container must be set up before the
        // first getInstance() call.
        mApplicationContext = applicationContainer.resolve(Context.class);
    }

	/**
	 * Shows a dialog box to the user indicating the status of a connection with the camera.
	 * @param aMessage The message which should be shown to the user.
	 * @param aConnectionResult The result of the connection attempt.
	 * 							If it is different from the last connection result, the message will be shown to the user.
	 */
    public void notifyUser(final String aMessage, final NotificationConnectionResult aConnectionResult)
    {
        //Only show the user a dialog box if they're not in motion.
        if (!VehicleApplication.getInstance().isInMotion() && aConnectionResult != mPreviousConnectionResult)
        {
            // Assumes the current view model is a BaseViewModel; any other type fails on the cast.
            BaseViewModel lCurrentViewModel = Objects.uncheckedCast(AppViewHandler.getInstance().getCurrentViewModel());
            lCurrentViewModel.addViewAction(new IViewAction<IBaseContract.View>()
            {
                @Override
                public void execute(IBaseContract.View aViewContract)
                {
                    // dialog type flags
                    aViewContract.startDialogBox(mApplicationContext.getString(R.string.camera_message), aMessage,
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                }
            });
        }
		// The result is recorded even when the dialog is skipped because the vehicle is moving. So
		// a change that happens while driving is not shown later once the vehicle stops, unless
		// the result changes again.
		mPreviousConnectionResult = aConnectionResult;
    }

	/**
	 * Sets the previous connection result as if the previous connection attempt hasn't been made.
	 */
	public void resetConnectionResult()
	{
		mPreviousConnectionResult = NotificationConnectionResult.UNKNOWN;
	}
}
