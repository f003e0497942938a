package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionState;
import com.dorderix.common.contract.diagnosticmalfunction.ISystemDiagnosticMalfunctionState;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Diagnostic malfunction monitor task. Reads the driver, co-driver and unassigned
 * malfunction states, builds the combined state, copies the vehicle-level states to and
 * from the processors, and clears active diagnostics.
 */
public class DiagnosticMalfunctionMonitorTask extends ITask {
    private final DiagnosticMalfunctionProcessor mEngineSyncDmProcessor;
    private final DiagnosticMalfunctionProcessor mEngineSyncFromPowerComplianceDmProcessor;
    private final DiagnosticMalfunctionProcessor mPowerComplianceDmProcessor;
    private final DiagnosticMalfunctionProcessor mPositionComplianceDmProcessor;
    private final DiagnosticMalfunctionProcessor mDataRecordingDmProcessor;
    private SystemDiagnosticMalfunctionState mUnassignedDmState;
    private SystemDiagnosticMalfunctionState mCoDriverDmState;
    private SystemDiagnosticMalfunctionState mDriverDmState;

    /**
     * Checks whether a mobile malfunction is currently active.
     *
     * @return true if an active malfunction with system id 1 is found
     */
    public boolean isMobileMalfunctionActive() {
        boolean result = false;

        // DRIVER
        IDiagnosticMalfunctionState powComState = mDriverDmState.getPowerComplianceMalfState();
        IDiagnosticMalfunctionState timeComState = mDriverDmState.getTimingComplianceMalfState();
        IDiagnosticMalfunctionState recordComState = mDriverDmState.getDataRecordingComplianceMalfState();
        IDiagnosticMalfunctionState transComState = mDriverDmState.getDataTransferComplianceMalfState();

        // UNASSIGNED
        IDiagnosticMalfunctionState unassignedPowComState = mUnassignedDmState.getPowerComplianceMalfState();
        IDiagnosticMalfunctionState unassignedTimeComState = mUnassignedDmState.getTimingComplianceMalfState();
        IDiagnosticMalfunctionState unassignedRecordComState = mUnassignedDmState.getDataRecordingComplianceMalfState();
        IDiagnosticMalfunctionState unassignedTransComState = mUnassignedDmState.getDataTransferComplianceMalfState();

        // MISC
        IDiagnosticMalfunctionState otherComState = mDriverDmState.getOtherComplianceMalfState();

        // Any single match is enough. The chain stops at the first one, so the order only affects
        // which state is read, not the result.
        if ((powComState.getStatus() == 1) && (powComState.getSystemId() == 1)) {
            result = true;
        } else if ((timeComState.getStatus() == 1) && (timeComState.getSystemId() == 1)) {
            result = true;
        } else if ((recordComState.getStatus() == 1) && (recordComState.getSystemId() == 1)) {
            result = true;
        } else if ((transComState.getStatus() == 1) && (transComState.getSystemId() == 1)) {
            result = true;
        } else if ((unassignedPowComState.getStatus() == 1) && (unassignedPowComState.getSystemId() == 1)) {
            result = true;
        } else if ((unassignedTimeComState.getStatus() == 1) && (unassignedTimeComState.getSystemId() == 1)) {
            result = true;
        } else if ((unassignedRecordComState.getStatus() == 1) && (unassignedRecordComState.getSystemId() == 1)) {
            result = true;
        } else if ((unassignedTransComState.getStatus() == 1) && (unassignedTransComState.getSystemId() == 1)) {
            result = true;
        } else if ((otherComState.getStatus() == 1) && (otherComState.getSystemId() == 1)
                && ((otherComState.getSubCode() == 1) || (otherComState.getSubCode() == 4))) {
            result = true;
        }
        return result;
    }

    /**
     * Builds a combined view for reporting. For most categories the first active entry (status 1)
     * wins, in the order driver, co-driver, unassigned and then, where one exists, the matching
     * processor. Categories with no active source keep whatever a new
     * SystemDiagnosticMalfunctionState starts with.
     */
    public ISystemDiagnosticMalfunctionState getDiagnosticMalfunctionState() {
        SystemDiagnosticMalfunctionState state = new SystemDiagnosticMalfunctionState();

        if (mDriverDmState.getPowerComplianceDiagState().getStatus() == 1) {
            state.setPowerComplianceDiagState(mDriverDmState.getPowerComplianceDiagState());
        } else if (mCoDriverDmState.getPowerComplianceDiagState().getStatus() == 1) {
            state.setPowerComplianceDiagState(mCoDriverDmState.getPowerComplianceDiagState());
        } else if (mUnassignedDmState.getPowerComplianceDiagState().getStatus() == 1) {
            state.setPowerComplianceDiagState(mUnassignedDmState.getPowerComplianceDiagState());
        } else if (mPowerComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1) {
            // The processor is consulted only when none of the three per-driver power diagnostics
            // is active.
            state.setPowerComplianceDiagState(mPowerComplianceDmProcessor.getCurrentDiagnosticState());
        }

        if (mDriverDmState.getPowerComplianceMalfState().getStatus() == 1) {
            state.setPowerComplianceMalfState(mDriverDmState.getPowerComplianceMalfState());
        } else if (mCoDriverDmState.getPowerComplianceMalfState().getStatus() == 1) {
            state.setPowerComplianceMalfState(mCoDriverDmState.getPowerComplianceMalfState());
        } else if (mUnassignedDmState.getPowerComplianceMalfState().getStatus() == 1) {
            state.setPowerComplianceMalfState(mUnassignedDmState.getPowerComplianceMalfState());
        } else if (mPowerComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setPowerComplianceMalfState(mPowerComplianceDmProcessor.getCurrentMalfunctionState());
        }

        // Engine sync and position categories come only from the processors, never from the
        // per-driver states.
        if (mEngineSyncDmProcessor.getCurrentDiagnosticState().getStatus() == 1) {
            state.setEngineSyncComplianceDiagState(mEngineSyncDmProcessor.getCurrentDiagnosticState());
        }

        // Runs after the plain engine sync check and has no else, so when both processors report
        // status 1 the engine sync from power compliance diagnostic replaces the one set just
        // above.
        if (mEngineSyncFromPowerComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1) {
            state.setEngineSyncComplianceDiagState(mEngineSyncFromPowerComplianceDmProcessor.getCurrentDiagnosticState());
        }

        if (mEngineSyncDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setEngineSyncComplianceMalfState(mEngineSyncDmProcessor.getCurrentMalfunctionState());
        }
        // Same override as for the diagnostic: the engine sync from power compliance malfunction
        // wins over the plain engine sync malfunction when both are active.
        if (mEngineSyncFromPowerComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setEngineSyncComplianceMalfState(mEngineSyncFromPowerComplianceDmProcessor.getCurrentMalfunctionState());
        }

        // Timing, UVA, data transfer and missing data have no processor fallback, only the three
        // per-driver states.
        if (mDriverDmState.getTimingComplianceMalfState().getStatus() == 1) {
            state.setTimingComplianceMalfState(mDriverDmState.getTimingComplianceMalfState());
        } else if (mCoDriverDmState.getTimingComplianceMalfState().getStatus() == 1) {
            state.setTimingComplianceMalfState(mCoDriverDmState.getTimingComplianceMalfState());
        } else if (mUnassignedDmState.getTimingComplianceMalfState().getStatus() == 1) {
            state.setTimingComplianceMalfState(mUnassignedDmState.getTimingComplianceMalfState());
        }

        if (mPositionComplianceDmProcessor.getCurrentDiagnosticState().getStatus() == 1) {
            state.setPositionComplianceDiagState(mPositionComplianceDmProcessor.getCurrentDiagnosticState());
        }

        if (mPositionComplianceDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setPositionComplianceMalfState(mPositionComplianceDmProcessor.getCurrentMalfunctionState());
        }

        if (mDriverDmState.getDataRecordingComplianceMalfState().getStatus() == 1) {
            state.setDataRecordingComplianceMalfState(mDriverDmState.getDataRecordingComplianceMalfState());
        } else if (mCoDriverDmState.getDataRecordingComplianceMalfState().getStatus() == 1) {
            state.setDataRecordingComplianceMalfState(mCoDriverDmState.getDataRecordingComplianceMalfState());
        } else if (mUnassignedDmState.getDataRecordingComplianceMalfState().getStatus() == 1) {
            state.setDataRecordingComplianceMalfState(mUnassignedDmState.getDataRecordingComplianceMalfState());
        } else if (mDataRecordingDmProcessor.getCurrentMalfunctionState().getStatus() == 1) {
            state.setDataRecordingComplianceMalfState(mDataRecordingDmProcessor.getCurrentMalfunctionState());
        }

        if (mDriverDmState.getUvaComplianceDiagState().getStatus() == 1) {
            state.setUvaComplianceDiagState(mDriverDmState.getUvaComplianceDiagState());
        } else if (mCoDriverDmState.getUvaComplianceDiagState().getStatus() == 1) {
            state.setUvaComplianceDiagState(mCoDriverDmState.getUvaComplianceDiagState());
        } else if (mUnassignedDmState.getUvaComplianceDiagState().getStatus() == 1) {
            state.setUvaComplianceDiagState(mUnassignedDmState.getUvaComplianceDiagState());
        }

        if (mDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1) {
            state.setDataTransferComplianceDiagState(mDriverDmState.getDataTransferComplianceDiagState());
        } else if (mCoDriverDmState.getDataTransferComplianceDiagState().getStatus() == 1) {
            state.setDataTransferComplianceDiagState(mCoDriverDmState.getDataTransferComplianceDiagState());
        } else if (mUnassignedDmState.getDataTransferComplianceDiagState().getStatus() == 1) {
            state.setDataTransferComplianceDiagState(mUnassignedDmState.getDataTransferComplianceDiagState());
        }

        if (mDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1) {
            state.setDataTransferComplianceMalfState(mDriverDmState.getDataTransferComplianceMalfState());
        } else if (mCoDriverDmState.getDataTransferComplianceMalfState().getStatus() == 1) {
            state.setDataTransferComplianceMalfState(mCoDriverDmState.getDataTransferComplianceMalfState());
        } else if (mUnassignedDmState.getDataTransferComplianceMalfState().getStatus() == 1) {
            state.setDataTransferComplianceMalfState(mUnassignedDmState.getDataTransferComplianceMalfState());
        }

        // Other-compliance malfunctions count only for sub codes 1 or 4. An active entry with
        // another sub code is skipped and the next source is tried.
        if ((mDriverDmState.getOtherComplianceMalfState().getStatus() == 1)
                && ((mDriverDmState.getOtherComplianceMalfState().getSubCode() == 1) || (mDriverDmState.getOtherComplianceMalfState().getSubCode() == 4))) {
            state.setOtherComplianceMalfState(mDriverDmState.getOtherComplianceMalfState());
        } else if ((mCoDriverDmState.getOtherComplianceMalfState().getStatus() == 1)
                && ((mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 1) || (mCoDriverDmState.getOtherComplianceMalfState().getSubCode() == 4))) {
            state.setOtherComplianceMalfState(mCoDriverDmState.getOtherComplianceMalfState());
        } else if ((mUnassignedDmState.getOtherComplianceMalfState().getStatus() == 1)
                && ((mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 1) || (mUnassignedDmState.getOtherComplianceMalfState().getSubCode() == 4))) {
            state.setOtherComplianceMalfState(mUnassignedDmState.getOtherComplianceMalfState());
        }

        if (mDriverDmState.getMissingDataDiagState().getStatus() == 1) {
            state.setMissingDataDiagState(mDriverDmState.getMissingDataDiagState());
        } else if (mCoDriverDmState.getMissingDataDiagState().getStatus() == 1) {
            state.setMissingDataDiagState(mCoDriverDmState.getMissingDataDiagState());
        } else if (mUnassignedDmState.getMissingDataDiagState().getStatus() == 1) {
            state.setMissingDataDiagState(mUnassignedDmState.getMissingDataDiagState());
        }

        return state;
    }

    /**
     * Collects the processors' current states into one object. The engine sync from power
     * compliance processor goes into its own fields here, unlike in getDiagnosticMalfunctionState,
     * where it shares the engine sync fields.
     */
    private SystemDiagnosticMalfunctionState getVehicleState() {
        SystemDiagnosticMalfunctionState state = new SystemDiagnosticMalfunctionState();
        state.setPowerComplianceDiagState(mPowerComplianceDmProcessor.getCurrentDiagnosticState());
        state.setPowerComplianceMalfState(mPowerComplianceDmProcessor.getCurrentMalfunctionState());
        state.setEngineSyncComplianceDiagState(mEngineSyncDmProcessor.getCurrentDiagnosticState());
        state.setEngineSyncComplianceMalfState(mEngineSyncDmProcessor.getCurrentMalfunctionState());
        state.setEngineSyncFromPowerComplianceDiagState(mEngineSyncFromPowerComplianceDmProcessor.getCurrentDiagnosticState());
        state.setEngineSyncFromPowerComplianceMalfState(mEngineSyncFromPowerComplianceDmProcessor.getCurrentMalfunctionState());
        state.setPositionComplianceDiagState(mPositionComplianceDmProcessor.getCurrentDiagnosticState());
        state.setPositionComplianceMalfState(mPositionComplianceDmProcessor.getCurrentMalfunctionState());
        state.setDataRecordingComplianceMalfState(mDataRecordingDmProcessor.getCurrentMalfunctionState());
        return state;
    }

    /**
     * This is the inverse of getVehicleState and overwrites every processor's current state with
     * the given object's fields. Passing a new empty state therefore resets all of them.
     */
    private void setVehicleState(SystemDiagnosticMalfunctionState state) {
        mPowerComplianceDmProcessor.setCurrentDiagnosticState(state.getPowerComplianceDiagState());
        mPowerComplianceDmProcessor.setCurrentMalfunctionState(state.getPowerComplianceMalfState());
        mEngineSyncDmProcessor.setCurrentDiagnosticState(state.getEngineSyncComplianceDiagState());
        mEngineSyncDmProcessor.setCurrentMalfunctionState(state.getEngineSyncComplianceMalfState());
        mEngineSyncFromPowerComplianceDmProcessor.setCurrentDiagnosticState(state.getEngineSyncFromPowerComplianceDiagState());
        mEngineSyncFromPowerComplianceDmProcessor.setCurrentMalfunctionState(state.getEngineSyncFromPowerComplianceMalfState());
        mPositionComplianceDmProcessor.setCurrentDiagnosticState(state.getPositionComplianceDiagState());
        mPositionComplianceDmProcessor.setCurrentMalfunctionState(state.getPositionComplianceMalfState());
        // The data recording processor only exchanges its malfunction state, so no diagnostic
        // state is read from or written to it here or in getVehicleState.
        mDataRecordingDmProcessor.setCurrentMalfunctionState(state.getDataRecordingComplianceMalfState());
    }

    /**
     * Resets active per-driver diagnostic and malfunction entries to an inactive state. Power and
     * data recording entries are reset only for system id 0. Afterwards the data is flagged dirty
     * and a change event is published.
     */
    private void clearDiagnosticMalfunctionState() {
        // One shared instance, with status 0 and the current time, is written into every slot
        // cleared below. Any slot that is reset holds this same object, so it must not be mutated
        // through one holder.
        DiagnosticMalfunctionState diagMalfState = new DiagnosticMalfunctionState(0, DTDateTime.now(), 0, 0);
        IDiagnosticMalfunctionState currentState;
        boolean stateChanged = false;

        // Power and data recording states are only cleared for system id 0
        currentState = mDriverDmState.getPowerComplianceDiagState();
        // Only status 1 entries with system id 0 are replaced. Power entries with any other system
        // id stay active.
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mDriverDmState.setPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        currentState = mCoDriverDmState.getPowerComplianceDiagState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mCoDriverDmState.setPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        currentState = mUnassignedDmState.getPowerComplianceDiagState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mUnassignedDmState.setPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        currentState = mDriverDmState.getPowerComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mDriverDmState.setPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        currentState = mCoDriverDmState.getPowerComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mCoDriverDmState.setPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        currentState = mUnassignedDmState.getPowerComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mUnassignedDmState.setPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        // Data recording follows the same system id 0 rule as power. The remaining categories
        // below are cleared for any system id.
        currentState = mDriverDmState.getDataRecordingComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mDriverDmState.setDataRecordingComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        currentState = mCoDriverDmState.getDataRecordingComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mCoDriverDmState.setDataRecordingComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        currentState = mUnassignedDmState.getDataRecordingComplianceMalfState();
        if ((currentState.getStatus() == 1) && (currentState.getSystemId() == 0)) {
            mUnassignedDmState.setDataRecordingComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        // Engine sync, position and UVA entries are reset whenever their status is 1, regardless
        // of system id.
        if (mDriverDmState.getEngineSyncComplianceDiagState().getStatus() == 1) {
            mDriverDmState.setEngineSyncComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getEngineSyncComplianceDiagState().getStatus() == 1) {
            mCoDriverDmState.setEngineSyncComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getEngineSyncComplianceDiagState().getStatus() == 1) {
            mUnassignedDmState.setEngineSyncComplianceDiagState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getEngineSyncComplianceMalfState().getStatus() == 1) {
            mDriverDmState.setEngineSyncComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getEngineSyncComplianceMalfState().getStatus() == 1) {
            mCoDriverDmState.setEngineSyncComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getEngineSyncComplianceMalfState().getStatus() == 1) {
            mUnassignedDmState.setEngineSyncComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getEngineSyncFromPowerComplianceDiagState().getStatus() == 1) {
            mDriverDmState.setEngineSyncFromPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getEngineSyncFromPowerComplianceDiagState().getStatus() == 1) {
            mCoDriverDmState.setEngineSyncFromPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getEngineSyncFromPowerComplianceDiagState().getStatus() == 1) {
            mUnassignedDmState.setEngineSyncFromPowerComplianceDiagState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getEngineSyncFromPowerComplianceMalfState().getStatus() == 1) {
            mDriverDmState.setEngineSyncFromPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getEngineSyncFromPowerComplianceMalfState().getStatus() == 1) {
            mCoDriverDmState.setEngineSyncFromPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getEngineSyncFromPowerComplianceMalfState().getStatus() == 1) {
            mUnassignedDmState.setEngineSyncFromPowerComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getPositionComplianceDiagState().getStatus() == 1) {
            mDriverDmState.setPositionComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getPositionComplianceDiagState().getStatus() == 1) {
            mCoDriverDmState.setPositionComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getPositionComplianceDiagState().getStatus() == 1) {
            mUnassignedDmState.setPositionComplianceDiagState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getPositionComplianceMalfState().getStatus() == 1) {
            mDriverDmState.setPositionComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getPositionComplianceMalfState().getStatus() == 1) {
            mCoDriverDmState.setPositionComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getPositionComplianceMalfState().getStatus() == 1) {
            mUnassignedDmState.setPositionComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        // A fresh combined state is pushed into all five processors, so every vehicle-level
        // diagnostic and malfunction held by a processor is reset. This happens whatever the
        // per-driver checks found, and it does not set stateChanged.
        SystemDiagnosticMalfunctionState vehicleState = new SystemDiagnosticMalfunctionState();
        setVehicleState(vehicleState);

        if (mDriverDmState.getUvaComplianceDiagState().getStatus() == 1) {
            mDriverDmState.setUvaComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mCoDriverDmState.getUvaComplianceDiagState().getStatus() == 1) {
            mCoDriverDmState.setUvaComplianceDiagState(diagMalfState);
            stateChanged = true;
        }
        if (mUnassignedDmState.getUvaComplianceDiagState().getStatus() == 1) {
            mUnassignedDmState.setUvaComplianceDiagState(diagMalfState);
            stateChanged = true;
        }

        if (mDriverDmState.getOtherComplianceMalfState().getStatus() == 1) {
            mDriverDmState.setOtherComplianceMalfState(diagMalfState);
            stateChanged = true;
        }
        // This is an else-if chain, so in one pass the unassigned other-compliance malfunction is
        // reset only when the co-driver one was not active.
        if (mCoDriverDmState.getOtherComplianceMalfState().getStatus() == 1) {
            mCoDriverDmState.setOtherComplianceMalfState(diagMalfState);
            stateChanged = true;
        } else if (mUnassignedDmState.getOtherComplianceMalfState().getStatus() == 1) {
            mUnassignedDmState.setOtherComplianceMalfState(diagMalfState);
            stateChanged = true;
        }

        // Listeners are notified and the data is marked dirty only when at least one per-driver
        // slot was actually reset. The processor reset above alone triggers neither.
        if (stateChanged) {
            setIsDataDirty(true);
            publishDmChangedBusEvent();
        }
    }

}
