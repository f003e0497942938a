/*
 * Writes one multipart part carrying file content: a Content-Disposition header with the field
 * name and, when present, a filename, a fixed octet-stream Content-Type, a blank line, then the
 * text lines as UTF-8 and a closing CRLF. The boundary line before the part is written by the
 * caller.
 */
package com.dorderix.utility.network.formdata;

import com.dorderix.utility.StringUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class FileFormField extends FormField {
    protected final String mFilename;
    protected final List<String> mFileTextLines;

    /**
     * @param fileTextLines should already be correctly formatted for content itself, a CRLF will only be added at the end.
     */
    public FileFormField(String key, String filename, List<String> fileTextLines) {
        super(key);
        mFilename = filename;
        mFileTextLines = fileTextLines;
    }

    @Override
    void writeDataOutput(DataOutput dataOutput) throws IOException {
        dataOutput.writeBytes("Content-Disposition: form-data; name=\"");
        // writeBytes keeps only the low byte of each char, so key and filename go out as
        // single-byte text, unlike the UTF-8 body.
        dataOutput.writeBytes(mKey);
        // Without a filename the attribute is omitted and the quote written next closes the name.
        if (StringUtils.hasContent(mFilename)) {
            dataOutput.writeBytes("\"; filename=\"");
            dataOutput.writeBytes(mFilename);
        }
        dataOutput.writeBytes("\"");
        dataOutput.writeBytes(FormField.FORM_DATA_END);
        dataOutput.writeBytes("Content-Type: application/octet-stream");
        dataOutput.writeBytes(FormField.FORM_DATA_END);
        dataOutput.writeBytes(FormField.FORM_DATA_END);
        // A null list gives an empty body; lines are joined with no separator added.
        if (mFileTextLines != null) {
            for (String line : mFileTextLines) {
                dataOutput.write(line.getBytes("UTF-8"));
            }
        }
        dataOutput.writeBytes(FormField.FORM_DATA_END);

    }
}
