package com.dorderix.utility.network.formdata;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rules for the format:
 *  CRLF at the end of line.  Termination Boundary shall be on its own line***, except for the last one
 *
 *  *** A literal begin boundary in the file would not be quoted and treated as a termination boundary
 */

public class MultipartForm {
    private static final String BOUNDARY_PREFIX = "--";
    private static final String BOUNDARY_POSTFIX = "--";
    /**
     * The boundary is used as given. It must not appear inside any field content.
     */
    private static final String CONTENT_TYPE_VALUE_FORMAT = "multipart/form-data;boundary=%1$s";

    private final String mBoundary;
    private List<FormField> mFormFields;

    public MultipartForm(String boundary) {
        mBoundary = boundary;
        mFormFields = new ArrayList<>();
    }

    public String getContentTypeValue() {
        return String.format(Locale.US, CONTENT_TYPE_VALUE_FORMAT, mBoundary);
    }

    public void addFormField(FormField formField) {
        mFormFields.add(formField);
    }

    public void clearFormFields() {
        mFormFields.clear();
    }

    /**
     * Each part is preceded by "--boundary" and CRLF. Each part ends with the CRLF that belongs to
     * the next boundary, so the final "--boundary--" follows it directly. With no fields, only the
     * closing boundary is written.
     */
    public void writeDataOutput(DataOutput dataOutput) throws IOException {
        for (FormField formField : mFormFields) {
            dataOutput.writeBytes(BOUNDARY_PREFIX);
            dataOutput.writeBytes(mBoundary);
            dataOutput.writeBytes(FormField.FORM_DATA_END);
            formField.writeDataOutput(dataOutput);
        }
        dataOutput.writeBytes(BOUNDARY_PREFIX);
        dataOutput.writeBytes(mBoundary);
        dataOutput.writeBytes(BOUNDARY_POSTFIX);
        dataOutput.writeBytes(FormField.FORM_DATA_END);
    }
}
