/*
 * Callback taking a T1 and a T2 argument, returning nothing.
 */
package com.dorderix.utility.contract.action;

public interface IAction2<T1, T2>
{
    void call(T1 param1, T2 param2);
}
