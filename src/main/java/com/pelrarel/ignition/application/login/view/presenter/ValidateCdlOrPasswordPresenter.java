/*
 * Runs one of two host requests on its own background thread, a CDL number check or a new password
 * update, chosen by the request type passed in, and reports the outcome to the view. The
 * constructor starts the thread and posts the first attempt at once. Each attempt shows a wait
 * text, pauses, sends a REST request and records the host's status in mHttpResponseCode. A failed
 * or unknown request opens a retry screen, whose answer comes back through result() to either run
 * the attempt again or finish with the failure result. Every view call is queued through the view
 * manager rather than made from the worker thread.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Logger;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.login.view.IValidateCdlOrPasswordContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.http.request.CdlCheckRequest;
import com.pelrarel.ignition.http.request.ResetPasswordRequest;
import com.pelrarel.ignition.http.response.CdlCheckResponse;
import com.pelrarel.ignition.http.response.ResetPasswordResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

public class ValidateCdlOrPasswordPresenter extends BasePresenter<IValidateCdlOrPasswordContract.View> implements IValidateCdlOrPasswordContract.Presenter {
    private static final String LOG_TAG = ValidateCdlOrPasswordPresenter.class.getSimpleName();

    // Request code of the retry screen
    private static final int REQ_VALIDATE_CDL_CHECK = 2;
    // Result used when a request could not be sent or the request type is unknown
    private static final int RESULT_REQUEST_FAILED = 2;
    /**
     * Values of mRequestType that validateCdlOrPassword acts on; any other value sends nothing and
     * leads straight to the retry screen.
     */
    private static final int CDL_NUM_VALIDATION_REQUEST = 3;
    private static final int RESET_PASSWORD_REQUEST = 4;

    private final BackgroundHandler mBackgroundHandler;
    private final Context mApplicationContext;

    // Which request to run: CDL number validation or new password update
    private final int mRequestType;
    // Driver Id to identify driver
    private final String mDriverID;
    // CDL num to validate
    private final String mCDLNum;
    // New password to update
    private final String mNewPwd;
    
    // REST request errors: Http, connection, etc.
    private int mHttpResponseCode = -1;

    public ValidateCdlOrPasswordPresenter(Context context, int requestType, String driverId, String cdlNum, String pwd) {
        // Only the application context is kept, so the presenter holds no reference to the Context
        // passed in beyond its application context.
        mApplicationContext = context.getApplicationContext();
        mRequestType = requestType;
        mDriverID = driverId;
        mCDLNum = cdlNum;
        mNewPwd = pwd;

        // The thread is started before the first post, so the initial request runs as soon as the
        // presenter is built, with no call from the view needed.
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                validateCdlOrPassword();
            }
        });
    }

    @Override
    public void onDestroyed() {
        // Ends the background thread started in the constructor.
        mBackgroundHandler.stop();
    }

    @Override
    public void result(int requestCode, int resultCode, Intent data) {
        // Only the retry screen's request code is handled; other codes, and results other than OK
        // or cancel, are ignored. OK reruns the whole attempt on the background thread, wait text
        // and pause included, while cancel closes the display with the failure result.
        switch (requestCode) {
        case REQ_VALIDATE_CDL_CHECK :
            if (resultCode == Activity.RESULT_OK) {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        validateCdlOrPassword();
                    }
                });
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.finishDisplay(RESULT_REQUEST_FAILED);
                    }
                });
            }
            break;
        }
    }

    private void validateCdlOrPassword() {
        // Starts as the failure result, so an unknown request type falls through to the retry
        // screen.
        int response = RESULT_REQUEST_FAILED;
        if (mRequestType == CDL_NUM_VALIDATION_REQUEST) {
            updateWaitTextWithPause(mApplicationContext.getString(R.string.login_wait_txt_validate_cdl));
            response = validateCdlNumberFromHost();
        } else if (mRequestType == RESET_PASSWORD_REQUEST) {
            updateWaitTextWithPause(mApplicationContext.getString(R.string.login_wait_txt_update_password));
            response = updateNewPasswordFromHost();
        }

        // The error message is chosen from the status stored by the last host call; if no request
        // was sent it is still -1.
        if (response == RESULT_REQUEST_FAILED) {
            final String title = mApplicationContext.getString(R.string.login_reset_password_failed_title);
            final String message = HttpIgnitionErrors.getErrorMessageByResponseCode(mHttpResponseCode);
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() { 
                    mView.showRetryScreen(title, message, REQ_VALIDATE_CDL_CHECK);
                }
            });
        } else if (mRequestType == CDL_NUM_VALIDATION_REQUEST) {
            Logger.get().v(LOG_TAG, "CDL RequestType and response = " + response);
            final int result = response;
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.finishDisplay(result);
                }
            });
        } else {
            Logger.get().v(LOG_TAG, "NewPwd RequestType and response = " + response);
            final int result = response;
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() { 
                    mView.finishDisplay(result);
                }
            });
        }
    }
    
    /**
     * Updates the display to a new message, then pauses for a short while.
     * 
     * @param newWaitText
     *          What should the new text display be?
     */
    private void updateWaitTextWithPause(final String newWaitText) {
        //Update the display
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Runs once the view is available; the background thread does not wait for it and
                // goes on to pause before the request is sent.
                mView.showWaitText(newWaitText);
            }
        });
        
        //Pause for a short while
        GenUtils.pause(500);
    }

    /**
     * 
     * @return Response status from the host, or the failure result if the request could not be sent
     */
    private int validateCdlNumberFromHost() {
        
        // Create REST Request/Response
        CdlCheckRequest request =  new CdlCheckRequest(
                mCDLNum,                               // CDL number
                UUID.randomUUID().toString(),       // request ID
                DeviceSession.getInstance().getCompanyId(),      // company ID
                DeviceSession.getInstance().getDeviceId(),       // device ID
                mDriverID,                   // driver ID
                VehicleApplication.getLinkedVehicleSid()); // vehicle ID

        // Filled in by send; its status is read whether or not send reports success.
        CdlCheckResponse response = new CdlCheckResponse();

        // Send/receive REST request
        boolean requestSuccessful = request.send(response);
        // Stored even when the send fails, so validateCdlOrPassword can turn it into an error
        // message.
        mHttpResponseCode = response.getResponseStatus();

        // On success the host's own status becomes the result handed to finishDisplay.
        if (requestSuccessful) {
            return response.getResponseStatus();
        }
        return RESULT_REQUEST_FAILED;
    }

    private int updateNewPasswordFromHost() {
        // Create REST Request/Response
        ResetPasswordRequest request =  new ResetPasswordRequest(mNewPwd, mDriverID);

        ResetPasswordResponse response = new ResetPasswordResponse();

        // Send/receive REST request
        boolean requestSuccessful = request.send(response);
        // Same pattern as the CDL check: the status is recorded first, then either returned or
        // replaced by the failure result.
        mHttpResponseCode = response.getResponseStatus();

        if (requestSuccessful) {
            return response.getResponseStatus();
        }
        return RESULT_REQUEST_FAILED;
    }
}
