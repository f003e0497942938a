/*
 * Builds record type 129, which asks the middleware to install or uninstall a vehicle. The int
 * option becomes a byte in the constructor and is serialized along with five string fields through
 * annotated indexes 1 to 6. bodyToBytes and readBodyContent both work on the whole object through
 * appendClass and readClass, so they share one field layout.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

/**
 * Notifies middleware about vehicle install and uninstall.
 */
public class UpdateVehicleRequest extends HttpRequest {

    public static final int    RECORD_TYPE = 129;
    public static final int    API_VERSION = 1;
    // Option for vehicle install.
    public static final int    OPTION_INSTALL = 0;
    // Option for vehicle uninstall.
    public static final int    OPTION_UNINSTALL = 1;

    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mVehicleId;
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
    private String mOrgIdentity;
    /**
     * The option goes on the wire as a single byte, between the organisation identity and the PIN.
     */
    @IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Byte, actualType = Byte.class)
    private byte   mOption;
    @IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.String, actualType = String.class)
    private String mPIN;
    @IgnitionSerializeIndexAnnotation(index = 5, type = IgnitionSerializeType.String, actualType = String.class)
    private String mOBCType;
    @IgnitionSerializeIndexAnnotation(index = 6, type = IgnitionSerializeType.String, actualType = String.class)
    private String mTGT;

    /**
     * Create a update vehicle request object.
     */
    public UpdateVehicleRequest(String vehicleId, String orgIdentity, int option,
        String pin, String type, String targetSerialNumber, String address,
        String authenticationKey, String authenticationData, String tokenKey, long timeout) {
        super(address, authenticationKey, authenticationData, tokenKey,
            timeout, RECORD_TYPE, API_VERSION);
        mVehicleId = vehicleId;
        mOrgIdentity = orgIdentity;
        // Narrowing keeps only the low eight bits. The two option constants pass through
        // unchanged, but 200 would be stored as -56 and 256 as 0.
        mOption = (byte) option;
        mPIN = pin;
        mOBCType = type;
        mTGT = targetSerialNumber;
    }

     @Override
     public byte[] bodyToBytes() {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        // Serializes all six annotated fields in index order with one call.
        stream.appendClass(this);
        return stream.toByteArray();
     }

     @Override
     public String bodyToString() {
      return "mVehicleId=" + mVehicleId + "|mOrgIdentity=" + mOrgIdentity + "|mOption=" + mOption + "|mPIN=" +
             mPIN + "|mOBCType=" + mOBCType + "|mTGT=" + mTGT;
     }

    /**
     * Widens the stored byte back to int, so a value that wrapped when stored comes back negative,
     * for example 200 returns as -56.
     */
    public int getOption() {
        return mOption;
    }

    public String getVehicleId() {
        return mVehicleId;
    }

    public void setVehicleId(String mVehicleId) {
        this.mVehicleId = mVehicleId;
    }

    @Override
    public void readBodyContent(ITransactionStream stream) {
        // Refills all six fields from the stream in the layout that bodyToBytes writes.
        stream.readClass(this);
    }
}
