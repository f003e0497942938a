package com.pelrarel.ignition.common.engine.utils;

/**
 * The wire types of the values in the engine's buffers, as SerializeUtil.readPropertyValue reads
 * them.
 */
public enum SerializeType
{
    Boolean,
    Byte,
    Short,
    Int,
    Long,
    Float,
    DateTime,
    String
}
