/*
 * Parses a driver log download reply whose body is a JSON string. fromBytes takes over the body
 * parsing: it skips a leading short, reads the JSON string and turns it into DriverLogResponseData
 * through deserializeData. The response status is then taken from that data.
 * processDriverLogResponseToDriverLogEntries stores the co-drivers and certify-previous-days of a
 * parsed reply for a user and hands back its log entries.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.gson.IDriverLogReaderV2;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.application.login.model.CertificationDayRangeModel;
import com.pelrarel.ignition.application.login.model.CoDriverModel;
import com.pelrarel.ignition.application.login.model.gson.CertificationDayRangeModelJsonAdapter;
import com.pelrarel.ignition.application.login.model.gson.CoDriverModelJsonAdapter;
import com.pelrarel.ignition.session.CertifyPreviousDays;
import com.pelrarel.ignition.session.DriverCoDrivers;

import java.util.List;

public class DriverLogResponseV2 extends HttpResponse
{
    private static final String LOG_TAG = DriverLogResponseV2.class.getSimpleName();

    private DriverLogResponseData mDriverLogResponseData;
    /**
     * Handed to the driver log reader when its entry adapters are registered in deserializeData.
     */
    private final String mDriverId;

    public DriverLogResponseV2(String driverId)
    {
        mDriverId = driverId;
    }

    // ---------------------------------------------------------------------------------------------
    // Handle raw Json String

    @Override
    protected byte[] bodyToBytes()
    {
        // These binary body hooks stay empty; fromBytes below parses the body itself and does not
        // call readBodyContent.
        return null;
    }

    @Override
    protected String bodyToString()
    {
        return null;
    }

    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
    }

    @Override
    public void fromBytes(byte[] bytes)
    {
        try
        {
            // The bytes are copied into a fresh stream so they can be read back from the start.
            final ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
            stream.appendBytes(bytes);
            // skip the leading status; the status is taken from the json body
            stream.readShort();
            String msg = stream.readString();
            Logger.get().z(LOG_TAG, msg);
            mDriverLogResponseData = deserializeData(msg);
            // A parse failure leaves the data null and sets status 13; otherwise the status is the
            // rsp field, which itself defaults to 13 when the key is absent.
            if (mDriverLogResponseData == null)
                setResponseStatus((short) 13);
            else
                setResponseStatus(mDriverLogResponseData.getStatus());
        }
        catch (OutOfMemoryError e)
        {
            // a very large json string may exhaust memory; log it instead of crashing
            Logger.get().e(LOG_TAG, "fromBytes(): OutOfMemoryError: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a new Gson on each call and registers the entry adapters for mDriverId plus the
     * co-driver and certification range adapters before parsing. Syntax and IO errors are logged
     * and become null, which fromBytes maps to status 13; other exceptions propagate.
     */
    DriverLogResponseData deserializeData(String jsonString)
    {
        try
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Register driver log entry reader adapters.
            IDriverLogReaderV2 logReader = Container.getInstance().resolve(IDriverLogReaderV2.class);
            logReader.addDriverLogEntryReaderAdapters(gsonBuilder, mDriverId);

            gsonBuilder.registerTypeAdapter(CoDriverModel.class, new CoDriverModelJsonAdapter());
            gsonBuilder.registerTypeAdapter(CertificationDayRangeModel.class, new CertificationDayRangeModelJsonAdapter());

            Gson gson = gsonBuilder.create();
            return gson.fromJson(jsonString, DriverLogResponseData.class);
        }
        catch (JsonSyntaxException e)
        {
            Logger.get().e(LOG_TAG, "Json syntax error.", e);
            return null;
        }
        catch (JsonIOException e)
        {
            Logger.get().e(LOG_TAG, "Json read failed.", e);
            return null;
        }
    }

    public DriverLogResponseData getDriverLogResponseData()
    {
        return mDriverLogResponseData;
    }

    /**
     * Dereferences driverLogResponseData at once, so a null argument throws NullPointerException;
     * both saves, keyed by uID, run before the entries are returned.
     */
    public List<IDriverLogEntry> processDriverLogResponseToDriverLogEntries(String uID, DriverLogResponseData driverLogResponseData)
    {

        // Save the co-drivers received from the server.
        List<CoDriverModel> codrivers = driverLogResponseData.getCoDriverModels();
        new DriverCoDrivers(uID, codrivers).save();

        // Save the certify-previous-days received from the server.
        List<CertificationDayRangeModel> cpds = driverLogResponseData.getCertificationDayRangeModel();
        new CertifyPreviousDays(uID, cpds).save();

        return driverLogResponseData.getDriverLogEntries();
    }
}
