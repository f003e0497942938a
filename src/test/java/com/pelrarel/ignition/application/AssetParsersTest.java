package com.pelrarel.ignition.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorderix.container.Container;
import com.dorderix.common.contract.application.IApplication;
import com.dorderix.geo.contract.GeoResult;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.form.DemoFormTemplate;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.utility.datacheck.DataCheck;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.trip.entity.ActivityType;
import com.pelrarel.ignition.application.trip.utils.TripActivityXmlParser;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.module.TripModule;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.common.sound.TTSSounds;
import com.pelrarel.ignition.http.HttpDebug;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.EventsParser;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.notification.ViolationWarningType;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The configuration and data files of the APK's assets, each read by the parser that the program
 * runs: the applications of the start, the notification templates, the jurisdictions with the city
 * table, the trip activity fields, the demo forms, the reference ELD files of the self-tests and
 * the debug and speech settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetParsersTest
{
    private static final int[] APPLICATION_IDS = {
            ApplicationID.APP_ID_DVIR, ApplicationID.APP_ID_HOS, ApplicationID.APP_ID_CLOCK,
            ApplicationID.APP_ID_LOGIN, ApplicationID.APP_ID_MESSAGING, ApplicationID.APP_ID_SETTINGS,
            ApplicationID.APP_ID_HELP, ApplicationID.APP_ID_OTA, ApplicationID.APP_ID_API,
            ApplicationID.APP_ID_TRIP, ApplicationID.APP_ID_VEHICLE, ApplicationID.APP_ID_DASHBOARD,
            ApplicationID.APP_ID_VIDEO };

    @Test
    public void theStartCreatesEachApplicationOfTheGlobalConfigurationWithItsOwnSettings() throws Exception
    {
        ProgramStart.initialized();
        ApplicationManager manager = ApplicationManager.getInstance();

        for (int id : APPLICATION_IDS)
        {
            assertTrue(ApplicationID.getApplicationNameById(id), manager.isAppPermitted(id));
        }
        IApplication dashboard = manager.getApplicationById(ApplicationID.APP_ID_DASHBOARD);
        assertEquals("Dashboard", dashboard.getAppName());
        assertTrue(dashboard.isStandardApp());
        assertTrue(dashboard.getAppIcon() != 0);
        // an optional application waits for the login
        assertNull(manager.getApplicationById(ApplicationID.APP_ID_HOS));
    }

    @Test
    public void notificationsTakeTheirTemplateByEventType()
    {
        // every template's title and content name a string of the application
        for (Notification template : EventsParser.parseEvents("event.xml").values())
        {
            template.getNotificationTitle();
            template.getNotificationContent();
        }

        Notification login = NotificationFactory.create(Event.DRIVER_LOGIN);
        assertEquals("Login", login.getNotificationTitle());
        assertEquals(1, login.getNotificationPriority());
        assertTrue(login.isDriverMessageNeeded());

        Notification drive = NotificationFactory.create(Event.HOS_DRIVE_TIME_VIOLATION);
        assertEquals(3, drive.getNotificationPriority());
        assertEquals(AppSounds.SND_VIOLATION, drive.getSoundId());
        assertTrue(drive.isContinuousMode());

        // the regulation violations have the high bit set, so their type decodes to a negative id
        Notification violation = NotificationFactory.create(ViolationWarningType.Reg_CA52a.getNotificationId(), "title", "text", null);
        assertEquals(3, violation.getNotificationPriority());
        assertTrue(violation.isDialogNeeded() && violation.isTtsNeeded());
        assertEquals("text", violation.getNotificationContent());
    }

    @Test
    public void jurisdictionsAndTheCityTableNameTheNearestCity() throws Exception
    {
        ProgramStart.container();
        assertEquals("Canada", AutoFieldData.getCountryNameByStateCode(62));
        assertTrue(AutoFieldData.isStateCodeNorthOf60(AutoFieldData.getStateCodeByStateName("Nunavut")));
        assertEquals("USA", AutoFieldData.getCountryNameByStateAbbreviation("mn"));
        List<String> canada = AutoFieldData.getStateNamesByCountry(AutoFieldData.COUNTRY_CANADA);
        assertEquals(13, canada.size());
        assertFalse(AutoFieldData.getStateNamesByCountry(AutoFieldData.COUNTRY_USA).contains("UNKNOWN"));
        // HosRule's default jurisdiction lists the states of the USA
        assertEquals(AutoFieldData.COUNTRY_USA, AutoFieldData.getCountryNameByStateCode(254));

        IGeoTag geoTag = Container.getInstance().resolve(IGeoTag.class);
        geoTag.initialize();
        GeoResult minneapolis = geoTag.getNearestCityAndDistanceByLocation(45.0, -93.3, GpsLocation.GPS_STATE_CODE_INVALID_VALUE);
        assertEquals("Minneapolis", minneapolis.getCityName());
        assertEquals("MN", minneapolis.getStateAbbreviation());
        assertTrue(minneapolis.getDistance() < 3);
        GeoResult whitehorse = geoTag.getNearestCityAndDistanceByLocation(61.0, -135.0, GpsLocation.GPS_STATE_CODE_INVALID_VALUE);
        assertEquals("Yukon", whitehorse.getStateName());
    }

    @Test
    public void predefinedTripActivitiesGetTheFieldsOfTheCargoOption()
    {
        TripActivityXmlParser parser = TripActivityXmlParser.getInstance();
        assertEquals(8, parser.getActivityTypes().size());

        assertEquals("[1, 6, 7, 4]", types(parser.getFieldsForActivity(ActivityType.DELIVERY, TripModule.TRIP_CONFIG_CARGO_OPTION_UNIT)));
        assertEquals("[2, 7, 4]", types(parser.getFieldsForActivity(ActivityType.PICKUP, TripModule.TRIP_CONFIG_CARGO_OPTION_KILOGRAMS)));
        assertEquals("[3, 4]", types(parser.getFieldsForActivity(ActivityType.BREAK, TripModule.TRIP_CONFIG_CARGO_OPTION_POUNDS)));
    }

    private static String types(List<IFieldTypeValue> fields)
    {
        List<Byte> types = new ArrayList<>();
        for (IFieldTypeValue field : fields)
        {
            types.add(field.getType());
        }
        return types.toString();
    }

    @Test
    public void demoModeStoresEachDemoFormTemplateAndTheValidationFunctions() throws Exception
    {
        ProgramStart.container();
        MessageDatabaseHelper database = MessageDatabaseHelper.getInstance();

        DemoFormTemplate.getInstance().genDemoTemplate("demo1");

        for (long id = 0; id < 20; id++)
        {
            long templateId = id == 6 ? DemoFormTemplate.OUTBOUND_FORM_TEMPLATE_ID
                    : id == 12 ? DemoFormTemplate.SCHEDULE_STOP_FORM_TEMPLATE_ID : id;
            assertTrue("template " + id, database.isFormTemplateExist(templateId, "demo1"));
        }
        assertTrue(database.getFormTemplate(DemoFormTemplate.SCHEDULE_STOP_FORM_TEMPLATE_ID, "demo1").isScheduledStop());
        assertTrue(database.getFormGlobalValidationFunction("demo1").contains("function isNumber(value)"));
    }

    @Test
    public void theReferenceEldFilesCarryValidDataChecks() throws Exception
    {
        for (String file : new String[] { "erods/BITH_66021317-000000002", "canadianDataTransfer/BITH_66021317-000000002" })
        {
            List<String> lines = new ArrayList<>();
            // read as DiagnosticMalfunctionMonitorTask.createEldDataFile reads it
            BufferedReader in = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open(file)));
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                lines.add(line);
            }
            in.close();

            List<Integer> lineChecks = new ArrayList<>();
            int end = lines.indexOf("End of File:");
            for (String line : lines.subList(0, end))
            {
                int comma = line.lastIndexOf(',');
                if (comma < 0)
                {
                    continue; // a segment title
                }
                int check = DataCheck.getDataCheck(DataCheck.getChecksum(line.substring(0, comma), DataCheck.DataCheckType.LINE), DataCheck.DataCheckType.LINE);
                assertEquals(file + ": " + line, String.format("%02X", check), line.substring(comma + 1));
                lineChecks.add(check);
            }
            int fileCheck = DataCheck.getDataCheck(DataCheck.getChecksum(lineChecks), DataCheck.DataCheckType.FILE);
            assertEquals(file, String.format("%04X", fileCheck), lines.get(end + 1));
        }
    }

    @Test
    public void theDebugAndSpeechSettingsAreReadFromTheirFiles() throws Exception
    {
        HttpDebug.Instance();
        Field settings = HttpDebug.class.getDeclaredField("_debugSettings");
        settings.setAccessible(true);
        assertEquals("Dorderix/XRS/Logs", ((Map<?, ?>) settings.get(null)).get("LogFilePath"));

        Method isTtsEnable = TTSSounds.class.getDeclaredMethod("isTtsEnable");
        isTtsEnable.setAccessible(true);
        assertTrue((Boolean) isTtsEnable.invoke(TTSSounds.getInstance()));
        ShadowBuild.setModel("Android SDK built for x86");
        assertFalse((Boolean) isTtsEnable.invoke(TTSSounds.getInstance()));
    }
}
