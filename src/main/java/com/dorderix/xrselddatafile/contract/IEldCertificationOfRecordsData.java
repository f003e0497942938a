/*
 * ELD record that adds a local certification date to the IEldData fields.
 */
package com.dorderix.xrselddatafile.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IEldCertificationOfRecordsData extends IEldData
{
    DTDateTime getLocalCertificationDate();
}
