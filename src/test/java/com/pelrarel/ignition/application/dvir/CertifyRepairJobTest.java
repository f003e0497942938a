package com.pelrarel.ignition.application.dvir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.driverlog.contract.ICertifyRepairDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.dvir.view.CertifyRepairActivity;
import com.pelrarel.ignition.application.dvir.view.CertifyRepairPreviewActivity;
import com.pelrarel.ignition.application.dvir.view.DvirActivity;
import com.pelrarel.ignition.application.dvir.view.RepairConfirmActivity;
import com.pelrarel.ignition.application.dvir.view.RepairDetailInputActivity;
import com.pelrarel.ignition.application.dvir.view.SelectRepairActivity;
import com.pelrarel.ignition.application.dvir.view.form.InspectionPreviousReviewActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import hoststandin.HostStandIn;

/**
 * Repairs. The driver certifies from the DVIR menu a repair made since the truck's last
 * inspection (the brakes, not the lamp); then, starting the pre-trip inspection, the driver
 * reviews that last inspection, which has a defect repaired since (the battery), and certifies it:
 * the host receives the certified repair.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class CertifyRepairJobTest
{
    /** The company's inspection form: the vehicle's safety and the defects reported, with their repairs. */
    private static final String FORM = "<FormTemplate xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<Header FormNumber=\"19\" Title=\"Vehicle inspection\" Priority=\"2\" IsTesting=\"false\" Version=\"1\""
            + " Direction=\"Outbound\" Status=\"Active\" IsArchivable=\"false\" IsAutomated=\"false\" EventTrigger=\"\"/>"
            + "<Pages><Page Sequence=\"1\" Name=\"P1\" Label=\"Inspection\"><Items>"
            + "<FieldBase xsi:type=\"Field\" Name=\"IsSafe\" Type=\"Text\" Sequence=\"1\" Label=\"Safe\"/>"
            + "<FieldBase xsi:type=\"Field\" Name=\"ReportedDefects\" Type=\"ReportedDefects\" Sequence=\"2\" Label=\"Defects\"/>"
            + "</Items></Page></Pages></FormTemplate>";

    @Test
    public void theRepairsMadeSinceTheLastInspectionAreCertifiedFromTheMenuAndOnItsReview() throws Exception
    {
        HostStandIn[] keeper = new HostStandIn[1];
        List<IDriverLogEntry> certified = new ArrayList<>();
        boolean[] inspecting = new boolean[1];
        // the truck's last inspection: the brakes and a lamp reported, and a battery repaired since
        DvirJobSupport.open(2, "dvir20", host -> {
            keeper[0] = host;
            host.inspectionForm(19L, FORM);
            host.lastInspection("TRUCK01", "IsSafe", "No", "Brakes", "1/Brake noise", "Lights", "1/Left lamp out",
                    "ReportedDefects", "<ReportedDefects><ReportedDefect><Name>Battery</Name>"
                + "<Comment>Low battery.</Comment><RepairStatus>1</RepairStatus><CertifyStatus>2</CertifyStatus>"
                + "<RepairDate>2026-01-30 09:34 PM</RepairDate><RepairBy>Shop</RepairBy><WorkPerformed>New battery.</WorkPerformed>"
                + "<OtherDefects></OtherDefects><Severity>2</Severity></ReportedDefect></ReportedDefects>");
        }, () -> {
            if (certified.isEmpty())
            {
                certified.addAll(ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog()
                        .getDriverLogEntriesBetweenTimesInclusive(72, DTDateTime.now().getDateOffsetByDays(-1), DTDateTime.now()));
            }
            // the repairs certified from the menu, back on it the driver starts the pre-trip inspection
            if (!certified.isEmpty() && !inspecting[0] && ProgramStart.topScreen() instanceof DvirActivity)
            {
                inspecting[0] = true;
                // certifying repairs only scanned the truck
                assertEquals("", VehicleApplication.getLinkedObc().getObcDeviceId());
                ProgramStart.clickWhenListed(ProgramStart.topScreen(), R.id.list, item -> ((OptionListItem) item).getItemId() == 1);
            }
            return !keeper[0].getCertifiedRepairs().isEmpty();
        }, screen -> {
            if (screen instanceof CertifyRepairActivity)
            {
                ProgramStart.clickWhenListed(screen, R.id.list,
                        item -> ((OptionListItem) item).getLabel().equals(screen.getString(R.string.inspection_upper_case_vehicle)));
            }
            else if (screen instanceof SelectRepairActivity)
            {
                // the lamp is not repaired yet: one defect remains
                ListView defects = screen.findViewById(R.id.msg_list);
                assertEquals(2, defects.getCount());
                defects.performItemClick(null, 1, 1);
                screen.findViewById(R.id.common_buttons_layout_btn_left).performClick();
            }
            else if (screen instanceof ConfirmActivity && !inspecting[0])
            {
                // the vehicle is safe to operate
                screen.findViewById(R.id.btn_yes).performClick();
            }
            else if (screen instanceof RepairDetailInputActivity)
            {
                ((ClearTextInputView) screen.findViewById(R.id.work_performed)).setText("New brake pads.");
                ((ClearTextInputView) screen.findViewById(R.id.repaired_by)).setText("Shop");
                screen.findViewById(R.id.btn_ok).performClick();
            }
            else if (screen instanceof RepairConfirmActivity)
            {
                assertEquals(screen.getString(R.string.inspection_hos_certify_defective_count, 1),
                        ((TextView) screen.findViewById(R.id.condition_value)).getText().toString());
                screen.findViewById(R.id.btn_accept).performClick();
            }
            else if (screen instanceof InspectionPreviousReviewActivity)
            {
                // the repaired defect is to be certified before the review can be confirmed
                ProgramStart.awaitOnMainLooper(() -> !screen.findViewById(R.id.btn_confirm).isEnabled());
                assertEquals(View.VISIBLE, screen.findViewById(R.id.dvir_next_preview).getVisibility());
                screen.findViewById(R.id.dvir_next_preview).performClick();
            }
            else if (screen instanceof CertifyRepairPreviewActivity)
            {
                assertEquals("New battery.", ((TextView) screen.findViewById(R.id.work_performed)).getText().toString());
                screen.findViewById(R.id.btn_certify).performClick();
            }
        });
        ICertifyRepairDriverLogEntry repair = (ICertifyRepairDriverLogEntry) certified.get(0);
        // the brakes, the inspection's second field, were repaired by the shop; the truck is safe
        assertEquals("1", repair.getDefectIds());
        assertEquals("Shop", repair.getMechanicNames());
        assertEquals("New brake pads.", repair.getWorkPerformed());
        assertEquals(1, repair.getSafe());
        // the battery's repair, certified on the review, reached the host
        String certifiedOnReview = keeper[0].getCertifiedRepairs().get(0);
        assertTrue(certifiedOnReview, certifiedOnReview.startsWith("TRUCK01: ") && certifiedOnReview.contains("Name=Battery")
                && certifiedOnReview.contains("CertifyStatus=1"));
    }
}
