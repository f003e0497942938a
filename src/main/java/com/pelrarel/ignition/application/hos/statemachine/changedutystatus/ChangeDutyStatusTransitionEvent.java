/*
 * Groups the event types that drive transitions of the duty status change state machine, as nested
 * classes of one holder. ChangeDutyStatusData carries the requested change, and Failure carries a
 * message. The remaining nested classes have no fields, so only their type tells the machine which
 * transition to take. Four of them (Success, StartPersonalConveyanceSwitchData,
 * StartYardMoveSwitchData, LogCertificationRequiredData) extend the outer class; Failure and the
 * other markers do not.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus;

public class ChangeDutyStatusTransitionEvent
{
    /**
     * Holds the request that every check state reads from the machine's cached values: the target
     * status, the special driving condition, which driver it is for and two free comments.
     */
    public static class ChangeDutyStatusData
    {
        /**
         * Requested duty status code; the check states compare it with the previous status and
         * with literal codes.
         */
        private int     mNewDutyStatus;
        private int     mNewSpecialDrivingCondition;

        private String  mFirstComment;
        private String  mSecondComment;

        /**
         * True for the primary driver, false for the co-driver; states pass it on to pick the
         * matching driver session and driver log.
         */
        private boolean mIsPrimaryDriver;

        /**
         * The constructor takes the primary flag third but assigns it first; the order has no
         * effect because each setter only stores its value.
         */
        public ChangeDutyStatusData(int newDutyStatus, int newDrivingCondition, boolean isPrimaryDriver, String sComment1, String sComment2)
        {
            setPrimaryDriver(isPrimaryDriver);
            setNewSpecialDrivingCondition(newDrivingCondition);
            setNewDutyStatus(newDutyStatus);
            setFirstComment(sComment1);
            setSecondComment(sComment2);
        }

        public int getNewDutyStatus()
        {
            return mNewDutyStatus;
        }

        public void setNewDutyStatus(int newDutyStatus)
        {
            mNewDutyStatus = newDutyStatus;
        }

        public int getNewSpecialDrivingCondition()
        {
            return mNewSpecialDrivingCondition;
        }

        public void setNewSpecialDrivingCondition(int newDrivingCondition)
        {
            mNewSpecialDrivingCondition = newDrivingCondition;
        }

        public String getFirstComment()
        {
            return mFirstComment;
        }

        public void setFirstComment(String sComment)
        {
            mFirstComment = sComment;
        }

        public String getSecondComment()
        {
            return mSecondComment;
        }

        public void setSecondComment(String sComment)
        {
            mSecondComment = sComment;
        }

        public boolean isPrimaryDriver()
        {
            return mIsPrimaryDriver;
        }

        public void setPrimaryDriver(boolean primaryDriver)
        {
            mIsPrimaryDriver = primaryDriver;
        }
    }

    public static class Success extends ChangeDutyStatusTransitionEvent {}

    /**
     * Failure is a plain holder that does not extend the outer class. ChangeDutyStatusFailedState
     * reads its message from the machine's failure transition, which may hold no event at all.
     */
    public static class Failure {
        private String mMessage;

        public Failure(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            mMessage = message;
        }
    }

    public static class StartPersonalConveyanceSwitchData extends ChangeDutyStatusTransitionEvent {}

    public static class StartYardMoveSwitchData extends ChangeDutyStatusTransitionEvent {}

    public static class CheckDutyStatusChangeData {}

    public static class PromptBigResetData {}

    public static class PromptExitSleeperBerthTooEarlyData {}

    public static class CheckOilfieldData {}

    public static class PromptOilfieldData {}

    public static class ManualLocationRequiredData {}

    public static class PromptShortHaulChangeData {}

    public static class LogCertificationRequiredData extends ChangeDutyStatusTransitionEvent {}

    public static class MissedBreakData {}

    public static class DetectOnDutyTooEarlyData {}

    public static class SleeperBerthVehicleConfirmationData {}
}
