package com.dorderix.hos.ui.hosteditreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.logview.ILogViewDataGenerator;
import com.dorderix.hos.ui.hostcertify.HostCertifyActivity;
import com.dorderix.hos.ui.logdayscalc.HosCalculationChangeResultActivity;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.ShadowJobWorkRunner;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import hoststandin.HostStandIn;

/**
 * A back-office user adds an on-duty period to the driver's log on the host (ELD host
 * mode); the driver's event posts say so, the program's host edit checker has the edited log
 * fetched while the dashboard is shown and prompts the driver, who reviews the edit, accepts it
 * and certifies the day it changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWorkRunner.class)
public class HostEditsJobTest
{
    private static final String DRIVER = "edit12";
    private static final String REASON = "Fuel stop left out";

    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    /** The host's edit, once accepted: an active entry (status 1) whose edit action is accepted (4). */
    private static boolean accepted(IDriverLog log)
    {
        for (IDriverLogEntry entry : log.getDriverLogEntriesByType(41))
        {
            IDriverLogEntryEdit edit = (IDriverLogEntryEdit) entry;
            if (REASON.equals(edit.getLogEditComment()) && edit.getRecordStatus() == 1 && edit.getEditAction() == 4)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theDriverReviewsAcceptsAndCertifiesTheHostsEdit() throws Exception
    {
        // the host's HOS settings have the driver's log edited on the host (ELD host mode); the
        // driver logs in through the screens and the dashboard is shown
        HosTestSupport.startWithDriver(DRIVER, "hostmode=ELD");
        HostStandIn host = ProgramStart.host();
        // the HOS tick has calculated the driver's clocks
        HosTestSupport.awaitHosResults();

        Calendar onDuty = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        onDuty.add(Calendar.HOUR_OF_DAY, -1);
        host.editLog(DRIVER, onDuty, DutyStatus.ONDUTY, REASON);
        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        // each change of the driver log has the log view data built anew; the oldest day shown,
        // built last, tells that the build is over (before the driver logs out)
        IHosRule rule = com.pelrarel.ignition.common.module.Config.getInstance().getHosRules().getRule(log.getLastHosRuleId());
        DTDateTime oldestDay = DTUtils.fromLocal(DTUtils.toLocal(DTDateTime.now()).getDayStart(log.getDayStartHour())
                .getDateOffsetByDays(-(rule != null ? rule.getLogDisplayDays() : 7)));
        ILogViewDataGenerator logView = HOSApplication.getInstance().getLogViewDataGenerator(true);
        AtomicInteger changes = new AtomicInteger();
        AtomicInteger built = new AtomicInteger();
        IEvent<DriverLogDataChanged> changed = new IEvent<DriverLogDataChanged>()
        {
            @Override
            public void onEvent(DriverLogDataChanged event)
            {
                changes.incrementAndGet();
                logView.getLogViewData(oldestDay, data -> built.incrementAndGet());
            }
        };
        IPubSub pubSub = ProgramStart.container().resolve(IPubSub.class);
        pubSub.subscribe(changed, Mode.Background);
        List<String> seen = new ArrayList<>();
        List<String> reviewed = new ArrayList<>();
        Set<Activity> certifiedOn = new HashSet<>();
        boolean done = ProgramStart.followScreens(HosTestSupport.asTimePasses(() -> {
            Activity top = ProgramStart.topScreen();
            // the review lists the host's edit; the driver accepts it and saves
            if (top instanceof HostEditReviewActivity && !top.isFinishing())
            {
                RadioButton accept = top.findViewById(R.id.host_editor_confirm_button);
                if (accept != null && !accept.isChecked())
                {
                    reviewed.add(((TextView) top.findViewById(R.id.host_detail_edit_reason)).getText().toString());
                    accept.performClick();
                }
                else if (accept != null && top.findViewById(R.id.host_editor_save_button).isEnabled())
                {
                    top.findViewById(R.id.host_editor_save_button).performClick();
                }
            }
            // the certify screen shows the edited day; the driver agrees
            if (top instanceof HostCertifyActivity && !top.isFinishing() && !certifiedOn.contains(top)
                    && ((TextView) top.findViewById(R.id.current_date_text_view)).length() > 0)
            {
                certifiedOn.add(top);
                top.findViewById(R.id.log_view_certify_agree).performClick();
            }
            return accepted(log) && log.getLastDriverLogEntry(69) != null && !log.getLogEditedInfo().isEdited()
                    && top instanceof DashboardActivity && changes.get() > 0 && built.get() == changes.get();
        }), screen -> {
            seen.add(screen.getClass().getSimpleName());
            if (screen instanceof ConfirmActivity)
            {
                seen.add(((TextView) screen.findViewById(R.id.confirm_message)).getText().toString());
                screen.findViewById(R.id.btn_ok).performClick();
            }
            else if (screen instanceof HosCalculationChangeResultActivity)
            {
                screen.findViewById(R.id.lhos_calculation_change_result_continue_button).performClick();
            }
        }, 90000L);
        pubSub.unsubscribe(changed);
        assertTrue(seen + " " + reviewed, done);
        seen.removeIf(DashboardActivity.class.getSimpleName()::equals);
        // the ELD prompt, the review, the violation changes of the saved log, the certification
        assertEquals(seen.toString(), Arrays.asList("ConfirmActivity", RuntimeEnvironment.getApplication().getString(R.string.hos_eld_host_edit_prompt_message),
                "HostEditReviewActivity", "HosCalculationChangeResultActivity", "HostCertifyActivity"), seen.subList(0, 5));
        assertTrue(reviewed.toString(), reviewed.get(0).contains(REASON));
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(onDuty.getTimeInMillis());
        assertEquals(String.format("%tF", local),
                ((ICertificationOfRecordsDriverLogEntry) log.getLastDriverLogEntry(69)).getLocalCertificationDate().toString("yyyy-MM-dd"));
    }

    @Test
    public void acceptingAPairedDriveLeavesTheOtherEditUndecided() throws Exception
    {
        HosTestSupport.startWithDriver("edit13", "hostmode=ELD");
        HostStandIn host = ProgramStart.host();
        HosTestSupport.awaitHosResults();

        // the host gives the driver an unassigned drive of a pair (mode 4) and adds an on-duty period
        Calendar drive = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        drive.add(Calendar.HOUR_OF_DAY, -2);
        host.editLog("edit13", drive, DutyStatus.DRIVE, "Unassigned drive", ",\"CMOD\":4,\"UvaPairGuid\":\"" + UUID.randomUUID() + "\"");
        Calendar onDuty = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        onDuty.add(Calendar.HOUR_OF_DAY, -1);
        host.editLog("edit13", onDuty, DutyStatus.ONDUTY, REASON);
        IDriverLogEntryEdit[] pairAndOther = new IDriverLogEntryEdit[2];
        boolean decided = ProgramStart.followScreens(HosTestSupport.asTimePasses(() -> {
            Activity top = ProgramStart.topScreen();
            if (!(top instanceof HostEditReviewActivity) || top.isFinishing())
            {
                return false;
            }
            RecyclerView rows = top.findViewById(R.id.host_editor_recycler_view);
            HostEditReviewDetailAdapter adapter = (HostEditReviewDetailAdapter) rows.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            {
                IDriverLogEntry entry = adapter.getItem(i).getHostDriverLogEntryChanged();
                if (entry instanceof IDutyStatusDriverLogEntry && ((IDutyStatusDriverLogEntry) entry).getMode() == 4
                        && rows.findViewHolderForAdapterPosition(i) != null)
                {
                    // the driver accepts the drive
                    pairAndOther[0] = (IDriverLogEntryEdit) entry;
                    rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.host_editor_confirm_button).performClick();
                }
                else if (entry instanceof IDriverLogEntryEdit && REASON.equals(((IDriverLogEntryEdit) entry).getLogEditComment()))
                {
                    pairAndOther[1] = (IDriverLogEntryEdit) entry;
                }
            }
            return pairAndOther[0] != null && pairAndOther[1] != null && pairAndOther[0].getFinalEditAction() == 4;
        }), screen -> {
            if (screen instanceof ConfirmActivity)
            {
                screen.findViewById(R.id.btn_ok).performClick();
            }
        }, 90000L);
        assertTrue(decided);
        // the on-duty period is no part of the pair: it waits for the driver's own decision
        assertFalse(ProgramStart.awaitAsTimePasses(() -> pairAndOther[1].getFinalEditAction() != 0, 3000L));
    }
}
