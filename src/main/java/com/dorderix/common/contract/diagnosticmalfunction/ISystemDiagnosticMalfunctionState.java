/*
 * Gathers one state object per tracked compliance malfunction and diagnostic. Each is returned as
 * an IDiagnosticMalfunctionState with its own status, sub-code, event time and accumulated units.
 */
package com.dorderix.common.contract.diagnosticmalfunction;

/**
 * Interface to hold all types of Diagnostic/Malfunction instances.
 */
public interface ISystemDiagnosticMalfunctionState
{
    /**
     * Eight malfunction states, with engine sync split into a plain entry and a FromPower entry.
     */
    IDiagnosticMalfunctionState getDataRecordingComplianceMalfState();
    IDiagnosticMalfunctionState getDataTransferComplianceMalfState();
    IDiagnosticMalfunctionState getEngineSyncComplianceMalfState();
    IDiagnosticMalfunctionState getEngineSyncFromPowerComplianceMalfState();
    IDiagnosticMalfunctionState getPositionComplianceMalfState();
    IDiagnosticMalfunctionState getOtherComplianceMalfState();
    IDiagnosticMalfunctionState getTimingComplianceMalfState();
    IDiagnosticMalfunctionState getPowerComplianceMalfState();

    /**
     * Seven diagnostic states, again with both a plain and a FromPower engine sync entry.
     */
    IDiagnosticMalfunctionState getEngineSyncComplianceDiagState();
    IDiagnosticMalfunctionState getEngineSyncFromPowerComplianceDiagState();
    IDiagnosticMalfunctionState getMissingDataDiagState();
    IDiagnosticMalfunctionState getDataTransferComplianceDiagState();
    IDiagnosticMalfunctionState getUvaComplianceDiagState();
    IDiagnosticMalfunctionState getPositionComplianceDiagState();
    IDiagnosticMalfunctionState getPowerComplianceDiagState();
}
