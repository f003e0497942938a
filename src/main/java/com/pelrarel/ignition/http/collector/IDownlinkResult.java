package com.pelrarel.ignition.http.collector;

import com.dorderix.stream.contract.ITransactionStream;

/**
 * Interface for Downlink result objects.
 */
public interface IDownlinkResult
{

	/**
	 * Deserialize a stream to a valid DownlinkResult object
	 * @param serializationStream Serialized result
 	 */
	void deserializeFromByte(ITransactionStream serializationStream);

	/**
	 * Serializes a DownlinkResult to a stream
	 * @param serializationStream Output stream, or null to create a new one
	 */
	ITransactionStream serializeTo(ITransactionStream serializationStream);
	
}
