package com.dorderix.utility.network.formdata;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The form the eRODS transfer posts to the ETS file service: the CRLF before the closing boundary
 * belongs to that boundary, so the last value (the file's JSON) ends where it ends.
 */
public class MultipartFormTest
{
    @Test
    public void theTransferFormsLastValueEndsAtTheClosingBoundary() throws Exception
    {
        MultipartForm form = new MultipartForm("B");
        form.addFormField(new TextFormField("fdsFileJson", "{}"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        form.writeDataOutput(new DataOutputStream(body));
        assertEquals("--B\r\nContent-Disposition: form-data; name=\"fdsFileJson\"\r\n\r\n{}\r\n--B--\r\n", body.toString("UTF-8"));
    }
}
