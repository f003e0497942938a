/*
 * Declares no members, so implementing it adds only a type.
 */
package com.dorderix.common.contract.session;

public interface IDriverCoDrivers
{
}
