/*
 * Names the element encodings that the stream and serializer array, list and annotation APIs
 * accept.
 */
package com.dorderix.stream.contract;

public enum IgnitionSerializeType
{
    Byte,
    Boolean,
    Short,
    Int,
    Long,
    Float,
    Double,
    DateTime,
    Date,
    Time,
    String,
    Class,
    Interface,
}
