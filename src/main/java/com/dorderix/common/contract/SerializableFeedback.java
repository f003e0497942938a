package com.dorderix.common.contract;

import java.io.Serializable;

/**
 * SND will push Notification data structure to BB as a intent.
 * To make this work, we added this marker interface so that it can be added into Intent.
 */
public interface SerializableFeedback extends IFeedbackSink, Serializable
{

}
