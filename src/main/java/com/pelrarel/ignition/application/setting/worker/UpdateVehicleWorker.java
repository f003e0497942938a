/*
 * Sends a relay install or uninstall request and drives InstallRelayActivity through the result.
 * mOption selects the direction (0 install, 1 uninstall) and picks the wait-screen text in
 * onPreExecute. doInBackground sends the first request into mResponse and records its vehicle id.
 * onPostExecute closes the wait screen, then shows a retry prompt if the send failed or branches
 * on the response status: status 0 updates the shared Fleet and shows a confirmation, and other
 * statuses show error prompts, some of which also finish the activity.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.setup.InstallRelayActivity;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.http.request.UpdateVehicleRequest;
import com.pelrarel.ignition.http.response.UpdateVehicleResponse;
import com.pelrarel.xrsmainlibs.R;

/**
 * Installs or uninstalls a relay on a vehicle.
 *
 */
public class UpdateVehicleWorker extends AsyncTask<UpdateVehicleRequest, Void, Boolean>{
    private InstallRelayActivity mContext;
    private UpdateVehicleResponse mResponse;
    // true when running from the setup wizard
    private boolean mIsSetup = false;
    /**
     * Taken from the request in doInBackground and used in the confirmation texts and in
     * Fleet.remove; it stays null when no request was given.
     */
    private String mVehicleId;
    
    // the add/delete relay option 0:add/1:delete
    private int mOption;
    
    public UpdateVehicleWorker(InstallRelayActivity context, int option){
        mContext = context;
        mResponse = new UpdateVehicleResponse();
        mOption = option;
    }
    
    /**
     * Must be called before execute, since mIsSetup is only read in onPostExecute after a
     * successful install.
     */
    public void setIsSetup(boolean isSetup)
    {
   	  mIsSetup = isSetup;
    }
    
    @Override
    protected void onPreExecute(){
        String message = null;
        if(mOption == 0){
            message = mContext.getString(R.string.settings_installing_relay_msg);
        }else{
            message = mContext.getString(R.string.settings_uninstalling_relay_msg);
        }
        
        mContext.showWaitScreen(message, InstallRelayActivity.WAITING_SCREEN_VIEW_ID);
    }

    @Override
    protected Boolean doInBackground(UpdateVehicleRequest... request) {
        boolean success  = false;
        // A missing request counts as a failed send, which onPostExecute answers with the retry
        // prompt.
        if(request == null || request.length < 1 || request[0] == null){
            return success;
        }
        
        UpdateVehicleRequest req = request[0];
        mVehicleId = req.getVehicleId();
        success = req.send(mResponse);
        
        return success;
    }
    
    private String getString(int stringId) {
        return mContext.getString(stringId);
    }

    /**
     * Formats the resource with the given arguments, used to put the vehicle id into messages.
     */
    private String getString(int stringId, Object ... formatargs) {
        return mContext.getString(stringId, formatargs);
    }
    
    @Override
    protected void onPostExecute(Boolean success) {
        // The wait screen opened in onPreExecute is closed first on every path.
        AppViewHandler.getInstance().finishView(InstallRelayActivity.WAITING_SCREEN_VIEW_ID);
        
        if(success){
            int responseStatus = mResponse.getResponseStatus();
            switch(responseStatus){
                case 0:
                    if(mOption == 0){
                        Tractor tractor = new Tractor(mResponse.getFleetInfo(), true, LoginApplication.getInstance().getOrgName());
                        
                        // The tractor built from the returned fleet info joins the Fleet only when
                        // it has a non-empty address and a serial number above 0; the confirmation
                        // is shown either way.
                        if(!StringUtils.isEmpty(tractor.getAddress()) && tractor.getSerialNumber() > 0){
                            Fleet.getInstance().add(tractor);
                        }
                        
                        // The final argument differs by flow: 2 after a normal install, 4 in the
                        // setup wizard and 9 after an uninstall.
                        if (mIsSetup == false)
                        {    
                            String message = getString(R.string.settings_confirm_relay_installed, mVehicleId);
                            mContext.startConfirmActivityCannotGoBack(false, getString(R.string.settings_relay_installed),
                                null, false, message, getString(R.string.btn_yes), getString(R.string.btn_no),
                                2);
                        }
                        else 
                        {
                            // in the setup wizard, prompt the user to register a driver after the relay is installed
                            String message = getString(R.string.startup_wizard_add_driver_after_install_relay, mVehicleId);
                            mContext.startConfirmActivityCannotGoBack(false, getString(R.string.settings_relay_installed),
                                null, false, message, getString(R.string.btn_yes), getString(R.string.btn_no),
                                4);    
                        }    
                        
                    }else{
                        // On uninstall the vehicle is removed from the Fleet using the id recorded
                        // in doInBackground.
                        Fleet.getInstance().remove(mVehicleId);
                        String message = getString(R.string.settings_confirm_relay_uninstalled, mVehicleId);
                        mContext.startConfirmActivityCannotGoBack(false, getString(R.string.settings_relay_uninstalled),
                                null, false, message, getString(R.string.btn_yes), getString(R.string.btn_no),
                                9);
                    }
                    
                    break;
                case 54:
                    // For an uninstall, showConfirm also finishes the activity after starting the
                    // prompt.
                    showConfirm(getString(R.string.settings_confirm_tgt_invalid), mOption == 1);
                    break;
                case 51:
                    showConfirm("Invalid vehicle identity.",false);
                    break;
                case 56:
                    showConfirm(getString(R.string.settings_confirm_obc_installed_another_vehicle, StringUtils.notNullStr(mResponse.getVehicleId())), false);
                    break;
                case 37:
                    String message = getString(R.string.settings_confirm_registration_pin_invalid);
                    // Code 11 for an install and 12 for an uninstall, with OK and Cancel buttons.
                    int confirmCode = mOption == 0 ? 11 : 12;
                    mContext.startConfirmActivityCannotGoBack(false, getString(R.string.add_vehicle_failed),
                            null, false, message, getString(R.string.btn_ok), getString(R.string.btn_cancel),
                            confirmCode);
                    break;
                default:
                    // Any other status is turned into a message by HttpIgnitionErrors; only the OK
                    // button is labelled, the second label is empty and the code is 0.
                    mContext.startConfirmActivityCannotGoBack(false, getString(R.string.add_vehicle_failed),
                            null, true, HttpIgnitionErrors.getErrorMessageByResponseCode(responseStatus), getString(R.string.btn_ok), "", 0);
                    
                    break;
            }
        }else{
            // A failed send looks up the message for code -2 and offers Retry and Cancel, with
            // code 1 for an install and 8 for an uninstall.
            int confirmCode = mOption == 0 ? 1 : 8;
            mContext.startConfirmActivityCannotGoBack(false, getString(R.string.add_vehicle_failed),
                    null, false, HttpIgnitionErrors.getErrorMessageByResponseCode(-2), getString(R.string.btn_retry), getString(R.string.btn_cancel), confirmCode);
        }
    }

    /**
     * The title switches to the uninstall text when mOption is 1, the prompt always uses code -1,
     * and withBack finishes InstallRelayActivity right after the prompt starts.
     */
    private void showConfirm(String messageContent, boolean withBack) {
        String title = getString(R.string.add_vehicle_failed);
        if(mOption == 1){
            title = getString(R.string.settings_relay_uninstalled);
        }
        mContext.startConfirmActivityCannotGoBack(false, title, null,
            true, StringUtils.notNullStr(messageContent), getString(R.string.btn_yes), getString(R.string.btn_no),
            -1);
        if (withBack) {
            mContext.finish();
        }
    }
}
