/*
 * Function taking no arguments and returning an R1 through call.
 */
package com.dorderix.utility.contract.func;

public interface IFunction0<R1>
{
    R1 call();
}
