package com.dorderix.xrselddatafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.utility.datacheck.DataCheck;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldData;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import org.junit.Test;

/**
 * The ELD data file that roadside transfer sends: every data line carries its own check, the end
 * of file carries the check of all of them, and an event's position follows its accuracy byte.
 */
public class EldDataFileTest {

    private static final DTDateTime NOW = new DTDateTime(2024, 5, 6, 14, 30, 0);

    /** A duty status event whose getters answer from the map, or with the type's empty value. */
    private static IEldData dutyStatus(Map<String, Object> values) {
        return (IEldData) Proxy.newProxyInstance(EldDataFileTest.class.getClassLoader(),
                new Class<?>[]{IEldDutyStatusData.class}, (p, m, a) -> {
                    if (values.containsKey(m.getName())) return values.get(m.getName());
                    Class<?> t = m.getReturnType();
                    if (t == String.class) return "";
                    if (t == boolean.class) return false;
                    if (t == byte.class) return (byte) 0;
                    if (t == short.class) return (short) 0;
                    if (t == int.class) return 0;
                    if (t == long.class) return 0L;
                    if (t == float.class) return 0f;
                    if (t == double.class) return 0d;
                    if (t == DTDateTime.class) return NOW;
                    if (t == List.class) return Collections.emptyList();
                    return null;
                });
    }

    /** An active on-duty event whose position the driver entered by hand. */
    private static Map<String, Object> manualPositionEvent() {
        Map<String, Object> values = new HashMap<>();
        values.put("getRecordStatus", 1);
        values.put("getEventCode", 3);
        values.put("getLatitude", 0f);
        values.put("getLongitude", 0f);
        values.put("getVehicleInfoAccuracy", VehicleInfoAccuracy.setManualPosition((byte) 0));
        return values;
    }

    private static List<String> fileLines(IEldData... events) {
        List<IEldData> eldData = new ArrayList<>();
        Collections.addAll(eldData, events);
        return new EldDataFileBuilder()
                .setDriver("Smith", "John", "jsmith", 7L, "MN", "AB1234")
                .setCoDriver("", "", "")
                .setCarrierMotorVehicle("TRK1", "")
                .setTrailers("")
                .setCarrier("1234567", "Acme Freight")
                .setRuleDays(7)
                .setDayStartHour(0)
                .setTimeZoneOffset(-5f)
                .setShippingDocumentNumbers(new ArrayList<String>())
                .setEldExempt(false)
                .setCurrentDateTimeInUtc(NOW)
                .setCurrentLocation(45.12f, -93.27f, (byte) 0)
                .setEldRegistrationId("AB12")
                .setEldId("XRS001")
                .setFileComment("")
                .setUsers(new ArrayList<>())
                .setCarrierMotorVehicles(new ArrayList<>())
                .setEldData(eldData)
                .setUdpData(new ArrayList<IEldData>())
                .setDriverAnnotationData(new ArrayList<>())
                .setOperatingZone(OperatingZone.USA.getValue())
                .build()
                .getEldDataFileLines();
    }

    @Test
    public void everyLineCarriesItsCheckAndTheFileCarriesTheirs() {
        Map<String, Object> values = manualPositionEvent();
        List<String> lines = fileLines(dutyStatus(values));

        assertEquals("ELD File Header Segment:\r", lines.get(0));
        List<Integer> lineChecks = new ArrayList<>();
        int i = 0;
        for (; !lines.get(i).equals("End of File:\r"); i++) {
            String line = lines.get(i);
            assertTrue(line.endsWith("\r"));
            if (line.endsWith(":\r")) {
                continue; // a segment title carries no check
            }
            int comma = line.lastIndexOf(',');
            int check = DataCheck.getDataCheck(DataCheck.getChecksum(line.substring(0, comma), DataCheck.DataCheckType.LINE),
                    DataCheck.DataCheckType.LINE);
            assertEquals(line, DataElementDictionary.getLineDataCheck(check) + "\r", line.substring(comma + 1));
            lineChecks.add(check);
        }
        // Header (7 lines) and the one event.
        assertEquals(8, lineChecks.size());
        int fileCheck = DataCheck.getDataCheck(DataCheck.getChecksum(lineChecks), DataCheck.DataCheckType.FILE);
        assertEquals(DataElementDictionary.getFileDataCheck(fileCheck) + "\r", lines.get(i + 1));

        // The event's manual position is written as its code: latitude and longitude are the
        // tenth and eleventh elements of an event line.
        String[] elements = lines.get(lines.indexOf("ELD Event List:\r") + 1).split(",");
        assertEquals("M", elements[9]);
        assertEquals("M", elements[10]);
    }

    @Test
    public void anEventEditedByAUserOutsideTheFileIsWrittenWithAnEmptyUser() {
        Map<String, Object> values = manualPositionEvent();
        // edited by a host user whose sid is not among the file's users
        values.put("getEditedBySid", 4711L);
        List<String> lines = fileLines(dutyStatus(values));

        // The user order number is the fourteenth element of an event line.
        String[] elements = lines.get(lines.indexOf("ELD Event List:\r") + 1).split(",");
        assertEquals("", elements[13]);
    }
}
