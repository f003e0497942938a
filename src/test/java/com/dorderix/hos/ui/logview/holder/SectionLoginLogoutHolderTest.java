package com.dorderix.hos.ui.logview.holder;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.ui.R;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login/logout section of the Canadian log detail: a row reused for a certification made on
 * another day than the log's shows that day's date, also when the row showed the same date before.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionLoginLogoutHolderTest
{
    /** A certification of the log, made at midday on 2024-05-09. */
    private static IDriverLogEntry certification()
    {
        return (IDriverLogEntry) Proxy.newProxyInstance(SectionLoginLogoutHolderTest.class.getClassLoader(),
                new Class<?>[]{ICertificationOfRecordsDriverLogEntry.class}, (p, m, a) -> {
                    if (m.getName().equals("getTimestamp")) {
                        return new DTDateTime(2024, 5, 9, 12, 0, 0);
                    }
                    Class<?> type = m.getReturnType();
                    return type == int.class ? 0 : type == long.class ? 0L : type == boolean.class ? false : null;
                });
    }

    @Test
    public void aReusedRowShowsTheCertificationDateAgain()
    {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(R.layout.log_detail_section_login_logout, null, false);
        SectionLoginLogoutHolder holder = new SectionLoginLogoutHolder(view, null, new ArrayList<>(), null, context,
                new String[]{"1", "2"}, new DTDateTime(2024, 5, 6, 0, 0, 0));
        View dateRow = view.findViewById(R.id.log_detail_date_row);

        holder.setLogDetail(0, certification(), true, 0, true);
        holder.setLogDetail(1, certification(), false, 0, true);
        assertEquals(View.VISIBLE, dateRow.getVisibility());
        assertEquals("2024-05-09", ((TextView) dateRow.findViewById(R.id.row_value)).getText().toString());
    }
}
