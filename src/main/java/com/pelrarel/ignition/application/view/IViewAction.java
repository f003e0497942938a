/*
 * Command run against a view, where V is any IBaseContract.View subtype.
 */
package com.pelrarel.ignition.application.view;

public interface IViewAction<V extends IBaseContract.View>
{
    void execute(V view);
}
