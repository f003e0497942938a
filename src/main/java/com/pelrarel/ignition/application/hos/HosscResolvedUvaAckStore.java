/*
 * Persists HOSSC UVA ACK rows as one JSON string per row in a named text store, so pending
 * acknowledgements survive until they are confirmed. Each row carries a schema version, its side
 * (assigned or unassigned) and the status fields; toJsonRow writes rows and parseRow reads them
 * back, skipping anything it cannot use. Rows are identified by side, event number and source OBC
 * serial through rowKey, which drives overwriting in appendOrMerge and deletion in
 * removeAcknowledgedStatuses. Every public method reads or rewrites the whole store under one
 * static lock, so calls from any instance are serialized.
 */
package com.pelrarel.ignition.application.hos;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.pelrarel.ignition.lib.util.IRecStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Local persistence for HOSSC UVA ACK payloads.
 */
public class HosscResolvedUvaAckStore
{
    private static final String LOG_TAG = HosscResolvedUvaAckStore.class.getSimpleName();
    /**
     * Record-store name used by every read, write and delete here; it is package-visible rather
     * than private.
     */
    static final String STORE_NAME = "PendingHosscUvaAcks";

    /**
     * Short JSON keys for each persisted row; parseRow looks fields up by these exact names, so
     * renaming one makes existing rows unreadable.
     */
    private static final String FIELD_VERSION = "v";
    private static final String FIELD_SIDE = "side";
    private static final String FIELD_EVENT_NUMBER = "eventNumber";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_IS_ASSOCIATED = "isAssociatedUva";
    private static final String FIELD_SOURCE_OBC_SERIAL = "sourceObcSerialNumber";

    /** Stored next to each status so it is reloaded into the correct list. */
    static final String SIDE_ASSIGNED = "assigned";
    static final String SIDE_UNASSIGNED = "unassigned";

    /** Current row schema; see {@link #parseRow} for compatibility rules. */
    private static final int SCHEMA_VERSION = 2;

    /**
     * Static rather than per instance, so every store object in the process serializes on it, even
     * one built with a different IRecStoreUtils.
     */
    private static final Object STORE_LOCK = new Object();

    private final IRecStoreUtils mRecStoreUtils;

    public HosscResolvedUvaAckStore(IRecStoreUtils recStoreUtils)
    {
        mRecStoreUtils = recStoreUtils;
    }

    /**
     * Merges an incoming payload into the store. Duplicate statuses (same {@code eventNumber} +
     * {@code sourceObcSerialNumber} within the same side) are overwritten so the most recent
     * {@code isAssociatedUva} flag wins. Preserves any previously-buffered rows that are not
     * touched by this payload.
     *
     * @param incoming Payload to persist; its assigned/unassigned lists are taken as-is.
     * @return {@code true} when the write succeeded.
     */
    public boolean appendOrMerge(HosscResolvedUvaAckPayload incoming)
    {
        // Held across the read, the merge and the write, so a concurrent call cannot write in
        // between and have its rows lost.
        synchronized (STORE_LOCK)
        {
            // Keyed by side/event/source so each previously-stored row keeps its side.
            Map<String, String[]> byKey = new LinkedHashMap<String, String[]>();
            // Each entry: [side, serializedRow]

            List<String> existingRows = mRecStoreUtils.readTextStorage(STORE_NAME);
            // Existing rows go in first, and the LinkedHashMap keeps their stored order. The raw
            // string is kept, so a v1 row is written back unchanged rather than upgraded. Rows
            // that parseRow rejects are never added, so this write drops them from the store.
            for (String row : existingRows)
            {
                StoredRow parsed = parseRow(row);
                if (parsed != null)
                {
                    // If the store already holds two rows with one key, the later row's text
                    // replaces the earlier one but keeps the earlier position.
                    byKey.put(rowKey(parsed.mSide, parsed.mAckRow.getStatus()
                                    .getEventNumber(),
                                    parsed.mAckRow.getSourceObcSerialNumber()),
                            new String[]{parsed.mSide, row});
                }
            }
            // Incoming entries overwrite same-key entries so the newer isAssociatedUva flag wins.
            for (HosscResolvedUvaAckPayload.AckRow row : incoming.getAssignedRows())
            {
                String serialized = toJsonRow(row, SIDE_ASSIGNED);
                if (serialized != null)
                {
                    // put on an existing key replaces the value but keeps the key's original
                    // position, so an updated row stays in place and only new keys go to the end.
                    // Example: a stored assigned|42|1001 row with isAssociatedUva false, followed
                    // by an incoming assigned row for event 42 from serial 1001 with true, leaves
                    // the true row in that slot. A legacy row keyed assigned|42|-1 does not match
                    // that incoming row, so both are kept.
                    byKey.put(rowKey(SIDE_ASSIGNED, row.getStatus().getEventNumber(),
                                    row.getSourceObcSerialNumber()),
                            new String[]{SIDE_ASSIGNED, serialized});
                }
            }
            // The same event number on the unassigned side has a different key, so it never
            // overwrites an assigned row.
            for (HosscResolvedUvaAckPayload.AckRow row : incoming.getUnassignedRows())
            {
                String serialized = toJsonRow(row, SIDE_UNASSIGNED);
                if (serialized != null)
                {
                    byKey.put(rowKey(SIDE_UNASSIGNED, row.getStatus().getEventNumber(),
                                    row.getSourceObcSerialNumber()),
                            new String[]{SIDE_UNASSIGNED, serialized});
                }
            }

            List<String> rowsToStore = new ArrayList<String>(byKey.size());
            for (String[] entry : byKey.values())
            {
                rowsToStore.add(entry[1]);
            }
            // The full merged list becomes the store's new contents, and the write result is
            // returned to the caller unchanged.
            boolean stored = mRecStoreUtils.writeTextStorage(STORE_NAME, rowsToStore);
            if (stored)
            {
                Logger.get().i(LOG_TAG, String.format(Locale.US,
                        "appendOrMerge(): persisted %1$d assigned + %2$d unassigned status(es); "
                                + "total rows=%3$d",
                        incoming.getAssignedStatuses().size(),
                        incoming.getUnassignedStatuses().size(), rowsToStore.size()));
            }
            else
            {
                Logger.get().e(LOG_TAG, String.format(Locale.US,
                        "appendOrMerge(): writeTextStorage failed; %1$d row(s) not saved",
                        rowsToStore.size()));
            }
            return stored;
        }
    }

    /**
     * Overwrites the store with an explicit pair of assigned / unassigned row lists.
     */
    public boolean replaceWithRemaining(List<HosscResolvedUvaAckPayload.AckRow> remainingAssigned,
                                        List<HosscResolvedUvaAckPayload.AckRow> remainingUnassigned)
    {
        synchronized (STORE_LOCK)
        {
            // Nothing is read from storage, so rows are not deduplicated by key. Every stored row
            // missing from these lists, including legacy or unparseable ones, is gone after the
            // write. Assigned rows are written before unassigned ones, and all of them are
            // re-serialized at the current schema version.
            List<String> rowsToStore = new ArrayList<String>(
                    remainingAssigned.size() + remainingUnassigned.size());
            for (HosscResolvedUvaAckPayload.AckRow row : remainingAssigned)
            {
                String serialized = toJsonRow(row, SIDE_ASSIGNED);
                if (serialized != null)
                {
                    rowsToStore.add(serialized);
                }
            }
            for (HosscResolvedUvaAckPayload.AckRow row : remainingUnassigned)
            {
                String serialized = toJsonRow(row, SIDE_UNASSIGNED);
                if (serialized != null)
                {
                    rowsToStore.add(serialized);
                }
            }
            boolean stored = mRecStoreUtils.writeTextStorage(STORE_NAME, rowsToStore);
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "replaceWithRemaining(): %1$d assigned + %2$d unassigned row(s); ok=%3$b",
                    remainingAssigned.size(), remainingUnassigned.size(), stored));
            return stored;
        }
    }

    /**
     * Removes persisted rows whose (side, eventNumber, sourceObcSerialNumber) match the supplied
     * ACK rows. No-op when both lists are empty.
     */
    public boolean removeAcknowledgedStatuses(List<HosscResolvedUvaAckPayload.AckRow> ackedAssigned,
                                              List<HosscResolvedUvaAckPayload.AckRow> ackedUnassigned)
    {
        synchronized (STORE_LOCK)
        {
            // Returns true without reading or writing, so an empty ACK leaves the store untouched,
            // malformed rows included.
            if (ackedAssigned.isEmpty() && ackedUnassigned.isEmpty())
            {
                return true;
            }
            // These keys are built the same way as the stored keys, so a row is removed only when
            // side, event number and source serial all match. For example, an ACK for event 42
            // from serial 1001 does not remove a legacy row stored with serial -1.
            Set<String> ackedKeys = new HashSet<String>();
            for (HosscResolvedUvaAckPayload.AckRow row : ackedAssigned)
            {
                ackedKeys.add(rowKey(SIDE_ASSIGNED, row.getStatus().getEventNumber(),
                        row.getSourceObcSerialNumber()));
            }
            for (HosscResolvedUvaAckPayload.AckRow row : ackedUnassigned)
            {
                ackedKeys.add(rowKey(SIDE_UNASSIGNED, row.getStatus().getEventNumber(),
                        row.getSourceObcSerialNumber()));
            }
            // This map also collapses stored rows that share a key into one entry. Rows that
            // parseRow rejects are dropped too, because only the survivors are written back as the
            // whole store.
            Map<String, String[]> remaining = new LinkedHashMap<String, String[]>();
            List<String> existingRows = mRecStoreUtils.readTextStorage(STORE_NAME);
            for (String row : existingRows)
            {
                StoredRow parsed = parseRow(row);
                if (parsed == null)
                {
                    continue;
                }
                String key = rowKey(parsed.mSide, parsed.mAckRow.getStatus().getEventNumber(),
                        parsed.mAckRow.getSourceObcSerialNumber());
                if (!ackedKeys.contains(key))
                {
                    remaining.put(key, new String[]{parsed.mSide, row});
                }
            }
            List<String> rowsToStore = new ArrayList<String>(remaining.size());
            for (String[] entry : remaining.values())
            {
                rowsToStore.add(entry[1]);
            }
            boolean stored = mRecStoreUtils.writeTextStorage(STORE_NAME, rowsToStore);
            Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "removeAcknowledgedStatuses(): removed %1$d assigned + %2$d unassigned row(s); "
                            + "remaining=%3$d; ok=%4$b",
                    ackedAssigned.size(), ackedUnassigned.size(), rowsToStore.size(), stored));
            return stored;
        }
    }

    /** Clears all persisted statuses. */
    public void clear()
    {
        synchronized (STORE_LOCK)
        {
            // Deletes the whole record store, including rows that parseRow would reject.
            mRecStoreUtils.deleteRecordStore(STORE_NAME);
            Logger.get().d(LOG_TAG, "clear(): HOSSC UVA ACK store cleared");
        }
    }

    /**
     * Rebuilds the buffered payload from persisted rows so assigned and unassigned statuses can be
     * acknowledged together.
     */
    public HosscResolvedUvaAckPayload load()
    {
        synchronized (STORE_LOCK)
        {
            List<String> rows = mRecStoreUtils.readTextStorage(STORE_NAME);
            // An empty store gives null rather than an empty payload, so callers must check for
            // null.
            if (rows.isEmpty())
            {
                return null;
            }

            List<HosscResolvedUvaAckPayload.AckRow> assignedRows =
                    new ArrayList<HosscResolvedUvaAckPayload.AckRow>();
            List<HosscResolvedUvaAckPayload.AckRow> unassignedRows =
                    new ArrayList<HosscResolvedUvaAckPayload.AckRow>();
            for (String row : rows)
            {
                StoredRow parsed = parseRow(row);
                if (parsed == null)
                {
                    continue;
                }
                // parseRow only returns the two known sides, so anything that is not assigned is
                // unassigned here.
                if (SIDE_ASSIGNED.equals(parsed.mSide))
                {
                    assignedRows.add(parsed.mAckRow);
                }
                else
                {
                    unassignedRows.add(parsed.mAckRow);
                }
            }

            // Also null when every stored row was rejected by parseRow, so null means nothing
            // deliverable rather than nothing stored.
            boolean isEmpty = assignedRows.isEmpty() && unassignedRows.isEmpty();
            if (isEmpty)
            {
                return null;
            }

            return HosscResolvedUvaAckPayload.fromRows(assignedRows, unassignedRows);
        }
    }

    /** Whether any rows are persisted, without parsing them. */
    public boolean hasPending()
    {
        synchronized (STORE_LOCK)
        {
            // Counts raw rows, so a store holding only blank or malformed rows reports pending
            // even though load returns null for it.
            return !mRecStoreUtils.readTextStorage(STORE_NAME).isEmpty();
        }
    }

    /**
     * Always stamps SCHEMA_VERSION, so any row that passes through here is written as v2, and a
     * legacy row's -1 serial is written out explicitly. The result is one compact JSON object
     * string and is never null.
     */
    private String toJsonRow(HosscResolvedUvaAckPayload.AckRow ackRow, String side)
    {
        UnassignedEntryStatus status = ackRow.getStatus();
        JsonObject row = new JsonObject();
        row.addProperty(FIELD_VERSION, SCHEMA_VERSION);
        row.addProperty(FIELD_SIDE, side);
        row.addProperty(FIELD_EVENT_NUMBER, status.getEventNumber());
        row.addProperty(FIELD_STATUS, status.getStatus());
        row.addProperty(FIELD_IS_ASSOCIATED, status.isAssociatedUva());
        row.addProperty(FIELD_SOURCE_OBC_SERIAL,
                ackRow.getSourceObcSerialNumber());
        return row.toString();
    }

    /**
     * Parses a single persisted row. Supported versions:
     * <ul>
     * <li><b>v1</b> (legacy): no {@code sourceObcSerialNumber}; defaults to -1. Such rows are
     * still delivered under their stored side.</li>
     * <li><b>v2</b> (current): explicit {@code sourceObcSerialNumber} (int64).</li>
     * </ul>
     * Rows with an unknown or missing version, an invalid side, or corrupt JSON are skipped with
     * a warning log.
     */
    private StoredRow parseRow(String rawRow)
    {
        // Blank rows are rejected before any JSON parsing.
        if (rawRow == null || rawRow.trim().isEmpty())
        {
            Logger.get().w(LOG_TAG, "parseRow(): skipping blank persisted row");
            return null;
        }
        try
        {
            // A non-object value, such as a bare number, makes getAsJsonObject throw
            // IllegalStateException, which the catch below handles.
            JsonObject row = JsonParser.parseString(rawRow).getAsJsonObject();
            // A missing version becomes -1 and is rejected with the other unsupported versions. A
            // non-numeric version throws NumberFormatException and is treated as malformed.
            int version = row.has(FIELD_VERSION) ? row.get(FIELD_VERSION).getAsInt() : -1;
            if (version != 1 && version != SCHEMA_VERSION)
            {
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "parseRow(): skipping unsupported schema version=%1$d row=%2$s", version,
                        rawRow));
                return null;
            }
            // A missing side, status, event number or associated flag makes get return null, so
            // the call on it throws NullPointerException and the row is skipped as malformed.
            String side = row.get(FIELD_SIDE).getAsString();
            if (!SIDE_ASSIGNED.equals(side) && !SIDE_UNASSIGNED.equals(side))
            {
                Logger.get().w(LOG_TAG, "parseRow(): skipping row with invalid side=" + side);
                return null;
            }
            // This is a narrowing cast, so a stored status outside -128..127 wraps; for example,
            // 200 becomes -56.
            byte status = (byte)row.get(FIELD_STATUS).getAsInt();
            long eventNumber = row.get(FIELD_EVENT_NUMBER).getAsLong();
            boolean isAssociatedUva = row.get(FIELD_IS_ASSOCIATED).getAsBoolean();
            // Only the serial is optional. v1 rows lack it and get -1, which then also becomes
            // part of their key.
            long sourceObcSerialNumber = row.has(FIELD_SOURCE_OBC_SERIAL)
                    ? row.get(FIELD_SOURCE_OBC_SERIAL).getAsLong()
                    : -1L;
            return new StoredRow(side, new HosscResolvedUvaAckPayload.AckRow(
                    new UnassignedEntryStatus(status, eventNumber, isAssociatedUva),
                    sourceObcSerialNumber));
        }
        catch (IllegalStateException | ClassCastException | NullPointerException
                | NumberFormatException | JsonSyntaxException ex)
        {
            // A corrupt or non-object row is skipped instead of failing the caller's loop.
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "parseRow(): skipping malformed row (%1$s)", ex.getMessage()));
            return null;
        }
    }

    /**
     * Joins the three identity fields with '|'; for example, ("assigned", 42, 1001) gives
     * "assigned|42|1001". Because the side is part of the key, one event can be stored once per
     * side.
     */
    private static String rowKey(String side, long eventNumber, long sourceObcSerialNumber)
    {
        return side + "|" + eventNumber + "|" + sourceObcSerialNumber;
    }

    /** Pairs a parsed ack row with its side so callers can route load/remove appropriately. */
    private static final class StoredRow
    {
        private final String mSide;
        private final HosscResolvedUvaAckPayload.AckRow mAckRow;

        private StoredRow(String side, HosscResolvedUvaAckPayload.AckRow ackRow)
        {
            this.mSide = side;
            this.mAckRow = ackRow;
        }
    }
}
