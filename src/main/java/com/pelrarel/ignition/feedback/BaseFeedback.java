/*
 * Feedback sink that also accepts a Bundle of data to refresh the screen.
 */
package com.pelrarel.ignition.feedback;

import android.os.Bundle;

import com.dorderix.common.contract.IFeedbackSink;

public interface BaseFeedback extends IFeedbackSink
{
    public void updateScreen(final Bundle data);
}
