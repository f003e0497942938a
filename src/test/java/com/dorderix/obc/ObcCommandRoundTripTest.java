package com.dorderix.obc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.obc.contract.entry.EngineStateChangeObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.EventsRetrievalResult;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/**
 * OBC commands encoded by the obc/command classes, sent over BluetoothChannel to the OBC stand-in,
 * and its answers decoded back through the response and entry classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class ObcCommandRoundTripTest
{
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final long SERIAL = 41234;

    private ObcStandIn mDevice;
    private IObc mObc;

    @Before
    public void setUp() throws InterruptedException
    {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        mDevice = new ObcStandIn(SERIAL, "4.60.035.0000", "COMPANY7", "OBC-41234", "hotspot-pass");
        ShadowObcBluetoothDevice.attach(ADDRESS, mDevice);
        mObc = ProgramStart.container().resolve(IObcManager.class).set(IObc.TelematicsDeviceType.XRSRelay, ADDRESS, application);
    }

    @Test
    public void connectAndVersion()
    {
        assertTrue(mObc.connect());

        InfoObcEntry info = mObc.getInfo();

        assertNotNull(info);
        assertEquals("4.60.035.0000", info.getMainProVer());
        assertTrue(info.isEldCapable(2));
        assertTrue(info.isMobileGpsSupported());
    }

    @Test
    public void avlDataDecodesTheVehicleState()
    {
        mDevice.setLocation(45.5f, -73.25f);
        mDevice.setOdometerAndEngineHours(1234.5, 100.25);
        mDevice.setEngineRunning(true);

        AvlData avl = mObc.retrieveCurrentAvl();

        assertNotNull(avl);
        assertEquals(Long.toString(SERIAL), avl.getSerialNo());
        assertEquals(1234.5, avl.getOdometer(), 0.1);
        assertEquals(2, avl.getEngineState());
        assertEquals(45.5, avl.getLatitude(), 0.0001);
        assertEquals(-73.25, avl.getLongitude(), 0.0001);
    }

    @Test
    public void eventsAreReadCheckedAndAcknowledged()
    {
        assertEquals(0, mObc.setDriverAssociation(true));
        mDevice.setEngineRunning(true);

        assertEquals(1, mObc.retrieveCurrentAvl().getPendingEventCount());
        EventsRetrievalResult first = mObc.retrieveAllEventsResult(20480);
        EventsRetrievalResult second = mObc.retrieveAllEventsResult(20480);

        assertEquals(EventsRetrievalResult.Outcome.COMPLETE, first.getOutcome());
        assertEquals(1, first.getEvents().size());
        BaseObcEntry entry = first.getEvents().get(0);
        assertTrue(entry instanceof EngineStateChangeObcEntry);
        assertEquals(2, ((EngineStateChangeObcEntry) entry).getCurrentEngineState());
        assertEquals(SERIAL, entry.getSerialNumber());
        // the acknowledgement sent after the read releases the event on the device
        assertEquals(EventsRetrievalResult.Outcome.COMPLETE, second.getOutcome());
        assertTrue(second.getEvents().isEmpty());
    }

    @Test
    public void unassignedDrivingIsReadAsUvaEvents()
    {
        // driving with no driver associated leaves an unassigned (UVA) motion event on the device
        mDevice.setEngineRunning(true);
        mDevice.setSpeed(55f);

        EventsRetrievalResult uva = mObc.retrieveUvaEventsResult(true, 102400);

        assertEquals(EventsRetrievalResult.Outcome.COMPLETE, uva.getOutcome());
        assertEquals(1, uva.getEvents().size());
        HosEldObcEntry entry = (HosEldObcEntry) uva.getEvents().get(0);
        assertTrue(entry.isUva());
        assertTrue(entry.isUnassignedModeUva());
        assertEquals(1, entry.getCrrHosState());
        assertEquals(55f, entry.getVehicleSpeed(), 0.01);
        // unassigned driving is not among the driver's events
        assertTrue(mObc.retrieveAllEventsResult(20480).getEvents().isEmpty());
    }

    @Test
    public void diagnosticRequestReadsOnlyDiagnosticsAndMalfunctions()
    {
        assertEquals(0, mObc.setDriverAssociation(true));
        mDevice.setEngineRunning(true);
        mDevice.setDiagnosticMalfunction('P', 3, true);

        EventsRetrievalResult diagnostics = mObc.retrieveAllDiagnosticMalfunctionEventsResult(102400);

        assertEquals(EventsRetrievalResult.Outcome.COMPLETE, diagnostics.getOutcome());
        assertEquals(1, diagnostics.getEvents().size());
        DiagnosticMalfunctionObcEntry entry = (DiagnosticMalfunctionObcEntry) diagnostics.getEvents().get(0);
        assertEquals('P', entry.getCode());
        assertEquals(3, entry.getSubCode());
        assertEquals(1, entry.getStatus());
    }
}
