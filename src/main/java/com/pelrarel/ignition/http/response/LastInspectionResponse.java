/*
 * Response to a last-inspection request; its body, present only on status 0, is one serialized
 * SyncLastInspectionMessage read through the annotated field below.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.http.collector.SyncLastInspectionMessage;

public class LastInspectionResponse extends HttpResponse {

  /**
   * Filled by readClass in readBodyContent; stays null when the status is not 0.
   */
  @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Class, actualType = SyncLastInspectionMessage.class)
  private SyncLastInspectionMessage mLastInspectionMessage;

  // ===========================================================
  // Methods for/from SuperClass/Interfaces
  // ===========================================================

  @Override
  protected byte[] bodyToBytes() {
    // No body is written, so toBytes gives only the status and the inspection message is not
    // carried back out.
    return null;
  }

  @Override
  protected String bodyToString() {
    // Prints "mInspectionFormMessage=null" when nothing was read.
    return "mInspectionFormMessage=" + mLastInspectionMessage;
  }

  @Override
  protected void readBodyContent(ITransactionStream pTransactionStream) {
    // Any other status leaves the remaining bytes unread and the message null.
    if (getResponseStatus() == STATUS_OK) {
      // Re-wrap the remaining bytes with a length prefix so they can be read as a class.
      byte[] remainingBytes = pTransactionStream.readRestBytes();
      ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
      transactionStream.appendInt(remainingBytes.length);
      transactionStream.appendBytes(remainingBytes);
      // readClass fills this object's annotated fields from the rebuilt stream.
      transactionStream.readClass(this);
    }
  }

  // ===========================================================
  // Getter & Setter
  // ===========================================================

  public SyncLastInspectionMessage getLastInspectionMessage() {
    return mLastInspectionMessage;
  }

  public void setLastInspectionMessage(SyncLastInspectionMessage pLastInspectionMessage) {
    mLastInspectionMessage = pLastInspectionMessage;
  }
}
