/*
 * Serializes an EldDataFileInfo into the JSON body of a file transfer request, copying its fields
 * under fixed keys and turning the integer transfer type and mode into string codes. The source
 * type is read from the shared Config singleton, not from the info object. The timestamp is handed
 * back to the Gson context, so any DTDateTime adapter registered there decides its form.
 */
package com.dorderix.hos.filetransfer.entities.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.hos.contract.elddatafile.EldDataFileInfo;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.module.Config;

import java.lang.reflect.Type;

public class FdsFileJsonAdapter implements JsonSerializer<EldDataFileInfo>
{
	private static final String WEB_SERVICES = "ws";
	private static final String E_MAIL = "email";
	private static final String CCMTA_EMAIL_DRIVER = "ccmtaEmailDriver";
	private static final String CCMTA_EMAIL = "ccmtaEmail";
	private static final String NORMAL = "normal";
	private static final String VERIFICATION = "verification";
	private static final String TEST = "test";
	
	@Override
	public JsonElement serialize(EldDataFileInfo src, Type typeOfSrc, JsonSerializationContext context)
	{
		JsonObject jsonEldFileObject = new JsonObject();
		jsonEldFileObject.add("requestTimestamp", context.serialize(src.getRequestedTimestamp(), DTDateTime.class));
		jsonEldFileObject.addProperty("sourceType", Config.getInstance().getHosModule().getEtsSrc());
		jsonEldFileObject.addProperty("destinationType", getDestinationTypeValue(src.getFileTransferType()));
		jsonEldFileObject.addProperty("driverId", src.getDriverId());
		jsonEldFileObject.addProperty("eldIdentifier", src.getEldId());
		jsonEldFileObject.addProperty("mode", getModeValue(src.getFileTransferMode()));
		jsonEldFileObject.addProperty("comment", src.getFileComment());
		jsonEldFileObject.addProperty("companyId", src.getCompanyId());
		jsonEldFileObject.addProperty("md5Hash", src.getFileMd5Hash());
		// transfer types 3 and 4 are the CCMTA e-mail destinations
		if(src.getFileTransferType() == 3 || src.getFileTransferType() == 4)
		{
			// For these two destinations the request also carries the target address, and
			// eldRegistrationId holds the certification ID instead of the registration ID.
			jsonEldFileObject.addProperty("destinationEmail", src.getFileDestinationEmail());
			jsonEldFileObject.addProperty("eldRegistrationId", src.getEldCertificationId());
		}
		else
		{
			jsonEldFileObject.addProperty("eldRegistrationId", src.getEldRegistrationId());
		}
		return jsonEldFileObject;
	}

	private String getDestinationTypeValue(int fileTransferType)
	{
		// Example: type 1 gives "ws", 3 gives "ccmtaEmail" and 4 gives "ccmtaEmailDriver"; any
		// other value, such as 0 or 2, falls to "email".
		switch(fileTransferType)
		{
			case 1:
				return WEB_SERVICES;
			case 4:
				return CCMTA_EMAIL_DRIVER;
			case 3:
				return CCMTA_EMAIL;
			default:
				return E_MAIL;
		}	
	}

	private String getModeValue(int fileTransferMode)
	{
		// Mode 1 gives "normal" and 2 gives "verification"; every other value falls to "test".
		switch(fileTransferMode)
		{
			case 1:
				return NORMAL;
			case 2:
				return VERIFICATION;
			default:
				return TEST;
		}
	}
}
