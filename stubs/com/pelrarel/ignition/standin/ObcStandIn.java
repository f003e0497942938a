/*
 * STAND-IN, not part of the product: the on-board computer (OBC) is a device and is not rebuilt.
 * This plain stand-in plays the device end of the Bluetooth serial link that BluetoothChannel opens,
 * so that the OBC classes and ObcCommunicationTask can run on a machine without one.
 *
 * It reads the frames that the obc/command classes write (5-byte type, 2-byte length, payload,
 * 2-byte checksum) and answers each in the form the channel reads back: one result byte for simple
 * commands, a 3-byte header and payload for extended commands, and a header, events and a read
 * acknowledgement for data requests. Answers are built from what it was sent and from a small
 * vehicle state (engine, motion, odometer, engine hours, location, driver association) with the
 * project's own entry classes (AvlsObcEntry, HosEldObcEntry, EngineStateChangeObcEntry,
 * DiagnosticMalfunctionObcEntry, InfoObcEntry layout). It holds no files (file transfer is refused).
 *
 * How it is reached: each Bluetooth socket that the code creates is handed to serve(), with the
 * socket's two streams (under Robolectric, the pipes of the shadowed BluetoothSocket). See the
 * README for how a run or test wires it.
 */
package com.pelrarel.ignition.standin;

import android.util.Base64;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.obc.contract.entry.AvlsObcEntry;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.CommonObcEntry;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.obc.contract.entry.EngineStateChangeObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.datetime.DTDateTime;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObcStandIn
{
    // HOS (motion) states and engine states as the entry classes read them
    private static final byte HOS_DRIVE = 1;
    private static final byte HOS_STOPPED = 2;
    private static final byte ENGINE_OFF = 1;
    private static final byte ENGINE_RUNNING = 2;

    private static final int TRIGGER_STATE_CHANGE = 0x0001;
    private static final int TRIGGER_REQUESTED = 0x0002;

    private static final int PROTOCOL_LEVEL = 5;
    private static final long IDLE_LIMIT_MS = 5 * 60 * 1000L;

    private final long mSerialNumber;
    private final String mCompanyId;
    private final String mHotspotSsid;
    private final String mHotspotPassword;
    private final String mMainVersion;

    private final List<BaseObcEntry> mPending = new ArrayList<>();
    private final List<BaseObcEntry> mUva = new ArrayList<>();
    private final List<BaseObcEntry> mUdp = new ArrayList<>();

    private int mNextEventNumber = 1;
    private boolean mDriverAssociated;
    /** The operational snapshot that closes the trip after a commanded stop, until the app reads it. */
    private BaseObcEntry mStopSnapshot;
    private boolean mEngineRunning;
    private float mSpeedMph;
    private float mLatitude;
    private float mLongitude;
    /** The jurisdiction (state or province code) the device places its location in; 0xFF: none. */
    private int mJurisdiction = 0xFF;
    private double mOdometerMiles;
    private double mEngineHours;
    private long mLastUpdateMs = System.currentTimeMillis();

    /**
     * @param serialNumber    the device serial number reported in every entry
     * @param mainVersion     main processor software version reported by the info command
     * @param companyId       company id the device is configured with (device and driver authentication)
     * @param hotspotSsid     Wi-Fi hotspot name handed out after driver authentication
     * @param hotspotPassword Wi-Fi hotspot password handed out after driver authentication
     */
    public ObcStandIn(long serialNumber, String mainVersion, String companyId, String hotspotSsid, String hotspotPassword)
    {
        mSerialNumber = serialNumber;
        mMainVersion = mainVersion;
        mCompanyId = companyId;
        mHotspotSsid = hotspotSsid;
        mHotspotPassword = hotspotPassword;
    }

    // =============================================================================================
    // The vehicle side: what a run or test changes on the device
    // =============================================================================================

    public synchronized void setLocation(float latitude, float longitude)
    {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public synchronized void setJurisdiction(int jurisdiction)
    {
        mJurisdiction = jurisdiction;
    }

    public synchronized void setOdometerAndEngineHours(double odometerMiles, double engineHours)
    {
        mOdometerMiles = odometerMiles;
        mEngineHours = engineHours;
    }

    /** Starts or stops the engine; the device records an engine state change event. */
    public synchronized void setEngineRunning(boolean running)
    {
        advance();
        if (running == mEngineRunning)
        {
            return;
        }
        mEngineRunning = running;
        if (!running)
        {
            mSpeedMph = 0;
        }
        record(buildEngineStateChange(), false);
    }

    /** Sets the vehicle speed; moving off or stopping records a HOS (motion) event. */
    public synchronized void setSpeed(float speedMph)
    {
        advance();
        boolean wasMoving = mSpeedMph > 0;
        mSpeedMph = mEngineRunning ? speedMph : 0;
        if (wasMoving != (mSpeedMph > 0))
        {
            record(buildHosEld(wasMoving ? HOS_DRIVE : HOS_STOPPED, mSpeedMph > 0 ? HOS_DRIVE : HOS_STOPPED), true);
        }
    }

    /** Raises or clears a diagnostic or malfunction on the device, e.g. code 'P' (power). */
    public synchronized void setDiagnosticMalfunction(int code, int subCode, boolean active)
    {
        advance();
        mPending.add(buildDiagnosticMalfunction(code, subCode, active));
    }

    public synchronized boolean isDriverAssociated()
    {
        return mDriverAssociated;
    }

    // =============================================================================================
    // The link: one thread per opened socket
    // =============================================================================================

    /** Serves one opened connection: reads the app's frames from fromApp and answers on toApp. */
    public void serve(final InputStream fromApp, final OutputStream toApp)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (serveOne(fromApp, toApp))
                    {
                        // next frame
                    }
                }
                catch (IOException e)
                {
                    // the app closed the link
                }
                finally
                {
                    try
                    {
                        toApp.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }, "ObcStandIn-" + mSerialNumber);
        thread.setDaemon(true);
        thread.start();
    }

    private boolean serveOne(InputStream in, OutputStream out) throws IOException
    {
        byte[] head = readFully(in, 7);
        if (head == null)
        {
            return false;
        }
        String type = new String(head, 0, 5, StandardCharsets.US_ASCII);
        int length = BitConverter.toUnsignedInt(head, 5);
        byte[] rest = length >= 9 ? readFully(in, length - 7) : null;
        if (rest == null)
        {
            return false;
        }
        byte[] payload = new byte[rest.length - 2];
        System.arraycopy(rest, 0, payload, 0, payload.length);
        int sum = 0;
        for (byte b : head)
        {
            sum += b & 0xFF;
        }
        for (byte b : payload)
        {
            sum += b & 0xFF;
        }
        boolean checksumOk = (sum & 0xFFFF) == BitConverter.toUnsignedInt(rest, rest.length - 2);

        switch (type)
        {
            case "XSCMD":
                int simpleType = BitConverter.toUnsignedInt(payload, 0);
                out.write(new byte[] { (byte) (checksumOk ? simpleCommand(simpleType, payload) : 2) });
                break;
            case "XDATG":
                out.write(new byte[] { (byte) (isDriverAssociated() ? 1 : 0) });
                break;
            case "XDGPS":
                if (checksumOk)
                {
                    mobileGps(payload);
                }
                break;
            case "XDREQ":
                dataRequest(payload[0] & 0xFF, BitConverter.toLong(payload, 1), in, out);
                break;
            case "XFILE":
            case "XUPLD":
                out.write(new byte[] { 1 }); // no files on this device
                break;
            case "XINFO":
            case "XILOG":
            case "SCNEG":
            case "SCATH":
            case "DRATH":
            case "HEART":
            case "DISCT":
            case "RECON":
                byte[] answer = checksumOk ? extendedCommand(type, payload) : null;
                writeExtended(out, answer == null ? 1 : 0, answer == null ? new byte[0] : answer);
                break;
            default:
                out.write(new byte[] { 1 });
                break;
        }
        out.flush();
        return true;
    }

    private synchronized int simpleCommand(int simpleType, byte[] payload)
    {
        int value1 = BitConverter.toUnsignedInt(payload, 2);
        int value2 = BitConverter.toUnsignedInt(payload, 4);
        switch (simpleType)
        {
            case 4: // clear
                mPending.clear();
                return 0;
            case 8: // driver association; the answer flags unassigned events still held
                mDriverAssociated = value1 == 1;
                return (mUva.isEmpty() ? 0 : 0x80) | (mUdp.isEmpty() ? 0 : 0x40);
            case 10: // acknowledgement of unassigned events
                if (value2 == 2 || payload.length > 6)
                {
                    List<Long> numbers = new ArrayList<>();
                    for (int i = 6; i + 5 <= payload.length; i += 5)
                    {
                        numbers.add(BitConverter.toLong(payload, i + 1));
                    }
                    removeByEventNumber(value2 == 2 ? mUdp : mUva, numbers);
                }
                else
                {
                    for (int i = 0; i < value1 && !mUva.isEmpty(); i++)
                    {
                        mUva.remove(0);
                    }
                }
                return 0;
            case 7: // commanded stop: the device closes the trip with an operational snapshot
                if (mStopSnapshot == null)
                {
                    mStopSnapshot = buildSnapshot();
                    record(mStopSnapshot, false);
                }
                return 0;
            default: // connect, disconnect, create event, swap, self tests
                return 0;
        }
    }

    private synchronized void mobileGps(byte[] payload)
    {
        // version(1), date and time(6), latitude(4), longitude(4), heading(2), speed(2), accuracy(2)
        mLatitude = BitConverter.toSignedInt(payload, 7) / 1000000f;
        mLongitude = BitConverter.toSignedInt(payload, 11) / 1000000f;
    }

    private byte[] extendedCommand(String type, byte[] payload)
    {
        switch (type)
        {
            case "XINFO":
                return buildInfo();
            case "XILOG":
                return buildIntermediateLog();
            case "SCNEG":
                return BitConverter.getBytes2(Math.min(PROTOCOL_LEVEL, BitConverter.toUnsignedInt(payload, 0))).getBytes();
            case "SCATH":
                return deviceAuthentication(payload);
            case "DRATH":
                return driverAuthentication(payload);
            default: // heartbeat, discontinue communications, reconnect
                return new byte[0];
        }
    }

    private void dataRequest(int requestType, long maxBytes, InputStream in, OutputStream out) throws IOException
    {
        List<BaseObcEntry> source;
        List<BaseObcEntry> batch = new ArrayList<>();
        synchronized (this)
        {
            advance();
            switch (requestType)
            {
                case 18: // AVLS: the current record, which tells how many events wait
                    source = null;
                    batch.add(buildAvl());
                    if (mStopSnapshot != null)
                    {
                        // dated with the record that reports it
                        mStopSnapshot.setDateTime(DTDateTime.now());
                        finish(mStopSnapshot);
                    }
                    break;
                case 0: // ANY
                case 24: // diagnostics and malfunctions only
                    source = mPending;
                    break;
                case 25: // unhandled UVA
                case 128: // historic UVA
                    source = mUva;
                    break;
                case 129: // all UDP
                case 130: // unhandled UDP
                    source = mUdp;
                    break;
                default:
                    writeExtended(out, 1, new byte[0]);
                    return;
            }
            if (source != null)
            {
                long size = 0;
                for (BaseObcEntry entry : source)
                {
                    if (requestType == 24 && !(entry instanceof DiagnosticMalfunctionObcEntry))
                    {
                        continue;
                    }
                    size += entry.getBytes().length;
                    if (size > maxBytes && !batch.isEmpty())
                    {
                        break;
                    }
                    batch.add(entry);
                }
            }
        }

        synchronized (this)
        {
            if (batch.contains(mStopSnapshot))
            {
                mStopSnapshot = null;
            }
        }
        byte[] header = new byte[3];
        BitConverter.getBytes2(batch.size()).copyTo(header, 1);
        out.write(header);
        for (BaseObcEntry entry : batch)
        {
            out.write(entry.getBytes());
        }
        out.flush();

        // the app acknowledges what it read: error code and record count
        byte[] ack = readFully(in, 3);
        if (ack != null && ack[0] == 0 && (source == mPending))
        {
            int count = BitConverter.toUnsignedInt(ack, 1);
            synchronized (this)
            {
                for (int i = 0; i < count && i < batch.size(); i++)
                {
                    mPending.remove(batch.get(i));
                }
            }
        }
    }

    private static void writeExtended(OutputStream out, int code, byte[] payload) throws IOException
    {
        byte[] answer = new byte[3 + payload.length];
        answer[0] = (byte) code;
        BitConverter.getBytes2(answer.length).copyTo(answer, 1);
        System.arraycopy(payload, 0, answer, 3, payload.length);
        out.write(answer);
    }

    /** Reads exactly count bytes; null when the app has closed its end. */
    private static byte[] readFully(InputStream in, int count) throws IOException
    {
        byte[] buffer = new byte[count];
        int read = 0;
        long lastDataMs = System.currentTimeMillis();
        while (read < count)
        {
            int n;
            try
            {
                n = in.read(buffer, read, count - read);
            }
            catch (IOException e)
            {
                // a pipe reports a finished writer thread; the app writes again from another one
                if ((System.currentTimeMillis() - lastDataMs) > IDLE_LIMIT_MS || "Pipe closed".equals(e.getMessage()))
                {
                    throw e;
                }
                pause();
                continue;
            }
            if (n < 0)
            {
                return null;
            }
            read += n;
            lastDataMs = System.currentTimeMillis();
        }
        return buffer;
    }

    private static void pause()
    {
        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    // =============================================================================================
    // Authentication
    // =============================================================================================

    private byte[] deviceAuthentication(byte[] payload)
    {
        // the app sends {seed, hash(companyId + seed)}; the device answers with a fresh seed hashed
        // the same way with the company id it is configured with
        JsonObject request = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        int seed = request.get("seed").getAsInt() + 1;
        JsonObject answer = new JsonObject();
        answer.addProperty("seed", seed);
        answer.addProperty("hash", Base64.encodeToString(sha256(mCompanyId + seed), Base64.NO_WRAP));
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] driverAuthentication(byte[] payload)
    {
        JsonObject answer = new JsonObject();
        int result;
        if (payload.length == 0)
        {
            result = 1;
        }
        else
        {
            JsonObject request = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
            if (request.get("uid").getAsString().isEmpty())
            {
                result = 1;
            }
            else if (!request.get("coid").getAsString().equals(mCompanyId))
            {
                result = 2;
            }
            else
            {
                result = request.get("pwd").getAsString().isEmpty() ? 3 : 0;
            }
        }
        answer.addProperty("result", result);
        if (result == 0)
        {
            answer.addProperty("ssid", mHotspotSsid);
            answer.addProperty("pwd", mHotspotPassword);
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sha256(String data)
    {
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(data.getBytes());
        }
        catch (Exception e)
        {
            return new byte[0];
        }
    }

    // =============================================================================================
    // Entries, in the layouts the entry classes read
    // =============================================================================================

    /** Moves odometer and engine hours on by the time passed at the current speed. */
    private void advance()
    {
        long now = System.currentTimeMillis();
        double hours = (now - mLastUpdateMs) / 3600000.0;
        mLastUpdateMs = now;
        if (mEngineRunning)
        {
            mEngineHours += hours;
            mOdometerMiles += hours * mSpeedMph;
        }
    }

    /** Events made while no driver is associated are unassigned (UVA for motion, UDP for the rest). */
    private void record(BaseObcEntry entry, boolean motion)
    {
        if (mDriverAssociated)
        {
            mPending.add(entry);
        }
        else if (motion)
        {
            entry.getBytes()[HosEldObcEntry.OfsUvaGenerated] = (byte) ((1 << HosEldObcEntry.UVA_GENERATED_BIT) | (1 << HosEldObcEntry.UVA_UNASSIGNED_MODE_BIT));
            finish(entry);
            mUva.add(entry);
        }
        else
        {
            mUdp.add(entry);
        }
    }

    private void header(BaseObcEntry entry)
    {
        entry.setSerialNumber((int) mSerialNumber);
        entry.setEventNumber(mNextEventNumber++);
        entry.setDateTime(DTDateTime.now());
        putShort(entry.getBytes(), 0x2A, Math.round(mSpeedMph * 10));
        finish(entry);
    }

    /** Writes the location last: it also refreshes the checksum over everything written before. */
    private void finish(BaseObcEntry entry)
    {
        entry.setGpsLocation(mLatitude, mLongitude);
    }

    private static byte[] newBuffer(int eventType, int trigger, int version, int length)
    {
        byte[] bytes = new byte[length];
        putShort(bytes, 0, eventType);
        putShort(bytes, 2, trigger);
        putShort(bytes, 4, version);
        putShort(bytes, 6, length);
        return bytes;
    }

    private static void putShort(byte[] bytes, int offset, int value)
    {
        BitConverter.getBytes2(value).copyTo(bytes, offset);
    }

    private static void putInt(byte[] bytes, int offset, int value)
    {
        BitConverter.getBytes4(value).copyTo(bytes, offset);
    }

    private int odometerTenths()
    {
        return (int) (mOdometerMiles * 10);
    }

    private int engineHoursTwentieths()
    {
        return (int) (mEngineHours * 20);
    }

    private AvlsObcEntry buildAvl()
    {
        AvlsObcEntry avl = new AvlsObcEntry(TRIGGER_REQUESTED);
        byte[] b = avl.getBytes();
        byte motion = mSpeedMph > 0 ? HOS_DRIVE : HOS_STOPPED;
        b[44] = motion;
        b[45] = motion;
        b[46] = motion;
        b[47] = motion;
        b[48] = mEngineRunning ? ENGINE_RUNNING : ENGINE_OFF;
        b[49] = (byte) (mEngineRunning ? 1 : 0);
        b[50] = (byte) mJurisdiction;
        putShort(b, 52, mPending.size());
        putShort(b, 54, Math.round(mSpeedMph * 10));
        putInt(b, 56, odometerTenths());
        putInt(b, 0x3c, -1);
        putInt(b, 0x40, -1);
        putInt(b, 0x44, engineHoursTwentieths());
        putInt(b, 0x4c, odometerTenths());
        putInt(b, 0x50, engineHoursTwentieths());
        header(avl);
        return avl;
    }

    private HosEldObcEntry buildHosEld(byte previousState, byte currentState)
    {
        HosEldObcEntry entry = new HosEldObcEntry(TRIGGER_STATE_CHANGE);
        byte[] b = entry.getBytes();
        b[HosEldObcEntry.OfsCrrHosState] = currentState;
        b[HosEldObcEntry.OfsPrevHosState] = previousState;
        putShort(b, 0x2E, 50);
        putShort(b, 0x30, Math.round(mSpeedMph * 10));
        putInt(b, 0x40, odometerTenths());
        putInt(b, 0x44, engineHoursTwentieths());
        header(entry);
        entry.setVehicleData(mLatitude, mLongitude, (float) mOdometerMiles, (float) mEngineHours, 0xFF);
        return entry;
    }

    private BaseObcEntry buildEngineStateChange()
    {
        byte[] b = newBuffer(0x17, TRIGGER_STATE_CHANGE, 1, 72);
        b[44] = 0;
        b[45] = mEngineRunning ? ENGINE_RUNNING : ENGINE_OFF;
        putInt(b, 52, odometerTenths());
        putInt(b, 56, engineHoursTwentieths());
        b[66] = (byte) 0xFF;
        return entry(b, true);
    }

    private BaseObcEntry buildSnapshot()
    {
        try
        {
            BaseObcEntry entry = new CommonObcEntry(newBuffer(0x0C, TRIGGER_REQUESTED, 1, 72));
            header(entry);
            return entry;
        }
        catch (ObcEntryLengthException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private DiagnosticMalfunctionObcEntry buildDiagnosticMalfunction(int code, int subCode, boolean active)
    {
        byte[] b = newBuffer(0x18, TRIGGER_STATE_CHANGE, 1, 0x45);
        b[0x2D] = (byte) code;
        b[0x2E] = (byte) (active ? 1 : 0);
        b[0x2F] = (byte) 0xFF;
        putInt(b, 0x30, subCode);
        putInt(b, 0x34, odometerTenths());
        putInt(b, 0x38, engineHoursTwentieths());
        b[0x2C] = (byte) 0x80; // received in real time
        return (DiagnosticMalfunctionObcEntry) entry(b, false);
    }

    private BaseObcEntry entry(byte[] bytes, boolean engine)
    {
        try
        {
            BaseObcEntry entry = engine ? new EngineStateChangeObcEntry(bytes) : new DiagnosticMalfunctionObcEntry(bytes);
            header(entry);
            return entry;
        }
        catch (ObcEntryLengthException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private byte[] buildInfo()
    {
        StringBuilder info = new StringBuilder("{");
        info.append("mainsw=").append(mMainVersion).append(";coprocsw=").append(mMainVersion).append('}');
        info.append("{eld=1;eldhosen=1;mgps=1;enhanceduva=1;platform=xrsrt}");
        byte[] text = info.toString().getBytes(StandardCharsets.UTF_8);
        byte[] b = newBuffer(0x14, TRIGGER_REQUESTED, 1, 46 + text.length);
        putInt(b, 8, (int) mSerialNumber);
        putShort(b, 44, text.length);
        System.arraycopy(text, 0, b, 46, text.length);
        return b;
    }

    private synchronized byte[] buildIntermediateLog()
    {
        advance();
        byte[] b = new byte[23];
        System.arraycopy(BitConverter.getBytes(DTDateTime.now()).getBytes(), 0, b, 0, 6);
        putInt(b, 7, (int) (mLatitude * 1000000));
        putInt(b, 11, (int) (mLongitude * 1000000));
        putInt(b, 15, odometerTenths());
        putInt(b, 19, engineHoursTwentieths());
        return b;
    }

    private static void removeByEventNumber(List<BaseObcEntry> list, List<Long> eventNumbers)
    {
        for (Iterator<BaseObcEntry> it = list.iterator(); it.hasNext(); )
        {
            if (eventNumbers.contains(it.next().getEventNumber()))
            {
                it.remove();
            }
        }
    }
}
