package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.utility.TempBytes;

/**
 <p>
 CompressedDataSetObcEntry provides OBC entry metadata which encapsulates compress data set. 
 </p>
 */
public class CompressedDataSetObcEntry extends BaseObcEntry implements ICompressedDataSetObcEntry
{
    
    /**
     * Creates a new instance of CompressedDataSetObcEntry with byte array
     * @param bytes (Buffer_in)
     * @throws ObcEntryLengthException Thrown when the buffer is null
     */
     public CompressedDataSetObcEntry(byte[] bytes) throws ObcEntryLengthException
     {
          // Only null is rejected. Any length is accepted and copied, and the last 4 bytes are
          // treated as the checksum footer.
          if (bytes == null)
          {
              throw new ObcEntryLengthException("Null Buffer");
          }
          // Copies the input so later changes by the caller do not affect this entry.
          this.mBinaryBuffer = new byte[bytes.length];
          new TempBytes(bytes).copyTo(mBinaryBuffer, 0);
     }
}
