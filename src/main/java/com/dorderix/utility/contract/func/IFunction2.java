/*
 * Function from a T1 and a T2 argument to an R1 result.
 */
package com.dorderix.utility.contract.func;

public interface IFunction2<T1, T2, R1>
{
    R1 call(T1 param1, T2 param2);
}
