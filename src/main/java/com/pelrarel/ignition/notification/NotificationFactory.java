package com.pelrarel.ignition.notification;

import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.utility.StringUtils;

import java.util.HashMap;

/**
 * NotificationFactory assembly the notification.
 */
public class NotificationFactory {

    /**
     * This asset is parsed once, when the class is first loaded. A failure leaves an empty map,
     * and every create call then uses defaults.
     */
    private static final String EVENTS = "event.xml";
    private static HashMap<Integer, Notification> mEventsMap;

    /**
     * Static constructor.
     */
    static {
        mEventsMap = EventsParser.parseEvents(EVENTS);
    }

    /**
     * Create notification by the event type.
     *
     * @param eventType the event type.
     * @return the created result notification.
     */
    public static Notification create(int eventType) {
        Notification resultNotification;
        Notification template = mEventsMap.get(eventType);
        if (template == null) {
            resultNotification = new Notification();
            resultNotification.setEventType(eventType);
        } else {
            // Calling the template getters resolves the resource keys to localized text now, and
            // the new instance stores that text as literals.
            resultNotification = new Notification(template.getNotificationPriority(), eventType, template.getNotificationTitle(), template.getNotificationContent(), template.getNotificationFeedback());
            // Sound, flags, recording and version always come from the template. Only the
            // template's priority and text are replaced in the overloads below.
            resultNotification.config(template.getSoundId(), template.isTtsNeeded(), template.isDialogNeeded(), template.isContinuousMode(), template.isDriverMessageNeeded(), template.getPreRecordSoundName(), template.getVersion());
        }
        return resultNotification;
    }

    /**
     * Create notification by the event type.
     *
     * @param eventType the event type.
     * @return the created result notification.
     */
    public static Notification create(int eventType, SerializableFeedback feedback) {
        Notification resultNotification;
        Notification template = mEventsMap.get(eventType);
        // An unknown type gets the no-argument defaults: priority 1, sound 6, and all flags off.
        if (template == null) {
            resultNotification = new Notification();
            resultNotification.setEventType(eventType);
            resultNotification.setNotificationFeedback(feedback);
        } else {
            resultNotification = new Notification(template.getNotificationPriority(), eventType, template.getNotificationTitle(), template.getNotificationContent(), feedback);
            resultNotification.config(template.getSoundId(), template.isTtsNeeded(), template.isDialogNeeded(), template.isContinuousMode(), template.isDriverMessageNeeded(), template.getPreRecordSoundName(), template.getVersion());
        }
        return resultNotification;
    }

    /**
     * Create notification by the input parameter.
     *
     * @param eventType the event type.
     * @param title     the notification title.
     * @param content   the notification content.
     * @return the created result notification.
     */
    public static Notification create(int eventType, String title, String content, SerializableFeedback feedback) {
        Notification resultNotification;
        Notification template = mEventsMap.get(eventType);
        if (template == null) {
            resultNotification = new Notification();
            resultNotification.setEventType(eventType);
            resultNotification.setNotificationTitle(title);
            resultNotification.setNotificationContent(content);
            resultNotification.setNotificationFeedback(feedback);
        } else {
            // The template's priority is used here, and the caller's title and content replace the
            // template text even when they are empty.
            resultNotification = new Notification(template.getNotificationPriority(), eventType, title, content, feedback);
            resultNotification.config(template.getSoundId(), template.isTtsNeeded(), template.isDialogNeeded(), template.isContinuousMode(), template.isDriverMessageNeeded(), template.getPreRecordSoundName(), template.getVersion());
        }
        return resultNotification;
    }

    /**
     * Create notification by the input parameter.
     *
     * @param priority  the notification priority.
     * @param eventType the event type.
     * @param title     the notification title.
     * @param content   the notification content.
     * @return the created result notification.
     */
    public static Notification create(int priority, int eventType, String title, String content, String tts, SerializableFeedback feedback) {
        // The caller's priority always wins. The template contributes only sound, flags, recording
        // and version.
        Notification resultNotification = new Notification(priority, eventType, title, content, feedback);
        resultNotification.setTtsText(tts);
        Notification template = mEventsMap.get(eventType);
        if (template != null) {
            resultNotification.config(template.getSoundId(), template.isTtsNeeded(), template.isDialogNeeded(), template.isContinuousMode(), template.isDriverMessageNeeded(), template.getPreRecordSoundName(), template.getVersion());
        }
        return resultNotification;
    }

    /**
     * Create notification by the input parameter.
     *
     * @param priority  the notification priority.
     * @param eventType the event type.
     * @param title     the notification title.
     * @param content   the notification content.
     * @return the created result notification.
     */
    public static Notification create(int priority, int eventType, String title, String content, String tts, SerializableFeedback feedback, Object[] titleParaList, Object[] contentParaList) {
        Notification resultNotification;
        Notification template = mEventsMap.get(eventType);
        if (template == null) {
            // Without a template the format arguments are ignored, and title and content are used
            // as given.
            resultNotification = new Notification(priority, eventType, title, content, feedback);
            resultNotification.setTtsText(tts);
        } else {
            // Only a null or empty title falls back to the template text. The format arguments are
            // applied afterwards, so template text may contain placeholders.
            if (StringUtils.isEmpty(title)) {
                title = template.getNotificationTitle();
            }
            // String.format throws if the text has placeholders that do not match the arguments.
            title = (titleParaList == null || titleParaList.length <= 0 ? title : String.format(title, titleParaList));
            if (StringUtils.isEmpty(content)) {
                content = template.getNotificationContent();
            }
            content = (contentParaList == null || contentParaList.length <= 0 ? content : String.format(content, contentParaList));
            resultNotification = new Notification(priority, eventType, title, content, feedback);
            resultNotification.setTtsText(tts);
            resultNotification.config(template.getSoundId(), template.isTtsNeeded(), template.isDialogNeeded(), template.isContinuousMode(), template.isDriverMessageNeeded(), template.getPreRecordSoundName(), template.getVersion());
        }

        return resultNotification;
    }

}
