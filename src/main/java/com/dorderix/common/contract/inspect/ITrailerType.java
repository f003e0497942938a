/*
 * Trailer kind of transportation type that adds no members of its own.
 */
package com.dorderix.common.contract.inspect;

public interface ITrailerType extends ITransportationType
{
}
