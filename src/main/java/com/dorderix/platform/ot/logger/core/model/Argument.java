/*
 * Holds one argument as three mutable strings: a type, a name and a value. They are set through
 * the constructor or the setters. getKey joins the type and name with a dot, and toString adds the
 * value after a colon.
 */
package com.dorderix.platform.ot.logger.core.model;

public class Argument {
    private String argumentType;
    private String name;
    private String value;

    public void setArgumentType(String argumentType) {
        this.argumentType = argumentType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Argument(String argumentType, String name, String value) {
        this.argumentType = argumentType;
        this.name = name;
        this.value = value;
    }

    public Argument() {
    }

    public String getArgumentType() {
        return argumentType;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * For example, type "int", name "count" and value "5" give the key "int.count" and the string
     * "int.count:5". A null field appears as "null" because of string concatenation.
     */
    public String getKey() {
        return argumentType + "." + name;
    }

    public String toString() {
        return argumentType + "." + name + ":" + value;
    }
}
