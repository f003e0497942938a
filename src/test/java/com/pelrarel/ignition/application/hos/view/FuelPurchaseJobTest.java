package com.pelrarel.ignition.application.hos.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import com.dorderix.driverlog.FuelPurchaseDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.obc.contract.type.IObc;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 16: with the vehicle associated, the driver picks Fuel Purchase on the HOS menu, enters the
 * volume, vendor and state and confirms; the purchase is in the driver log and the screen closes
 * once the driver acknowledges it.
 */
@RunWith(RobolectricTestRunner.class)
public class FuelPurchaseJobTest
{
    @After
    public void tearDown()
    {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        linkedObc.setAssociatedToDriver(false);
        linkedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.Unknown);
        linkedObc.registerObc("");
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void theDriverEntersAFuelPurchase() throws Exception
    {
        HosTestSupport.startWithDriver("hos16", "");
        HosTestSupport.awaitHosResults();
        // the vehicle scan links the vehicle and the driver is associated with it
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        linkedObc.registerObc("00:11:22:33:44:01", "TRUCK01");
        linkedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.XRSRelay);
        linkedObc.setAssociatedToDriver(true);
        HosTestSupport.openHosMenu();
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof FuelPurchaseActivity, screen -> {
            if (screen instanceof HOSOptionsActivity)
            {
                HosTestSupport.pick(screen, 12);
            }
        }, 10000L));
        Activity fuel = ProgramStart.topScreen();
        ((ClearTextInputView) fuel.findViewById(R.id.hos_fuel_purchase_volume)).setText("52.5");
        ((ClearTextInputView) fuel.findViewById(R.id.hos_fuel_vendor)).setText("Depot Fuel");
        // the states of the rule's country, after the prompt
        Spinner states = fuel.findViewById(R.id.hos_fuel_location_spinner);
        for (int i = 0; i < states.getCount(); i++)
        {
            if ("Illinois".equals(states.getItemAtPosition(i).toString()))
            {
                states.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        fuel.findViewById(R.id.hos_fuel_purchase_confirm_yes).performClick();

        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        FuelPurchaseDriverLogEntry entry = (FuelPurchaseDriverLogEntry) log.getLastDriverLogEntry(63);
        assertTrue(entry.toString(), entry.toString().contains("VOL=52.5;VU=0;TP=0.0;Ven=Depot Fuel;State=Illinois"));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_alert_btn_ok).performClick();
        assertTrue(fuel.isFinishing());
    }
}
