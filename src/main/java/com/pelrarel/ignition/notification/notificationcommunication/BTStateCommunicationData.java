/*
 * Carries a BT state notification payload: the constructor fixes the type to
 * COMMUNICATION_BT_STATE and records whether the connection was lost, and that flag can still be
 * changed later.
 */
package com.pelrarel.ignition.notification.notificationcommunication;

public class BTStateCommunicationData extends BaseNotificationFeedbackCommunicationData
{
    private boolean isLostConnection;

    public BTStateCommunicationData(boolean isLostConnection){
        super(CommunicationType.COMMUNICATION_BT_STATE);
        this.isLostConnection = isLostConnection;
    }

    public boolean isLostConnection()
    {
        return isLostConnection;
    }

    public void setLostConnection(boolean lostConnection)
    {
        isLostConnection = lostConnection;
    }
}
