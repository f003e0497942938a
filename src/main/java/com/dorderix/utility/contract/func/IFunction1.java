/*
 * Function from one T1 argument to an R1 result, invoked through call.
 */
package com.dorderix.utility.contract.func;

public interface IFunction1<T1, R1>
{
    R1 call(T1 param1);
}
