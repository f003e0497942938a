/*
 * Defines integer codes for queue commands and maps any code back to the name of its constant.
 */
package com.dorderix.messaging.contract;

public class QueueCommand
{
    /**
     * Each code must stay distinct, because getCommandAsString switches on them and switch case
     * labels have to be unique.
     */
    public static final int COMMAND_SEND                                        = 0x11110001;
    public static final int COMMAND_DELETE                                      = 0x11110010;
    public static final int COMMAND_ACKNOWLEDGE_RECEIVED                        = 0x11110011;
    public static final int COMMAND_ACKNOWLEDGE_READ                            = 0x11110100;
    public static final int COMMAND_REPLY                                       = 0x11110101;
    public static final int COMMAND_REPLY_WITH_AUTOMATIC_TEMPLATE_MESSAGE       = 0x11110111;
    public static final int COMMAND_SEND_CONDUCT_ACTIVITY                       = 0x11111000;

    /**
     * Returns the name matching the code, so COMMAND_REPLY gives "REPLY"; any value outside the
     * seven constants, 0 included, matches no case and returns "UNKNOWN COMMAND".
     */
    public static String getCommandAsString(int command)
    {
        String ret = "UNKNOWN COMMAND";
        switch (command)
        {
            case COMMAND_SEND:
                ret = "SEND";
                break;
            case COMMAND_DELETE:
                ret = "DELETE";
                break;
            case COMMAND_ACKNOWLEDGE_RECEIVED:
                ret = "ACKNOWLEDGE_RECEIVED";
                break;
            case COMMAND_ACKNOWLEDGE_READ:
                ret = "ACKNOWLEDGE_READ";
                break;
            case COMMAND_REPLY:
                ret = "REPLY";
                break;
            case COMMAND_REPLY_WITH_AUTOMATIC_TEMPLATE_MESSAGE:
                ret = "REPLY_WITH_AUTOMATIC_TEMPLATE_MESSAGE";
                break;
            case COMMAND_SEND_CONDUCT_ACTIVITY:
                ret = "SEND_CONDUCT_ACTIVITY";
                break;
        }

        return ret;
    }

}
