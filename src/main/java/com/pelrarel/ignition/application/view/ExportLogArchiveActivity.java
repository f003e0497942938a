/*
 * Drives a settings screen that starts a log-archive export through a presenter and reports its
 * progress and completion. Button clicks go to the presenter, which calls back through the view
 * methods to toggle the start button, show or hide the wait view, and show toasts. Completion is
 * detected separately, by observing WorkManager jobs tagged with the driver-export trigger name
 * for the life of this activity. The presenter is created in onCreate and is told in onDestroy
 * that the view is gone.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorderix.busevents.contract.application.LogSetCompleted;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.view.presenter.ExportLogsPresenter;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class ExportLogArchiveActivity extends BaseSettingsTitleBarActivity implements IExportLogContract.View
{
    private static final String LOG_TAG = "ExportLogArchiveActivity";

    private IExportLogContract.Presenter mPresenter;
    private CommonWaitView mWaitView = null;
    private Button mStartExportButton;
    private Button mBackButton;
    private Context mApplicationContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_log_archive);
        initTitleBar(true, getString(R.string.settings_diagnostic_export_log), null);

        // Set the screen prompt message
        TextView message = findViewById(R.id.confirm_message);
        message.setText(getString(R.string.settings_diagnostic_export_log_content));

        // Get the export and back buttons
        mStartExportButton = findViewById(R.id.btn_start_export);
        mBackButton = findViewById(R.id.btn_back);

        // Initialize the wait view
        mWaitView = findViewById(R.id.common_wait_view);
        // The layout may lack the wait view, so every use checks for null; when present it starts
        // hidden and stopped.
        if (mWaitView != null)
        {
            mWaitView.setVisibility(View.GONE);
            mWaitView.stopView();
        }

        mPresenter = new ExportLogsPresenter(this);

        mStartExportButton.setOnClickListener(v -> {
            mPresenter.onStartExportClicked();
        });

        mBackButton.setOnClickListener(v -> {
            // The presenter's prune step runs before navigating back.
            mPresenter.pruneWorkRequests();
            onBackPressed();
        });

        mApplicationContext = getApplicationContext();
        setWorkCompletionObserver();

    }

    @Override
    protected void onDestroy()
    {
        mPresenter.onDestroyed();
        super.onDestroy();
    }

    @Override
    public void disableStartExportButton()
    {
        mStartExportButton.setEnabled(false);
    }

    @Override
    public void enableStartExportButton()
    {
        mStartExportButton.setEnabled(true);
    }

    @Override
    public void showWaitCursor()
    {
        if (mWaitView != null)
        {
            // runOnUiThread runs the block at once on the UI thread and posts it otherwise, so the
            // presenter may call this from a worker thread.
            runOnUiThread(() -> {
                mWaitView.setVisibility(View.VISIBLE);
                mWaitView.updateView(mApplicationContext.getString(R.string.settings_diagnostic_export_log_waiting));
                mWaitView.startView();
            });
        }
    }

    @Override
    public void dismissWaitCursor()
    {
        if (mWaitView != null)
        {
            runOnUiThread(() -> {
                mWaitView.stopView();
                mWaitView.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void showMessage(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void setWorkCompletionObserver()
    {
        // The tag must match the one the export work is enqueued with; here it is the enum
        // constant's name, DRIVER_EXPORT.
        String tag = LogSetCompleted.ArchiveTriggerType.DRIVER_EXPORT.name();
        // The LiveData observer is removed automatically when this activity is destroyed. It also
        // receives the current list when the activity becomes active, so an export that has
        // already finished can trigger the toast when the screen opens.
        WorkManager.getInstance(IgnitionApp.getContext()).getWorkInfosByTagLiveData(tag).observe(this, new Observer<List<WorkInfo>>()
        {
            @Override
            public void onChanged(List<WorkInfo> workInfos)
            {
                // No tagged work yet means there is nothing to report.
                if (workInfos == null || workInfos.isEmpty())
                {
                    return;
                }

                // Show the success message only when all export work has succeeded
                for (WorkInfo workInfo : workInfos)
                {
                    // Any job still enqueued, running, failed or cancelled suppresses the message;
                    // for example, jobs in SUCCEEDED and RUNNING show nothing until the second one
                    // finishes.
                    if (workInfo.getState() != WorkInfo.State.SUCCEEDED)
                    {
                        return;
                    }
                }

                showMessage(getString(R.string.settings_diagnostic_export_log_success));
            }
        });
    }
}
