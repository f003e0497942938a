/*
 * Callback taking one T1 argument and returning nothing, invoked through call.
 */
package com.dorderix.utility.contract.action;

public interface IAction1<T1>
{
    void call(T1 o);
}
