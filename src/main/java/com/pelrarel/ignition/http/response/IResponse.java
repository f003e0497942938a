/*
 * Contract for converting a response to and from its byte form.
 */
package com.pelrarel.ignition.http.response;

public interface IResponse 
{
    byte[] toBytes();
    
    void fromBytes(byte[] bytes);
}
