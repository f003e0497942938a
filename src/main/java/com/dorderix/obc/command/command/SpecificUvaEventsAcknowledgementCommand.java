/*
 * Builds an XSCMD simple command of subtype 10 that acknowledges a chosen list of unassigned UVA
 * entries one by one. The constructor records the entry count and UVA type and packs the entries
 * into a byte list once; SimpleCommand then places the count in value 1, the UVA type in value 2
 * and the packed list as the text, and ObcCommand adds the type, length and checksum around it.
 */
package com.dorderix.obc.command.command;

import com.dorderix.container.Logger;
import com.dorderix.obc.contract.entry.UnassignedEntryStatus;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;

import java.util.List;
import java.util.Locale;

/**
 * This purpose of this class is hide the command message assembly.
 */
public class SpecificUvaEventsAcknowledgementCommand extends SimpleCommand {

    private static final String LOG_TAG = SpecificUvaEventsAcknowledgementCommand.class.getSimpleName();

    private final int mNumberToSend;
    private final byte[] mAckList;
    private final int mUvaType;

    /**
     * Defines the prototype.
     *
     * @param entries Specifies the events to acknowledge.
     * @param uvaType The UVA type sent by the command.
     */
    public SpecificUvaEventsAcknowledgementCommand(List<UnassignedEntryStatus> entries, int uvaType){
        // Subtype 10 is shared with SimpleUvaEventsAcknowledgementCommand; the two differ only in
        // the values and text they supply.
        super(10);

        // Must be assigned before getAckList runs, because that method writes mNumberToSend into
        // its log line.
        mNumberToSend = entries.size();
        mAckList = getAckList(entries);
        mUvaType = uvaType;
    }

    @Override
    protected byte[] getValue1() {
        TempBytes bytes = BitConverter.getBytes2(mNumberToSend);

        return bytes.getBytes();
    }

    @Override
    protected byte[] getValue2() {
        TempBytes bytes = BitConverter.getBytes2(mUvaType);

        return bytes.getBytes();
    }

    @Override
    protected byte[] getText() {
        return mAckList;
    }

    /**
     * Packs each entry into a 5-byte record: the status byte at offset 0 and the event number
     * copied from offset 1. For 3 entries the buffer is 15 bytes with records starting at 0, 5 and
     * 10; the payload is then 6+15 = 21 bytes and the framed message 30. A null list gives an
     * empty array.
     */
    private byte[] getAckList(List<UnassignedEntryStatus> unassignedEntryStatusList) {

        if (unassignedEntryStatusList == null ) {
            return new byte[0];
        }

        int count = unassignedEntryStatusList.size();
        int length = count * SpecificUvaEventAckStatus.LENGTH;

        byte[] out = new byte[length];

        StringBuilder sb = new StringBuilder(String.format(Locale.US,"getAckList(): count=%1$d, buffer size=%2$d", mNumberToSend, length));

        int i = 0;
        int offset = 0;
        while (i < count) {

            UnassignedEntryStatus unassignedEntryStatus = unassignedEntryStatusList.get(i);

            // The log shows status 1 as A and every other status as R, followed by the event
            // number.
            sb.append(String.format(Locale.US,", %1$s:%2$d",unassignedEntryStatus.getStatus() == 1 ? "A" : "R",unassignedEntryStatus.getEventNumber()));

            out[offset + SpecificUvaEventAckStatus.ACK_STATUS_OFFSET] = unassignedEntryStatus.getStatus();

            BitConverter.getBytes(unassignedEntryStatus.getEventNumber()).copyTo(out, offset + SpecificUvaEventAckStatus.EVENT_NUMBER_OFFSET);

            offset += SpecificUvaEventAckStatus.LENGTH;
            i++;
        }

        Logger.get().d(LOG_TAG, sb.toString());

        return out;
    }

    /**
     * Offsets are relative to the start of each record, and LENGTH is also the step between
     * records.
     */
    private static class SpecificUvaEventAckStatus {

        public static final int EVENT_NUMBER_OFFSET = 1;
        private static final int ACK_STATUS_OFFSET = 0;
        public static final int LENGTH = 5;
    }
}
