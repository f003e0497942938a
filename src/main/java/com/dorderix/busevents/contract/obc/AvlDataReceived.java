package com.dorderix.busevents.contract.obc;

import com.dorderix.utility.avl.AvlData;

/**
 * An event sent by abstract OBC layer provider to the vehicle-association service/OBC in the vehicle services layer.
 */
public class AvlDataReceived
{
    private final AvlData mAvlData;

    /**
     * Constructor.
     *
     * @param avlData A fully-decoded, AVL data recipient.
     */
    public AvlDataReceived(AvlData avlData)
    {
        // The AvlData reference is kept as passed. It is not copied or checked for null.
        mAvlData = avlData;
    }

    /**
     * @return The AvlData data object
     */
    public AvlData getAvlData()
    {
        return mAvlData;
    }
}
