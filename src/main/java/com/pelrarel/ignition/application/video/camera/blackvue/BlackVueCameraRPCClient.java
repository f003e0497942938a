/*
 * Talks to a camera over TCP using a binary request/response protocol. Each operation opens a new
 * socket to the stored address, writes one request built by a Packet subclass, reads the reply,
 * parses it with the matching response class, and closes the socket in a finally block. Packet
 * wraps a big-endian ByteBuffer with a 12-byte header: request subclasses fill it, and response
 * subclasses read an error code and payload at fixed offsets after it. The entry methods lock on
 * the class object, so at most one request from any instance is in flight; the private time and
 * restart helpers run inside those locks. Failure handling differs: the time methods throw
 * BlackVueCameraException, getCameraInformation throws only on exceptions, the SD card queries
 * return an empty result, and format and restart only log.
 */
package com.pelrarel.ignition.application.video.camera.blackvue;

import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds no connection state between calls. Every method builds a fresh Socket, so a failed request
 * leaves no socket behind for the next call to reuse.
 */
class BlackVueCameraRPCClient
{
    private static final String LOG_TAG = "BlackVueCameraRPCClient";

    /**
     * Each response's error code is compared against this value; any other value is logged as a
     * failure reported by the camera.
     */
    private static final short CAMERA_PACKET_NO_ERROR_FOUND = 0;
    /**
     * Every request connects to this port on mCameraAddress.
     */
    private static final int CAMERA_SOCKET_PORT = 9771;
    /**
     * Zero, used in two roles: as the header Size of requests that carry no payload, and in
     * putHeader as the marker that no extra int follows the header. Header sizes are compared
     * against it with >, so a negative Size is handled like no data.
     */
    private static final short NO_DATA = 0;
    /**
     * This timeout applies to connect, and to reads in getCameraInformation, getSdCardInformation
     * and getSdCardCid. Other reads have no timeout, so they can block until the camera replies or
     * closes.
     */
    private static final int CAMERA_SOCKET_TIMEOUT = 5000; // 5 seconds

    /**
     * Resolved by a new InetSocketAddress on every request and never checked here, so a bad
     * address only shows up as a connect failure inside each method.
     */
    private final String mCameraAddress;

    /**
     * Only stores the address; no connection is attempted until a request method runs.
     */
    BlackVueCameraRPCClient(String cameraIpAddress)
    {
        mCameraAddress = cameraIpAddress;
    }

    /**
     * Returns the camera's UTC epoch plus its reported offset, obtained through getCameraTime. Any
     * failure there, including a non-zero camera error code, reaches the caller as
     * BlackVueCameraException.
     */
    DTDateTime getCameraLocalTime() throws BlackVueCameraException
    {
        Logger.get().v(LOG_TAG, "getCameraLocalTime(): Retrieving time from camera");
        // Locking on the class object rather than this instance serialises requests from all
        // instances, whatever address each one holds.
        synchronized (BlackVueCameraRPCClient.class)
        {
            return getCameraTime().getLocalTime();
        }
    }

    /**
     * Sends newTime through setCameraTime and throws BlackVueCameraException unless a full reply
     * with error code zero comes back.
     */
    void setCameraLocalTime(DTDateTime newTime) throws BlackVueCameraException
    {
        Logger.get().v(LOG_TAG, "setCameraLocalTime");
        synchronized (BlackVueCameraRPCClient.class)
        {
            setCameraTime(newTime);
        }
    }

    /**
     * restart() only logs the outcome, so the caller gets no indication of whether the camera
     * accepted the request.
     */
    void restartCamera()
    {
        Logger.get().v(LOG_TAG, "restartCamera");
        synchronized (BlackVueCameraRPCClient.class)
        {
            restart();
        }
    }

    /**
     * Sends the format request and expects a 14-byte reply. The outcome is only logged, and every
     * exception, including a connect failure, is caught inside this method.
     */
    void formatCard()
    {
        Logger.get().v(LOG_TAG, "formatCard");
        synchronized (BlackVueCameraRPCClient.class)
        {
            OutputStream outputStream = null;
            Socket socket = null;
            try
            {
                CommonUtils.printLog("formatCard - Requesting format card");
                Logger.get().d(LOG_TAG, "formatCard - Requesting format card");
                socket = new Socket();
                socket.connect((new InetSocketAddress(mCameraAddress, CAMERA_SOCKET_PORT)), CAMERA_SOCKET_TIMEOUT);
                outputStream = socket.getOutputStream();
                FormatCardRequestPacket formatCardRequestPacket = new FormatCardRequestPacket();
                // data() returns the whole 12-byte backing array, so the request is exactly the
                // header.
                outputStream.write(formatCardRequestPacket.data());
                outputStream.flush();

                InputStream inputStream = socket.getInputStream();
                byte[] received = new byte[FormatCardResponsePacket.FORMAT_CARD_RESPONSE_TOTAL_SIZE];
                // A single read returns whatever has arrived, up to 14 bytes. Anything shorter, or
                // -1 at end of stream, skips parsing, and the call ends with only the request
                // logged.
                int bytesRead = inputStream.read(received);

                if (bytesRead == FormatCardResponsePacket.FORMAT_CARD_RESPONSE_TOTAL_SIZE)
                {
                    final FormatCardResponsePacket response = new FormatCardResponsePacket(received);

                    if (response.getErrorCode() == CAMERA_PACKET_NO_ERROR_FOUND)
                    {
                        final String successFormatCardMessage = "formatCard - Format card success.";
                        CommonUtils.printLog(successFormatCardMessage);
                        Logger.get().d(LOG_TAG, successFormatCardMessage);
                    }
                    else
                    {
                        String log = "formatCard - Format card failed. Error = " + response.getErrorCode();
                        CommonUtils.printLog(log);
                        Logger.get().d(LOG_TAG, log);
                    }
                }
            }
            catch (Exception e)
            {
                CommonUtils.printStackTrace(e);
                Logger.get().e(LOG_TAG, "formatCard", e);
            }
            finally
            {
                // In java.net, closing a socket's output stream also closes the socket. The
                // socket.close() below therefore matters only when getOutputStream was never
                // reached.
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }

                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
    }

    /**
     * Returns the comma-separated fields of the camera's system information reply. Exceptions from
     * connect, timeout or I/O become BlackVueCameraException. A short or missing reply returns an
     * empty list, and a non-zero error code still returns whatever the payload parsed to.
     */
    List<String> getCameraInformation() throws BlackVueCameraException
    {
        synchronized (BlackVueCameraRPCClient.class)
        {
            OutputStream outputStream = null;
            Socket socket = null;
            try
            {
                CommonUtils.printLog("getCameraInformation(): Requesting camera information");
                Logger.get().d(LOG_TAG, "getCameraInformation(): Requesting camera information");
                socket = new Socket();
                socket.connect((new InetSocketAddress(mCameraAddress, CAMERA_SOCKET_PORT)), CAMERA_SOCKET_TIMEOUT);
                // Unlike formatCard, reads here can time out. The SocketTimeoutException is turned
                // into BlackVueCameraException by the catch below.
                socket.setSoTimeout(CAMERA_SOCKET_TIMEOUT);
                outputStream = socket.getOutputStream();
                SystemInformationRequestPacket cameraTimePacket = new SystemInformationRequestPacket();
                outputStream.write(cameraTimePacket.data());
                outputStream.flush();

                InputStream inputStream = socket.getInputStream();
                byte[] headerBytes = new byte[Packet.HEADER_SIZE];
                // The reply is read in two steps: first the fixed 12-byte header, whose Size field
                // tells how many payload bytes follow.
                int bytesRead = inputStream.read(headerBytes);

                if (bytesRead == Packet.HEADER_SIZE)
                {
                    Packet header = new Packet(headerBytes);
                    // getDataSize is signed, so a Size field with its top bit set is negative. No
                    // body is read in that case, and the method falls through to the empty result.
                    if (header.getDataSize() > NO_DATA)
                    {
                        // readAvailable keeps reading until the announced count arrives or the
                        // stream ends, unlike the single header read above. Example: a Size of 40
                        // arriving as 25 and then 15 bytes still yields 40.
                        byte[] dataReceivedBytes = readAvailable(inputStream, header.getDataSize());
                        int dataBytesRead = dataReceivedBytes.length;
                        // Fewer bytes than announced means the stream ended early; the partial
                        // reply is then dropped.
                        if (dataBytesRead == header.getDataSize())
                        {
                            // The response classes index from the start of the packet, so header
                            // and body are rejoined into one array: the error code sits at offset
                            // 12 and the text starts at 14.
                            byte[] responsePayload = new byte[Packet.HEADER_SIZE + dataBytesRead];
                            System.arraycopy(headerBytes, 0, responsePayload, 0, Packet.HEADER_SIZE);
                            System.arraycopy(dataReceivedBytes, 0, responsePayload, Packet.HEADER_SIZE, dataBytesRead);

                            SystemInformationResponsePacket information = new SystemInformationResponsePacket(responsePayload);

                            String log;
                            if (information.getErrorCode() == CAMERA_PACKET_NO_ERROR_FOUND)
                            {
                                log = "getCameraInformation(): Camera information received.";
                                CommonUtils.printLog(log);
                                Logger.get().d(LOG_TAG, log);

                                for (String informationDatum : information.getSystemInformation())
                                {
                                    log = "getCameraInformation(): Camera information datum = " + informationDatum;
                                    CommonUtils.printLog(log);
                                    Logger.get().d(LOG_TAG, log);
                                }
                            }
                            else
                            {
                                log = "getCameraInformation(): Camera information request failed. Error = " + information.getErrorCode();
                            }
                            // Both branches end here. The message held in log is printed, and the
                            // parsed list is returned whatever the error code, so a non-empty list
                            // does not by itself mean success.
                            CommonUtils.printLog(log);
                            Logger.get().d(LOG_TAG, log);

                            return information.getSystemInformation();
                        }
                    }
                }

                // This is reached when the header or payload is short or missing. If the header was
                // short, the next bytes on the stream are read as a format-card response.
                byte[] formatCardInfoHeaderBytes = new byte[FormatCardResponsePacket.FORMAT_CARD_RESPONSE_TOTAL_SIZE];
                // When the header was complete but the body was not, no second read happens and
                // the count is 0, so the method ends with the empty list below.
                int formatCardInfoBytesRead = bytesRead == Packet.HEADER_SIZE ? 0 : inputStream.read(formatCardInfoHeaderBytes);
                if (formatCardInfoBytesRead == FormatCardResponsePacket.FORMAT_CARD_RESPONSE_TOTAL_SIZE)
                {
                    final FormatCardResponsePacket formatCardResponsePacket = new FormatCardResponsePacket(formatCardInfoHeaderBytes);
                    if (formatCardResponsePacket.getErrorCode() == CAMERA_PACKET_NO_ERROR_FOUND)
                    {
                        String successCardFormatMessage = "getCameraInformation(): Successfully formatted the card.";
                        CommonUtils.printLog(successCardFormatMessage);
                        Logger.get().d(LOG_TAG, successCardFormatMessage);
                    }
                    else
                    {
                        String formatCardErrorMessage = "getCameraInformation(): Format card request error: " + formatCardResponsePacket.getErrorCode();
                        CommonUtils.printLog(formatCardErrorMessage);
                        Logger.get().d(LOG_TAG, formatCardErrorMessage);
                    }
                }
            }
            catch (Exception e)
            {
                CommonUtils.printStackTrace(e);
                Logger.get().e(LOG_TAG, "getCameraInformation(): exception: ", e);
                // The caught exception is logged above but not passed on as the cause of this one.
                throw new BlackVueCameraException("getCameraInformation(): Unable to communicate with camera");
            }
            finally
            {
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }

                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            return new ArrayList<String>();
        }
    }

    /**
     * Returns the SD card figures from the direct SD card reply. It never throws: every failure,
     * including a read timeout, ends in the empty list at the bottom.
     */
    List<Integer> getSdCardInformation()
    {
        synchronized (BlackVueCameraRPCClient.class)
        {
            OutputStream outputStream = null;
            Socket socket = null;
            try
            {
                CommonUtils.printLog("getSdCardInformation - Requesting SD card information");
                Logger.get().d(LOG_TAG, "getSdCardInformation - Requesting SD card information");
                socket = new Socket();
                socket.connect((new InetSocketAddress(mCameraAddress, CAMERA_SOCKET_PORT)), CAMERA_SOCKET_TIMEOUT);
                socket.setSoTimeout(CAMERA_SOCKET_TIMEOUT);
                outputStream = socket.getOutputStream();
                // Only the 12-byte header is sent; its Size field carries
                // DIRECT_SD_CARD_REQUEST_DATA_SIZE.
                DirectSdCardRequestPacket directSdCardPacket = new DirectSdCardRequestPacket();
                outputStream.write(directSdCardPacket.data());
                outputStream.flush();

                InputStream inputStream = socket.getInputStream();
                byte[] headerBytes = new byte[Packet.HEADER_SIZE];
                // Same two-step read as getCameraInformation: the fixed header first, then the
                // body announced by Size, read through readAvailable.
                int bytesRead = inputStream.read(headerBytes);
                if (bytesRead == Packet.HEADER_SIZE)
                {
                    Packet header = new Packet(headerBytes);
                    if (header.getDataSize() > NO_DATA)
                    {
                        byte[] dataReceivedBytes = readAvailable(inputStream, header.getDataSize());
                        int dataBytesRead = dataReceivedBytes.length;
                        if (dataBytesRead == header.getDataSize())
                        {
                            byte[] responsePayload = new byte[Packet.HEADER_SIZE + dataBytesRead];
                            System.arraycopy(headerBytes, 0, responsePayload, 0, Packet.HEADER_SIZE);
                            System.arraycopy(dataReceivedBytes, 0, responsePayload, Packet.HEADER_SIZE, dataBytesRead);

                            // This response does not read its error code at offset 12 like the
                            // others. DirectSdCardResponsePacket takes it from the last two of the
                            // ten bytes after the header.
                            DirectSdCardResponsePacket information = new DirectSdCardResponsePacket(responsePayload);

                            String log;
                            if (information.getErrorCode() == CAMERA_PACKET_NO_ERROR_FOUND)
                            {
                                log = "getSdCardInformation - SD card information received.";
                                CommonUtils.printLog(log);
                                Logger.get().d(LOG_TAG, log);

                                for (Integer informationDatum : information.getSdCardInformation())
                                {
                                    log = "getSdCardInformation - SD card information datum = " + informationDatum;
                                    CommonUtils.printLog(log);
                                    Logger.get().d(LOG_TAG, log);
                                }
                            }
                            else
                            {
                                log = "getSdCardInformation - SD card information request error. Error = " + information.getErrorCode();
                            }
                            CommonUtils.printLog(log);
                            Logger.get().d(LOG_TAG, log);

                            // The returned list holds the error code, total, and free space, in that
                            // order, or is empty if parsing failed.
                            return information.getSdCardInformation();
                        }
                    }
                }

                // Same fallback as getCameraInformation: only a short header leads to the extra
                // read, and either way the method then returns the empty list.
                byte[] formatCardInfoHeaderBytes = new byte[FormatCardResponsePacket.FORMAT_CARD_RESPONSE_TOTAL_SIZE];
                int formatCardInfoBytesRead = bytesRead == Packet.HEADER_SIZE ? 0 : inputStream.read(formatCardInfoHeaderBytes);
                if (formatCardInfoBytesRead == FormatCardResponsePacket.FORMAT_CARD_RESPONSE_TOTAL_SIZE)
                {
                    final FormatCardResponsePacket formatCardResponsePacket = new FormatCardResponsePacket(formatCardInfoHeaderBytes);
                    if (formatCardResponsePacket.getErrorCode() == CAMERA_PACKET_NO_ERROR_FOUND)
                    {
                        String successCardFormatMessage = "getSdCardInformation - Successfully formatted the card.";
                        CommonUtils.printLog(successCardFormatMessage);
                        Logger.get().d(LOG_TAG, successCardFormatMessage);
                    }
                    else
                    {
                        String formatCardErrorMessage = "getSdCardInformation - Format card request error: " + formatCardResponsePacket.getErrorCode();
                        CommonUtils.printLog(formatCardErrorMessage);
                        Logger.get().d(LOG_TAG, formatCardErrorMessage);
                    }
                }
            }
            catch (Exception e)
            {
                CommonUtils.printStackTrace(e);
                // Exceptions are only logged, so a connect failure or read timeout looks the same
                // to the caller as a short reply.
                Logger.get().e(LOG_TAG, "getSdCardInformation", e);
            }
            finally
            {
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }

                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            return new ArrayList<Integer>();
        }
    }

    /**
     * Returns the card identifier text from the reply, or an empty string on any failure, and
     * never throws. Unlike the other methods, it also closes the input stream explicitly.
     */
    String getSdCardCid()
    {
        synchronized (BlackVueCameraRPCClient.class)
        {
            OutputStream outputStream = null;
            Socket socket = null;
            InputStream inputStream = null;
            try
            {
                CommonUtils.printLog("getSdCardCid(): Requesting SdCard CID");
                Logger.get().d(LOG_TAG, "getSdCardCid(): Requesting SdCard CID");
                socket = new Socket();
                socket.connect((new InetSocketAddress(mCameraAddress, CAMERA_SOCKET_PORT)), CAMERA_SOCKET_TIMEOUT);
                socket.setSoTimeout(CAMERA_SOCKET_TIMEOUT);
                outputStream = socket.getOutputStream();
                // Only the header is sent; its Size field holds SD_CARD_CID_REQUEST_DATA_SIZE,
                // with no bytes after it.
                SdCardCIDRequestPacket sdCardCidRequest = new SdCardCIDRequestPacket();
                outputStream.write(sdCardCidRequest.data());
                outputStream.flush();

                inputStream = socket.getInputStream();
                byte[] headerBytes = new byte[Packet.HEADER_SIZE];
                int bytesRead = inputStream.read(headerBytes);
                if (bytesRead == Packet.HEADER_SIZE)
                {
                    Packet header = new Packet(headerBytes);
                    if (header.getDataSize() > NO_DATA)
                    {
                        byte[] dataReceivedBytes = readAvailable(inputStream, header.getDataSize());
                        int dataBytesRead = dataReceivedBytes.length;
                        if (dataBytesRead == header.getDataSize())
                        {
                            byte[] responsePayload = new byte[Packet.HEADER_SIZE + dataBytesRead];
                            System.arraycopy(headerBytes, 0, responsePayload, 0, Packet.HEADER_SIZE);
                            System.arraycopy(dataReceivedBytes, 0, responsePayload, Packet.HEADER_SIZE, dataBytesRead);

                            // SdCardCidResponsePacket reads the error code at offset 12 and
                            // decodes everything from offset 14 to the end as UTF-8.
                            SdCardCidResponsePacket information = new SdCardCidResponsePacket(responsePayload);

                            String log;
                            if (information.getErrorCode() == CAMERA_PACKET_NO_ERROR_FOUND)
                            {
                                CommonUtils.printLog("getSdCardCid(): Sd card CID received.");
                                Logger.get().d(LOG_TAG, "getSdCardCid(): Sd card CID received.");
                                log = "getSdCardCid(): CID = " + information.getSdCardCid();

                                CommonUtils.printLog(log);
                                Logger.get().d(LOG_TAG, log);
                            }
                            else
                            {
                                log = "getSdCardCid(): SdCard CID request failed. Error = " + information.getErrorCode();
                            }
                            // The CID is returned even when the error code is non-zero; it is then
                            // whatever text followed the error code, possibly empty.
                            CommonUtils.printLog(log);
                            Logger.get().d(LOG_TAG, log);

                            return information.getSdCardCid();
                        }
                    }
                }

                byte[] formatCardInfoHeaderBytes = new byte[FormatCardResponsePacket.FORMAT_CARD_RESPONSE_TOTAL_SIZE];
                // After a complete header with a short body, no further read happens and the
                // method returns the empty string below.
                int formatCardInfoBytesRead = bytesRead == Packet.HEADER_SIZE ? 0 : inputStream.read(formatCardInfoHeaderBytes);
                if (formatCardInfoBytesRead == FormatCardResponsePacket.FORMAT_CARD_RESPONSE_TOTAL_SIZE)
                {
                    final FormatCardResponsePacket formatCardResponsePacket = new FormatCardResponsePacket(formatCardInfoHeaderBytes);
                    if (formatCardResponsePacket.getErrorCode() == CAMERA_PACKET_NO_ERROR_FOUND)
                    {
                        String successCardFormatMessage = "getSdCardCid - Successfully formatted the card.";
                        CommonUtils.printLog(successCardFormatMessage);
                        Logger.get().d(LOG_TAG, successCardFormatMessage);
                    }
                    else
                    {
                        String formatCardErrorMessage = "getSdCardCid - Format card request error: " + formatCardResponsePacket.getErrorCode();
                        CommonUtils.printLog(formatCardErrorMessage);
                        Logger.get().d(LOG_TAG, formatCardErrorMessage);
                    }
                }
            }
            catch (Exception e)
            {
                CommonUtils.printStackTrace(e);
                Logger.get().e(LOG_TAG, "getSdCardCid", e);
            }
            finally
            {
                // Closing the socket's input stream already closes the socket, so the later closes
                // matter only when inputStream was never obtained.
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
            }
            // Every failure path returns this value. A successful reply whose text is empty also
            // yields it, so the caller cannot tell the two apart.
            return "";
        }
    }

    /**
     * Called only from getCameraLocalTime, which already holds the class lock; this method takes
     * no lock of its own. It returns the reply only when the error code is zero. A non-zero code,
     * a short reply or an IOException all fall through to the throw at the end.
     */
    private GetTimeResponsePacket getCameraTime() throws BlackVueCameraException
    {
        Logger.get().v(LOG_TAG, "getCameraTime(): Attempting to retrieve time from camera");
        Socket socket = null;
        OutputStream outputStream = null;
        try
        {
            Logger.get().d(LOG_TAG, "getCameraTime(): Creating and connecting socket");
            socket = new Socket();
            socket.connect((new InetSocketAddress(mCameraAddress, CAMERA_SOCKET_PORT)), CAMERA_SOCKET_TIMEOUT);
            outputStream = socket.getOutputStream();
            GetTimeRequestPacket cameraTimePacket = new GetTimeRequestPacket();
            outputStream.write(cameraTimePacket.data());
            outputStream.flush();
            CommonUtils.printLog("getCameraTime(): Requesting camera time");
            Logger.get().d(LOG_TAG, "getCameraTime(): Requesting camera time");

            InputStream inputStream = socket.getInputStream();
            byte[] responseBytes = new byte[GetTimeResponsePacket.GET_TIME_RESPONSE_TOTAL_SIZE];
            // The whole 20-byte reply is expected in one read: 12 header bytes, then 2 for the
            // error code, 4 for epoch seconds and 2 for the offset in minutes. A partial read
            // falls through to the exception.
            int bytesRead = inputStream.read(responseBytes);

            if (bytesRead == GetTimeResponsePacket.GET_TIME_RESPONSE_TOTAL_SIZE)
            {
                final GetTimeResponsePacket response = new GetTimeResponsePacket(responseBytes);
                if (response.getErrorCode() != CAMERA_PACKET_NO_ERROR_FOUND)
                {
                    String log = "getCameraTime(): Fail - Camera time request failed. Error = " + response.getErrorCode();
                    CommonUtils.printLog(log);
                    Logger.get().d(LOG_TAG, log);
                }
                else
                {
                    final String successReceivedLog = "getCameraTime(): Success - Camera local time = " + response.getLocalTime();
                    CommonUtils.printLog(successReceivedLog);
                    Logger.get().i(LOG_TAG, successReceivedLog);
                    // Returning from inside try still runs finally, so the socket is closed before
                    // the caller sees the response.
                    return response;
                }
            }
        }
        catch (IOException ioException)
        {
            CommonUtils.printStackTrace(ioException);
            Logger.get().e(LOG_TAG, "getCameraTime(): Retrieving time from camera failed.", ioException);
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException ioException)
                {
                    Logger.get().d(LOG_TAG, "getCameraTime(): Problem closing output stream");
                }
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ioException)
                {
                    Logger.get().d(LOG_TAG, "getCameraTime(): Error closing socket");
                }
            }
        }

        // Every failure path above ends here, so callers get one exception type whether the cause
        // was the network, a short reply or a camera error code.
        throw new BlackVueCameraException("getCameraTime(): Retrieving time from camera failed.");
    }

    /**
     * Called only under the class lock, from setCameraLocalTime. The single success path is the
     * return inside the error-code check; every other path ends in BlackVueCameraException.
     */
    private void setCameraTime(DTDateTime newTime) throws BlackVueCameraException
    {
        Logger.get().v(LOG_TAG, "setCameraTime");
        OutputStream outputStream = null;
        Socket socket = null;
        try
        {
            CommonUtils.printLog("setCameraTime - Requesting camera time reset");
            Logger.get().d(LOG_TAG, "setCameraTime - Requesting camera time reset");
            socket = new Socket();
            socket.connect((new InetSocketAddress(mCameraAddress, CAMERA_SOCKET_PORT)), CAMERA_SOCKET_TIMEOUT);
            outputStream = socket.getOutputStream();
            // The request is 16 bytes: a header with Size 4, then the 32-bit seconds value written
            // as putHeader's extra int.
            SetTimeRequestPacket setCameraTimePacket = new SetTimeRequestPacket(newTime);
            outputStream.write(setCameraTimePacket.data());
            outputStream.flush();

            InputStream inputStream = socket.getInputStream();
            byte[] received = new byte[SetTimeResponsePacket.SET_TIME_RESPONSE_TOTAL_SIZE];
            // Expects the full 16-byte reply in one read; only the error code at offset 12 is
            // used.
            int bytesRead = inputStream.read(received);

            if (bytesRead == SetTimeResponsePacket.SET_TIME_RESPONSE_TOTAL_SIZE)
            {
                final SetTimeResponsePacket response = new SetTimeResponsePacket(received);

                if (response.getErrorCode() == CAMERA_PACKET_NO_ERROR_FOUND)
                {
                    final String successSetTimeMessage = "setCameraTime - Camera local time reset";
                    CommonUtils.printLog(successSetTimeMessage);
                    Logger.get().d(LOG_TAG, successSetTimeMessage);
                    return;
                }
                else
                {
                    String log = "setCameraTime - Camera time reset request failed. Error = " + response.getErrorCode();
                    CommonUtils.printLog(log);
                    Logger.get().d(LOG_TAG, log);
                }
            }
            throw new BlackVueCameraException("setCameraTime - Set camera time request failed.");
        }
        catch (Exception e)
        {
            CommonUtils.printStackTrace(e);
            Logger.get().e(LOG_TAG, "setCameraTime", e);
            // Connection and I/O failures, a short reply and a non-zero error code all throw.
            throw new BlackVueCameraException("setCameraTime - Set camera time request failed.");
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                }
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Called only under the class lock, from restartCamera. It sends the 12-byte restart request
     * and expects a 14-byte reply; every outcome, including exceptions, is only logged.
     */
    private void restart()
    {
        OutputStream outputStream = null;
        Socket socket = null;
        try
        {
            CommonUtils.printLog("restartCamera - Requesting camera restart");
            Logger.get().d(LOG_TAG, "restartCamera - Requesting camera restart");
            socket = new Socket();
            socket.connect((new InetSocketAddress(mCameraAddress, CAMERA_SOCKET_PORT)), CAMERA_SOCKET_TIMEOUT);
            outputStream = socket.getOutputStream();
            RestartCameraRequestPacket restartCameraPacket = new RestartCameraRequestPacket();
            outputStream.write(restartCameraPacket.data());
            outputStream.flush();

            InputStream inputStream = socket.getInputStream();
            byte[] received = new byte[RestartCameraResponsePacket.RESTART_CAMERA_RESPONSE_TOTAL_SIZE];
            // If the stream ends before a reply, read returns -1 and nothing is parsed. If read
            // throws, the catch below logs it. Either way restartCamera returns normally.
            int bytesRead = inputStream.read(received);

            if (bytesRead == RestartCameraResponsePacket.RESTART_CAMERA_RESPONSE_TOTAL_SIZE)
            {
                final RestartCameraResponsePacket response = new RestartCameraResponsePacket(received);

                if (response.getErrorCode() == CAMERA_PACKET_NO_ERROR_FOUND)
                {
                    final String successRestartMessage = "restartCamera - Camera restart success.";
                    CommonUtils.printLog(successRestartMessage);
                    Logger.get().d(LOG_TAG, successRestartMessage);
                }
                else
                {
                    final String log = "restartCamera - Camera restart failed. Error = " + response.getErrorCode();
                    CommonUtils.printLog(log);
                    Logger.get().d(LOG_TAG, log);
                }
            }
        }
        catch (Exception e)
        {
            CommonUtils.printStackTrace(e);
            Logger.get().e(LOG_TAG, "restartCamera", e);
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                }
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /*
     * Reads up to size bytes, stopping early only at end of stream, growing the buffer only as bytes are received.
     */
    private static byte[] readAvailable(InputStream inputStream, int size) throws IOException
    {
        // Bytes are collected in a ByteArrayOutputStream, so the result's length equals what
        // actually arrived; callers compare that length against the requested size.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The chunk is capped at 8192 bytes, so a large announced size does not allocate that much
        // up front. Example: size 20000 is read in passes of at most 8192, 8192 and 3616 bytes. A
        // negative size would throw here, but callers only pass positive values.
        byte[] chunk = new byte[Math.min(size, 8192)];
        int total = 0;
        // The loop body always runs at least once. With size 0, the single read asks for 0 bytes,
        // which returns 0 without blocking, and the loop ends.
        do
        {
            // The length is limited to what remains, so bytes beyond the announced size are never
            // consumed. read may still return fewer, in which case the loop asks again.
            int read = inputStream.read(chunk, 0, Math.min(chunk.length, size - total));
            // -1 means end of stream. The partial payload is returned, and the caller's length
            // check rejects it.
            if (read < 0)
            {
                break;
            }
            payload.write(chunk, 0, read);
            total += read;
        }
        while (total < size);
        return payload.toByteArray();
    }

    /*
* Contains the header of the packet.
*
*     4        2    2           4
* ----------------------------------- 0
* | Start  | Ver  | Type | Size      |
* | Word   |      |      |           |
* ----------------------------------- 12
*
* Start Word - PACKET_START
* Ver - version, PACKET_VERSION
* Type - command identifier
* Size - Data payload size
*/
    private class Packet
    {
        /**
         * The sum of the field widths in the header diagram, 4 + 2 + 2 + 4 = 12; response parsers
         * find the error code at this offset.
         */
        static final int HEADER_SIZE = 12;
        /**
         * Written into every request header by putHeader; no response header is checked against
         * it.
         */
        static final short PACKET_VERSION = 2000;
        static final int PACKET_START = 1;

        /**
         * Big-endian, so multi-byte fields go most significant byte first. Example: a dataSize of
         * 4 becomes bytes 00 00 00 04 at offsets 8 to 11.
         */
        private final ByteBuffer mBuffer;

        /**
         * Wraps the given array without copying, so the packet reads the caller's bytes in place.
         */
        Packet(byte[] bytes)
        {
            mBuffer = ByteBuffer.wrap(bytes);
            mBuffer.order(ByteOrder.BIG_ENDIAN);
        }

        /**
         * ByteBuffer.allocate zero-fills, so any bytes putHeader does not write are sent as zero.
         */
        Packet(int bufferSize)
        {
            mBuffer = ByteBuffer.allocate(bufferSize);
            mBuffer.order(ByteOrder.BIG_ENDIAN);
        }

        /**
         * Returns the backing array itself, at its full allocated length, whatever the buffer
         * position.
         */
        public byte[] data()
        {
            return mBuffer.array();
        }

        /**
         * Resets position and limit only; the contents stay. putHeader writes at absolute offsets,
         * so it is not affected by this.
         */
        public void clear()
        {
            mBuffer.clear();
        }

        void putHeader(short type, int dataSize, int size)
        {
            putHeader(0, type, dataSize, size);
        }

        /**
         * Uses absolute puts, so the buffer position never moves. The extra int at offset 12 is
         * written only when dataSize and size are both non-zero, and then the buffer must hold at
         * least 16 bytes or putInt throws IndexOutOfBoundsException. Example: SetTimeRequestPacket
         * passes dataSize 4 and the seconds value into a 16-byte buffer.
         */
        void putHeader(int offset, short type, int dataSize, int size)
        {
            mBuffer.putInt(offset, PACKET_START);
            offset += Integer.SIZE / 8;
            mBuffer.putShort(offset, PACKET_VERSION);
            offset += Short.SIZE / 8;
            mBuffer.putShort(offset, type);
            offset += Short.SIZE / 8;
            mBuffer.putInt(offset, dataSize);

            // A size of 0 also skips the write. For a zero seconds value, the zero-filled buffer
            // already holds the same four bytes.
            if (dataSize != NO_DATA && size != NO_DATA)
            {
                offset += Integer.SIZE / 8;
                mBuffer.putInt(offset, size);
            }
        }

        int getDataSize()
        {
            return getDataSize(0);
        }

        /**
         * Skips the start word, version and type (4 + 2 + 2 = 8 bytes) and reads the signed Size
         * int at offset + 8.
         */
        int getDataSize(int offset)
        {
            offset += Integer.SIZE / 8;
            offset += Short.SIZE / 8;
            offset += Short.SIZE / 8;
            return mBuffer.getInt(offset);
        }

        public ByteBuffer getBuffer()
        {
            return mBuffer;
        }
    }

    /**
     * A bare 12-byte header with Size 0.
     */
    private class GetTimeRequestPacket extends Packet
    {
        private static final short GET_TIME_REQUEST_DATA_TYPE = 2;
        private static final int GET_TIME_REQUEST_DATA_SIZE = NO_DATA;

        GetTimeRequestPacket()
        {
            super(HEADER_SIZE);
            putHeader(GET_TIME_REQUEST_DATA_TYPE, GET_TIME_REQUEST_DATA_SIZE, NO_DATA);
        }
    }

    /**
     * A 16-byte request: the header with Size 4, then the time at offset 12. The (int) cast keeps
     * only the low 32 bits of the seconds value.
     */
    private class SetTimeRequestPacket extends Packet
    {
        private static final short SET_TIME_REQUEST_DATA_TYPE = 3;
        private static final int SET_TIME_REQUEST_DATA_SIZE = Integer.SIZE / 8;

        SetTimeRequestPacket(DTDateTime newTime)
        {
            super(HEADER_SIZE + SET_TIME_REQUEST_DATA_SIZE);
            // The time is sent as epoch seconds, the milliseconds DTDateTime returns divided by
            // 1000, in 32 bits.
            putHeader(SET_TIME_REQUEST_DATA_TYPE, SET_TIME_REQUEST_DATA_SIZE, (int)(newTime.getTime() / 1000L));
        }
    }

    /**
     * Parses a 16-byte reply; only the error code at offset 12 is read, and the two bytes after it
     * are not used here.
     */
    private class SetTimeResponsePacket extends Packet
    {
        static final int SET_TIME_RESPONSE_DATA_SIZE = Integer.SIZE / 8;
        static final int SET_TIME_RESPONSE_TOTAL_SIZE = HEADER_SIZE + SET_TIME_RESPONSE_DATA_SIZE;

        private final short mErrorCode;

        SetTimeResponsePacket(byte[] bytes)
        {
            super(bytes);
            mErrorCode = getBuffer().getShort(HEADER_SIZE);
        }

        /**
         * Widens the stored short, so a code of FF FF on the wire reads as -1.
         */
        public int getErrorCode()
        {
            return mErrorCode;
        }
    }

    /**
     * A header-only request of 12 bytes.
     */
    private class RestartCameraRequestPacket extends Packet
    {
        static final short RESTART_CAMERA_REQUEST_DATA_TYPE = 8;
        static final int RESTART_CAMERA_REQUEST_DATA_SIZE = NO_DATA;

        RestartCameraRequestPacket()
        {
            super(HEADER_SIZE);
            putHeader(RESTART_CAMERA_REQUEST_DATA_TYPE, RESTART_CAMERA_REQUEST_DATA_SIZE, NO_DATA);
        }
    }

    /**
     * A 14-byte reply: the header plus a 2-byte error code.
     */
    private class RestartCameraResponsePacket extends Packet
    {
        static final int RESTART_CAMERA_RESPONSE_DATA_SIZE = Short.SIZE / 8;
        static final int RESTART_CAMERA_RESPONSE_TOTAL_SIZE = HEADER_SIZE + RESTART_CAMERA_RESPONSE_DATA_SIZE;

        private final short mErrorCode;

        RestartCameraResponsePacket(byte[] bytes)
        {
            super(bytes);
            mErrorCode = getBuffer().getShort(HEADER_SIZE);
        }

        public int getErrorCode()
        {
            return mErrorCode;
        }
    }

    /**
     * A header-only request, sent by formatCard.
     */
    private class FormatCardRequestPacket extends Packet
    {
        static final short FORMAT_CARD_REQUEST_DATA_TYPE = 13;
        static final int FORMAT_CARD_REQUEST_DATA_SIZE = NO_DATA;

        FormatCardRequestPacket()
        {
            super(HEADER_SIZE);
            putHeader(FORMAT_CARD_REQUEST_DATA_TYPE, FORMAT_CARD_REQUEST_DATA_SIZE, NO_DATA);
        }
    }

    /**
     * A 14-byte reply holding only an error code. formatCard reads it, and the three information
     * queries also try to parse one after a short header.
     */
    private class FormatCardResponsePacket extends Packet
    {
        static final int FORMAT_CARD_RESPONSE_DATA_SIZE = Short.SIZE / 8;
        static final int FORMAT_CARD_RESPONSE_TOTAL_SIZE = HEADER_SIZE + FORMAT_CARD_RESPONSE_DATA_SIZE;

        private final short mErrorCode;

        FormatCardResponsePacket(byte[] bytes)
        {
            super(bytes);
            mErrorCode = getBuffer().getShort(HEADER_SIZE);
        }

        public int getErrorCode()
        {
            return mErrorCode;
        }
    }

    /**
     * A header-only request, built the same way as the other Size-0 requests.
     */
    private class ApplyConfigurationRequestPacket extends Packet
    {
        static final short APPLY_CONFIGURATION_REQUEST_DATA_TYPE = 7;
        static final int APPLY_CONFIGURATION_REQUEST_DATA_SIZE = NO_DATA;

        ApplyConfigurationRequestPacket()
        {
            super(HEADER_SIZE);
            putHeader(APPLY_CONFIGURATION_REQUEST_DATA_TYPE, APPLY_CONFIGURATION_REQUEST_DATA_SIZE, NO_DATA);
        }
    }

    /**
     * A 14-byte reply carrying only an error code, with the same layout as
     * FormatCardResponsePacket.
     */
    private class ApplyConfigurationResponsePacket extends Packet
    {
        static final int APPLY_CONFIGURATION_RESPONSE_DATA_SIZE = Short.SIZE / 8;
        static final int APPLY_CONFIGURATION_RESPONSE_TOTAL_SIZE = HEADER_SIZE + APPLY_CONFIGURATION_RESPONSE_DATA_SIZE;

        private final short mErrorCode;

        ApplyConfigurationResponsePacket(byte[] bytes)
        {
            super(bytes);
            mErrorCode = getBuffer().getShort(HEADER_SIZE);
        }

        public int getErrorCode()
        {
            return mErrorCode;
        }
    }

    /**
     * A header-only request. Its reply has no fixed length, so getCameraInformation reads it using
     * the header's Size.
     */
    private class SystemInformationRequestPacket extends Packet
    {
        static final short SYSTEM_INFORMATION_REQUEST_DATA_TYPE = 12;
        static final int SYSTEM_INFORMATION_REQUEST_DATA_SIZE = NO_DATA;

        SystemInformationRequestPacket()
        {
            super(HEADER_SIZE);
            putHeader(SYSTEM_INFORMATION_REQUEST_DATA_TYPE, SYSTEM_INFORMATION_REQUEST_DATA_SIZE, NO_DATA);
        }
    }

    /**
     * A 20-byte reply: the error code at offset 12, epoch seconds at 14 and the offset in minutes
     * at 18.
     */
    private class GetTimeResponsePacket extends Packet
    {
        /**
         * 4 + 2 + 2 = 8 data bytes, giving a 20-byte total.
         */
        static final int GET_TIME_RESPONSE_DATA_SIZE = Integer.SIZE / 8 + Short.SIZE / 8 + Short.SIZE / 8;
        static final int GET_TIME_RESPONSE_TOTAL_SIZE = HEADER_SIZE + GET_TIME_RESPONSE_DATA_SIZE;

        private final short mErrorCode;
        /**
         * Signed 32-bit seconds. The minutes offset is signed too, so a negative offset moves
         * local time backwards.
         */
        private final int mEpochTime;
        private final short mOffsetInMinutes;

        GetTimeResponsePacket(byte[] bytes)
        {
            super(bytes);
            int offset = HEADER_SIZE;
            mErrorCode = getBuffer().getShort(offset);
            offset += Short.SIZE / 8;
            mEpochTime = getBuffer().getInt(offset);
            offset += Integer.SIZE / 8;
            mOffsetInMinutes = getBuffer().getShort(offset);
        }

        public short getErrorCode()
        {
            return mErrorCode;
        }

        int getEpochTime()
        {
            return mEpochTime;
        }

        short getOffsetInMinutes()
        {
            return mOffsetInMinutes;
        }

        /**
         * Multiplying by 1000L makes the product a long, so it cannot overflow for any int seconds
         * value.
         */
        public DTDateTime getUTCTime()
        {
            return new DTDateTime(getEpochTime() * 1000L);
        }

        public DTDateTime getLocalTime()
        {
            // The sum is computed in int and then widened by the 1000L multiply. Example: epoch
            // 1,000,000 with an offset of 120 minutes gives (1,000,000 + 7,200) * 1000 =
            // 1,007,200,000 ms.
            return new DTDateTime((getEpochTime() + getOffsetInMinutes() * 60) * 1000L);
        }
    }

    /*
    *
    * SystemInformationResponsePacket
    *
    *     4        2    2           4                 2          Y
    * --------------------------------------------------------------------
    * | Start  | Ver  | Type | Size      | Error Code | Data payload |
    * | Word   |      |      |           |            |              |
    * --------------------------------------------------------------------
    *
    * Error Code : 0 = no error
    *
    * Data Payload: a comma separated UTF-8 string
    * */
    private class SystemInformationResponsePacket extends Packet
    {
        private static final String LOG_TAG = "SystemInformationResponsePacket";
        /**
         * The width of the error code, so the text starts at HEADER_SIZE + 2 = 14.
         */
        private final int SYSTEM_INFORMATION_RESPONSE_ERROR_CODE_SIZE = Short.SIZE / Byte.SIZE;

        private final short mErrorCode;
        private final List<String> mSystemInformation;

        SystemInformationResponsePacket(byte[] bytes)
        {
            super(bytes);
            mErrorCode = getBuffer().getShort(HEADER_SIZE);
            // Parses the whole packet array, header included; indexing begins past the header and
            // error code.
            mSystemInformation = parseInformation(bytes);
        }

        public int getErrorCode()
        {
            return mErrorCode;
        }

        List<String> getSystemInformation()
        {
            return mSystemInformation;
        }

        private List<String> parseInformation(byte[] dataInformation)
        {
            // A packet of exactly 14 bytes has no text and yields an empty ArrayList. A longer one
            // yields the fixed-size list from Arrays.asList.
            if (dataInformation.length > (HEADER_SIZE + SYSTEM_INFORMATION_RESPONSE_ERROR_CODE_SIZE))
            {
                int dataInformationStartOffset = HEADER_SIZE + SYSTEM_INFORMATION_RESPONSE_ERROR_CODE_SIZE;
                byte[] dataInformationPayload = Arrays.copyOfRange(dataInformation, dataInformationStartOffset, dataInformation.length);
                try
                {
                    String payload = new String(dataInformationPayload, "UTF-8");
                    // String.split drops trailing empty fields: "a,b,," gives [a, b], while "a,,b"
                    // keeps the empty middle entry.
                    return Arrays.asList(payload.split(","));
                }
                catch (UnsupportedEncodingException e)
                {
                    CommonUtils.printExceptionLog(e, "Received invalid camera information datum.");
                    Logger.get().e(LOG_TAG, "Received invalid camera information datum.", e);
                }
            }

            return new ArrayList<String>();
        }
    }

    /**
     * A header-only request. putHeader gets size NO_DATA, so nothing follows the header even
     * though Size carries DIRECT_SD_CARD_REQUEST_DATA_SIZE.
     */
    private class DirectSdCardRequestPacket extends Packet
    {
        static final short DIRECT_SD_CARD_REQUEST_DATA_TYPE = 15;
        static final int DIRECT_SD_CARD_RESPONSE_TOTAL_SIZE = 22;
        static final int DIRECT_SD_CARD_REQUEST_DATA_SIZE = 10;

        DirectSdCardRequestPacket()
        {
            super(HEADER_SIZE);
            putHeader(DIRECT_SD_CARD_REQUEST_DATA_TYPE, DIRECT_SD_CARD_REQUEST_DATA_SIZE, NO_DATA);
        }
    }

    /**
     * Parses the ten bytes after the header as total space (4 bytes), free space (4) and error
     * code (2), all big-endian, assembled by hand rather than through the ByteBuffer.
     */
    private class DirectSdCardResponsePacket extends Packet
    {
        private final String LOG_TAG = DirectSdCardResponsePacket.class.getSimpleName();
        private final int DIRECT_SD_CARD_RESPONSE_ERROR_INFO_SIZE = Short.SIZE / Byte.SIZE;

        private final List<Integer> mSdCardInformation;
        /**
         * Not final because parseInformation sets it. It keeps its default of 0 if the packet is
         * too short or parsing throws before the assignment.
         */
        private short mErrorCode;

        DirectSdCardResponsePacket(byte[] bytes)
        {
            super(bytes);
            // Unlike the other responses, nothing is read at offset 12 here; the error code comes
            // from parseInformation.
            mSdCardInformation = parseInformation(bytes);
        }

        public int getErrorCode()
        {
            return mErrorCode;
        }

        List<Integer> getSdCardInformation()
        {
            return mSdCardInformation;
        }

        private List<Integer> parseInformation(byte[] dataInformation)
        {
            // The guard requires only 15 bytes, but the body reads payload bytes 0 to 9, which are
            // array offsets 12 to 21. A packet of 15 to 21 bytes therefore throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into an empty list.
            if (dataInformation.length > (HEADER_SIZE + DIRECT_SD_CARD_RESPONSE_ERROR_INFO_SIZE))
            {
                int dataInformationStartOffset = HEADER_SIZE;
                byte[] dataInformationPayload = Arrays.copyOfRange(dataInformation, dataInformationStartOffset, dataInformation.length);
                try
                {
                    List<Integer> directSdCardComponents = new ArrayList<Integer>();
                    // Each byte is masked to 0..255 and shifted into one int. Example: 00 00 10 00
                    // gives 4096. A first byte of 0x80 or more sets the sign bit, so the value
                    // comes out negative.
                    String totalSpace = String.format(Locale.US, "%d", ((dataInformationPayload[0] & 0xff) << 24) + ((dataInformationPayload[1] & 0xff) << 16) + ((dataInformationPayload[2] & 0xff) << 8) + (dataInformationPayload[3] & 0xff));
                    String freePace = String.format(Locale.US, "%d", ((dataInformationPayload[4] & 0xff) << 24) + ((dataInformationPayload[5] & 0xff) << 16) + ((dataInformationPayload[6] & 0xff) << 8) + (dataInformationPayload[7] & 0xff));
                    // The two bytes form a value from 0 to 65535, but Short.parseShort accepts at
                    // most 32767. A larger code throws NumberFormatException, which is caught
                    // below: mErrorCode stays 0 and an empty list is returned.
                    mErrorCode = Short.parseShort(String.format(Locale.US, "%d", ((dataInformationPayload[8] & 0xff) << 8) + (dataInformationPayload[9] & 0xff)));

                    directSdCardComponents.add((int) mErrorCode);
                    directSdCardComponents.add(Integer.parseInt(totalSpace));
                    directSdCardComponents.add(Integer.parseInt(freePace));

                    return directSdCardComponents;
                } catch (Exception e)
                {
                    CommonUtils.printExceptionLog(e, "Received invalid SD card datum.");
                    Logger.get().e(LOG_TAG, "Received invalid SD card datum.", e);
                }
            }

            return new ArrayList<Integer>();
        }
    }

    /**
     * A header-only 12-byte request. Size carries SD_CARD_CID_REQUEST_DATA_SIZE, but size NO_DATA
     * means putHeader writes nothing after the header.
     */
    private class SdCardCIDRequestPacket extends Packet
    {
        static final short SD_CARD_CID_REQUEST_DATA_TYPE = 17;
        static final int SD_CARD_CID_REQUEST_DATA_SIZE = 4;

        SdCardCIDRequestPacket()
        {
            super(HEADER_SIZE);
            putHeader(SD_CARD_CID_REQUEST_DATA_TYPE, SD_CARD_CID_REQUEST_DATA_SIZE, NO_DATA);
        }
    }

    /**
     * The error code sits at offset 12, followed by the CID as UTF-8 text to the end of the
     * packet.
     */
    private class SdCardCidResponsePacket extends Packet
    {
        private final String LOG_TAG = SdCardCidResponsePacket.class.getSimpleName();
        private final int SD_CARD_CID_RESPONSE_ERROR_CODE_SIZE = Short.SIZE / Byte.SIZE;

        private final short mErrorCode;
        private final String mSdCardCid;

        SdCardCidResponsePacket(byte[] bytes)
        {
            super(bytes);
            mErrorCode = getBuffer().getShort(HEADER_SIZE);
            mSdCardCid = parseInformation(bytes);
        }

        public int getErrorCode()
        {
            return mErrorCode;
        }

        String getSdCardCid()
        {
            return mSdCardCid;
        }

        private String parseInformation(byte[] dataInformation)
        {
            // A packet of 14 bytes or fewer returns an empty string.
            if (dataInformation.length > (HEADER_SIZE + SD_CARD_CID_RESPONSE_ERROR_CODE_SIZE))
            {
                int dataInformationStartOffset = HEADER_SIZE + SD_CARD_CID_RESPONSE_ERROR_CODE_SIZE;
                byte[] dataInformationPayload = Arrays.copyOfRange(dataInformation, dataInformationStartOffset, dataInformation.length);
                try
                {
                    // All bytes after the error code are decoded with no trimming, so any trailing
                    // bytes the camera sends become part of the returned string.
                    return new String(dataInformationPayload, "UTF-8");
                } catch (UnsupportedEncodingException e)
                {
                    CommonUtils.printExceptionLog(e, "Received invalid sdCard CID.");
                    Logger.get().e(LOG_TAG, "Received invalid sdCard CID.", e);
                }
            }
            return "";
        }
    }
}
