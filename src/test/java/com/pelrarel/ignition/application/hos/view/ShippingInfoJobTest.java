package com.pelrarel.ignition.application.hos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From the HOS menu the driver opens the shipping information and enters a manifest
 * number, declining the pre-trip inspection that the company asks for; the manifest is in the
 * driver's log and the shipping screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippingInfoJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    /** Clicks the option of the given id in a screen's option list. */
    private static void choose(Activity screen, int optionId)
    {
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (((OptionListItem) list.getAdapter().getItem(i)).getItemId() == optionId)
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no option " + optionId + " on " + screen);
    }

    private static boolean onTop(Class<? extends Activity> screen) throws InterruptedException
    {
        return ProgramStart.followScreens(() -> screen.isInstance(ProgramStart.topScreen()), s -> {}, 20000L);
    }

    @Test
    public void driverEntersAManifestNumberFromTheHosMenu() throws Exception
    {
        HosTestSupport.startWithDriver("ship15", "");
        // the driver picks the HOS application in the dashboard's drawer; the log view's options
        // menu opens the HOS menu
        HosTestSupport.openHosMenu();
        assertTrue(onTop(HOSOptionsActivity.class));
        choose(ProgramStart.topScreen(), 6);
        assertTrue(onTop(ShippingInfoActivity.class));
        Activity shipping = ProgramStart.topScreen();
        choose(shipping, 0);
        assertTrue(onTop(AddShippingInfoActivity.class));
        Activity add = ProgramStart.topScreen();
        ClearTextInputView input = (ClearTextInputView) ((ViewGroup) add.findViewById(R.id.container_add_shipping_info)).getChildAt(1);
        input.getInputView().setText("MF-1507");
        add.findViewById(R.id.btn_ok).performClick();
        // the pre-trip inspection isn't done: the driver declines it
        assertTrue(onTop(ConfirmActivity.class));
        ProgramStart.topScreen().findViewById(R.id.btn_no).performClick();
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() == shipping, s -> {}, 20000L));

        OptionListItem manifest = (OptionListItem) ((ListView) shipping.findViewById(R.id.list)).getAdapter().getItem(0);
        assertEquals("MF-1507", manifest.getData());
        assertEquals(shipping.getString(R.string.hos_shipping_info_option_edit_manifest_no), manifest.getLabel());
        List<IDriverLogEntry> entries = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog()
                .getDriverLogEntriesBetweenTimesInclusive(42, DTDateTime.now().getDateOffsetByDays(-1), DTDateTime.now());
        assertEquals(1, entries.size());
        assertEquals("MF-1507", ((IShipperInfoDriverLogEntry) entries.get(0)).getShippingInfoOrManifest());
    }
}
