/*
 * Writes one plain text multipart part: a Content-Disposition line naming the field, a blank line,
 * the value as UTF-8 and a closing CRLF.
 */
package com.dorderix.utility.network.formdata;

import java.io.DataOutput;
import java.io.IOException;

public class TextFormField extends FormField {
    protected String mValue;

    public TextFormField(String key, String value) {
        super(key);
        mValue = value;
    }

    @Override
    public void writeDataOutput(DataOutput dataOutput) throws IOException {
        dataOutput.writeBytes("Content-Disposition: form-data; name=\"");
        // The key is written as UTF-8 bytes, so non-ASCII names keep their full encoding.
        dataOutput.write(mKey.getBytes("UTF-8"));
        dataOutput.writeBytes("\"");
        dataOutput.writeBytes(FormField.FORM_DATA_END);
        dataOutput.writeBytes(FormField.FORM_DATA_END);
        dataOutput.write(mValue.getBytes("UTF-8"));
        dataOutput.writeBytes(FormField.FORM_DATA_END);
    }
}
