/*
 * Base for one multipart part, holding the field name and the CRLF ending; subclasses write
 * headers and body.
 */
package com.dorderix.utility.network.formdata;

import java.io.DataOutput;
import java.io.IOException;

public abstract class FormField {
    public static final String FORM_DATA_END = "\r\n";

    protected String mKey;

    protected FormField(String key) {
        mKey = key;
    }

    abstract void writeDataOutput(DataOutput dataOutput) throws IOException;
}
