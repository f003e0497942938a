package com.dorderix.hos.ui.logview.holder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.hos.ui.R;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The comments section of the Canadian log detail: a row reused for an edited entry shows the
 * edit's date and time, after it has shown an entry that had no edit.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionCommentsHolderTest
{
    /** A duty status entry with a comment, edited at editedTime, or never edited when null. */
    private static IDriverLogEntry dutyStatus(DTDateTime editedTime)
    {
        Object edit = editedTime == null ? null : Proxy.newProxyInstance(SectionCommentsHolderTest.class.getClassLoader(),
                new Class<?>[]{IDriverLogEntryEdit.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getEditedTime": return editedTime;
                        case "getLogEditComment": return "Corrected start time";
                        case "getRejectReason": return "";
                        default: return m.getReturnType() == long.class ? 0L : null;
                    }
                });
        return (IDriverLogEntry) Proxy.newProxyInstance(SectionCommentsHolderTest.class.getClassLoader(),
                new Class<?>[]{IDutyStatusDriverLogEntry.class, IInspectorDisplayInfo.class, IEldDutyStatusData.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getTimestamp": return new DTDateTime(2024, 5, 6, 14, 5, 9);
                        case "getDutyStatusChangeCommentOne": return "Loading at the dock";
                        case "getDutyStatusChangeCommentTwo": return "";
                        case "getComment": return "Loading at the dock";
                        case "getDriverId": return "drv1";
                        case "getDriverLogEntryEdit": return edit;
                        default:
                            Class<?> type = m.getReturnType();
                            return type == int.class ? 0 : type == long.class ? 0L : type == boolean.class ? false : null;
                    }
                });
    }

    @Test
    public void aReusedRowShowsTheEditOfTheEntryItShowsNow()
    {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(R.layout.log_detail_section_comments, null, false);
        SectionCommentsHolder holder = new SectionCommentsHolder(view, new ArrayList<>(), context, new String[]{"1", "2"});

        holder.setLogDetail(0, dutyStatus(null), true, 0, true);
        assertEquals(View.GONE, view.findViewById(R.id.log_detail_edit_date_row).getVisibility());

        holder.setLogDetail(1, dutyStatus(new DTDateTime(2024, 5, 7, 9, 30, 0)), false, 0, true);
        assertEquals(View.VISIBLE, view.findViewById(R.id.log_detail_edit_date_row).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.log_detail_edit_time_row).getVisibility());
    }
}
