package com.pelrarel.ignition.application.dvir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorderix.driverlog.contract.ICertifyRepairDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.common.inspect.Defect;
import com.dorderix.messaging.form.FormField;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.FormMessageData;
import com.dorderix.messaging.form.FormTemplate;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Trailer;
import com.pelrarel.ignition.common.inspect.TrailerType;
import com.pelrarel.ignition.common.inspect.VehicleType;
import com.pelrarel.ignition.http.response.SyncTransportationAssetTypesResponse;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The inspection rules: the defects that an inspection form reports and the repair of them that the
 * driver certifies into the driver log, the trailers that await inspection, and the form template
 * of a vehicle type.
 */
@RunWith(RobolectricTestRunner.class)
public class DvirApplicationTest
{
    @Test
    public void theCheckedDefectsOfAnInspectionAreRepairedInTheDriverLog() throws Exception
    {
        IPortableIoC ioc = ProgramStart.initialized();
        // the host's settings turn the inspections on
        ApplicationManager.getInstance().enableApp(65537);
        LoginApplication login = LoginApplication.getInstance();
        assertTrue(login.driverLogin(new Driver("drv1", "Driver One", "secret", true), login.getSessionGeneration(true)));
        DvirApplication dvir = (DvirApplication) ApplicationManager.getInstance().getApplicationById(65537);

        // an inspection with a checked defect, an unchecked one and a major Canadian defect
        FormTemplate template = new FormTemplate();
        template.addToFieldList(field("Brakes", "Defect"));
        template.addToFieldList(field("Lights", "Defect"));
        template.addToFieldList(field("Windshield", "DefectCDN"));
        template.addToFieldList(field("Remarks", "Text"));
        FormMessageData inspection = new FormMessageData();
        inspection.addToFieldDataList(new FormFieldData("Brakes", "1/ squeaking "));
        inspection.addToFieldDataList(new FormFieldData("Lights", "0/"));
        inspection.addToFieldDataList(new FormFieldData("Windshield", "2/cracked"));
        inspection.addToFieldDataList(new FormFieldData("Remarks", "1/not a defect"));

        List<Defect> defects = dvir.getSelectedDefectList(template, inspection);
        assertEquals(2, defects.size());
        assertEquals("Brakes", defects.get(0).getDefectName());
        assertEquals("squeaking", defects.get(0).getComment());
        assertEquals("Windshield", defects.get(1).getDefectName());
        assertEquals("cracked", defects.get(1).getComment());
        assertEquals(Defect.SEVERITY_MAJOR, defects.get(1).getSeverity());

        // both are repaired and certified
        DTDateTime repairedAt = DTDateTime.now();
        dvir.setRepairedDefectIds(Arrays.asList(0, 1));
        dvir.setRepairedBy("Sam Mechanic");
        dvir.setWorkPerformed("Replaced pads and glass");
        dvir.setRepairedDt(repairedAt);
        dvir.setAssetSafe(true);
        dvir.createCertifyRepairEvent();

        ICertifyRepairDriverLogEntry repair = null;
        for (IDriverLogEntry entry : ioc.resolve(IDriverLogManager.class).getDriverLog().getAllDriverLogEntries())
        {
            if (entry instanceof ICertifyRepairDriverLogEntry)
            {
                repair = (ICertifyRepairDriverLogEntry) entry;
            }
        }
        assertNotNull(repair);
        assertEquals("0/1", repair.getDefectIds());
        assertEquals("Sam Mechanic", repair.getMechanicNames());
        assertEquals("Replaced pads and glass", repair.getWorkPerformed());
        assertEquals(1, repair.getSafe());
    }

    @Test
    public void aHookedTrailerStillAwaitsItsInspectionAfterARestart() throws Exception
    {
        ProgramStart.initialized();
        ApplicationManager.getInstance().enableApp(65537);
        LoginApplication login = LoginApplication.getInstance();
        assertTrue(login.driverLogin(new Driver("drv1", "Driver One", "secret", true), login.getSessionGeneration(true)));
        DvirApplication dvir = (DvirApplication) ApplicationManager.getInstance().getApplicationById(65537);

        dvir.hookTrailer(new Trailer("TR7", "PL7"), DTDateTime.now());
        dvir.saveInspectionState();
        // a restart begins with an empty state and restores the saved one
        InspectionState.getInstance().clear();
        dvir.restore();

        List<InspectTrailer> trailers = InspectionState.getInstance().getInspectTrailers();
        assertEquals(1, trailers.size());
        assertEquals("TR7", trailers.get(0).getTrailer().getName());
        assertEquals("PL7", trailers.get(0).getTrailer().getPlate());
        assertEquals(1, trailers.get(0).getInspectType());
        assertTrue(InspectionState.getInstance().hasPendingTrailerInspections());
    }

    @Test
    public void theInspectionFormOfAVehicleTypeIsTheTemplateOfItsCountryAndLanguage() throws Exception
    {
        ProgramStart.initialized();
        // the vehicle and trailer types as the host sends them
        SyncTransportationAssetTypesResponse types = new SyncTransportationAssetTypesResponse();
        types.addMockData(Arrays.asList("{\"Countries\":[{\"Languages\":[{\"Code\":\"fr\",\"FormTemplateSid\":\"15130\"},"
                        + "{\"Code\":\"en\",\"FormTemplateSid\":\"15126\"}],\"Name\":\"CAN\"},"
                        + "{\"Languages\":[{\"Code\":\"en\",\"FormTemplateSid\":\"15127\"}],\"Name\":\"USA\"}],"
                        + "\"DefaultFormTemplateSid\":15094,\"Id\":\"60\",\"Name\":\"Tractor\"}"),
                Arrays.asList("{\"DefaultFormTemplateSid\":15104,\"Id\":\"55\",\"Name\":\"Dolly\"}"));
        VehicleApplication vehicles = VehicleApplication.getInstance();
        vehicles.convertStringToVehicleTypesAndTrailerTypes(types.getVehicleTypes(), types.getTrailerTypes());

        VehicleType tractor = vehicles.getVehicleType("60");
        assertEquals("Tractor", tractor.getTypeName());
        assertEquals("15130", tractor.getICountryType("CAN").getTemplateId("fr"));
        assertEquals("15127", tractor.getICountryType("USA").getTemplateId("en"));
        // no template for the language: the type's default applies
        assertNull(tractor.getICountryType("USA").getTemplateId("fr"));
        assertEquals("15094", tractor.getDefaultTemplateId());
        assertEquals(3, tractor.getTemplateList().size());
        TrailerType dolly = vehicles.getTrailerType("55");
        assertNull(dolly.getICountryType("USA"));
        assertEquals("15104", dolly.getDefaultTemplateId());
    }

    private static FormField field(String name, String type)
    {
        FormField field = new FormField();
        field.setName(name);
        field.setType(type);
        return field;
    }
}
