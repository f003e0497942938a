/*
 * Login or logout event body: a four-byte action field, a login flag byte, a duration short, a
 * co-driver boolean, an odometer float, a platform type byte, OS info and primary driver strings,
 * and a state code int. These are written and read in that order after the HOSEvent header. The
 * action has an explicit initializer of LOGIN, so an event never given an action serializes as a
 * login.
 */
package com.pelrarel.ignition.common.engine.event;

import com.pelrarel.ignition.common.engine.utils.TransactionStream;

public class HOSEvtLogin extends HOSEvent
{
    private LoginAction mAction = LoginAction.LOGIN;
    private byte mLogingFlag;
    private short mDuration;
    private boolean mIsCodriver;


    private float mOdometer;

    private byte mPlatformType;
    private String mOSInfo;
    private String mPrimaryDriver;
    private int mStateCode;

    /**
     * Byte codes that match LoginAction's values: 0 for logout and 1 for login.
     */
    public static final byte DEF_ACTION_LOGOUT = 0;
    public static final byte DEF_ACTION_LOGIN = 1;

    public enum LoginAction
    {
        LOGIN((byte)1),
        LOGOUT((byte)0);

        /**
         * The byte placed in the first of the four action bytes on serialization.
         */
        public byte mValue;

        private LoginAction(byte val)
        {
            mValue = val;
        }
    }

    public byte[] bodyToBytes()
    {
        TransactionStream stream = new TransactionStream();

        // the action occupies four bytes, only the first one carries the value
        byte[] action = new byte[4];
        // mAction must be non-null here, since its value is read directly.
        action[0] = mAction.mValue;
        stream.appendBytes(action);
        stream.appendByte(mLogingFlag);

        stream.appendShort(mDuration);


        // The co-driver flag sits between the duration short and the odometer float, and reads
        // must keep that position.
        stream.appendBoolean(mIsCodriver);

        stream.appendFloat(mOdometer);

        stream.appendByte(mPlatformType);

        stream.appendString(mOSInfo);

        stream.appendString(mPrimaryDriver);

        stream.appendInt(mStateCode);

        return stream.toByteArray();
    }

    public void bodyFromLocalBytes(TransactionStream stream)
    {
        // Consumes exactly four bytes, so the next read starts at the login flag.
        byte[] action = stream.readBytes(4);
        // Only the first action byte is checked: 0 decodes as LOGOUT, and any other value, such as
        // 1 or 5, decodes as LOGIN. The other three bytes are ignored.
        this.mAction = action[0] == LoginAction.LOGOUT.mValue ? LoginAction.LOGOUT : LoginAction.LOGIN;
        this.mLogingFlag = stream.readByte();

        this.mDuration = stream.readShort();

        this.mIsCodriver = stream.readBoolean();

        this.mOdometer = stream.readFloat();

        this.mPlatformType = stream.readByte();

        this.mOSInfo = stream.readString();

        this.mPrimaryDriver = stream.readString();

        this.mStateCode = stream.readInt();
    }

    public LoginAction getAction()
    {
        return mAction;
    }

    public void setAction(LoginAction mAction)
    {
        this.mAction = mAction;
    }

    public byte getLogingFlag()
    {
        return mLogingFlag;
    }

    public void setLogingFlag(byte mLogingFlag)
    {
        this.mLogingFlag = mLogingFlag;
    }

    public short getDuration()
    {
        return mDuration;
    }

    public void setDuration(short mDuration)
    {
        this.mDuration = mDuration;
    }

    public boolean isCodriver()
    {
        return mIsCodriver;
    }

    public void setIsCodriver(boolean mIsCodriver)
    {
        this.mIsCodriver = mIsCodriver;
    }

    public float getOdometer()
    {
        return mOdometer;
    }

    public void setOdometer(float mOdometer)
    {
        this.mOdometer = mOdometer;
    }

    public byte getPlatformType()
    {
        return mPlatformType;
    }

    public void setPlatformType(byte mPlatformType)
    {
        this.mPlatformType = mPlatformType;
    }

    public String getOSInfo()
    {
        return mOSInfo;
    }

    public void setOSInfo(String mOSInfo)
    {
        this.mOSInfo = mOSInfo;
    }

    public String getPrimaryDriver()
    {
        return mPrimaryDriver;
    }

    public void setPrimaryDriver(String mPrimaryDriver)
    {
        this.mPrimaryDriver = mPrimaryDriver;
    }

    public int getStateCode()
    {
        return this.mStateCode;
    }

    public void setStateCode(int mStateCode)
    {
        this.mStateCode = mStateCode;
    }


}
