/*
 * Binds to a separate Android service over Messenger IPC and exchanges addressed messages with
 * other applications through it. Callers get the single instance from CreateAPI and call Connect,
 * which binds and waits; the connection callback then registers this app's id with the service.
 * Every outgoing Message packs the source id in the low 16 bits of arg1 and the destination id in
 * the high 16 bits, with a message id in arg2. Incoming messages arrive on a MessageHandlerThread
 * and reach OnMessageReceived, which either dispatches them to ProtoCallback listeners or, for raw
 * byte traffic, queues them in a ReceiveBuffer that the Read and AvailableBytes methods drain. A
 * failed send and death of the remote binder both lead to binderDied, which tells listeners the
 * API is down.
 */
package com.dorderix.ProtoCodec;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.dorderix.ProtoCodec.include.WebRequest;
import com.dorderix.ProtoCodec.include.WebResponse;

import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

public class ProtoCodec implements MessageHandlerThread.IMessageReceived, IBinder.DeathRecipient
{
	/**
	 * Marker written four times ahead of each header by WriteBytesWithHeader; GetLengthFromHeader
	 * rejects a header unless all four bytes read back equal to it.
	 */
	private final static byte PREAMBLE_BYTE = (byte) 0xAA;
	/**
	 * Size in bytes of both the preamble and the little-endian length field of a header.
	 */
	private final static int BYTES_LENGTH = 4;
	/**
	 * Wait passed to each ReadBytesEx call while parsing a header.
	 */
	private final static int TIMEOUT = 10000;

	public final static int PROTOSERVICE_APP_ID = 0;
	public final static int AMGC_APP_ID = 1;
	/**
	 * Destination id for all apps; OnMessageReceived sends no delivery reply for messages
	 * addressed to it.
	 */
	public final static int BROADCAST_APP_ID = 0xFFFF;
	/**
	 * Created lazily by CreateAPI; later calls return this instance and ignore their Context.
	 */
	private static ProtoCodec sCodec;
	private ServiceConnection mServiceConnection;
	/**
	 * Id of this app, placed in the low 16 bits of every outgoing arg1 and the high 16 bits of
	 * every generated message id.
	 */
	private int mSourceApplication;
	/**
	 * Set true only in onServiceConnected; cleared on disconnect, on unbind, or when the death
	 * link fails. Bind polls it.
	 */
	private boolean mConnected = false;
	private LinkedList<ProtoCallback> mListeners;
	private MessageHandlerThread mMessageHandler;
	private Messenger mOurMessenger;
	private Messenger mTheirMessenger;
	/**
	 * Low 16 bits of generated message ids, guarded by mMessageIdLockObj and reset to 0 after
	 * 0xFFFF.
	 */
	private int mMessageId = 0;
	private Object mMessageIdLockObj;
	private Context mContext;
	private IBinder.DeathRecipient mDeathCallback;
	private ApplicationWatchdog mAppWatchdog;
	private IBinder mBinder;
	private Object mListenersLockObj;
	private ReceiveBuffer mReceiveBuffer;
	private String mBtHostMacAddress;
	private String mBtServiceUuid;

	/**
	 * Points the handler thread's callbacks at this object and wraps its handler in mOurMessenger,
	 * which Register hands to the service as replyTo so that replies reach OnMessageReceived.
	 */
	private ProtoCodec(Context context)
	{
		mContext = context;
		mListeners = new LinkedList<ProtoCallback>();
		mMessageHandler = new MessageHandlerThread();

		mMessageHandler.SetMessageReceivedHandler(this);
		mOurMessenger = new Messenger(mMessageHandler.GetHandler());
		CreateServiceConnection();
		mMessageIdLockObj = new Object();
		mListenersLockObj = new Object();
		mDeathCallback = this;
		mAppWatchdog = ApplicationWatchdog.GetWatchdog();
		mReceiveBuffer = new ReceiveBuffer();
	}

	/**
	 * Being synchronized, two concurrent first calls cannot build two instances.
	 */
	public static synchronized ProtoCodec CreateAPI(Context context)
	{
		if (sCodec == null)
		{
			Log.v("ProtoCodec", "Instance created");
			sCodec = new ProtoCodec(context);
		}

		return sCodec;
	}

	/**
	 * Blocks for up to about three seconds inside Bind. It returns 0 only if onServiceConnected
	 * ran within that time, otherwise -1, although the bind request stays pending and may still
	 * connect later.
	 */
	public int Connect(final int sourceApp)
	{
		mSourceApplication = sourceApp;

		Bind();

		return mConnected == true ? 0 : -1;
	}

	/**
	 * Deregistration is sent before unbinding because it still needs mTheirMessenger. Any
	 * exception is logged and swallowed, so the result is always 0.
	 */
	public int Disconnect()
	{
		try
		{
			Unregister();
			Unbind();
		}
		catch (Exception ex)
		{
			LogError("Failed to process disconnect message " + ex.toString());
		}
		return 0;
	}

	/**
	 * Asks the service to report connection changes of appId. Reports arrive as PeerStateChange
	 * messages. Returns the message id, or -1.
	 */
	public int RegisterPeerStateChange(final int appId)
	{
		if (mConnected == false)
		{
			LogError("");
			return -1;
		}

		Message msg = Message.obtain();
		msg.what = RegisterPeerStateChange;
		Bundle data = new Bundle();

		// Packing example: source 1 and appId 2 give arg1 0x00020001.
		msg.arg1 = mSourceApplication;
		msg.arg1 |= (appId << 16);
		return SendMessage(msg);
	}

	public int UnregisterPeerStateChange(final int appId)
	{
		Message msg = Message.obtain();
		msg.what = UnregisterPeerStateChange;
		Bundle data = new Bundle();

		msg.arg1 = mSourceApplication;
		msg.arg1 |= (appId << 16);
		return SendMessage(msg);
	}

	/**
	 * Sends the caller's bytes as they are under the WebRequestMessage code, without the
	 * WebRequest serialization that SendWebRequestMessage applies.
	 */
	@Deprecated
	public int SendMessage(int appId, byte[] data)
	{
		Message msg = Message.obtain();
		msg.what = WebRequestMessage;
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);

		msg.arg1 = mSourceApplication;
		msg.arg1 |= (appId << 16);

		msg.setData(bundle);

		int returnCode = SendMessage(msg);

		return returnCode;
	}

	public int WriteBytes(final int destinationAppId, final byte[] rgbData)
	{
		return WriteBytesEx(destinationAppId, rgbData, (byte)0);
	}
	/** writes bytes to corresponding channel
	 * @param destinationAppId  - Application Id of destination application
	 * @param rgbData - data to be sent
	 * @param channelId - reserved0 byte
	 * @return - message id if sent successfully else returns -1
	 */
	public int WriteBytesEx(final int destinationAppId, final byte[] rgbData, final byte channelId)
	{
		if (mConnected == false)
		{
			LogError("");
			return -1;
		}

		Message msg = Message.obtain();

		msg.what = WriteBytes;
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", rgbData);
		// The channel byte travels in the bundle as reserved0; the receiver combines it with the
		// source id to choose a ReceiveBuffer queue.
		bundle.putByte("reserved0", channelId);

		msg.arg1 = mSourceApplication;
		msg.arg1 |= (destinationAppId << 16);

		msg.setData(bundle);

		return SendMessage(msg);
	}
	/** writes given bytes preceded by header to specific channel
	 * @param destinationAppId - Application Id of destination application
	 * @param rgbData - data to be sent
	 * @param channelId - reserved0 byte
	 * This method sends 4(four) PREAMBLE_BYTES after which it writes length of the rgb array after which
	 * the data is written
	 */
	public void WriteBytesWithHeader(final int destinationAppId, final byte[] rgbData, final byte channelId)
	{
		// Locking on the per-destination, per-channel event object keeps the three writes of one
		// frame from interleaving with another WriteBytesWithHeader on the same channel in this
		// process. Each write is a separate message with its own id, and the return values are not
		// checked.
		synchronized(mReceiveBuffer.GetManualResetEvent(destinationAppId, channelId))
		{
			byte[] rgbPreamble = {PREAMBLE_BYTE, PREAMBLE_BYTE, PREAMBLE_BYTE, PREAMBLE_BYTE};
			WriteBytesEx(destinationAppId, rgbPreamble, channelId);
			int c = rgbData.length;
			byte[] rgbLength = new byte[BYTES_LENGTH];
			// Little-endian length: 300 (0x12C) becomes 0x2C, 0x01, 0x00, 0x00.
			rgbLength[0] = (byte)((c >>> 0) & 0xFF);
			rgbLength[1] = (byte)((c >>> 8) & 0xFF);
			rgbLength[2] = (byte)((c >>> 16) & 0xFF);
			rgbLength[3] = (byte)((c >>> 24) & 0xFF);
			WriteBytesEx(destinationAppId, rgbLength, channelId);
			WriteBytesEx(destinationAppId, rgbData, channelId);
		}
	}

	public byte[] ReadBytes(final int sourceAppId, int cBytes, int timeOutInMs)
	{
		// Channel 0 is the default used by all the non-Ex overloads.
		return ReadBytesEx(sourceAppId, cBytes, timeOutInMs, (byte)0);
	}
	public byte[] ReadBytesEx(final int sourceAppId, int cBytes, int timeOutInMs, final byte channelId)
	{
		return mReceiveBuffer.ReadBytes(sourceAppId, cBytes, timeOutInMs, channelId);
	}
	/**
	 * @param sourceAppId
	 * @param timeOutInMs
	 * @param channelId
	 * @return all the available bytes from source channel
	 */
	public byte[] ReadAllAvailableBytes(final int sourceAppId, int timeOutInMs, final byte channelId)
	{
		// A count of -1 asks the buffer for whatever is available rather than for a fixed number
		// of bytes.
		return mReceiveBuffer.ReadBytes(sourceAppId, -1, timeOutInMs, channelId);
	}
	/** reads the header written by WriteBytesWithHeader from the incoming stream
	 * @param sourceAppId - Application Id of source application
	 * @param channelId - reserved0 byte
	 * @return - length taken from the header, or 0 if any one of the preamble bytes does not match
	 * or if timeout is reached
	 */
	public int GetLengthFromHeader(final int sourceAppId, final byte channelId)
	{
		int nLength = 0;
		byte nByteRead;
		byte[] rgbPreamble;
		byte[] rgbData;

		// The preamble is read one byte at a time, so a mismatch stops after consuming only the
		// bytes already examined. A timeout (null) or a wrong byte returns 0, which looks the same
		// as a real zero-length payload.
		for(int i = 0; i < BYTES_LENGTH; ++i)
		{
			rgbPreamble = ReadBytesEx(sourceAppId, 1, TIMEOUT, channelId);
			if(rgbPreamble == null || rgbPreamble[0] != PREAMBLE_BYTE)
				return nLength;
		}
		rgbData = ReadBytesEx(sourceAppId, BYTES_LENGTH, TIMEOUT, channelId);
		if (rgbData != null && rgbData.length == BYTES_LENGTH)
		{
			// Rebuilds the little-endian length, so 0x2C, 0x01, 0x00, 0x00 gives 300. The & 0xff
			// masks stop bytes above 0x7F from sign-extending. If fewer than four length bytes
			// arrive, 0 is returned.
			nLength =  (rgbData[3]&0xff)<<24 | (rgbData[2]&0xff)<<16 |
				(rgbData[1]&0xff)<<8 | (rgbData[0]&0xff); 
		}
		LogV("Length from channel: " + channelId + "" + nLength);
		return nLength;

	}
	/**
	 * @param channelId - channel to flush
	 * flushes all content in the channel
	 */
	public void Flush(final int channelId)
	{
		mReceiveBuffer.Flush(channelId);
	}

	public int AvailableBytes(final int sourceAppId)
	{
		return AvailableBytesEx(sourceAppId, (byte)0);
	}
	/**
	 * @param sourceAppId - Source app id
	 * @param channelId   - reserved byte
	 * @return -number of bytes available for read from the mentioned channel
	 */
	public int AvailableBytesEx(final int sourceAppId, byte channelId)
	{
		return mReceiveBuffer.AvailableBytes(sourceAppId, channelId);
	}

	/**
	 * Fills a WebRequest, serializes it with WebRequest.ToBinary and sends it as a
	 * WebRequestMessage. The MessageId inside the payload is the source id, a colon and a random
	 * UUID. It is separate from the 32-bit IPC id that this method returns.
	 */
	public int SendWebRequestMessage(final int appId, final String url, final int method, final String encoding,
			Map<String, String> httpHeaders, final byte[] data)
	{
		WebRequest request = new WebRequest();
		request.Type = 6;
		request.URL = url;
		request.Method = method;
		request.HttpHeaders = httpHeaders;
		request.Data = data;
		request.ContentType = encoding;
		request.MessageId = Integer.toString(mSourceApplication) + ":" + UUID.randomUUID().toString();
		request.RetryCount = 0;
		request.RetryInterval = 5000;

		byte[] buffer = WebRequest.ToBinary(request);
		Message msg = Message.obtain();

		msg.what = WebRequestMessage;
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", buffer);

		msg.arg1 = mSourceApplication;
		msg.arg1 |= (1 << 16);

		msg.setData(bundle);

		int returnCode = SendMessage(msg);

		return returnCode;
	}

	/**
	 * Reuses the caller's messageId instead of generating a new one, so a response can carry the
	 * id of the request it answers, as delivered to OnWebRequestReceived.
	 */
	public int SendWebResponseMessage(final int appId, final WebResponse response, int messageId)
	{
		Message msg = Message.obtain();
		msg.what = WebResponseMessage;
		Bundle data = new Bundle();
		byte[] buffer = WebResponse.ToBinary(response);
		data.putByteArray("data", buffer);
		msg.arg1 = mSourceApplication;
		msg.arg1 |= (appId << 16);
		msg.setData(data);

		return SendMessage(msg, messageId);
	}

	/**
	 * Stores the two strings and forwards them under the keys "macaddress" and "serviceuuid" to
	 * destination 0, PROTOSERVICE_APP_ID.
	 */
	public int SetBtMacUuid(String macAddress, String serviceUuid)
	{
		if (mConnected == false)
		{
			LogError("");
			return -1;
		}

		mBtHostMacAddress = macAddress;
		mBtServiceUuid = serviceUuid;

		Message msg = Message.obtain();
		msg.what = SetBtMacUuid;
		msg.arg1 = mSourceApplication;
		msg.arg1 = msg.arg1 | (0 << 16);
		Bundle bundle = new Bundle();
		bundle.putString("macaddress", mBtHostMacAddress);
		bundle.putString("serviceuuid", mBtServiceUuid);

		msg.setData(bundle);
		int returnCode = SendMessage(msg);

		return returnCode;
	}

	public int SendConnectionCostUpdate(final int appId) throws SecurityException
	{
		if (mConnected == false)
		{
			LogError("");
			return -1;
		}

		// Sends an empty payload to BROADCAST_APP_ID, so receivers do not acknowledge it.
		Message msg = Message.obtain();
		msg.what = ConnectionCost;
		msg.arg1 = mSourceApplication;
		msg.arg1 = msg.arg1 | (BROADCAST_APP_ID << 16);
		Bundle bundle = new Bundle();
		byte[] data = new byte[0];
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		return SendMessage(msg);
	}

	/**
	 * Example: with mSourceApplication 3 and counter 5, this returns 0x00030005 and advances the
	 * counter to 6. Ids repeat after 65536 sends.
	 */
	private int GetMessageId()
	{
		int retVal;

		synchronized (mMessageIdLockObj)
		{
			retVal = mMessageId | (mSourceApplication << 16);
			mMessageId++;
			if (mMessageId > 0xFFFF)
			{
				mMessageId = 0;
			}
		}

		return retVal;
	}

	//Sends the message with a newly generated message id
	private int SendMessage(Message msg)
	{
		int messageId = GetMessageId();
		return SendMessage(msg, messageId);
	}

	//This is the ACTUAL message send function
	private int SendMessage(Message msg, int messageId)
	{
		try
		{
			msg.arg2 = messageId;
			mTheirMessenger.send(msg);
			LogV("Sending message " + MessageType(msg.what) + " messageID:" + messageId);
		}
		catch (RemoteException e)
		{
			LogV("Message sending failed: " + e.toString());
			binderDied();
			return -1;
		}

		return messageId;
	}

	/**
	 * Unlike SendMessage, this never returns -1; after a failure it calls binderDied and still
	 * returns messageId.
	 */
	private int SendReply(int destAppId, int messageId, int replyType)
	{
		Message msg = Message.obtain();
		msg.what = replyType;
		msg.arg1 = mSourceApplication;
		msg.arg1 |= (destAppId << 16);
		msg.arg2 = messageId;

		try
		{
			mTheirMessenger.send(msg);
		}
		catch (RemoteException e)
		{
			LogV("Message sending failed: " + e.toString());
			binderDied();
		}

		return messageId;
	}

	private void LogV(String logMessage)
	{
		Log.v("ProtoCodec ", logMessage);
	}

	private void LogError(String errorMessage)
	{
		LogV("Error: " + errorMessage);
	}

	private void LogMessage(Message msg)
	{
		if (msg != null)
		{
			// The >>> shift keeps a destination with its top bit set positive, so 0xFFFF0001 gives
			// 0xFFFF rather than -1.
			int appId = msg.arg1 & 0xFFFF;
			int destAppId = msg.arg1 >>> 16;
			int messageId = msg.arg2;
			LogV("Thread ID: " + Thread.currentThread().getId() + " Async Message received: " +
					MessageType(msg.what) + " messageId " + messageId);
			LogV("Source ID: " + appId + " Dest ID: " + destAppId);
			String logMessage;
			logMessage = "what: " + msg.what;
			logMessage += ", arg1: " + msg.arg1;
			logMessage += ", arg2: " + msg.arg2;
			logMessage += "\n";
			LogV(logMessage);
		}
		else
		{
			LogV("LogMessage with null message");
		}
	}
	/**
	 * Codes placed in Message.what and compared against incoming what values; both sides of the
	 * IPC use these numbers.
	 */
	static final int RegisterAppId = 1;
	static final int DeregisterAppId = 2;
	static final int WebRequestMessage = 4;
	static final int WebResponseMessage = 5;
	static final int MessageDeliveryResponse_Success = 6;
	static final int MessageDeliveryResponse_UnavailableID = 7;
	static final int MessageDeliveryResponse_Corrupted = 8;
	static final int PeerStateChange = 9;
	static final int ProtobufMessage = 10;
	static final int RegisterPeerStateChange = 12;
	static final int UnregisterPeerStateChange = 13;
	static final int SetBtMacUuid = 11;
	static final int ConnectionCost = 14;
	static final int WriteBytes = 17;

	/**
	 * Turns a code into a label for logs only; an unknown code gives "NotFound".
	 */
	String MessageType(int type)
	{
		String name;

		switch (type)
		{
			case RegisterAppId:
				name = "RegisterAppId";
				break;
			case DeregisterAppId:
				name = "DeregisterAppId";
				break;
			case WebRequestMessage:
				name = "WebRequestMessage";
				break;
			case WebResponseMessage:
				name = "WebResponseMessage";
				break;
			case ProtobufMessage:
				name = "ProtobufMessage";
				break;
			case MessageDeliveryResponse_Success:
				name = "MessageDeliveryResponse-Success";
				break;
			case MessageDeliveryResponse_Corrupted:
				name = "MessageDeliveryResponse-Corrupted";
				break;
			case MessageDeliveryResponse_UnavailableID:
				name = "MessageDeliveryResponse-UnavailableId";
				break;
			case PeerStateChange:
				name = "PeerStateChange";
				break;
			case RegisterPeerStateChange:
				name = "RegisterPeerStateChange";
				break;
			case UnregisterPeerStateChange:
				name = "UnregisterPeerStateChange";
				break;
			case SetBtMacUuid:
				name = "SetBtMacUuid";
				break;
			case ConnectionCost:
				name = "ConnectionCost";
				break;
			case WriteBytes:
				name = "WriteBytes";
				break;
			default:
				name = "NotFound";
				break;
		}
		return name;
	}

	private void CreateServiceConnection()
	{
		mServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service)
			{
				mTheirMessenger = new Messenger(service);
				// mConnected is set before Register because Register returns early while not
				// connected. If the death link then fails, binderDied reports the API down and
				// mConnected reverts to false.
				mConnected = true;
				Register(mSourceApplication);
				LogV("Bound");
				mBinder = mTheirMessenger.getBinder();
				try
				{
					mBinder.linkToDeath(mDeathCallback, 0);
					NotifyApiStateChange(true);
				}
				catch (RemoteException e)
				{
					LogV("Unable to register death recipient with system");
					binderDied();
					mConnected = false;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				// Listeners are told before the flag is cleared.
				NotifyApiStateChange(false);
				mConnected = false;
				LogV("Unbound");
			}
		};
	}

	private void Bind()
	{
		LogV("Bind request");
		// Skips binding when already connected. Otherwise it polls every 100 ms for up to 3000 ms,
		// because only the onServiceConnected callback sets mConnected.
		if (mConnected == false)
		{
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.dorderix.protoservice", "com.dorderix.protoservice.ProtoService"));
			// The intent names one fixed component explicitly, and BIND_AUTO_CREATE starts the
			// service if it is not running.
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			long callTime = System.currentTimeMillis();
			LogV("Waiting for service bound call back..");
			while (mConnected == false && callTime + 3000 > System.currentTimeMillis())
			{
				SystemClock.sleep(100);
			}
			LogV("Service " + (mConnected ? "bound" : "not bound"));
		}
	}

	private void Register(final int appId)
	{
		if (mConnected == false)
		{
			LogError("");
			return;
		}

		Message msg = Message.obtain();
		msg.what = RegisterAppId;
		msg.arg1 = appId;
		// Records appId as this app's id so later messages carry it. The destination field is
		// fixed to 1, and replyTo gives the service this side's messenger.
		mSourceApplication = appId;
		msg.arg1 |= (1 << 16);
		msg.replyTo = mOurMessenger;
		SendMessage(msg);
	}

	private void Unregister()
	{
		Message msg = Message.obtain();
		msg.what = DeregisterAppId;
		msg.arg1 = mSourceApplication;
		msg.arg1 |= (1 << 16);

		SendMessage(msg);
	}

	private void Unbind()
	{
		// Android does not call onServiceDisconnected for an unbind, so the flag is cleared here
		// and listeners get no API-state callback.
		mContext.unbindService(mServiceConnection);
		mConnected = false;
	}

	/**
	 * Runs on the handler thread; the watchdog Pet at entry and Clear at exit bracket the whole
	 * handling.
	 */
	@Override
	public void OnMessageReceived(Message msg)
	{
		mAppWatchdog.Pet();
		LogV("Message received:");
		LogMessage(msg);
		int sourceApp = msg.arg1 & 0xFFFF;
		int destApp = msg.arg1 >>> 16;
		int messageId = msg.arg2;
		boolean needsReply = true;
		byte reserved0;
		// Delivery responses, peer state changes and broadcasts get no reply. Every other code,
		// including codes the switch ignores, is answered with MessageDeliveryResponse_Success
		// carrying the same id. Responses are never answered, so two sides cannot loop
		// acknowledging each other.
		if (msg.what == MessageDeliveryResponse_Corrupted
				|| msg.what == MessageDeliveryResponse_Success
				|| msg.what == MessageDeliveryResponse_UnavailableID
				|| msg.what == PeerStateChange
				|| destApp == BROADCAST_APP_ID)
		{
			needsReply = false;
		}

		switch (msg.what)
		{
			case PeerStateChange:
				// Here the low 16 bits of arg1 name the peer and arg2 == 1 means it is connected;
				// arg2 is not a message id in this case.
				NotifyPeerStateChange(0xFFFF & msg.arg1, msg.arg2 == 1);
				break;
			case WebResponseMessage:
				NotifyWebResponseReceived(messageId, sourceApp, msg.getData().getByteArray("data"));
				break;
			case WebRequestMessage:
				NotifyWebRequestReceived(messageId, sourceApp, msg.getData().getByteArray("data"));
				break;
			case MessageDeliveryResponse_Success:
				LogV("Delivery response type is 0 messageID:" + messageId);
				NotifyDeliveryResponse(messageId, 0);
				break;
			case MessageDeliveryResponse_Corrupted:
				LogV("Delivery response type is 1 messageID:" + messageId);
				NotifyDeliveryResponse(messageId, 1);
				break;
			case MessageDeliveryResponse_UnavailableID:
				LogV("Delivery response type is 2 messageID:" + messageId);
				NotifyDeliveryResponse(messageId, 2);
				break;
			case ConnectionCost:
				Bundle bundle = msg.getData();
				if (bundle != null)
				{
					byte[] buffer = bundle.getByteArray("data");
					if (buffer != null)
					{
						// The cost is a little-endian 32-bit int in the first four bytes of data.
						int value = (buffer[0]&0xff) | (buffer[1]&0xff)<<8 | (buffer[2]&0xff)<<16 | (buffer[3]&0xff)<<24;
						LogV("Received cost: " + value);
						NotifyConnectionCostChange(value);
					}
					else
					{
						LogV("Received cost message with empty data");
					}
				}
				else
				{
					LogV("Error: ProtoCodec received cost message but not data");
				}
				break;
			case WriteBytes:
				byte[] rgbData = msg.getData().getByteArray("data");
				reserved0 = msg.getData().getByte("reserved0");
				// Queue key example: channel 2 from source 1 gives 0x00020001.
				mReceiveBuffer.WriteBytes(rgbData, (reserved0<<16) | sourceApp, reserved0, destApp);
				break;
		}
		if (needsReply)
		{
			LogV("Sending reply message");
			SendReply(sourceApp, messageId, MessageDeliveryResponse_Success);
		}
		mAppWatchdog.Clear();
	}

	private void NotifyMessageReceived(byte[] buffer)
	{
		// Listeners run on the handler thread while mListenersLockObj is held, so AddListener and
		// RemoveListener on other threads wait until every listener has returned.
		synchronized (mListenersLockObj)
		{
			for (int i = 0; i < mListeners.size(); ++i)
			{
				ProtoCallback listener = mListeners.get(i);
				if (listener != null)
				{
					listener.OnMessageReceived(buffer);
				}
			}
		}
	}

	/**
	 * Receives the request's IPC id, which SendWebResponseMessage can reuse to answer it.
	 */
	private void NotifyWebRequestReceived(int messageId, int sourceApp, byte[] buffer)
	{
		synchronized (mListenersLockObj)
		{
			for (int i = 0; i < mListeners.size(); ++i)
			{
				ProtoCallback listener = mListeners.get(i);
				if (listener != null)
				{
					listener.OnWebRequestReceived(messageId, sourceApp, buffer);
				}
			}
		}
	}

	private void NotifyPeerStateChange(final int appId, final boolean connected)
	{
		synchronized (mListenersLockObj)
		{
			for (int i = 0; i < mListeners.size(); ++i)
			{
				ProtoCallback listener = mListeners.get(i);
				if (listener != null)
				{
					listener.OnPeerStateChange(appId, connected);
				}
			}
		}
	}

	private void NotifyWebResponseReceived(int messageId, int sourceApp, byte[] buffer)
	{
		synchronized (mListenersLockObj)
		{
			for (int i = 0; i < mListeners.size(); ++i)
			{
				ProtoCallback listener = mListeners.get(i);
				if (listener != null)
				{
					listener.OnWebResponseReceived(messageId, sourceApp, buffer);
				}
			}
		}
	}

	private void NotifyConnectionCostChange(int cost)
	{
		synchronized (mListenersLockObj)
		{
			for (int i = 0; i < mListeners.size(); ++i)
			{
				ProtoCallback listener = mListeners.get(i);
				if (listener != null)
				{
					listener.ConnectionCostChange(cost);
				}
			}
		}
	}

	// responseType: 0 = success, 1 = corrupted, 2 = unavailable id
	private void NotifyDeliveryResponse(int messageId, int responseType)
	{
		synchronized (mListenersLockObj)
		{
			for (int i = 0; i < mListeners.size(); ++i)
			{
				ProtoCallback listener = mListeners.get(i);
				if (listener != null)
				{
					// Corrupted and unavailable-id responses both map to OnDeliveryFailed, so
					// listeners cannot tell them apart; other types are ignored.
					switch (responseType)
					{
						case 0:
							listener.OnDeliverySuccess(messageId);
							break;
						case 1:
							listener.OnDeliveryFailed(messageId);
							break;
						case 2:
							listener.OnDeliveryFailed(messageId);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void NotifyApiStateChange(boolean isConnected)
	{
		synchronized (mListenersLockObj)
		{
			for (int i = 0; i < mListeners.size(); ++i)
			{
				ProtoCallback listener = mListeners.get(i);
				if (listener != null)
				{
					listener.OnApiConnectionChange(isConnected);
				}
			}
		}
	}

	/**
	 * LinkedList accepts duplicates, so a listener added twice is notified twice, and one
	 * RemoveListener removes only its first occurrence.
	 */
	public void AddListener(ProtoCallback listener)
	{
		synchronized (mListenersLockObj)
		{
			mListeners.add(listener);
		}
	}

	public void RemoveListener(ProtoCallback listener)
	{
		synchronized (mListenersLockObj)
		{
			mListeners.remove(listener);
		}
	}

	/**
	 * Called by the system when the remote process dies, and directly after a failed send.
	 * Unlinking and then clearing mBinder mean a later call skips the unlink. mConnected is left
	 * unchanged here.
	 */
	@Override
	public void binderDied()
	{
		LogV("Hosting Process died");
		if (mBinder != null)
		{
			mBinder.unlinkToDeath(this, 0);
		}
		mBinder = null;
		NotifyApiStateChange(false);
	}
}
