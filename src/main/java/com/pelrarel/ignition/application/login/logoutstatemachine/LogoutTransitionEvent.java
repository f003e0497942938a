/*
 * Groups the event types that the logout state machine switches on. Most are empty marker classes
 * whose class alone selects a transition. LogoutParams carries the request that starts a logout,
 * and Failure carries the message for a logout that ends in failure.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine;

import com.dorderix.utility.datetime.DTDateTime;

public class LogoutTransitionEvent
{
    public static class Success
    {
    }

    /**
     * Immutable: every field is final and is set once in the constructor.
     */
    public static class LogoutParams
    {
        private final boolean mIsPrimary;
        private final boolean mForce;
        private final DTDateTime mForceTimestamp;
        private final boolean mSkipConfirmation;
        private final int mSpecialDrivingCondition;

        public LogoutParams(boolean isPrimary, boolean force, DTDateTime forceTimestamp, boolean skipConfirmation, int mSpecialDrivingCondition)
        {
            mIsPrimary = isPrimary;
            mForce = force;
            mForceTimestamp = forceTimestamp;
            mSkipConfirmation = skipConfirmation;
            this.mSpecialDrivingCondition = mSpecialDrivingCondition;
        }

        public boolean isForce()
        {
            return mForce;
        }

        public boolean isPrimary()
        {
            return mIsPrimary;
        }

        public DTDateTime getForceTimestamp()
        {
            return mForceTimestamp;
        }

        public int getSpecialDrivingCondition()
        {
            return mSpecialDrivingCondition;
        }

        public boolean skipConfirmation()
        {
            return mSkipConfirmation;
        }
    }

    /**
     * Unlike LogoutParams, the message can be replaced after construction through setMessage.
     */
    public static class Failure
    {
        private String mMessage;

        public Failure(String message)
        {
            setMessage(message);
        }

        public String getMessage()
        {
            return mMessage;
        }

        public void setMessage(String message)
        {
            mMessage = message;
        }
    }

    /**
     * Empty markers; a state signals the matching transition by returning an instance of one, and
     * no fields are read.
     */
    public static class EldLogout
    {

    }

    public static class CertifyLogs
    {

    }

    public static class RelayUpgrade
    {

    }

    public static class NotNecessary
    {

    }

    public static class ForceSkipped
    {

    }

    public static class InMotion
    {

    }

    public static class InDriveStatus
    {

    }

    public static class PromptForDutyStatusChange
    {

    }

    public static class PromptEndSpecialDrivingCondition
    {

    }

    public static class AlertExemptionChange
    {

    }
}
