/*
 * Callback taking no arguments and returning nothing, invoked through call.
 */
package com.dorderix.utility.contract.action;

public interface IAction0
{
    void call();
}
