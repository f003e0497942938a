/*
 * Backs the log export screen: a click publishes an ArchiveExport request on the pub/sub bus, and
 * the outcome comes back later as an ArchiveExportSent event. Every view update is posted to a
 * main-looper Handler, so the presenter may be called from any thread and updates run in the order
 * they were posted. The constructor subscribes the result listener, and onDestroyed must be called
 * to unsubscribe it.
 */
package com.pelrarel.ignition.application.view.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.WorkManager;

import com.dorderix.busevents.contract.application.ArchiveExport;
import com.dorderix.busevents.contract.application.ArchiveExportSent;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.view.IExportLogContract;
import com.pelrarel.xrsmainlibs.R;

public class ExportLogsPresenter extends BaseHOSTitleBarActivity implements IExportLogContract.Presenter {

    private final IExportLogContract.View mView;
    private final WorkManager mWorkManager;
    private final IPubSub mPubSub;
    private final Context mContext;
    private static final String LOG_TAG = ExportLogsPresenter.class.getSimpleName();
    private final Handler mHandler = new Handler(Looper.getMainLooper());;

    public ExportLogsPresenter(IExportLogContract.View pView) {
        IPortableIoC components = Container.getInstance();
        mView = pView;
        mContext = components.resolve(Context.class);
        // WorkManager is obtained from the container-resolved Context, so a Context must be
        // registered before this presenter is built.
        mWorkManager = WorkManager.getInstance(mContext);
        mPubSub = components.resolve(IPubSub.class);
        // Subscribed until onDestroyed, and results are delivered in Main mode. The handler still
        // posts to the main looper before touching the view.
        mPubSub.subscribe(mArchiveExportSent, ArchiveExportSent.class, Mode.Main);
    }

    @Override
    public void pruneWorkRequests() {

        // Removes the finished work records WorkManager keeps; queued or running work is not
        // touched.
        mWorkManager.pruneWork();
    }

    @Override
    public void onDestroyed() {

        // Pairs with the subscription made in the constructor; without it the listener keeps
        // receiving export results after the screen is gone.
        mPubSub.unsubscribe(mArchiveExportSent);
    }

    /**
     * Start export of log files , triggering the ArchiveExport process
     */
    @Override
    public void onStartExportClicked() {

        // Queued before the publish, so the disable and wait cursor run ahead of any dismissal
        // queued below.
        mHandler.post(() -> {
            mView.disableStartExportButton();
            mView.showWaitCursor();
        });

        try {
            publishArchiveExportEvent();
        } catch (Exception e) {
            // Reached only by exceptions escaping publishArchiveExportEvent, which logs and
            // swallows its own.
            Logger.get().e(LOG_TAG, "Error during export", e);
            mHandler.post(() -> {
                mView.showMessage("Export failed: " + e.getMessage());
                mView.enableStartExportButton();
                mView.dismissWaitCursor();
            });
        } finally {
            // Queued on every path as soon as the publish call returns, independent of the later
            // ArchiveExportSent result.
            mHandler.post(mView::dismissWaitCursor);  // Ensures this runs on the UI thread
        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the result of the ArchiveExport operation.
     */
    private final IEvent<ArchiveExportSent> mArchiveExportSent = new IEvent<ArchiveExportSent>() {

        @Override
        public void onEvent(ArchiveExportSent pArchiveExportSent) {
            // Only a failed export changes the view: the event content is shown if non-empty,
            // otherwise the packaged failure string; a successful result shows nothing here.
            mHandler.post(() -> {
                if (!pArchiveExportSent.getArchiveExportSuccessful()) {
                    //show error message
                    String message = pArchiveExportSent.getContent();
                    if (!message.isEmpty()) {
                        mView.showMessage(message);
                    } else {
                        mView.showMessage(mContext.getApplicationContext().getString(R.string.settings_diagnostic_export_log_failure));
                    }
                }
            });
        }
    };

    /**
     * Publishes an ArchiveExport event to trigger the log export
     */
    private void publishArchiveExportEvent() {

        Logger.get().d(LOG_TAG, "ArchiveExport event triggered");

        try {
            //Create ArchiveExport Event and invoke export log
            ArchiveExport objArchiveExport = new ArchiveExport(4,
                    null,
                    DTDateTime.now(),
                    DTDateTime.now());
            mPubSub.post(objArchiveExport);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so onStartExportClicked sees a normal return.
            Logger.get().e(LOG_TAG, "publishArchiveExportEvent: ", e);
        }
    }

}
