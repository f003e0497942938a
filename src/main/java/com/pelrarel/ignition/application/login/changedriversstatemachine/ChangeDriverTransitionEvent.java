package com.pelrarel.ignition.application.login.changedriversstatemachine;

/**
 * Events of the change driver workflow.
 */
public class ChangeDriverTransitionEvent
{
    public static class ChangeDriver
    {
    }

    public static class OilfieldActive
    {
    }

    public static class SafeToOperateRequired
    {
    }

    public static class Success
    {
    }

    public static class Failure
    {
        private final String mMessage;

        public Failure(String message)
        {
            mMessage = message;
        }

        public String getMessage()
        {
            return mMessage;
        }
    }
}
