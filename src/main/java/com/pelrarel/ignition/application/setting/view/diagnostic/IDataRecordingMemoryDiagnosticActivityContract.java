package com.pelrarel.ignition.application.setting.view.diagnostic;

import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * The screen operations of the diagnostic screen that sets the ELD data recording memory
 * malfunction threshold and duration.
 */
public interface IDataRecordingMemoryDiagnosticActivityContract
{
    interface View extends IBaseContract.View
    {
        void setMemoryThreshold(int memoryThreshold);

        void setMemoryDuration(int memoryDuration);
    }
}
