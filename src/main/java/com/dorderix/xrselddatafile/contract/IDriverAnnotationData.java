/*
 * Contract for an annotation text tied to a duty-status timestamp.
 */
package com.dorderix.xrselddatafile.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IDriverAnnotationData
{
    DTDateTime getDutyStatusTimeStamp();

    String getAnnotation();
}
