/*
 * Runs on its own thread to choose an inspection report form template for the selected inspection
 * item, then builds that form and stores it on the item. The vehicle or trailer type gives the
 * template: the country entry matching the inspection's state code and the app language comes
 * first, then the type's default template. An empty ID means no template was found, and the thread
 * does nothing further. Otherwise the form message is generated from the numeric ID, auto-filled
 * using the same state code, and set as the item's report form message, in that order.
 */
package com.pelrarel.ignition.application.dvir.worker;

import com.dorderix.common.contract.inspect.ICountryType;
import com.dorderix.common.contract.inspect.ITrailerType;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.inspect.VehicleType;
import com.pelrarel.ignition.common.messaging.AutoFieldData;

import java.util.Locale;

/**
 * Worker thread to autofill the form message for Vehicle/Trailer Inspection report
 */
public class CreateInspectionFormMessageWorker extends Thread
{
	/**
	 * Fixed by the constructor and read only by run: true takes the vehicle branch, false the
	 * trailer branch.
	 */
	private boolean mIsVehicleInspection = false;
	
	/**
	 * Constructor
	 * @param isVehicleInspection true for a vehicle inspection, false for a trailer inspection
	 */
	public CreateInspectionFormMessageWorker(boolean isVehicleInspection)
	{
		mIsVehicleInspection = isVehicleInspection;
	}
	
	@Override
	public void run(){
		
		// Get the unique form template ID
		DvirApplication dvirApplication = (DvirApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
		// This state code is used twice: here to pick the country, and later for auto-filling the
		// form.
		int truckLocationStateOrProvince = dvirApplication.getInspectionStateCode(dvirApplication.getSelectedInspectItem());
		String deviceCountryCode;
		// Any state code not recognised as Canadian, including unknown ones, falls to "USA".
		if (AutoFieldData.isStateCodeForCountry(truckLocationStateOrProvince, "Canada"))
		    deviceCountryCode = "CAN";
		else
            deviceCountryCode = "USA";
		// Every branch below leaves this non-null, and "" stands for no usable template.
		String templateId = null;
		// Find unique form template ID for vehicle
		if (mIsVehicleInspection)
		{
			// The tractor is found in the fleet by the serial number of the linked on-board unit.
			long vehicleno = VehicleApplication.getLinkedObc().getSerialNoLong();
			Tractor tractor = Fleet.getInstance().getTractor(vehicleno);
			if (tractor == null)
			{
				// No fleet record for this unit, so the empty ID makes run stop before building
				// any form.
				templateId = "";
			}
			else
			{
				String strVehTypeId = tractor.getVehicleTypeId();
				VehicleType vehicleType= VehicleApplication.getInstance().getVehicleType(strVehTypeId);
				if (vehicleType == null)
				{
					templateId = "";
				}
				else
				{
					// Null when the vehicle type has no entry for this country code.
					ICountryType iCountryType = vehicleType.getICountryType(deviceCountryCode);
   		            String appLocaleStr = IgnitionApp.getLocale();
		            // Only the language part of the app locale is used to look up the template.
		            Locale appLoacle = new Locale(appLocaleStr);
            		if (iCountryType != null)
					    templateId = iCountryType.getTemplateId(appLoacle.getLanguage());
			
					String strDefTemplateId = vehicleType.getDefaultTemplateId(); // Default vehicle template

					// Reached when there is no country entry or that entry has no template for the
					// language, so the type's default template is used instead.
					if (templateId == null)
					{
						if( strDefTemplateId == null )
						{
							templateId = "";
						}
						else
						{
							templateId = strDefTemplateId;
						}
					}
				}	
			}
		}
		else
		{
			// Follows the same lookup order as the vehicle branch, using the trailer type of the
			// selected trailer.
			ITrailerType trailerType = dvirApplication.getSelectedTrailer().getTrailerType();
			
			if (trailerType == null)
			{
                templateId = "";		
			}
			else
			{
		 	     ICountryType iCountryType = trailerType.getICountryType(deviceCountryCode); 
	             String appLocaleStr = IgnitionApp.getLocale();
		         Locale appLoacle = new Locale(appLocaleStr);
	             if (iCountryType != null)
		             templateId = iCountryType.getTemplateId(appLoacle.getLanguage());
 		 
	             String strDefTemplateId = trailerType.getDefaultTemplateId(); // Default trailer template
	
	             if (templateId == null)
	             {
				    if( strDefTemplateId == null )
				    {
					   templateId = "";
  			 	    }
				    else
				    {
					   templateId = strDefTemplateId;
				    }		
                 }
			}
		}
		// With no template, the inspection item keeps whatever report form message it already had.
		if (templateId.equals(""))
			return;
		
		// The ID must be numeric: Long.parseLong throws on anything else, which ends this thread.
		IFormMessage message = dvirApplication.generateInspectionFormMessage(Long.parseLong(templateId));

		// Autofill the form message
		dvirApplication.autoFillInMessageDataWithoutUI(message, truckLocationStateOrProvince);

		// Store the form message in the inspect item
		dvirApplication.getSelectedInspectItem().setReportFormMessage(message);
		return;
	}
}
