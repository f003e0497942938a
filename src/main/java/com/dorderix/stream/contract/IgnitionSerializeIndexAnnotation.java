/*
 * Marks a field for serialization. Its index, IgnitionSerializeType encoding and actualType class
 * stay readable through reflection at runtime.
 */
package com.dorderix.stream.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IgnitionSerializeIndexAnnotation
{
    int index();

    IgnitionSerializeType type();

    Class<?> actualType();
}
