package com.dorderix.driverlog.expand;

import com.dorderix.driverlog.RemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.expand.IStartOfDayDevRemarkDriverLogEntry;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.Params;

/**
 * Development remark (remark type 99) that marks the start of the company day. Its text holds the
 * development remark type, the odometer and the engine hours as comma separated name=value pairs,
 * for example "devType=1,odometer=1234.5,engineHours=321.0".
 */
public class StartOfDayDevRemarkDriverLogEntry extends RemarkDriverLogEntry implements IStartOfDayDevRemarkDriverLogEntry
{
    private static final String KEY_DEV_REMARK_TYPE = "devType";
    private static final String KEY_ODOMETER = "odometer";
    private static final String KEY_ENGINE_HOURS = "engineHours";

    // No initializers: the super constructor calls initializeDevValues before these would run.
    private int mDevRemarkType;
    private float mOdometer;
    private float mEngineHours;

    public StartOfDayDevRemarkDriverLogEntry(DTDateTime eventTime, String driverId, int remarkType, String text)
    {
        super(eventTime, driverId, remarkType, text);
    }

    /**
     * Reads the start of day values out of a stored development remark.
     */
    public StartOfDayDevRemarkDriverLogEntry(IRemarkDriverLogEntry remark)
    {
        super((RemarkDriverLogEntry) remark);

        initializeDevValues();
    }

    /**
     * An empty text is a new start of day remark; otherwise the values are parsed from the text.
     */
    @Override
    public void initializeDevValues()
    {
        String text = super.getText();
        Params params = new Params(',', "=", text);

        mDevRemarkType = StringUtils.hasContent(text) ? params.getValue(KEY_DEV_REMARK_TYPE, 0) : DEV_REMARK_TYPE_START_OF_DAY;
        mOdometer = params.getValue(KEY_ODOMETER, 0f);
        mEngineHours = params.getValue(KEY_ENGINE_HOURS, 0f);
    }

    @Override
    public String getText()
    {
        Params params = new Params(',', "=");
        params.add(KEY_DEV_REMARK_TYPE, mDevRemarkType);
        params.add(KEY_ODOMETER, mOdometer);
        params.add(KEY_ENGINE_HOURS, mEngineHours);

        return params.toString();
    }

    @Override
    public int getDevRemarkType()
    {
        return mDevRemarkType;
    }

    @Override
    public boolean isStartOfCompanyDayRemark()
    {
        return mDevRemarkType == DEV_REMARK_TYPE_START_OF_DAY;
    }

    @Override
    public float getOdometer()
    {
        return mOdometer;
    }

    public void setOdometer(float odometer)
    {
        mOdometer = odometer;
    }

    @Override
    public float getEngineHours()
    {
        return mEngineHours;
    }

    public void setEngineHours(float engineHours)
    {
        mEngineHours = engineHours;
    }
}
