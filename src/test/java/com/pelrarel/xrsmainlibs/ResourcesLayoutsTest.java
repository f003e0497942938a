package com.pelrarel.xrsmainlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dorderix.hos.ui.logview.LogDetailItemRowView;
import com.pelrarel.ignition.application.hos.widget.HosWidgetCellView;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.CommonWaitView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each area's layouts inflate under the app theme and hold the views, of the classes, that the
 * classes inflating them look up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesLayoutsTest
{
    private Context mContext;

    @Before
    public void setUp()
    {
        mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    private View inflate(int layout)
    {
        return LayoutInflater.from(mContext).inflate(layout, new FrameLayout(mContext), false);
    }

    private static <T extends View> T find(View root, int id, Class<T> type)
    {
        View v = root.findViewById(id);
        assertNotNull("missing view " + id, v);
        assertTrue(v.getClass().getName() + " is no " + type.getName(), type.isInstance(v));
        return type.cast(v);
    }

    @Test
    public void hosScreensHoldTheirViews()
    {
        // HOSActivity: duty status radio buttons sit in their groups, so RadioGroup.check works
        View hos = inflate(com.dorderix.hos.ui.R.layout.hos);
        find(hos, R.id.toolbar, Toolbar.class);
        find(hos, R.id.hos_duty_status, TextView.class);
        RadioGroup yardMove = find(hos, R.id.hos_yard_move_radio_group, RadioGroup.class);
        yardMove.check(R.id.hos_on_duty_with_yard_move);
        assertTrue(find(hos, R.id.hos_on_duty_with_yard_move, RadioButton.class).isChecked());

        // the widget cell reads its header and cell text through its own layout
        View cell = inflate(R.layout.hos_widget_cell);
        find(cell, R.id.cell_header, TextView.class);
        find(cell, R.id.cell_text, TextView.class);
        View row = inflate(R.layout.log_detail_section_empty);
        find(row, R.id.log_final_space_id, LogDetailItemRowView.class);
        View clocks = inflate(R.layout.hos_ruleset_clock_widget);
        find(clocks, R.id.drive_time_left_cell, HosWidgetCellView.class);
    }

    @Test
    public void commonScreensHoldTheirViews()
    {
        View confirm = inflate(R.layout.common_confirm);
        find(confirm, R.id.btn_yes, Button.class);
        find(confirm, R.id.btn_no, Button.class);
        // RuleSetDetailConfirmationActivity inflates the stub, then finds its label and spinner
        View stub = find(confirm, R.id.rule_set_clock_list_stub, ViewStub.class).inflate();
        find(stub, R.id.rules_label, TextView.class);
        find(confirm, R.id.rules_spinner, Spinner.class);

        find(inflate(R.layout.common_wait), R.id.common_wait_view, CommonWaitView.class);

        View exit = inflate(R.layout.login_exit);
        find(exit, R.id.clear_input_layout, ClearTextInputView.class);
        find(exit, R.id.btn_accept, Button.class);

        // adapter rows: OptionListAdapter's two line row and an ArrayAdapter's item
        View twoLines = inflate(R.layout.common_list_multiple_item);
        find(twoLines, android.R.id.text1, TextView.class);
        find(twoLines, android.R.id.text2, TextView.class);
        assertTrue(inflate(R.layout.simple_spinner_item) instanceof TextView);
        assertTrue(inflate(R.layout.common_multiple_choices_list_item) instanceof CheckedTextView);
    }

    @Test
    public void dashboardDrawerSlidesFromTheStart()
    {
        View dashboard = inflate(R.layout.dashboard_activity);
        DrawerLayout drawer = find(dashboard, R.id.dashboard_activity_drawer_layout, DrawerLayout.class);
        ListView list = find(dashboard, R.id.dashboard_activity_left_drawer, ListView.class);
        find(dashboard, R.id.dashboard_activity_frame_layout, ViewGroup.class);
        // closeDrawer throws for a view that is not a drawer
        drawer.closeDrawer(list);
    }

    @Test
    public void otherAreasHoldTheirViews()
    {
        View message = inflate(com.dorderix.messaging.R.layout.messaging_send_basic_message);
        find(message, R.id.messaging_send_body_content, EditText.class);
        find(message, R.id.common_buttons_layout_btn_left, Button.class);

        View repair = inflate(R.layout.dvir_certify_repair_preview);
        find(repair, R.id.btn_certify, Button.class);
        find(repair, R.id.dvir_certify_message, TextView.class);

        View delay = inflate(R.layout.trip_delay);
        find(delay, R.id.trip_delay_list_view, ListView.class);
        find(delay, R.id.trip_delay_begin_button, Button.class);

        View scan = inflate(R.layout.vehicle_scan);
        find(scan, R.id.bt_scan_list, ListView.class);

        View units = inflate(R.layout.hos_unit_of_distance);
        RadioGroup group = find(units, R.id.units, RadioGroup.class);
        group.check(R.id.radio_kilometers);
        assertEquals(R.id.radio_kilometers, group.getCheckedRadioButtonId());
    }
}
