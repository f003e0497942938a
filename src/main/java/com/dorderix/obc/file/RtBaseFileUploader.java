/*
 * Uploads a byte buffer to a connected peer over a Bluetooth channel by running a fixed handshake.
 * uploadFile maps a numeric file type to a remote path and a permission mode. processToUploadFile
 * opens the connection around the transfer. uploadFileWithConnectionReady then drives the
 * exchange: the subclass's sendGreeting, a 28-byte transmission header, the remote path, the file
 * in 20000-byte packets, and a final status word. Each stage after the greeting waits for a 4-byte
 * reply and stops on anything other than READY. The methods fetch the device and channel again
 * from the shared IObcManager on each use.
 */
package com.dorderix.obc.file;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.communication.IBluetoothChannel;
import com.dorderix.obc.contract.communication.ICommunicationChannel;
import com.dorderix.obc.contract.file.IRtBaseFileUploader;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.StringUtils;

public abstract class RtBaseFileUploader implements IRtBaseFileUploader 
{
    private static final String LOG_TAG = RtBaseFileUploader.class.getSimpleName();
    
    private static final String MP_FILE                      = "routeTracker";
    private static final String CP_FILE                      = "coprocessor";
    private static final String JC_FILE                      = "JC.bin";
    private static final String TRC_FILE                     = "TRC.bin";
    private static final String TEST_FILE                    = "testfile.txt";
    
    /**
     * Resolved once from the container, but get() is called on each use, so a device that goes
     * away between calls shows up as a null device and a false result.
     */
    final IObcManager           mObcManager;


    //
    // Constructor
    //
    protected RtBaseFileUploader()
    {
        mObcManager = Container.getInstance().resolve(IObcManager.class);
    }


    //
    // Public Methods
    //
    /*
     * Uploads a file to the Relay.
     * @param fileType    Type of file being uploaded
     * @param reserved    Value written into the transmission header
     * @param fileBuff    File to be uploaded
     */
    @Override
    public boolean uploadFile(int fileType, int reserved, byte[] fileBuff)
    {
        String remotePath= "";
        // Octal mode bits: 0660 gives read and write to owner and group; the cases below switch to
        // 0770 (adds execute) or 0620 (group write only).
        int filePermission = 0660;
        // A separate copy so that cases 5 and 6 can send a different wire type while keeping their
        // own remote path.
        int fileType1 = fileType;

        switch (fileType1)
        {
            case 0:
                remotePath = "/xataturnpike/bin/routeTracker";            
                filePermission = 0770;
                break;

            case 1:
                remotePath = "/xataturnpike/bin/coprocessor";                
                break;

            case 2:
                remotePath = "/xataturnpike/bin/JC.bin";
                filePermission = 0620;
                break;

            case 3:
                remotePath= "/xataturnpike/bin/TRC.bin";
                filePermission = 0620;
                break;

            case 4:
                remotePath = "/xataturnpike/bin/XRSConstants";            
                filePermission = 0620;
                break;

            case 5:
                remotePath = "/xataturnpike/bin/UserList.json";            
                // JSON files are sent with the same type as the constants file
                fileType1 = 4;
                filePermission = 0620;
                break;
                
            case 6:
                remotePath = "/xataturnpike/bin/udpDiagnosticRecords.json"; 
                // Same rewrite as case 5: the peer is sent type 4 but the data goes to the JSON
                // path.
                fileType1 = 4;
                filePermission = 0620;
                break;

            default:
                // Unlisted types keep their own value as the wire type and get the default 0660
                // mode.
                remotePath = "/xataturnpike/bin/testfile.txt";           
                break;
        }

        // reserved is passed on unchanged and ends up at offset 20 of the transmission header.
        return processToUploadFile(fileType1, remotePath, filePermission, reserved, fileBuff);
    }

    
    //
    // Private Methods
    //

    private boolean processToUploadFile(int fileType, String fileDest, int filePermission, int arraySize, byte[] txBuff)
    {
        IObc obc = mObcManager.get();
        ICommunicationChannel communicationChannel = (obc != null) ? obc.getCommunicationChannel() : null;

        // Connect to Relay. Exit if unsuccessful
        if (communicationChannel == null)
        {
            return false;
        }
        // connect(true) must succeed before any bytes are written; on failure nothing is sent and
        // no disconnect is issued.
        if (!communicationChannel.connect(true))
        {
            Logger.get().i(LOG_TAG, "processToUploadFile(): openConnection failed");
            return false;
        }
        
        // Failure comes back through the return value, and disconnect runs next whatever that
        // value is.
        boolean result = uploadFileWithConnectionReady(fileType, fileDest, filePermission, arraySize, txBuff); 
        
        // Disconnect 
        communicationChannel.disconnect(true);
        
        // Return upload result
        return result;
    }

    /**
     * Expects the channel to be connected already. Every early return, and any exception inside
     * the try block, still passes through finally, which restores the read timeout saved before it
     * was raised.
     */
    private boolean uploadFileWithConnectionReady(int fileType, String fileDest, int filePermission, int arraySize, byte[] txBuff)
    {
        boolean success = false;
        
        IObc obc = mObcManager.get();
        IBluetoothChannel communicationChannel = (obc != null) 
                ? (IBluetoothChannel)obc.getCommunicationChannel() : null;
        if (communicationChannel == null)
        {
            return false;
        }

        int responseMessage = 0;
        int localFileSize = 0;
        
        // rxBytesTotal holds the offset of the next packet in txBuff; rxByteCount holds the
        // expected reply length and later the current packet size.
        int rxBytesTotal = 0, rxByteCount = 0;
        
        // Save original timeout
        int origReadTimeout = communicationChannel.getReadTimeout();
        
        try
        {
            // Increase read timeout
            communicationChannel.setReadTimeout(20000);
            
            // ****************************************************************************
            // ****************************************************************************
            // Greet the receiver.

            // Send a greeting to the peer. If the greeting fails, exit.
            if (!sendGreeting(fileType))
            {
                return false;
            }
            
            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): successfully sent the file upload command header");

            // ****************************************************************************
            // ****************************************************************************
            // Send the headers.
            
            localFileSize = txBuff.length;
            
            // Calculate checksum
            byte[] dataBuff = txBuff;
            int checksum = 0;
            int numBytesReceive = dataBuff.length;
            for (int index = 0; index < numBytesReceive; index++)
            {
                // Masking with 0xFF adds each byte as 0..255 instead of as a signed value.
                checksum += dataBuff[index] & 0xFF;
            }
            // Two's-complement negation, so the byte sum plus this value wraps to zero; for
            // example, bytes 0x01 and 0xFF sum to 256 and give -256.
            checksum = ~checksum + 1;
            
            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): file length: " + localFileSize 
                    + ", file checksum: " + checksum);
            
            // Seven 32-bit fields: path length in chars at 0, packet size at 4, file size at 8,
            // file checksum at 12, permission mode at 16, reserved value at 20 and header checksum
            // at 24.
            byte[] dataTxBuff = new byte[28];
            BitConverter.setByteValue(dataTxBuff, 0, fileDest.length());
            // Announces the 20000 chunk size that the send loop below uses; changing one without
            // the other leaves the header and the packets out of step.
            BitConverter.setByteValue(dataTxBuff, 4, 20000);
            BitConverter.setByteValue(dataTxBuff, 8, localFileSize);
            BitConverter.setByteValue(dataTxBuff, 12, checksum);
            BitConverter.setByteValue(dataTxBuff, 16, filePermission);
            BitConverter.setByteValue(dataTxBuff, 20, arraySize);

            // Header checksum.
            int headerChecksum = 0;
            // Adds the six words at offsets 0 through 20 as read back by bytes2UInt; negating the
            // sum makes all seven words add to zero modulo 2^32.
            for (int index = 0; index < 24; index = index + 4)
            {
                headerChecksum += BitConverter.bytes2UInt(dataTxBuff, index);
            }
            headerChecksum = ~headerChecksum + 1;
            BitConverter.setByteValue(dataTxBuff, 24, headerChecksum);
            
            // Transmit the headers.
            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): sending transmission header");
            Logger.get().d(LOG_TAG, StringUtils.bytes2HexString(dataTxBuff, " "));
            communicationChannel.sendBytes(dataTxBuff);
            
            // Read the peer's response.
            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 1: waiting for 'READY' message");
            // One 128-byte buffer reused for every 4-byte reply; only its first four bytes are
            // ever examined.
            dataBuff = new byte[128];
            rxByteCount = 4;
            int numBytesRead = communicationChannel.readBytes(dataBuff, rxByteCount);
            
            // A short read, such as a timeout with fewer than four bytes received, is treated as a
            // lost peer.
            if (numBytesRead < rxByteCount)
            {
                // Communication failure
                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 1: ERR=READY not received");
                return false;
            }
            
            // Check the peer's response
            responseMessage = BitConverter.bytes2UInt(dataBuff, 0);
            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 1: received message: " 
                    + replyToString(responseMessage));
            
            // This READY acknowledges the header; the second one below acknowledges the remote
            // path.
            if (responseMessage != RECV_READY)
            {
                // Target is not ready
                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 1: ERR=READY not received");
                return false;
            }

            // Send filename
            byte[] fileNameBuff = BitConverter.getBytes(fileDest).getBytes();
            
            // Transmit file path and filename to receiver
            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): sending remote file path");
            // The path goes out on its own here; the header carried only its length.
            communicationChannel.sendBytes(fileNameBuff);

            // Read response
            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 2: waiting for 'READY' message");
            numBytesRead = communicationChannel.readBytes(dataBuff, rxByteCount);

            if (numBytesRead < rxByteCount)
            {
                // Communication failure
                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 2: ERR=READY not received");
                return false;
            }

            // Check the peer's response
            responseMessage = BitConverter.bytes2UInt(dataBuff, 0);
            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 2: received message: " 
                    + replyToString(responseMessage));
            
            if (responseMessage != RECV_READY)
            {
                // Target is not ready
                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): ERR=failed to transmit file image bytes");
                return false;
            }           

            //******************************************************************************
            //******************************************************************************
            // Now you are ready to send the file.

            success = true;

            // Splits the file into chunks: a 45000-byte file goes out as 20000, 20000 and 5000
            // bytes, with rxBytesTotal stepping 0, 20000, 40000, 60000 before the loop ends. An
            // empty buffer skips the loop and goes straight to the final status read.
            while (success && (rxBytesTotal < txBuff.length))
            {
                rxByteCount = Math.min(20000, txBuff.length - rxBytesTotal);
                byte[] packetBuff = new byte[rxByteCount];

                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): copying image to transmit buffer");
                System.arraycopy(txBuff, rxBytesTotal, packetBuff, 0, rxByteCount);
                
                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): sending packet at index: " 
                            + rxBytesTotal + ", of size " + rxByteCount);

                // A packet that fails to send is skipped
                if (communicationChannel.sendBytes(packetBuff))
                {
                    Logger.get().d(LOG_TAG, "uploadFileWithConnectionReady(): packet sent");

                    // Read response
                    numBytesRead = communicationChannel.readBytes(dataBuff, 4);
                    
                    // Each delivered packet must be answered with 4 bytes; a short read aborts the
                    // whole upload at once.
                    if (numBytesRead < 4)
                    {
                        // Communication failure
                        Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 3: ERR=READY not received");
                        return false;
                    }

                    // Check the peer's response
                    responseMessage = BitConverter.bytes2UInt(dataBuff, 0);
                    Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 3: received message: " 
                            + replyToString(responseMessage));

                    if (responseMessage != RECV_READY)
                    {
                        // Packet upload failure
                        Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): packet upload failure");
                        // A non-READY reply ends the loop but not the method: the final status is
                        // still read and decides the result.
                        success = false;
                    }
                }

                // Advances by the full 20000 even after a shorter last packet; the loop test only
                // needs rxBytesTotal to reach or pass the length.
                rxBytesTotal += 20000;
            }              

            // Read response - Did the file transfer?
            numBytesRead = communicationChannel.readBytes(dataBuff, 4);
            
            if (numBytesRead < 4)
            {
                // Communication failure
                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): ERR=FILE_COMPLETED not received");
                return false;
            }

            int bytesReceive = BitConverter.bytes2UInt(dataBuff, 0);

            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): step 4: received message: " 
                    + replyToString(bytesReceive));
            
            if (bytesReceive == RECV_FILE_COMPLETED)
            {
                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): upload SUCCESS");
                return true;
            }
            else if(bytesReceive == RECV_FILE_ERROR_INVALID_CHECKSUM)
            {
                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): upload file checksum failure");
                return false;
            }
            else
            {
                Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): RES=possible upload failure code " 
                        + replyToString(bytesReceive));
                
                return false;
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "Exception while loading file to relay: " + e.getMessage(), e);
        }
        finally
        {
            Logger.get().i(LOG_TAG, "uploadFileWithConnectionReady(): end");
            
            // Restore orginal timeout
            communicationChannel.setReadTimeout(origReadTimeout);
        }

        return false;
    }

    /**
     * Called with the connection open and the raised read timeout in place; returning false ends
     * the upload before the transmission header is sent.
     */
    protected abstract boolean sendGreeting(int fileType);

    /**
     * Ten bytes: XUPLD at 0-4, the header size 10 as two bytes at 5-6, the low byte of the file
     * type at 7, and a two-byte sum of bytes 0-7 at 8-9.
     */
    byte[] buildUploadCommandHeader(int fileType)
    {        
        byte[] dataTxBuff = new byte[10];
        int    sizeHeader = 10;

        // insert xupld header
        int index = "XUPLD".length();
        // index is 5, so index>i holds for each i from 0 to 4 and all five letters are copied; the
        // zero branch never applies here.
        for(int i = 0; i < sizeHeader - 5; i++)
        {
            dataTxBuff[i] = (byte)(index>i?"XUPLD".charAt(i):0);
        }
        // size of xupld header
        BitConverter.getBytes2(sizeHeader).copyTo(dataTxBuff, 5);
        // type of file to upload
        dataTxBuff[7] = (byte)fileType;

        // make the checksum
        int checksum = 0; 
        // The letters alone add 397 (88+85+80+76+68); the two size bytes and the type byte are
        // added on top, each unsigned because of the 0xFF mask.
        for (int i = 0; i < sizeHeader - 2; i++)
        {
            checksum += dataTxBuff[i] & 0xFF;
        }
        // insert the checksum
        BitConverter.getBytes2(checksum).copyTo(dataTxBuff, sizeHeader - 2);
        
        return dataTxBuff;
    }
    
    
    /**
     * Returns the single reply byte as a signed value, so bytes 0x80 to 0xFF come back negative,
     * and 0xFF cannot be told apart from the -1 returned for no channel or no byte. sendGreeting
     * accepts only 0.
     */
    @Override
    public int readUploadAcknowledgement()
    {
        int p = -1;
        
        IObc obc = mObcManager.get();
        IBluetoothChannel communicationChannel = (obc != null) 
                ? (IBluetoothChannel)obc.getCommunicationChannel() : null;
        if (communicationChannel == null)
        {
            return -1;
        }
        
        Logger.get().d(LOG_TAG, "readUploadAcknowledgement(): reading response");
        
        byte[] resp = new byte[1];
        int j = 1;
        j = communicationChannel.readBytes(resp, resp.length);
        if (j == 1)
        {
            p = resp[0];
            Logger.get().d(LOG_TAG, "readUploadAcknowledgement():  Resp. code: " + p);
            if (p == 0)
            {
                Logger.get().d(LOG_TAG, "readUploadAcknowledgement(): Success");                
            }            
        }
        else
        {
            Logger.get().e(LOG_TAG, "readUploadAcknowledgement(): No response received");
        }

        return p;
    }

    /**
     * Used only for log text: known reply codes become names, and any other value is printed as
     * its decimal number.
     */
    private String replyToString(int responseMessage)
    {
        String replyString;

        switch (responseMessage)
        {
            case RECV_FILE_COMPLETED:                   replyString = "COMPLETED";                 break;
            case RECV_READY:                            replyString = "READY";                     break;
            case RECV_FILE_ERROR_INVALID_HEADER:        replyString = "INVALID_HEADER";            break;
            case RECV_FILE_ERROR_INVALID_PATH_LENGTH:   replyString = "INVALID_PATH_LENGTH";       break;
            case RECV_FILE_ERROR_INVALID_FILENAME:      replyString = "INVALID_FILENAME_OR_PATH";  break;
            case RECV_FILE_ERROR_INADEQUATE_FREE_SPACE: replyString = "INADEQUATE_FREE_SPACE";     break;
            case RECV_FILE_ERROR_INADEQUATE_RAM:        replyString = "INADEQUATE_RAM";            break;
            case RECV_FILE_ERROR_OPENING_DEST_FILE:     replyString = "ERROR_OPENING_DEST_FILE";   break;
            case RECV_FILE_ERROR_READING_FILE_PACKET:   replyString = "ERROR_READING_FILE_PACKET"; break;
            case RECV_FILE_ERROR_INVALID_CHECKSUM:      replyString = "INVALID_CHECKSUM";          break;
            case RECV_FILE_ERROR_CANNOT_CHMOD:          replyString = "CANNOT_CHMOD";              break;
            case RECV_FILE_ERROR_CANNOT_DELETE_FILE:    replyString = "CANNOT_DELETE_FILE";        break;
            case RECV_FILE_ERROR_DEST_FILE_IS_DIR:      replyString = "ERROR_DEST_FILE_IS_DIR";    break;
            case RECV_FILE_ERROR_RENAMING_DEST_FILE:    replyString = "ERROR_RENAMING_DEST_FILE";  break;
            default:             replyString = Integer.toString(responseMessage);
        }

        return replyString;
    }
}
