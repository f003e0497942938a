package com.dorderix.hos.ui.erods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.ui.emaillogrequest.EmailLogRequestActivity;
import com.dorderix.hos.ui.logview.LogViewActivity;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.hos.view.HOSOptionsActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.ShadowJobWorkRunner;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import hoststandin.HostStandIn;

/**
 * At the roadside, the driver on duty in the connected (ELD) truck that stands still: in
 * the US the driver sends the ELD data file by eRODS web services, which the host's ETS file
 * service receives, and the transfer history lists it; in Canada the driver has the log emailed
 * to the officer through the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowObcBluetoothDevice.class, ShadowJobWorkRunner.class })
public class ErodsJobTest
{
    private static final String DRIVER = "erods17";
    private static final String TRUCK = "00:11:22:33:44:01";
    private static final String EMAILER = "email17";
    private static final String OFFICER = "officer@example.org";
    private static final String COMMENT = "Roadside check 17";

    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
        // the next program starts with no vehicle linked
        VehicleApplication.clearLinkedObc();
    }

    private static ObcStandIn truck()
    {
        return new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
    }

    /** The HOS menu (its long-press list), as a long press on the HOS item of the dashboard's drawer opens it. */
    private static void openHosMenu() throws InterruptedException
    {
        ListView drawer = HosTestSupport.toDashboard().findViewById(R.id.dashboard_activity_left_drawer);
        int row = ProgramStart.drawerRow(drawer, ApplicationID.APP_ID_HOS);
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getAdapter().getView(row, null, drawer), row, ApplicationID.APP_ID_HOS);
    }

    /** Follows the screens, the driver picking the eRODS transfer on the HOS menu and acknowledging alerts. */
    private static boolean follow(BooleanSupplier done, List<String> seen) throws InterruptedException
    {
        return ProgramStart.followScreens(HosTestSupport.asTimePasses(done), screen -> {
            seen.add(screen.getClass().getSimpleName());
            if (screen instanceof HOSOptionsActivity)
            {
                HosTestSupport.pick(screen, 10);
            }
            HosTestSupport.ACKNOWLEDGE_ALERTS.use(screen);
        }, 60000L);
    }

    /**
     * The program started with the host stand-in and the driver logged in, the host's HOS
     * settings given; the driver connects the truck, which stands still (ELD, stopped), and goes
     * on duty.
     */
    private static HostStandIn onDutyInTheTruck(String driverId, String hosSettings, ObcStandIn truck) throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        // a device, not an emulator (Robolectric has no android id, which the app takes for one),
        // its Bluetooth on
        GenUtils.setIsEmulator(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:17:17");
        ShadowObcBluetoothDevice.attach(TRUCK, truck);
        // the driver logs in; the login's synchronization brings the company's fleet
        HosTestSupport.startWithDriver(driverId, hosSettings.replace("{host}", "localhost:" + host.getPort()));
        HosTestSupport.awaitHosResults();
        assertTrue(HosTestSupport.connectTruck(TRUCK, "1001", "TRUCK01", () -> VehicleApplication.getInstance().getState() == 8466));
        assertTrue(HosTestSupport.goOnDuty("Springfield, IL"));
        return host;
    }

    @Test
    public void theDriverSendsTheEldDataFileToTheHostAndSeesItInTheHistory() throws Exception
    {
        // the host's HOS settings point the ETS file service at the host, queried at once
        HostStandIn host = onDutyInTheTruck(DRIVER, "etsposturl=https://{host}/eds/files;etsstatusurl=https://{host}/eds/status;"
                + "etshealthurl=https://{host}/eds/health;etsqdel=0;etsqint=1;etsqtmo=30", truck());

        // the eRODS transfer: a comment, sent by web services (the screen's choice), and the
        // transfer message acknowledged
        openHosMenu();
        List<String> seen = new ArrayList<>();
        assertTrue(seen.toString(), follow(() -> {
            Activity top = ProgramStart.topScreen();
            if (top instanceof ErodsFileTransferActivity && !top.isFinishing())
            {
                EditText comment = top.findViewById(R.id.file_comment_edit_text);
                if (comment.getText().length() == 0)
                {
                    comment.setText(COMMENT);
                    top.findViewById(R.id.erods_send_button).performClick();
                }
                DialogFragment message = (DialogFragment) ((FragmentActivity) top).getSupportFragmentManager().findFragmentByTag("TRANSFER_MESSAGE_TAG");
                if (message != null && message.getDialog() != null && message.getDialog().isShowing())
                {
                    ((AlertDialog) message.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            return seen.contains("ErodsFileTransferActivity") && !(top instanceof ErodsFileTransferActivity) && !host.getEtsFiles(DRIVER).isEmpty();
        }, seen));

        // the host received one file: the driver's ELD data (the driver, the truck), its header
        // carrying the comment
        Map<String, String> files = host.getEtsFiles(DRIVER);
        assertEquals(files.keySet().toString(), 1, files.size());
        List<String> lines = Arrays.asList(files.values().iterator().next().split("\r"));
        assertEquals("ELD File Header Segment:", lines.get(0));
        assertEquals("End of File:", lines.get(lines.size() - 2));
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.contains("," + DRIVER + ",")));
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith("1,TRUCK01,")));
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.contains(COMMENT)));

        // the history lists the transfer, sent by web services and done (once the program has
        // written it to the driver's log as a file transfer remark)
        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        assertTrue(ProgramStart.awaitAsTimePasses(() -> log.getDriverLogEntriesByType(45).stream()
                .anyMatch(entry -> ((IRemarkDriverLogEntry) entry).getRemarkType() == 16), 30000L));
        openHosMenu();
        assertTrue(seen.toString(), follow(() -> {
            Activity top = ProgramStart.topScreen();
            if (top instanceof ErodsFileTransferActivity && !top.isFinishing())
            {
                top.findViewById(R.id.erods_history_button).performClick();
            }
            return top instanceof ErodsFileTransferHistoryActivity
                    && ((RecyclerView) top.findViewById(R.id.history_recycler_view)).getChildCount() > 0;
        }, seen));
        RecyclerView history = ProgramStart.topScreen().findViewById(R.id.history_recycler_view);
        assertEquals(1, history.getAdapter().getItemCount());
        android.view.View row = history.getChildAt(0);
        assertEquals(COMMENT, ((TextView) row.findViewById(R.id.erods_transfer_comment_value)).getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.erods_file_transfer_status_success),
                ((TextView) row.findViewById(R.id.erods_transfer_status_value)).getText().toString());
    }

    /**
     * In Canada (the truck's position in Ontario), where the roadside officer asks for the log by
     * email, the driver picks Email Driver Log on the log view's menu, enters the officer's
     * address and a comment and sends the request; the host receives it with the driver's recent
     * log events.
     */
    @Test
    public void inCanadaTheDriverEmailsTheLogFromTheLogView() throws Exception
    {
        ObcStandIn truck = truck();
        truck.setLocation(45.42f, -75.70f);
        truck.setJurisdiction(59);
        HostStandIn host = onDutyInTheTruck(EMAILER, "", truck);
        // the officer asks for the log some seconds later: the request takes the events logged
        // before its second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30L));
        Activity logView = HosTestSupport.openLogView();
        // the menu, as it is shown: prepared with the reasons that keep an option from the driver
        logView.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(logView).clickMenuItem(LogViewActivity.MENU_EMAIL_DRIVER_LOG);
        List<String> seen = new ArrayList<>();
        assertTrue(seen.toString(), ProgramStart.followScreens(HosTestSupport.asTimePasses(() -> {
            Activity top = ProgramStart.topScreen();
            if (top instanceof EmailLogRequestActivity && !top.isFinishing())
            {
                ClearTextInputView address = top.findViewById(R.id.email_address_clear_text);
                if (address.getText().isEmpty())
                {
                    address.setText(OFFICER);
                    ((ClearTextInputView) top.findViewById(R.id.email_comment_edit_text)).setText(COMMENT);
                    top.findViewById(R.id.email_send_button).performClick();
                }
                DialogFragment message = (DialogFragment) ((FragmentActivity) top).getSupportFragmentManager()
                        .findFragmentByTag(EmailLogRequestActivity.EMAIL_LOG_REQUEST_MESSAGE_TAG);
                if (message != null && message.getDialog() != null && message.getDialog().isShowing())
                {
                    AlertDialog dialog = (AlertDialog) message.getDialog();
                    seen.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            return top instanceof LogViewActivity && !host.getLogEmails(EMAILER).isEmpty();
        }), screen -> {
            seen.add(screen.getClass().getSimpleName());
            HosTestSupport.ACKNOWLEDGE_ALERTS.use(screen);
        }, 60000L));
        List<String[]> emails = host.getLogEmails(EMAILER);
        // the request told the driver it was sent; the host has the address, the comment and the
        // driver's recent events, the on-duty change among them
        assertTrue(seen.toString(), seen.contains(RuntimeEnvironment.getApplication().getString(R.string.email_message_success_label)));
        assertEquals(1, emails.size());
        assertEquals(OFFICER, emails.get(0)[0]);
        assertEquals(COMMENT, emails.get(0)[1]);
        List<? extends IDriverLogEntry> dutyStatuses = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog()
                .getDriverLogEntriesByType(41);
        String onDuty = dutyStatuses.get(dutyStatuses.size() - 1).getDriverLogEntryEdit().getRecordUuid().toString();
        assertTrue(emails.get(0)[2], emails.get(0)[2].contains("{\"type\":41,\"key\":[\"" + onDuty + "\"]}"));
    }
}
