/*
 * Backs a settings screen for two ELD data recording memory values held by the HOS module: the
 * available memory percentage threshold and the malfunction duration. start() reads both on a
 * background thread and pushes them to the view through a queued view action. The view feeds field
 * text in through the two setters. doSave() then validates that text on the background thread,
 * posts an error flag for each field to LiveData, and either opens an alert listing every problem
 * or writes both values and finishes the view. The background thread lives from construction until
 * onCleared().
 */
package com.pelrarel.ignition.application.setting.view.diagnostic.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.setting.view.diagnostic.IDataRecordingMemoryDiagnosticActivityContract;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.xrsmainlibs.R;

/**
 * Responsible for handling events and data for IDataRecordingMemoryDiagnosticActivityContract.View
 */
public class DataRecordingMemoryDiagnosticViewModel extends BaseViewModel<IDataRecordingMemoryDiagnosticActivityContract.View> {

    /**
     * Runs module reads and writes off the caller's thread; it is started in the constructor and
     * stopped in onCleared.
     */
    private final BackgroundHandler      mBackgroundHandler = new BackgroundHandler("AddVehicleViewModel");
    private final HOSModule              mHosModule;
    /**
     * True while the matching field failed its last validation and false once it passes. Values
     * are posted from the background thread, so observers receive them on the main thread.
     */
    private final MutableLiveData<Boolean> mMemoryThresholdErrorStatusLiveData;
    private final MutableLiveData<Boolean> mMemoryDurationErrorStatusLiveData;

    /**
     * Holds the latest field text from the setters, which doSave later reads on the background
     * thread.
     */
    private String mMemoryThresholdText;
    private String mMemoryDurationText;

    public DataRecordingMemoryDiagnosticViewModel(Application _application) {
        super(_application);

        mBackgroundHandler.start();

        mMemoryThresholdErrorStatusLiveData = new MutableLiveData<>();
        mMemoryDurationErrorStatusLiveData = new MutableLiveData<>();

        mHosModule = Config.getInstance().getHosModule();
    }

    public LiveData<Boolean> getMemoryThresholdErrorStatusLiveData() { return mMemoryThresholdErrorStatusLiveData; }
    public LiveData<Boolean> getMemoryDurationErrorStatusLiveData() { return mMemoryDurationErrorStatusLiveData; }

    public void start() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both values are read on the background thread and captured as finals for the
                // view action that applies them.
                final int memoryThreshold = mHosModule.getEldDataRecordingComplianceMonitoringAvailableMemoryPercentage();
                final int memoryDuration = mHosModule.getEldDataRecordingAvailableMemoryMalfunctionDuration();
                addViewAction(new IViewAction<IDataRecordingMemoryDiagnosticActivityContract.View>() {
                    @Override
                    public void execute(IDataRecordingMemoryDiagnosticActivityContract.View _view) {
                        _view.setMemoryThreshold(memoryThreshold);
                        _view.setMemoryDuration(memoryDuration);
                    }
                });
            }
        });
    }

    public void doSave() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                final StringBuilder stringBuilder = new StringBuilder();
                // The defaults 15 and 5 are never saved: an empty field adds an error, and a
                // non-empty one overwrites the default.
                int thresholdValue = 15;
                if (StringUtils.isEmpty(mMemoryThresholdText)) {
                    stringBuilder.append("Malfunction Threshold is required\n");
                    mMemoryThresholdErrorStatusLiveData.postValue(true);
                } else {
                    // Integer.parseInt throws NumberFormatException on non-numeric text, which is
                    // treated as an out of range value below.
                    try {
                        thresholdValue = Integer.parseInt(mMemoryThresholdText);
                    } catch (NumberFormatException e) {
                        thresholdValue = -1;
                    }
                    // Example: "150" parses but is over 100, and "abc" becomes -1. Both add the
                    // range message and set the threshold flag to true.
                    if (thresholdValue < 0 || thresholdValue > 100) {
                        stringBuilder.append("Malfunction Threshold must be 0-100\n");
                        mMemoryThresholdErrorStatusLiveData.postValue(true);
                    } else
                        mMemoryThresholdErrorStatusLiveData.postValue(false);
                }

                int durationValue = 5;
                if (StringUtils.isEmpty(mMemoryDurationText)) {
                    stringBuilder.append("Malfunction Duration Period is required\n");
                    mMemoryDurationErrorStatusLiveData.postValue(true);
                } else  {
                    try {
                        durationValue = Integer.parseInt(mMemoryDurationText);
                    } catch (NumberFormatException e) {
                        durationValue = -1;
                    }
                    // Duration is checked the same way with an upper bound of 999. Each field is
                    // checked even if the other failed, so one dialog can list both, e.g.
                    // "Malfunction Threshold must be 0-100" followed by "Malfunction Duration
                    // Period is required".
                    if (durationValue < 0 || durationValue > 999) {
                        stringBuilder.append("Malfunction Duration Period must be 0-999\n");
                        mMemoryDurationErrorStatusLiveData.postValue(true);
                    } else
                        mMemoryDurationErrorStatusLiveData.postValue(false);
                }
                // Any appended message blocks the save. The collected lines are inserted into the
                // error message string resource and shown in a one-button alert.
                if (stringBuilder.length() > 0) {
                    addViewAction(new IViewAction<IDataRecordingMemoryDiagnosticActivityContract.View>() {
                        @Override
                        public void execute(IDataRecordingMemoryDiagnosticActivityContract.View _view) {
                            _view.startDialogBox(mApplicationContext.getString(R.string.settings_validate_field_error_title),
                                                    mApplicationContext.getString(R.string.settings_validate_field_error_msg, stringBuilder.toString()),
                                                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                        }
                    });
                } else {
                    // Both values are written only when both passed, so the module never gets just
                    // one of them updated by a save.
                    mHosModule.setEldDataRecordingComplianceMonitoringAvailableMemoryPercentage(thresholdValue);
                    mHosModule.setEldDataRecordingMemoryMalfunctionDuration(durationValue);

                    addViewAction(new IViewAction<IDataRecordingMemoryDiagnosticActivityContract.View>() {
                        @Override
                        public void execute(IDataRecordingMemoryDiagnosticActivityContract.View _view) {
                            _view.finishDisplay();
                        }
                    });
                }
            }
        });
    }

    /**
     * Finishes without validating or writing, so entered text is dropped. Unlike doSave, this does
     * not go through the background thread.
     */
    public void doCancel() {
        addViewAction(new IViewAction<IDataRecordingMemoryDiagnosticActivityContract.View>() {
            @Override
            public void execute(IDataRecordingMemoryDiagnosticActivityContract.View _view) {
                _view.finishDisplay();
            }
        });
    }

    public void setMemoryThresholdText(CharSequence _text) {
        // Null becomes an empty string, so a cleared field is reported as required on save.
        mMemoryThresholdText = _text != null ? _text.toString() : "";
    }

    public void setMemoryDurationText(CharSequence _text) {
        mMemoryDurationText = _text != null ? _text.toString() : "";
    }

    @Override
    public void onCleared() {
        // Stops the background thread before the base class cleanup runs.
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
