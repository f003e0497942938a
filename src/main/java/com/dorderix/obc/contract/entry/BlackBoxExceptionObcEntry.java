/*
 * Keeps a private copy of a black box exception entry's bytes and reads one reason value stored
 * right after the generic header.
 */
package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;

/**
 <p>
 BlackBoxExceptionObcEntry provides OBC entry metadata for black box exceptions.
 </p>
 */
public class BlackBoxExceptionObcEntry extends BaseObcEntry implements IBlackBoxExceptionObcEntry
{
   /**
    * 45th byte less 1
    */
   private static final int OFFSET_SPECIFIC_TRIGGER_EVENT_REASON = BaseObcEntry.HEADER_SIZE;

    /**
     *  Creates a new BlackBoxExceptionObcEntry object.
     */
    public BlackBoxExceptionObcEntry(byte[] bytes) throws ObcEntryLengthException
    {
         // Only a null buffer is rejected here; no minimum length is checked before copying.
         if (bytes == null)
         {
             throw new ObcEntryLengthException("Null Buffer");
         }
         
         // A fresh array is allocated, so later writes to the caller's array do not change this
         // entry.
         this.mBinaryBuffer = new byte[bytes.length];
         new TempBytes(bytes).copyTo(mBinaryBuffer, 0);
    }

   @Override
   public int getSpecificReasonForBlackBoxEvent()
   {
       // The offset equals HEADER_SIZE (0x2C = 44), so the reason starts at the first body byte.
       return BitConverter.toUnsignedInt(mBinaryBuffer, OFFSET_SPECIFIC_TRIGGER_EVENT_REASON);
   }
}
