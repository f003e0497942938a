package com.dorderix.hos.contract.model.uvareview;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * An interface the defines a Uva Date object, which is a daily review of HOS
 */
public interface IUvaReviewDate extends IUvaReview
{
    /**
     * Gets the date of this Uva Review Date entry in UTC
     *
     * @return Returns the date of this Uva Review Date entry in UTC
     */
    DTDateTime getDate();
}
