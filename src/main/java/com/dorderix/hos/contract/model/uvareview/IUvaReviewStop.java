package com.dorderix.hos.contract.model.uvareview;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;

/**
 * An interface that defines the type used for a Stop Uva Review case
 */
public interface IUvaReviewStop extends IUvaReview
{
    /**
     * Gets the text for the Uva Log entry that can be parsed from the HOS graph.
     *
     * @return Returns the text corresponding to a positive Uva event.
     */
    String getStopLabel();

    /**
     * Gets the Uva Stop log entry
     *
     * @return Returns the log entry corresponding to a positive Uva event.
     */
    IDriverLogEntry getStopUvaLogEntry();
    
    /**
     * Gets this Uva Stop OBC entry
     *
     * @return Returns the Obc entry associated with the positive Uva event.
     */
    HosEldObcEntry getStopUvaObcEntry();
}
