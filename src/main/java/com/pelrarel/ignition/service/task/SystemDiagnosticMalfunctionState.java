/*
 * Holds fifteen diagnostic or malfunction state objects, each in a field named for one area such
 * as power, engine sync, timing, position, data recording or data transfer, and converts fourteen
 * of them to and from a list of tagged text entries. toStringList builds one entry per state from
 * a tag constant plus that state's own init string. The list constructor feeds such a list back
 * through fromStringList, which picks the field by tag and rebuilds the state from the whole
 * entry. Every field starts as a fresh default instance, so any state without an entry keeps that
 * default. Getters hand out the stored objects and setters swap them, so toStringList writes
 * whatever was set last.
 */
package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionState;
import com.dorderix.common.contract.diagnosticmalfunction.ISystemDiagnosticMalfunctionState;
import com.dorderix.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the getters belong to the interface; every setter except setMissingDataDiagState is
 * package-private, so only code in this package can replace most states.
 */
public class SystemDiagnosticMalfunctionState implements ISystemDiagnosticMalfunctionState
{    
    //
    // list string initialization fields
    //
    private static final String INIT_STR_DATA                           = "data";
    /**
     * Tag values that name each state; toStringList writes them under the "data" key and
     * fromStringList matches them exactly and case-sensitively, so changing one leaves entries
     * written with the old value unmatched and silently skipped on reading.
     */
    private static final String INIT_STR_POWER_DIAG                     = "powerDiag";
    private static final String INIT_STR_POWER_MALF                     = "powerMalf";
    private static final String INIT_STR_ENGINE_SYNC_DIAG               = "engineSyncDiag";
    private static final String INIT_STR_ENGINE_SYNC_MALF               = "engineSyncMalf";
    private static final String INIT_STR_ENGINE_SYNC_FROM_POWER_DIAG    = "engineSyncFromPowerDiag";
    private static final String INIT_STR_ENGINE_SYNC_FROM_POWER_MALF    = "engineSyncFromPowerMalf";
    private static final String INIT_STR_TIMING_MALF                    = "timingMalf";
    private static final String INIT_STR_POSITION_DIAG                  = "positionDiag";
    private static final String INIT_STR_POSITION_MALF                  = "positionMalf";
    private static final String INIT_STR_DATA_RECORDING_MALF            = "dataRecordingMalf";
    private static final String INIT_STR_UVA_DIAG                       = "uvaDiag";
    private static final String INIT_STR_DATA_TRANSFER_DIAG             = "dataTransferDiag";
    private static final String INIT_STR_DATA_TRANSFER_MALF             = "dataTransferMalf";
    private static final String INIT_STR_OTHER_MALF                     = "otherMalf";
    
	// diag
	private IDiagnosticMalfunctionState mPowerDiag = new DiagnosticMalfunctionState();
	
	// malf
	private IDiagnosticMalfunctionState mPowerMalf = new DiagnosticMalfunctionState();
	
	// diag 
	private IDiagnosticMalfunctionState mEngineSyncDiag = new DiagnosticMalfunctionState();

	// malf
	private IDiagnosticMalfunctionState mEngineSyncMalf = new DiagnosticMalfunctionState();

    // diag
	private IDiagnosticMalfunctionState mEngineSyncFromPowerDiag = new DiagnosticMalfunctionState();
	
	// malf
	private IDiagnosticMalfunctionState mEngineSyncFromPowerMalf = new DiagnosticMalfunctionState();
	
	// malf 
	private IDiagnosticMalfunctionState mTimingMalf = new DiagnosticMalfunctionState();
	
	// diag 
	private IDiagnosticMalfunctionState mPositionDiag = new DiagnosticMalfunctionState();
	
	// malf
	private IDiagnosticMalfunctionState mPositionMalf = new DiagnosticMalfunctionState();
	
	// malf
	private IDiagnosticMalfunctionState mDataRecordingMalf = new DiagnosticMalfunctionState();
	
	// diag 
	private IDiagnosticMalfunctionState mUvaDiag = new DiagnosticMalfunctionState();
	
	// diag 
	private IDiagnosticMalfunctionState mDataTransferDiag = new DiagnosticMalfunctionState();
	
	// malf 
	private IDiagnosticMalfunctionState mDataTransferMalf = new DiagnosticMalfunctionState();
	
	// malf 
	private IDiagnosticMalfunctionState mOtherMalf = new DiagnosticMalfunctionState();

	// diag
	private IDiagnosticMalfunctionState mMissingDataDiag = new DiagnosticMalfunctionState();
	
	/**
	 * Leaves every state at the default instance from its field initializer.
	 */
	SystemDiagnosticMalfunctionState() {
	}
	
	/**
	 * Field initializers run before this body, so each state is first a default and fromStringList
	 * then replaces only those with a matching entry; a null or empty list leaves all fifteen
	 * defaults.
	 */
	SystemDiagnosticMalfunctionState(List<String> list) {
	    this();
	    fromStringList(list);
	}
	
	/**
	 * Returns the stored instance directly with no copy made here, and the same holds for every
	 * getter below.
	 */
	@Override
	public IDiagnosticMalfunctionState getPowerComplianceDiagState() {
		return mPowerDiag;
	}    
	
	/**
	 * Stores the reference with no null check; a null in any of the fourteen serialized fields
	 * makes toStringList throw a NullPointerException when it calls toInitString on it.
	 */
	void setPowerComplianceDiagState(IDiagnosticMalfunctionState state) {
		mPowerDiag = state;
	}
	
    @Override
	public IDiagnosticMalfunctionState getPowerComplianceMalfState() {
		return mPowerMalf;
	}

	void setPowerComplianceMalfState(IDiagnosticMalfunctionState state) {
		mPowerMalf = state;
	}

	@Override
	public IDiagnosticMalfunctionState getEngineSyncComplianceDiagState() {
		return mEngineSyncDiag;
	}

	void setEngineSyncComplianceDiagState(IDiagnosticMalfunctionState state) {
		mEngineSyncDiag = state;
	}
	
	@Override
	public IDiagnosticMalfunctionState getEngineSyncComplianceMalfState() {
		return mEngineSyncMalf;
	}

	void setEngineSyncComplianceMalfState(IDiagnosticMalfunctionState state) {
		mEngineSyncMalf = state;
	}
	
	@Override
	public IDiagnosticMalfunctionState getEngineSyncFromPowerComplianceDiagState() {
		return mEngineSyncFromPowerDiag;
	}

	void setEngineSyncFromPowerComplianceDiagState(IDiagnosticMalfunctionState state) {
		mEngineSyncFromPowerDiag = state;
	}
	
	@Override
	public IDiagnosticMalfunctionState getEngineSyncFromPowerComplianceMalfState() {
		return mEngineSyncFromPowerMalf;
	}

	void setEngineSyncFromPowerComplianceMalfState(IDiagnosticMalfunctionState state) {
		mEngineSyncFromPowerMalf = state;
	}
	
	@Override
	public IDiagnosticMalfunctionState getTimingComplianceMalfState() {
		return mTimingMalf;
	}

	void setTimingComplianceMalfState(IDiagnosticMalfunctionState state) {
		mTimingMalf = state;
	}

	@Override
	public IDiagnosticMalfunctionState getPositionComplianceDiagState() {
		return mPositionDiag;
	}

	void setPositionComplianceDiagState(IDiagnosticMalfunctionState state) {
		mPositionDiag = state;
	}

	@Override
	public IDiagnosticMalfunctionState getPositionComplianceMalfState() {
		return mPositionMalf;
	}

	void setPositionComplianceMalfState(IDiagnosticMalfunctionState state) {
		mPositionMalf = state;
	}

	@Override
	public IDiagnosticMalfunctionState getDataRecordingComplianceMalfState() {
		return mDataRecordingMalf;
	}

	void setDataRecordingComplianceMalfState(IDiagnosticMalfunctionState state) {
		mDataRecordingMalf = state;
	}

	@Override
	public IDiagnosticMalfunctionState getUvaComplianceDiagState() {
		return mUvaDiag;
	}

	void setUvaComplianceDiagState(IDiagnosticMalfunctionState state) {
		mUvaDiag = state;
	}

	@Override
	public IDiagnosticMalfunctionState getDataTransferComplianceDiagState() {
		return mDataTransferDiag;
	}

	void setDataTransferComplianceDiagState(IDiagnosticMalfunctionState state) {
		mDataTransferDiag = state;
	}

	@Override
	public IDiagnosticMalfunctionState getDataTransferComplianceMalfState() {
		return mDataTransferMalf;
	}

	void setDataTransferComplianceMalfState(IDiagnosticMalfunctionState state) {
		mDataTransferMalf = state;
	}

	@Override
	public IDiagnosticMalfunctionState getOtherComplianceMalfState() {
		return mOtherMalf;
	}
	
	void setOtherComplianceMalfState(IDiagnosticMalfunctionState state) {
		mOtherMalf = state;
	}
	
	/**
	 * mMissingDataDiag has no tag constant and is neither written by toStringList nor read by
	 * fromStringList, so it exists only in memory and is a fresh default after the list
	 * constructor.
	 */
	@Override
	public IDiagnosticMalfunctionState getMissingDataDiagState() {
		return mMissingDataDiag;
	}
	
	/**
	 * The one public setter, so code outside the package can replace this state too.
	 */
	public void setMissingDataDiagState(IDiagnosticMalfunctionState state) {
		this.mMissingDataDiag = state;
	}
	
	/**
	 * Serializes each state as a "data" tagged init string.
	 *
	 * @return one init string per state
	 */
	List<String> toStringList() {
		// Entries are added in a fixed order following the field declarations, giving exactly
		// fourteen entries on every call; fromStringList does not depend on this order.
		List<String> initStrList = new ArrayList<String>();
		StringBuilder builder;
		
		// A new builder per entry keeps entries separate; reusing one would make each later entry
		// repeat the text of all earlier ones.
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_POWER_DIAG);
		// The format ";%1$s" only prefixes a semicolon, so a state whose init string were "x=1"
		// adds ";x=1" after the tag parameter.
		builder.append(String.format(";%1$s", mPowerDiag.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_POWER_MALF);
		builder.append(String.format(";%1$s", mPowerMalf.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_ENGINE_SYNC_DIAG);
		builder.append(String.format(";%1$s", mEngineSyncDiag.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_ENGINE_SYNC_MALF);
		builder.append(String.format(";%1$s", mEngineSyncMalf.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_ENGINE_SYNC_FROM_POWER_DIAG);
		builder.append(String.format(";%1$s", mEngineSyncFromPowerDiag.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_ENGINE_SYNC_FROM_POWER_MALF);
		builder.append(String.format(";%1$s", mEngineSyncFromPowerMalf.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_TIMING_MALF);
		builder.append(String.format(";%1$s", mTimingMalf.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_POSITION_DIAG);
		builder.append(String.format(";%1$s", mPositionDiag.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_POSITION_MALF);
		builder.append(String.format(";%1$s", mPositionMalf.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_DATA_RECORDING_MALF);
		builder.append(String.format(";%1$s", mDataRecordingMalf.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_UVA_DIAG);
		builder.append(String.format(";%1$s", mUvaDiag.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_DATA_TRANSFER_DIAG);
		builder.append(String.format(";%1$s", mDataTransferDiag.toInitString()));
		initStrList.add(builder.toString());
		
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_DATA_TRANSFER_MALF);
		builder.append(String.format(";%1$s", mDataTransferMalf.toInitString()));
		initStrList.add(builder.toString());
		
		// Last entry; a new state needs a tag constant, a block here and a branch in
		// fromStringList, or it comes back as a default after a round trip.
		builder = new StringBuilder();
		StringUtils.appendParameter(builder, INIT_STR_DATA, INIT_STR_OTHER_MALF);
		builder.append(String.format(";%1$s", mOtherMalf.toInitString()));
		initStrList.add(builder.toString());

		return initStrList;
	}
	
	/**
	 * Restores the states from init strings written by toStringList().
	 *
	 * @param strList init strings, may be null
	 */
	private void fromStringList(List<String> strList) {
		// A null list is treated like an empty one and leaves all states at their current values.
		if (strList == null) {
			return;
		}
		for (String eachString : strList) {
		    // Reads the tag under the "data" key with "" as the default, so an entry without that
		    // key matches no branch and is ignored.
		    String data = StringUtils.getParseValue(eachString, INIT_STR_DATA, "");
			// The whole entry, tag included, goes to the DiagnosticMalfunctionState constructor,
			// which parses its own values from it; when two entries share a tag the later one wins
			// because each match overwrites the field.
			if (data.compareTo(INIT_STR_POWER_DIAG) == 0) {
				mPowerDiag = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_POWER_MALF) == 0) {
				mPowerMalf = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_ENGINE_SYNC_DIAG) == 0) {
				mEngineSyncDiag = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_ENGINE_SYNC_MALF) == 0) {
				mEngineSyncMalf = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_ENGINE_SYNC_FROM_POWER_DIAG) == 0) {
				mEngineSyncFromPowerDiag = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_ENGINE_SYNC_FROM_POWER_MALF) == 0) {
				mEngineSyncFromPowerMalf = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_TIMING_MALF) == 0) {
				mTimingMalf = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_POSITION_DIAG) == 0) {
				mPositionDiag = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_POSITION_MALF) == 0) {
				mPositionMalf = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_DATA_RECORDING_MALF) == 0) {
				mDataRecordingMalf = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_UVA_DIAG) == 0) {
				mUvaDiag = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_DATA_TRANSFER_DIAG) == 0) {
				mDataTransferDiag = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_DATA_TRANSFER_MALF) == 0) {
				mDataTransferMalf = new DiagnosticMalfunctionState(eachString);
			} else if (data.compareTo(INIT_STR_OTHER_MALF) == 0) {
				mOtherMalf = new DiagnosticMalfunctionState(eachString);
			}
		}
	}
}
