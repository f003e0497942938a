/*
 * Wraps one of several downlink result kinds behind a type byte so it can travel in a single
 * stream. Serializing writes the type byte, then the inner result's serialized length as an int,
 * then those bytes. Deserializing reads the byte and the int in the same order and uses the type
 * to build an empty inner result that reads the rest. The type constants are the contract between
 * both ends, and getEmptyResultByType is where a new kind must be added.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.lib.syslog.SysLog;

public class DownlinkResult implements IDownlinkResult {

	public static final byte RESULT_TYPE_MESSAGE = 1;
	public static final byte RESULT_TYPE_ROUTE = 2;
	public static final byte RESULT_TYPE_HOS_RESULT = 3;
	public static final byte RESULT_TYPE_VIDEO = 4;
	public static final byte RESULT_TYPE_DRIVER_SETTINGS = 7;
	public static final byte RESULT_TYPE_LOGS_EXPORT = 8;
	public static final byte RESULT_TYPE_CARRIER_INFO = 9;

	private byte mResultType;

	private IDownlinkResult mResultDetail;

	public DownlinkResult() {
		// With no arguments the type defaults to messages and there is no detail, so serializing
		// it writes nothing.
		mResultType = RESULT_TYPE_MESSAGE;
		mResultDetail = null;
	}

	public DownlinkResult(byte type, IDownlinkResult result) {
		mResultType = type;
		mResultDetail = result;
	}

	public byte getResultType() {
		return mResultType;
	}

	public void setResultType(byte resultType) {
		mResultType = resultType;
	}

	public IDownlinkResult getResultDetail() {
		return mResultDetail;
	}

	public void setResultDetail(IDownlinkResult resultDetail) {
		mResultDetail = resultDetail;
	}

	@Override
	public void deserializeFromByte(ITransactionStream serializationStreamIn) {

		mResultType = serializationStreamIn.readByte();

		// The length only decides whether a detail is present; the detail then reads itself from
		// the stream without this count being passed to it.
		int messageSize = serializationStreamIn.readInt();
		if (messageSize > 0) {
			mResultDetail = getEmptyResultByType(mResultType);
			if (mResultDetail != null) {
				mResultDetail.deserializeFromByte(serializationStreamIn);
			}
		}
	}

	@Override
	public ITransactionStream serializeTo(
			ITransactionStream serializationStreamIn) {
		if (serializationStreamIn == null) {
			serializationStreamIn = Container.getInstance().resolve(
					ITransactionStream.class, true);
		}
		
		// With no detail, not even the type byte is written. Example: a detail serializing to 20
		// bytes produces 1 type byte, the int 20, then those 20 bytes.
		if (null != mResultDetail) {
			serializationStreamIn.appendByte(mResultType);
			ITransactionStream tempSerialization = mResultDetail
					.serializeTo(null);
			byte[] byteArray = tempSerialization.toByteArray();

			serializationStreamIn.appendInt(byteArray.length);
			serializationStreamIn.appendBytes(byteArray);
		}
		return serializationStreamIn;
	}

	private IDownlinkResult getEmptyResultByType(byte resultType) {
		IDownlinkResult result;

		switch (resultType) {
		case RESULT_TYPE_MESSAGE:
			result = new DownlinkMessagesResult();
			break;
		case RESULT_TYPE_ROUTE:
			result = new DownlinkRoutesResult();
			break;
		case RESULT_TYPE_HOS_RESULT:
			result = new DownlinkHOSResult();
			break;
		case RESULT_TYPE_VIDEO:
			result = new DownlinkVideoResult();
			break;
		case RESULT_TYPE_DRIVER_SETTINGS:
			result = new DownlinkDriverSettingsResult();
			break;
		case RESULT_TYPE_CARRIER_INFO:
			result = new DownlinkDriverCarriersResult();
			break;
		case RESULT_TYPE_LOGS_EXPORT:
			result = new DownlinkLogExportResult();
			break;
		// Values with no case, such as 5 or 6, are logged and raise IllegalStateException, ending
		// the deserialization.
		default:
			SysLog.error(268439553, "DownlinkResult" , "Deserialized an unkown downlink result type:" + resultType , null);
			throw new IllegalStateException("Deserialized an unkown downlink result type:" + resultType);
		}
		return result;
	}

}
