/*
 * Sends a list of shipping entries to the server as record type 136, version 1. The list is
 * written as Class-typed elements through a transaction stream resolved from the container, and
 * read back the same way. In demo mode send() does not use the network; it builds response bytes
 * itself and hands them to the caller's response through fromBytes. The list starts empty, so a
 * request sent before setShipping carries no entries.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.Shipping;
import com.pelrarel.ignition.http.response.EditShippingInfoResponse;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit shipping info request
 */
public class EditShippingInfoRequest extends HttpRequest
{
	
    // API Version Number and Record Type
    public static final int RECORD_TYPE = 136;
    public static final int API_VERSION = 1;	
	

	/**
	 * Log tag for logging
	 **/
	public static final String LOG_TAG = EditShippingInfoRequest.class.getSimpleName();

	public EditShippingInfoRequest(String companyId, String phoneNumber, String driverId, String requestId, long senderId)
    {
        super(companyId, phoneNumber, driverId, requestId, senderId, RECORD_TYPE, API_VERSION);
    }

    /**
     * Sets the shipping entries to be sent in the request.
     * @param shipping the {@link List} of {@link com.pelrarel.ignition.application.hos.Shipping}
     *        objects to be sent in the request.
     */
    public void setShipping(List<Shipping> shipping)
    {
        // The caller's list object is kept as is, so changes made to it before sending show up in
        // the body.
        this.mShipping = shipping;
    }

	@Override
	public byte[] bodyToBytes()
	{
		ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        // The element type written here must match the IgnitionSerializeType.Class read in
        // readBodyContent, or a round trip will not rebuild the list.
        stream.appendList(mShipping, IgnitionSerializeType.Class);
		return stream.toByteArray();
	}

	@Override
	public String bodyToString()
	{
		// An empty string means the shipping entries never appear in the request's string form.
		return "";
	}

	@Override
	public void readBodyContent(ITransactionStream data)
	{
		mShipping = data.readList(IgnitionSerializeType.Class, Shipping.class);
	}

    @Override
    public boolean send(HttpResponse response)
    {
        if (IgnitionGlobals.isDemo())
        {
            try
            {
                ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
                // A zero short is written ahead of the pair array, so the demo bytes start with
                // that field before the pairs.
                transactionStream.appendShort(0);

                List<EditShippingInfoResponse.SidClientIdPair> pairs = new ArrayList<EditShippingInfoResponse.SidClientIdPair>();
                
                for (Shipping s: mShipping)
                {
                  // Only entries whose operation code equals ADD get a pair, so demo edits of any
                  // other kind produce no pair.
                  if (s.getOpt() == Shipping.OPT.ADD.mV)
                  {
                    // Both members of the pair are set to the entry's client ID, because no server
                    // assigns an ID in demo mode.
                    pairs.add(new EditShippingInfoResponse.SidClientIdPair(s.getClientId(),s.getClientId()));
                  }
                }
                transactionStream.appendArray(pairs.toArray(), IgnitionSerializeType.Class);
                
               response.fromBytes(transactionStream.toByteArray());
            } catch (Exception e)
            {
                SysLog.warn(268435472, LOG_TAG, "Sending shipping info for demo user", e);
                // Any failure while building or parsing the demo bytes is logged and reported as
                // false.
                return false;
            }
            return true;
        } else
        {
            // Outside demo mode the base class sends the request over the network.
            return super.send(response);
        }
    }

	/**
	 * List of Shipping objects to modify
	 */
	private List<Shipping> mShipping = new ArrayList<Shipping>();
}
