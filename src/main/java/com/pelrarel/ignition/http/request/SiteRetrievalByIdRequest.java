package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Body is a list of site id strings at index 0; a stream is resolved for each serialization and kept in mStream.
 */
public class SiteRetrievalByIdRequest extends HttpRequest implements IRequest {
    /** the record type */
    public static final int RECORD_TYPE = 219;
    /** the current api version */
    public static final int API_VERSION = 1;

    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.String, actualType = String.class)
    List<String> mSiteId;

    ITransactionStream mStream;

    /**
     * Constructor
     *
     * @param requestBytes the raw byte data
     */
    public SiteRetrievalByIdRequest(byte[] requestBytes) {
        super(requestBytes);
    }

    public SiteRetrievalByIdRequest(String messageId, String companyId, String deviceId, String driverLoginId, long vehicleSid, List<String> siteId) {
        super(messageId, companyId, deviceId, driverLoginId, vehicleSid, RECORD_TYPE, API_VERSION);
        mSiteId = siteId;
    }

    @Override
    public byte[] bodyToBytes() {
        // A fresh stream is resolved on every call, so each call writes the body only once.
        mStream = Container.getInstance().resolve(ITransactionStream.class, true);
        mStream.appendClass(this);
        return mStream.toByteArray();
    }

    @Override
    public String bodyToString() {
        return "mSiteId=" + mSiteId;
    }

    @Override
    public void readBodyContent(ITransactionStream transactionStream) {
        // Site ids read from the stream are added to any ids already present.
        if (this.mSiteId == null) {
            this.mSiteId = new ArrayList<>();
        }

        // A null array leaves mSiteId as an empty list.
        String[] siteIds = transactionStream.readArray(IgnitionSerializeType.String, String.class);

        if (siteIds != null)
            Collections.addAll(this.mSiteId, siteIds);
    }
}
