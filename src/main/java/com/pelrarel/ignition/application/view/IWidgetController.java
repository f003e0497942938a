package com.pelrarel.ignition.application.view;

import com.dorderix.messaging.contract.view.IWidget;

/**
 * @Brief: IWidgetController
 * @Detail: Contract for widget controller to manage all internal widgets.
 */
public interface IWidgetController
{
    /**
     * Widgets register with the controller so it can manage them until they are unregistered.
     */
    void registerWidget(IWidget widget);

    void unregisterWidget(IWidget widget);
}
