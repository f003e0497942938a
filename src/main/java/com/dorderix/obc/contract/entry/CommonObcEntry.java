package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.utility.TempBytes;

/**
 <p>
 CommonObcEntry provides common OBC entry metadata.
 </p>
 */
public class CommonObcEntry extends BaseObcEntry
{

    /**
     * Creates a new instance of CommonObcEntry based on a byte array
     * @param bytes OBC entry byte representation
     * @throws ObcEntryLengthException Thrown when the buffer is null
     */
    public CommonObcEntry(byte[] bytes) throws ObcEntryLengthException
    {
        // No minimum length is enforced. Only the header getters are available, and they need at
        // least 44 bytes plus the footer.
        if (bytes == null)
        {
            throw new ObcEntryLengthException("NULL byte buffer");
        }
        // Keeps its own copy of the bytes instead of holding the caller's array.
        this.mBinaryBuffer = new byte[bytes.length];
        new TempBytes(bytes).copyTo(mBinaryBuffer, 0);
    }
}
