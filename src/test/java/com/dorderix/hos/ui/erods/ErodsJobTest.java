package com.dorderix.hos.ui.erods;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.hos.view.HOSOptionsActivity;
import com.pelrarel.ignition.application.login.sync.SynchronizeFleet;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.ShadowJobWorkRunner;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import hoststandin.HostStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 17: at the roadside the driver, on duty in the connected (ELD) truck, picks the eRODS file
 * transfer on the HOS menu (the dashboard's long-press menu) and sends the ELD data file by web services; the program posts the
 * file to the host's ETS file service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowObcBluetoothDevice.class, ShadowJobWorkRunner.class})
public class ErodsJobTest
{
    private static final String TRUCK = "00:11:22:33:44:01";

    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void theDriverSendsTheEldDataFileToTheHost() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        // the host's HOS settings point the ETS file service at the host
        HosTestSupport.startWithDriver("erods17", "etsposturl=https://localhost:" + host.getPort() + "/eds/files");
        new SynchronizeFleet("erods17", null).performOperation();
        // a device, not an emulator (Robolectric has no android id, which the app takes for one)
        GenUtils.setIsEmulator(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:17:17");
        ObcStandIn truck = new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
        truck.setLocation(39.7817f, -89.6501f);
        ShadowObcBluetoothDevice.attach(TRUCK, truck);
        HosTestSupport.awaitHosResults();
        // the driver connects the truck, which stands still (ELD, stopped), and goes on duty
        assertTrue(HosTestSupport.connectTruck(TRUCK, "1001", "TRUCK01", () -> VehicleApplication.getInstance().getState() == 8466));
        HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEvent(
                ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog(), 3, DTDateTime.now(), "", -1, true);

        // the HOS menu, as a long press on the dashboard's HOS item opens it
        Robolectric.buildActivity(Activity.class).setup().get().startActivity(
                new Intent(RuntimeEnvironment.getApplication(), HOSOptionsActivity.class).putExtra(HOSOptionsActivity.INTENT_LONG_CLICK, true));
        List<String> seen = new ArrayList<>();
        boolean sent = ProgramStart.followScreens(HosTestSupport.asTimePasses(() -> {
            Activity top = ProgramStart.topScreen();
            Dialog message = ShadowDialog.getLatestDialog();
            // the transfer message tells the driver the file goes out; the driver acknowledges it
            if (top instanceof ErodsFileTransferActivity && message instanceof AlertDialog && message.isShowing())
            {
                ((AlertDialog) message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return host.getRequestLog().stream().anyMatch(request -> request.startsWith("/eds/files POST"));
        }), screen -> {
            seen.add(screen.getClass().getSimpleName());
            if (screen instanceof HOSOptionsActivity)
            {
                HosTestSupport.pick(screen, 10);
            }
            else if (screen instanceof ErodsFileTransferActivity)
            {
                // web services is the method chosen at first
                screen.findViewById(R.id.erods_send_button).performClick();
            }
            else if (screen instanceof ConfirmActivity)
            {
                seen.add(((TextView) screen.findViewById(R.id.confirm_message)).getText().toString());
                screen.findViewById(R.id.btn_ok).performClick();
            }
        }, 60000L);
        assertTrue(seen + " " + host.getRequestLog(), sent);
    }
}
