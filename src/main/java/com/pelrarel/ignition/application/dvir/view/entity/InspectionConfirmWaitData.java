package com.pelrarel.ignition.application.dvir.view.entity;

/**
 * Wait screen shown in place of the inspection confirm screen (while it saves or uploads to the
 * relay), with the id of the relay upload alert in progress (0 when none). An empty title shows
 * no wait screen.
 */
public class InspectionConfirmWaitData {

    private String mTitle;
    private String mMessage;
    private int mAlertId;

    public String getTitle(){

        return mTitle;
    }

    public void setTitle(String title){

        mTitle = title;
    }

    public String getMessage(){

        return mMessage;
    }

    public void setMessage(String message){

        mMessage = message;
    }

    public void setAlertId(int alertId){

        mAlertId = alertId;
    }
}
