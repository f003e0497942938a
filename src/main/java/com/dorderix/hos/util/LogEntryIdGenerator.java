/*
 * Converts a sequence number into an ID made only of letters; a negative number gives an empty
 * string.
 */
package com.dorderix.hos.util;

import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;

public class LogEntryIdGenerator implements ILogEntryIdGenerator
{
    @Override
    public String generateLogEntryId(int seqNum) {
        if (seqNum < 0) {
            return "";
        }
        if (seqNum < 52) {
            // 0–25 become 'A'–'Z', and 26–51 become 'a'–'z', because 26 + 'G' is 'a'.
            return String.valueOf((char) ((seqNum < 26) ? seqNum + 'A' : seqNum + 'G'));
        }
        // Counts in base 52 with no zero digit, so 52 gives "AA" and 53 gives "AB".
        return generateLogEntryId((seqNum / 52) - 1) + generateLogEntryId(seqNum % 52);
    }
}
