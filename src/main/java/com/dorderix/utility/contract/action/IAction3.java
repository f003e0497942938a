/*
 * Callback taking T1, T2 and T3 arguments and returning nothing.
 */
package com.dorderix.utility.contract.action;

public interface IAction3<T1, T2, T3>
{
    void call(T1 param1, T2 param2, T3 param3);
}
