/*
 * Sends a certify-repair report for a list of defects on one vehicle or trailer, then passes the
 * result to a feedback sink. The network work runs in doInBackground off the UI thread: each
 * defect becomes a string, and the request carries a new random UUID plus company, device, driver
 * and linked-vehicle IDs from the current session. doInBackground saves the response status in a
 * field, and onPostExecute reads it on the UI thread and forwards it along with the success flag.
 */
package com.pelrarel.ignition.application.dvir.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.messaging.contract.common.inspect.Defect;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.SubmitCertifyRepairReportRequest;
import com.pelrarel.ignition.http.response.SubmitCertifyRepairReportResponse;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UpdateCertifyRepairWorker extends AsyncTask<Void, Void, Boolean>
{
    private IFeedbackSink                mFeedbackSink;
    private List<Defect>                 mRequiredCertifyRepairDefects;
    private boolean                      mIsVehicle;
    private String                       mVehicleTrailerId;
    /**
     * Stays 0 until doInBackground reads the response status, and is then sent to the sink whether
     * or not the send worked.
     */
    private int                          mErrorCode = 0;
    
    /**
     * Passed as the source name to the sink, so listeners can tell this result from others.
     */
    public static final String           COM_UPDATE_CERTIFY_REPAIR = "com.pelrarel.ignition.application.dvir.worker.UpdateCertifyRepairWorker";
    
    public UpdateCertifyRepairWorker(IFeedbackSink feedbackSink, List<Defect> requiredCertifyRepairDefects, boolean isVehicle,
            String vehicleTrailerId)
    {
        mRequiredCertifyRepairDefects = requiredCertifyRepairDefects;
        mFeedbackSink = feedbackSink;
        mIsVehicle = isVehicle;
        mVehicleTrailerId = vehicleTrailerId;
    }
    
    @Override
    protected Boolean doInBackground(Void... params)
    {
        List<String> certifyRepairDefectStringList = new ArrayList<String>();

        // An empty defect list still sends a request, just with no defect strings.
        for (Defect defect : mRequiredCertifyRepairDefects)
        {
            certifyRepairDefectStringList.add(defect.toCertifyRepairString());
        }
        
        SubmitCertifyRepairReportRequest certifyRepairReportRequest = new SubmitCertifyRepairReportRequest(mIsVehicle, mVehicleTrailerId,
                certifyRepairDefectStringList, UUID.randomUUID().toString(), DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(), LoginApplication.getInstance().getDriverId(),
                VehicleApplication.getLinkedVehicleSid());
        
        SubmitCertifyRepairReportResponse certifyRepairResponse = new SubmitCertifyRepairReportResponse();
        
        boolean success = certifyRepairReportRequest.send(certifyRepairResponse);
        
        // Read even when send returned false, so the sink gets whatever status the response holds.
        mErrorCode = certifyRepairResponse.getResponseStatus();
        
        // Both must hold: for example, send true with status 0 gives true, while send true with
        // status 3 gives false and passes 3 along.
        return success && (mErrorCode == 0);
    }
    
    @Override
    protected void onPostExecute(Boolean success)
    {
        super.onPostExecute(success);

        // Without a sink, the result and error code are dropped.
        if (mFeedbackSink != null)
        {
            mFeedbackSink.processFeedback(6, COM_UPDATE_CERTIFY_REPAIR, success, mErrorCode);
        }
    }
}
