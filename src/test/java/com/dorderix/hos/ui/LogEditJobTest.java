package com.dorderix.hos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.gson.IMobileAuditGson;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.ui.logdayscalc.HosCalculationChangeResultActivity;
import com.dorderix.hos.ui.logeditor.AddDriverLogEntrySelectionActivity;
import com.dorderix.hos.ui.logeditor.DriverLogEntryEditorActivity;
import com.dorderix.hos.ui.logeditor.LogEditorActivity;
import com.dorderix.hos.ui.logview.LogViewActivity;
import com.dorderix.hos.ui.vehicletrailerdistance.VehicleTrailerDistanceSelectActivity;
import com.dorderix.utility.datetime.DTDateTime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ActiveDriverAuthenticationActivity;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * From the log view the driver opens the log editor, adds a comment, saves the edit and
 * accepts the recalculation; the comment is in the log.
 */
@RunWith(RobolectricTestRunner.class)
public class LogEditJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void driverAddsACommentInTheLogEditor() throws Exception
    {
        HosTestSupport.startWithDriver("drv11", "");
        Activity logView = HosJobSupport.openLogView();
        shadowOf(logView).clickMenuItem(LogViewActivity.MENU_EDIT_LOG);
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof LogEditorActivity, HosTestSupport.ACKNOWLEDGE_ALERTS, 20000L));
        Activity editor = ProgramStart.topScreen();

        Map<Class<? extends Activity>, Predicate<Activity>> adding = new HashMap<>();
        adding.put(AddDriverLogEntrySelectionActivity.class, screen -> {
            ListView types = screen.findViewById(com.pelrarel.xrsmainlibs.R.id.list);
            String comment = screen.getString(R.string.comment_driver_log_entry_display_text);
            for (int i = 0; i < types.getAdapter().getCount(); i++)
            {
                if (types.getAdapter().getItem(i).toString().equals(comment))
                {
                    types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
                }
            }
            return true;
        });
        adding.put(DriverLogEntryEditorActivity.class, screen -> {
            EditText remark = screen.findViewById(com.dorderix.driverlog.ui.R.id.driver_log_editor_remark_edit_text);
            if (remark == null)
            {
                return false;
            }
            remark.setText("Waited at the dock");
            ((EditText) screen.findViewById(com.dorderix.driverlog.ui.R.id.driver_log_editor_comment_edit_text)).setText("Forgot the remark");
            screen.findViewById(R.id.driver_log_entry_editor_proceed_button).performClick();
            return true;
        });
        shadowOf(editor).clickMenuItem(R.id.menu_new_entry);
        assertTrue(HosJobSupport.follow(() -> ProgramStart.topScreen() == editor
                && editor.findViewById(R.id.log_editor_save_button).isEnabled(), adding, 10000L));

        Map<Class<? extends Activity>, Predicate<Activity>> saving = new HashMap<>();
        saving.put(HosCalculationChangeResultActivity.class, screen -> screen.findViewById(R.id.lhos_calculation_change_result_continue_button).performClick());
        saving.put(VehicleTrailerDistanceSelectActivity.class, screen -> screen.findViewById(R.id.log_editor_save_skip_button).performClick());
        editor.findViewById(R.id.log_editor_save_button).performClick();
        assertTrue(HosJobSupport.follow(() -> ProgramStart.topScreen() == logView, saving, 10000L));
        List<String> remarks = new ArrayList<>();
        for (IDriverLogEntry entry : ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog().getAllDriverLogEntries())
        {
            if (entry instanceof IRemarkDriverLogEntry)
            {
                remarks.add(((IRemarkDriverLogEntry) entry).getText());
            }
        }
        assertEquals(Arrays.asList("Waited at the dock"), remarks);
    }

    /**
     * The driver's log edit, opened through the HOS workflow, reassigned drive time to the
     * co-driver: the workflow opens the co-driver's log editor and waits for it; the co-driver
     * cancels, and the workflow closes with the OK of the saved edit.
     */
    @Test
    public void theLogEditWorkflowWaitsForTheCoDriversPass() throws Exception
    {
        HosTestSupport.startWithDriver("drv11", "");
        HosTestSupport.awaitHosResults();
        ListView drawer = HosTestSupport.toDashboard().findViewById(com.pelrarel.xrsmainlibs.R.id.dashboard_activity_left_drawer);
        int position = ProgramStart.drawerRow(drawer, 2);     // co-driver login
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, 2);
        ProgramStart.ScreenUser coDriver = ProgramStart.driver("co11", "passdrv11");
        boolean coLogin = ProgramStart.followScreens(() -> LoginApplication.getInstance().isCoLogin() && ProgramStart.topScreen() instanceof DashboardActivity, screen -> {
            if (screen instanceof ActiveDriverAuthenticationActivity)
            {
                ((EditText) screen.findViewById(com.pelrarel.xrsmainlibs.R.id.driver_authentication_password_field)).setText("passdrv11");
                screen.findViewById(com.pelrarel.xrsmainlibs.R.id.btn_ok).performClick();
            }
            coDriver.use(screen);
        }, 60000L);
        assertTrue(ProgramStart.openings() + " top " + ProgramStart.topScreen(), coLogin);
        Activity dashboard = ProgramStart.topScreen();

        Activity[] workflow = new Activity[1];
        dashboard.startActivityForResult(new Intent("com.dorderix.hos.ui.action.HOS_LOG_EDIT")
                .setClass(dashboard, HosWorkflowActivity.class).putExtra("KEY_DRIVER_ID", "drv11"), 1);
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof LogEditorActivity, screen -> {
            if (screen instanceof HosWorkflowActivity)
            {
                workflow[0] = screen;
            }
            HosTestSupport.ACKNOWLEDGE_ALERTS.use(screen);
        }, 20000L));
        LogEditorActivity driversEditor = (LogEditorActivity) ProgramStart.topScreen();
        // the driver's save, which reassigned drive time to the co-driver
        driversEditor.finishDisplayWithData(Activity.RESULT_OK, new Intent().putExtra(LogEditorActivity.KEY_HAS_REASSIGNMENT_ENTRIES, true));
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof LogEditorActivity
                && ProgramStart.topScreen() != driversEditor, HosTestSupport.ACKNOWLEDGE_ALERTS, 20000L));
        Activity coDriversEditor = ProgramStart.topScreen();
        assertFalse(coDriversEditor.getIntent().getBooleanExtra(LogEditorActivity.KEY_IS_PRIMARY_DRIVER, true));
        assertFalse("the workflow waits for the co-driver's pass", workflow[0].isFinishing());

        coDriversEditor.findViewById(R.id.log_editor_cancel_button).performClick();
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() == dashboard, HosTestSupport.ACKNOWLEDGE_ALERTS, 20000L));
        assertEquals(Activity.RESULT_OK, shadowOf(workflow[0]).getResultCode());
    }

    /** The entry as the editor's save writes it into the audit, read back with the same adapters. */
    private static DutyStatusDriverLogEntry auditCopy(DutyStatusDriverLogEntry entry)
    {
        GsonBuilder builder = new GsonBuilder();
        ProgramStart.container().resolve(IMobileAuditGson.class).addAdapters(builder, "drv11");
        Gson gson = builder.create();
        return (DutyStatusDriverLogEntry) gson.fromJson(gson.toJson(entry, IDutyStatusDriverLogEntry.class), IDutyStatusDriverLogEntry.class);
    }

    @Test
    public void aDutyStatusAuditRecordedDuringAMalfunctionReadsBackTheMalfunction() throws Exception
    {
        HosTestSupport.startWithDriver("drv11", "");
        DutyStatusDriverLogEntry entry = new DutyStatusDriverLogEntry(new DTDateTime(2024, 5, 6, 5, 0, 0), "drv11");
        entry.getRodsAttributes().setMalfunction(true);
        assertTrue(auditCopy(entry).getMalfunction());
    }

    @Test
    public void aDutyStatusAuditWrittenDuringAYardMoveReadsBackItsComment() throws Exception
    {
        HosTestSupport.startWithDriver("drv11", "");
        HOSApplication.getInstance().setPendingSpecialDrivingCondition(
                new SpecialDrivingCondition(SpecialDrivingCondition.YARD_MOVE, "dock 4", null));
        DutyStatusDriverLogEntry entry = new DutyStatusDriverLogEntry(new DTDateTime(2024, 5, 6, 5, 0, 0), "drv11");
        assertEquals("dock 4", auditCopy(entry).getDutyStatusChangeCommentOne());
    }

    @Test
    public void aDutyStatusAuditReadsBackItsLocalTime() throws Exception
    {
        HosTestSupport.startWithDriver("drv11", "");
        DutyStatusDriverLogEntry entry = new DutyStatusDriverLogEntry(new DTDateTime(2024, 5, 6, 5, 0, 0), "drv11");
        // recorded at the home terminal, five hours behind
        entry.getEldAttributes().setLocalTime(new DTDateTime(2024, 5, 6, 0, 0, 0));
        assertEquals("2024-05-06 00:00:00", auditCopy(entry).getLocalTime().toString());
    }
}
