/*
 * Contract for computing duty-status data checks, with user lookup by SID and a settable driver
 * SID.
 */
package com.dorderix.xrselddatafile.contract;

import java.util.List;

public interface IEldEventDataCheck
{
    void setDriverSid(long driverSid);

    void clearUsers();

    void addUsers(List<IUser> userList);

    IUser getUser(long userSid);

    int getDataCheck(IEldDutyStatusData dutyStatusData);
}
