/*
 * Implements ISyncDeletedMessages as a holder for two lists of message id strings, one for inbox
 * and one for sent messages, tagged at serialize indices 0 and 1.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.http.collector.ISyncDeletedMessages;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.List;

/**
 * HTTP collector for syncing deleted messages.
 *
 */
public class SyncDeletedMessages
    implements ISyncDeletedMessages
{
    //<editor-fold desc="private fields">
    @IgnitionSerializeIndexAnnotation(index=0, type=IgnitionSerializeType.String, actualType=String.class)
    private List<String> mDeletedInboxMessageIDList;

    /**
     * For these list fields, type String with actualType String names the element type, not List.
     * Both lists stay null until set.
     */
    @IgnitionSerializeIndexAnnotation(index=1, type=IgnitionSerializeType.String, actualType=String.class)
    private List<String> mDeletedSentMessageIDList;
    //</editor-fold>

    //<editor-fold desc="getter setter">
    @Override
    public List<String> getDeletedInboxMessageIDList() { return mDeletedInboxMessageIDList; }
    /**
     * Keeps the given list reference; no copy is made, so caller edits remain visible.
     */
    @Override
    public void setDeletedInboxMessageIDList(List<String> deletedInboxMessageIDList) { mDeletedInboxMessageIDList = deletedInboxMessageIDList; }

    @Override
    public List<String> getDeletedSentMessageIDList() { return mDeletedSentMessageIDList; }
    @Override
    public void setDeletedSentMessageIDList(List<String> deletedSentMessageIDList) { mDeletedSentMessageIDList = deletedSentMessageIDList; }
    //</editor-fold>
}
