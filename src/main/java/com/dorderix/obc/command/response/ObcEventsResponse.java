/*
 * Turns raw event byte buffers from an on-board device into typed entry objects and carries the
 * bookkeeping for one batch of those events. processEvent reads the type at offset 0, builds the
 * matching entry class, logs it, and rejects it if the stored checksum differs from the recomputed
 * one. Parsed entries are not collected here; callers store a list through setEvents. The counters
 * and flags are plain setters and getters, and nothing here checks them against each other or
 * against the list. getEventName gives log labels, and dumpXrsEvents writes a per-type verbose
 * dump of a list.
 */
package com.dorderix.obc.command.response;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.obc.contract.command.response.IObcEventsResponse;
import com.dorderix.obc.contract.entry.AvlsObcEntry;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.BlackBoxExceptionObcEntry;
import com.dorderix.obc.contract.entry.CommonObcEntry;
import com.dorderix.obc.contract.entry.CompressedDataSetObcEntry;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.obc.contract.entry.EngineStateChangeObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.HosStateChangeObcEntry;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.entry.OperationalProfileObcEntry;
import com.dorderix.utility.BitConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ObcEventsResponse implements IObcEventsResponse {
	private static final String LOG_TAG = ObcEventsResponse.class.getSimpleName();

	/**
	 * Set once at construction. A nonzero value is logged as an error, but the object is still
	 * built with an empty event list.
	 */
	private final int mResponseCode;
	private final String mObcDeviceId;
	/**
	 * Starts as an empty list. setEvents replaces the reference outright, so getEvents returns
	 * exactly what the caller stored, including null if null was passed.
	 */
	private List<BaseObcEntry> mEvents;
	private boolean mTransportFailure;
	private boolean mPartialPrefixUsable;
	private int mDeclaredCount;
	private int mReadCount;
	/**
	 * Stays -1 until setFailedEventIndex is called, so -1 reads as "no index recorded" by default.
	 */
	private int mFailedEventIndex = -1;
	private int mAcknowledgedCount;
	private boolean mAcknowledgementSent;

	/**
	 * Never throws on an error code; it only logs it, so callers must check getResponseCode
	 * themselves.
	 */
	public ObcEventsResponse(int responseCode, String obcDeviceId) {
		mResponseCode = responseCode;
		mObcDeviceId = obcDeviceId;
		mEvents = new ArrayList<BaseObcEntry>();

		if (responseCode != 0) {
			Logger.get().e(LOG_TAG, "ObcEventsResponse(): responseCode indicates error: " + responseCode);
		}
	}

	/**
	 * Returns a new entry for one event and leaves mEvents unchanged. A buffer under two bytes
	 * throws ObcEntryLengthException. A null buffer throws NullPointerException when its length is
	 * read. Type values that no case lists still yield a CommonObcEntry, so only length and
	 * checksum can make this method reject input.
	 */
	@Override
	public BaseObcEntry processEvent(byte[] eventBytes) throws ObcEntryLengthException, CorruptEventException {
		// The type is read from offset 0 only after this guard, so empty and one-byte buffers
		// never reach BitConverter or any entry constructor.
		if (eventBytes.length < 2) {
			throw new ObcEntryLengthException("Too small byte buffer");
		}

		BaseObcEntry event;

        // Keep this switch and the one in getEventName in step when adding a type.
        int eventType = BitConverter.toUnsignedInt(eventBytes, 0);
        switch(eventType) {
            case ObcConstants.DATATYPE_BLACK_BOX_EXCEPTION:
                event = new BlackBoxExceptionObcEntry(eventBytes);
                break;
            case ObcConstants.DATATYPE_HOS_STATE_CHANGE:
                event = new HosStateChangeObcEntry(eventBytes);
                break;
            case ObcConstants.DATATYPE_AVLS:
                event = new AvlsObcEntry(eventBytes);
                break;
            case ObcConstants.DATATYPE_OPERATIONAL_PROFILE:
                event = new OperationalProfileObcEntry(eventBytes);
                break;
            case ObcConstants.DATATYPE_COMPRESSED_DATA_SET:
                event = new CompressedDataSetObcEntry(eventBytes);
                break;
            case ObcConstants.DATATYPE_INFO:
                event = new InfoObcEntry(eventBytes);
                break;
            case ObcConstants.DATATYPE_ENGINE_STATE_CHANGE:
                event = new EngineStateChangeObcEntry(eventBytes);
                break;
            case ObcConstants.DATATYPE_DIAGNOSTIC_MALFUNCTION:
                event = new DiagnosticMalfunctionObcEntry(eventBytes);
                break;
            case ObcConstants.DATATYPE_HOS_ELD:
                event = new HosEldObcEntry(eventBytes);
                break;
            // The fallback keeps unknown or untyped events flowing through the same checksum check
            // and logging as known ones.
            default:
                event = new CommonObcEntry(eventBytes);
                break;
        }


		// Logged before the checksum comparison, so a corrupt event is still written out in full
		// at verbose level before the exception.
		Logger.get().v(
				LOG_TAG,
				String.format(
						Locale.US,
						"processEvent(): %1$s, event number: %2$d, timestamp: %3$s, event: %4$s",
						getEventName(eventType), event.getEventNumber(), event.getDateTime().toUniversalString(), event));

		// Both values are longs. The error message prints them as hex with at least four digits,
		// so 0x1A shows as 001A.
		long eventChecksum = event.getChecksum();
		long computedChecksum = event.computeChecksum();

		if (eventChecksum != computedChecksum) {
			Logger.get().e(
					LOG_TAG,
					String.format(
							Locale.US,
							"processEvent(): Event type %1$s has bad Checksum 0x%2$04X should be 0x%3$04X: %4$s",
							getEventName(eventType), eventChecksum, computedChecksum, event));
			// The exception carries the entry's own reported message length and the untouched
			// input buffer rather than the parsed entry.
			throw new CorruptEventException(event.getMsgLength(), eventBytes);
		}

		return event;
	}

	/**
	 * Returns the code in two-digit hex plus a label, for example 0x12 gives "(0x12) AVLS". Any
	 * unlisted code, such as 0x10, gives "(0x10) UNKNOWN". A code above 0xFF prints with more
	 * digits, so 0x100 gives "(0x100) UNKNOWN".
	 */
	@Override
	public String getEventName(int eventTypeByte) {
		String name = "UNKNOWN";
		switch (eventTypeByte) {
			case 0x01:
				name = "Motion State Change";
				break;
			case 0x02:
				name = "HOS State Change";
				break;
			case 0x03:
				name = "Engine/Ignition State Change (obsolete)";
				break;
			case 0x04:
				name = "Jurisdiction Change (obsolete)";
				break;
			case 0x05:
				name = "Toll Road Change (obsolete)";
				break;
			case 0x06:
				name = "Reboot Detected";
				break;
			case 0x07:
				name = "Power Exception";
				break;
			case 0x08:
				name = "Black Box Exception";
				break;
			case 0x09:
				name = "Total Value Exception (obsolete)";
				break;
			case 0x0A:
				name = "Vehicle ID Change";
				break;
			case 0x0B:
				name = "DTC1 J1708";
				break;
			case 0x0C:
				name = "Operational Snapshot";
				break;
			case 0x0D:
				name = "Data Sources (obsolete)";
				break;
			case 0x0E:
				name = "DTC2 J1939";
				break;
			case 0x0F:
				name = "Vehicle Speed Histogram (obsolete)";
				break;
			case 0x11:
				name = "Operational Profile";
				break;
			case 0x12:
				name = "AVLS";
				break;
			case 0x13:
				name = "PTO State Change";
				break;
			case 0x14:
				name = "Device Information";
				break;
            case 0x17:
                name = "Engine State Change";
                break;
            case 0x18:
                name = "ELD Diagnostic and Malfunction";
                break;
            case 0x19:
                name = "HOS ELD";
                break;
			case 0x1C:
				name = "CDS";
				break;
			case 0x1D:
				name = "Exact Fuel";
				break;
			case 0x1E:
				name = "Intermediate Log";
				break;
		}
		return String.format("(0x%1$02X) %2$s", eventTypeByte, name);
	}

	/**
	 * Null or empty lists log nothing. For each entry only the first matching instanceof branch
	 * runs, and an entry matching none of the branches produces no output.
	 */
	private void dumpXrsEvents(List<BaseObcEntry> events) {
		if (events == null || events.size() == 0) {
			return;
		}

		for (int index = 0; index < events.size(); ++index) {
			BaseObcEntry event = events.get(index);

			if (event instanceof AvlsObcEntry) {
				AvlsObcEntry avlsEvent = (AvlsObcEntry)event;
				Logger.get().v(LOG_TAG, "AVLS event");
				// Cast to int so the version is logged as an integer value.
				Logger.get().v(LOG_TAG, ">> Event Version: " + (int) avlsEvent.getEventVersion());
				Logger.get().v(LOG_TAG, ">> Date: " + avlsEvent.getDateTime().toString("yyyy-MM-dd HH:mm:ss"));
				Logger.get().v(LOG_TAG, ">> Loc: " + avlsEvent.getGpsLatitude() + "," + avlsEvent.getGpsLongitude());
				Logger.get().v(LOG_TAG, ">> Spd: " + avlsEvent.getGpsSpeed() + ", " + avlsEvent.getEcmSpeed());
				Logger.get().v(LOG_TAG, ">> Dir: " + avlsEvent.getGpsHeading() + ", odo: " + avlsEvent.getOdometer());
				Logger.get().v(LOG_TAG, ">> Ignition State: " + (int) avlsEvent.getIgnitionState());
				Logger.get().v(LOG_TAG, String.format(Locale.US, ">> Engine State: %1$d", avlsEvent.getCurrentEngineState()));
				Logger.get().v(LOG_TAG, ">> Pending Evt: " + avlsEvent.getPendingEventsNum());
				Logger.get().v(LOG_TAG, ">> SerialNo: " + avlsEvent.getSerialNumber());
				Logger.get().v(LOG_TAG, ">> Current Jurisdiction: " + avlsEvent.getCrrJurisdiction());
				Logger.get().v(LOG_TAG, ">> Total Fuel Used: " + avlsEvent.getTotalFuelUsed());
				Logger.get().v(LOG_TAG, ">> Total Idle Fuel Used: " + avlsEvent.getTotalIdleFuelUsed());
			} else if (event instanceof HosStateChangeObcEntry) {
				HosStateChangeObcEntry hosEvent = (HosStateChangeObcEntry)event;
				Logger.get().v(LOG_TAG, "HOS State Change event");
				Logger.get().v(LOG_TAG, ">> Date: " + hosEvent.getDateTime().toString("yyyy-MM-dd HH:mm:ss"));
				// Both previous and current states go through BaseObcEntry.getHosStateName, giving
				// a line such as "A -> B" with readable names.
				Logger.get().v(LOG_TAG, ">> HOS: " + BaseObcEntry.getHosStateName(hosEvent.getPrevHosState()) + " -> " + BaseObcEntry.getHosStateName(hosEvent.getCrrHosState()));
			} else if (event instanceof HosEldObcEntry) {
                HosEldObcEntry hosEldEvent = (HosEldObcEntry) event;
                Logger.get().v(LOG_TAG, "HOS ELD event");
                Logger.get().v(LOG_TAG, ">> Date: " + hosEldEvent.getDateTime().toString("yyyy-MM-dd HH:mm:ss"));
                Logger.get().v(LOG_TAG, ">> HOS: " + BaseObcEntry.getHosStateName(hosEldEvent.getPrevHosState()) + " -> " + BaseObcEntry.getHosStateName(hosEldEvent.getCrrHosState()));
                Logger.get().v(LOG_TAG, ">> Trigger: " + HosEldObcEntry.getTriggerLabel((hosEldEvent.getEventTrigger())));
            } else if (event instanceof InfoObcEntry) {
				InfoObcEntry infoEvent = (InfoObcEntry)event;
				Logger.get().v(LOG_TAG, "Info event");
				Logger.get().v(LOG_TAG, ">> " + infoEvent.getInfo());
			} else if (event instanceof OperationalProfileObcEntry) {
				OperationalProfileObcEntry opProfEvent = (OperationalProfileObcEntry)event;
				Logger.get().v(LOG_TAG, "Operational Profile event");
				Logger.get().v(LOG_TAG, ">> " + opProfEvent);
			} else if (event instanceof DiagnosticMalfunctionObcEntry) {
                DiagnosticMalfunctionObcEntry diagnosticMalfunctionEntry = (DiagnosticMalfunctionObcEntry) event;
                Logger.get().v(LOG_TAG, "Diagnostic and Malfunction event");
                Logger.get().v(LOG_TAG, ">> Date: " + diagnosticMalfunctionEntry.getDateTime().toString("yyyy-MM-dd HH:mm:ss"));
                Logger.get().v(LOG_TAG, String.format(Locale.US, ">> Code: %1$d", diagnosticMalfunctionEntry.getCode()));
                Logger.get().v(LOG_TAG, ">> Sub-code: " + diagnosticMalfunctionEntry.getSubCode());
                Logger.get().v(LOG_TAG, String.format(Locale.US, ">> Status: %1$d", diagnosticMalfunctionEntry.getStatus()));
            } else if (event instanceof EngineStateChangeObcEntry) {
                EngineStateChangeObcEntry engStateChangeEntry = (EngineStateChangeObcEntry) event;
                Logger.get().v(LOG_TAG, "Engine State Change event");
                Logger.get().v(LOG_TAG, ">> " + engStateChangeEntry);
            } else if (event instanceof CommonObcEntry) {
                CommonObcEntry commonObcEntry = (CommonObcEntry) event;
                // The same argument is used twice, in decimal and hex, so type 32 logs as "32
                // (0x20)".
                Logger.get().v(LOG_TAG, String.format(Locale.US, "Common Relay Entries Event Type: %1$d (0x%1$02X)",
                        commonObcEntry.getEventType()));
                Logger.get().v(LOG_TAG, ">> " + commonObcEntry);
            }
        }
    }
	
	@Override
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 * Stores the caller's list reference itself, so later changes the caller makes to that list
	 * show up through getEvents.
	 */
	@Override
	public void setEvents(List<BaseObcEntry> events) {
		this.mEvents = events;
	}

	@Override
	public List<BaseObcEntry> getEvents() {
		return mEvents;
	}

	/**
	 * Independent of mResponseCode. Only callers set it, and the constructor leaves it false.
	 */
	@Override
	public void setTransportFailure(boolean isTransportFailure) {
		this.mTransportFailure = isTransportFailure;
	}

	@Override
	public boolean isTransportFailure() {
		return mTransportFailure;
	}

	/**
	 * Defaults to false and is only changed by this setter.
	 */
	@Override
	public void setPartialPrefixUsable(boolean isPartialPrefixUsable) {
		this.mPartialPrefixUsable = isPartialPrefixUsable;
	}

	@Override
	public boolean isPartialPrefixUsable() {
		return mPartialPrefixUsable;
	}

	/**
	 * Declared, read and acknowledged counts default to 0 and are stored as given, with no range
	 * check against each other or the list size.
	 */
	@Override
	public void setDeclaredCount(int declaredCount) {
		this.mDeclaredCount = declaredCount;
	}

	@Override
	public int getDeclaredCount() {
		return mDeclaredCount;
	}

	@Override
	public void setReadCount(int readCount) {
		this.mReadCount = readCount;
	}

	@Override
	public int getReadCount() {
		return mReadCount;
	}

	@Override
	public void setFailedEventIndex(int failedEventIndex) {
		this.mFailedEventIndex = failedEventIndex;
	}

	@Override
	public int getFailedEventIndex() {
		return mFailedEventIndex;
	}

	@Override
	public void setAcknowledgedCount(int acknowledgedCount) {
		this.mAcknowledgedCount = acknowledgedCount;
	}

	@Override
	public int getAcknowledgedCount() {
		return mAcknowledgedCount;
	}

	/**
	 * Defaults to false, so a fresh response reports that no acknowledgement was sent.
	 */
	@Override
	public void setAcknowledgementSent(boolean isAcknowledgementSent) {
		this.mAcknowledgementSent = isAcknowledgementSent;
	}

	@Override
	public boolean isAcknowledgementSent() {
		return mAcknowledgementSent;
	}

	/**
	 * Returns the device id passed to the constructor. It is final and has no setter.
	 */
	@Override
	public String getObcDeviceId() {
		return mObcDeviceId;
	}
}
