/*
 * Maps the integer option ids below onto a MessageSettings object. Boolean options 0–5 are read
 * and written through getMessageSettingsById and setMessageSettingsById. The config values 7 and 8
 * go through the default-value pair, and getMessageSettingsTypes supplies display labels from app
 * string resources. Every method is static and holds no state; each is a switch on the id, where
 * an id without a case reads as false or null and is ignored on write. Option 6 has a label but no
 * case in any getter or setter.
 */
package com.dorderix.messaging;

import com.dorderix.messaging.contract.MessageSettings;
import com.pelrarel.ignition.IgnitionApp;

import java.util.Hashtable;

/**
 *	Driver message settings type object
 *	Need to update once new option added
 */
public class MessageSettingsType {
    /**
     * These ids are the shared keys of the label table and of every switch below, so a new option
     * must get a case in each method meant to handle it.
     */
    public static final int MESSAGING_MESSAGING_SETTINGS_OPTION_SHOW_VIRTUAL_KEYBOARD = 0;
    public static final int MESSAGING_MESSAGING_SETTINGS_OPTION_TEXT_TO_SPEECH_IN_MOTION = 1;
    public static final int MESSAGING_MESSAGING_SETTINGS_OPTION_TEXT_TO_SPEECH_STOPPED = 2;
    public static final int MESSAGING_MESSAGING_SETTINGS_OPTION_ACKNOWLEDGE_RECEIVED = 3;
    public static final int MESSAGING_MESSAGING_SETTINGS_OPTION_ACKNOWLEDGE_READ = 4;
    public static final int MESSAGING_MESSAGING_SETTINGS_OPTION_REPLY_REQUIRED = 5;
    public static final int MESSAGING_MESSAGING_SETTINGS_OPTION_DELETE_ALL_MESSAGES = 6;
    public static final int MESSAGING_MESSAGING_SETTINGS_OPTION_DELETE_AFTER_RECEIVED = 7;
    public static final int MESSAGING_MESSAGING_SETTINGS_OPTION_MAX_IMG_FILE_SIZE = 8;

    /**
     * Get message settings types into hashTable
     * @return message settings type table
     */
    public static Hashtable<Integer, String> getMessageSettingsTypes() {
        // Builds a fresh table on each call, in Hashtable's unspecified iteration order. Labels
        // are read through IgnitionApp.getContext(), so the application context must be available.
        // Ids 0, 7 and 8 get no entry, so callers see only 1–6.
        Hashtable<Integer, String> messageSettingsTypes = new Hashtable<Integer, String>();
        messageSettingsTypes.put(
                MESSAGING_MESSAGING_SETTINGS_OPTION_TEXT_TO_SPEECH_IN_MOTION,
                IgnitionApp.getContext().getString(
                        R.string.messaging_messaging_settings_option_text_to_speech_in_motion));
        messageSettingsTypes.put(
                MESSAGING_MESSAGING_SETTINGS_OPTION_TEXT_TO_SPEECH_STOPPED,
                IgnitionApp.getContext().getString(
                        R.string.messaging_messaging_settings_option_text_to_speech_stopped));
        messageSettingsTypes.put(
                MESSAGING_MESSAGING_SETTINGS_OPTION_ACKNOWLEDGE_RECEIVED,
                IgnitionApp.getContext().getString(
                        R.string.messaging_messaging_settings_option_acknowledge_received));
        messageSettingsTypes.put(
                MESSAGING_MESSAGING_SETTINGS_OPTION_ACKNOWLEDGE_READ,
                IgnitionApp.getContext().getString(
                        R.string.messaging_messaging_settings_option_acknowledge_read));
        messageSettingsTypes.put(
                MESSAGING_MESSAGING_SETTINGS_OPTION_REPLY_REQUIRED,
                IgnitionApp.getContext().getString(
                        R.string.messaging_messaging_settings_option_reply_required));
        messageSettingsTypes
                .put(MESSAGING_MESSAGING_SETTINGS_OPTION_DELETE_ALL_MESSAGES, IgnitionApp
                        .getContext().getString(
                                R.string.messaging_messaging_settings_option_delete_all_messages));
        return messageSettingsTypes;
    }

    /**
     * Get message settings status by setting Id
     * @param settingsId message setting ID
     * @param settings getting settings
     * @return message setting status
     */
    public static boolean getMessageSettingsById(int settingsId, MessageSettings settings) {
        // A null settings object reads as false, the same answer as an unknown id.
        if (settings == null) {
            return false;
        }
        // Handles ids 0–5; for example, id 6, 7, 8 or any other value falls through to false.
        switch (settingsId) {
            case MESSAGING_MESSAGING_SETTINGS_OPTION_SHOW_VIRTUAL_KEYBOARD: {
                return settings.isNeedShowVirtualKeyBoard();
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_TEXT_TO_SPEECH_IN_MOTION: {
                return settings.isNeedTextToSpeechInMotion();
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_TEXT_TO_SPEECH_STOPPED: {
                return settings.isNeedTextToSpeechStopped();
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_ACKNOWLEDGE_RECEIVED: {
                return settings.isNeedAcknowledgeReceived();
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_ACKNOWLEDGE_READ: {
                return settings.isNeedAcknowledgeRead();
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_REPLY_REQUIRED: {
                return settings.isNeedReply();
            }
        }
        return false;
    }

    /**
     * Get message settings default value by setting Id
     * @param settingsId message setting ID
     * @param settings getting settings
     * @return message setting default value
     */
    public static Object getConfigDefaultValueById(int settingsId, MessageSettings settings) {
        // A null settings object gives null, the same answer as an unknown id.
        if (settings == null) {
            return null;
        }
        // Returns the boxed getter result for ids 7 and 8; every other id gives null, so callers
        // must check before unboxing.
        switch (settingsId) {
            case MESSAGING_MESSAGING_SETTINGS_OPTION_DELETE_AFTER_RECEIVED:
                return settings.isIsDeleteAfterReceived();
            case MESSAGING_MESSAGING_SETTINGS_OPTION_MAX_IMG_FILE_SIZE:
                return settings.getMaxImageFileSize();
        }
        return null;
    }

    /**
     * Set message settings data by Id
     * @param settings setting instance
     * @param settingsId message setting ID
     * @param value message setting value
     */
    public static void setMessageSettingsById(MessageSettings settings, int settingsId,
                                              boolean value) {
        // A null settings object makes this a no-op.
        if (settings == null) {
            return;
        }
        // Ids outside 0–5, including 6, are ignored without error.
        switch (settingsId) {
            case MESSAGING_MESSAGING_SETTINGS_OPTION_SHOW_VIRTUAL_KEYBOARD: {
                settings.setIsNeedShowVirtualKeyBoard(value);
                break;
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_TEXT_TO_SPEECH_IN_MOTION: {
                settings.setIsNeedTextToSpeechInMotion(value);
                break;
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_TEXT_TO_SPEECH_STOPPED: {
                settings.setIsNeedTextToSpeechStopped(value);
                break;
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_ACKNOWLEDGE_RECEIVED: {
                settings.setIsNeedAcknowledgeReceived(value);
                break;
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_ACKNOWLEDGE_READ: {
                settings.setIsNeedAcknowledgeRead(value);
                break;
            }
            case MESSAGING_MESSAGING_SETTINGS_OPTION_REPLY_REQUIRED: {
                settings.setIsNeedReply(value);
                break;
            }
        }
    }

    /**
     * Set message settings default value by Id
     * @param settings setting instance
     * @param settingsId message setting ID
     * @param value message setting default value
     */
    public static void setConfigDefaultValueById(MessageSettings settings, int settingsId,
                                                 Object value) {
        // A null settings object makes this a no-op.
        if (settings == null) {
            return;
        }
        switch (settingsId) {
            case MESSAGING_MESSAGING_SETTINGS_OPTION_DELETE_AFTER_RECEIVED:
                // The casts require a Boolean for id 7 and an Integer for id 8; a value of another
                // type throws ClassCastException. Other ids are ignored.
                settings.setIsDeleteAfterReceived((Boolean) value);
                break;
            case MESSAGING_MESSAGING_SETTINGS_OPTION_MAX_IMG_FILE_SIZE:
                settings.setMaxImageFileSize((Integer) value);
                break;
        }
    }
}
