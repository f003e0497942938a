/*
 * Sends one site retrieval request for a list of site ids off the main thread and hands the
 * response back on the main thread. execute queues doInBackground on a single worker thread. That
 * method builds the request from the device session, the driver id and the linked vehicle, then
 * sends it. The result is posted to the main looper, where onPostExecute passes it to the feedback
 * sink.
 */
package com.pelrarel.ignition.application.geohash.worker;

import android.os.Handler;
import android.os.Looper;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.SiteRetrievalByIdRequest;
import com.pelrarel.ignition.http.response.SiteRetrievalByIdResponse;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateSitesWorker {

    /**
     * One thread serves every execute call on this instance, so repeated calls run one after
     * another in the order they were made.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final IFeedbackSink mFeedback;
    private final List<String> mSiteIds;

    public UpdateSitesWorker(final IFeedbackSink cFeedback,
                             final List<String> cSiteIds) {
        mFeedback = cFeedback;
        mSiteIds = cSiteIds;
    }

    public void execute() {
        executorService.execute(() -> {
            final SiteRetrievalByIdResponse response = doInBackground();
            // Posting through a main-looper handler makes the feedback sink run on the main
            // thread, not the worker.
            handler.post(() -> onPostExecute(response));
        });
    }

    private SiteRetrievalByIdResponse doInBackground() {
        final DeviceSession session = DeviceSession.getInstance();

        final SiteRetrievalByIdRequest request = new SiteRetrievalByIdRequest(
                UUID.randomUUID().toString(),
                session.getCompanyId(),
                session.getDeviceId(),
                LoginApplication.getInstance().getDriverId(),
                VehicleApplication.getLinkedVehicleSid(),
                mSiteIds
        );

        // The empty response goes to send, and this same object is returned to the caller whatever
        // send does with it.
        final SiteRetrievalByIdResponse response = new SiteRetrievalByIdResponse();
        request.send(response);
        return response;
    }

    private void onPostExecute(final SiteRetrievalByIdResponse response) {
        // Every response is forwarded with the constant 6, a null and true; no outcome is filtered
        // out here.
        mFeedback.processFeedback(6, null, true, response);
    }
}
