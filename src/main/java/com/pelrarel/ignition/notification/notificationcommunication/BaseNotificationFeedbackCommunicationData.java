/*
 * Base payload for notification feedback messages: holds a communication type, set at construction
 * and changeable later, plus an optional BaseActivity reference that stays null until
 * setNotificationActivity is called.
 */
package com.pelrarel.ignition.notification.notificationcommunication;

import com.pelrarel.ignition.application.view.BaseActivity;

public class BaseNotificationFeedbackCommunicationData
{
    private CommunicationType mCommunicationType;
    private BaseActivity mNotificationActivity;

    public BaseNotificationFeedbackCommunicationData(CommunicationType communicationType) {
        mCommunicationType = communicationType;
    }

    public CommunicationType getCommunicationType() {
        return mCommunicationType;
    }

    public void setCommunicationType(CommunicationType communicationTypeg) {
        this.mCommunicationType = communicationTypeg;
    }

    /**
     * Both accessor pairs read and write the same mCommunicationType field, so a change made
     * through either pair is seen by the other.
     */
    public CommunicationType getmCommunicationType() {
        return mCommunicationType;
    }

    public void setmCommunicationType(CommunicationType mCommunicationType) {
        this.mCommunicationType = mCommunicationType;
    }

    public BaseActivity getNotificationActivity() {
        return mNotificationActivity;
    }

    public void setNotificationActivity(BaseActivity notificationActivity) {
        this.mNotificationActivity = notificationActivity;
    }

    /**
     * Has a single constant, which BTStateCommunicationData passes to the constructor.
     */
    public enum CommunicationType {
        COMMUNICATION_BT_STATE
    }

}
