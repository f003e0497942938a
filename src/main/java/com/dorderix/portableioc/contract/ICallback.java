package com.dorderix.portableioc.contract;

/**
 * Represents a strongly typed callback method.
 *
 * @param <TParameter> Type of the parameter the callback method receives.
 * @param <TResult> Type of the value the callback method returns.
 */
public interface ICallback<TParameter, TResult> {
    /**
     * The method to be executed when the callback is invoked.
     *
     * @param parameter
     *            The parameter of the callback method.
     * @return An object containing the return of the callback.
     */
    TResult call(TParameter parameter);
}
