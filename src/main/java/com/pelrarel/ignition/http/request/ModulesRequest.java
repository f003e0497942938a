/*
 * Builds the request for module configuration, with record type 109 and API version 3 and an empty
 * body. Every constructor hands its arguments to HttpRequest and then installs aggressive request
 * timeouts. send() is where the work is done. If the response is not a ModulesResponse it returns
 * false and nothing is sent. In demo mode it fills the response locally with eight fixed module
 * entries and status OK. In any other case it defers to HttpRequest.send.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.common.module.RetrieveModulesResult;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.ModulesResponse;
import com.pelrarel.ignition.lib.http.RequestTimeouts;

import java.util.ArrayList;
import java.util.List;

/**
 * Modules Request.
 * 
 */
public class ModulesRequest extends HttpRequest
{
	/** record type. */
	public static final int RECORD_TYPE = 109;

	/** API version. */
	public static final int API_VERSION = 3;

	/**
	 * Instantiates a new modules request.
	 * 
	 * @param companyName
	 *            the company name
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @param uniqueId
	 *            the unique id
	 * @param versionNumber
	 *            the version number
	 */
	public ModulesRequest(String companyName, String userName, String password, String uniqueId, long versionNumber)
	{
		// Record type and API version are always this class's constants, so callers cannot choose
		// them.
		super(companyName, userName, password, uniqueId, versionNumber, RECORD_TYPE, API_VERSION);

		// The timeouts are applied after the base constructor returns, so each newly built request
		// uses the aggressive set.
		applyLoginSyncTimeouts();
	}

	/**
	 * Constructor ModulesRequest.
	 *
	 * @param recordBytes the record bytes
	 */
	public ModulesRequest(byte[] recordBytes)
	{
		// The base class rebuilds the common fields from the bytes. The body needs no reading,
		// because readBodyContent here is empty.
		super(recordBytes);
		
		// This repeats the timeout setup, so a request restored from bytes behaves like one built
		// from fields.
		applyLoginSyncTimeouts();
	}

	/**
	 * Instantiates a new modules request.
	 * 
	 * @param driverId
	 *            the driver id
	 * @param companyName
	 *            the company name
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @param uniqueId
	 *            the unique id
	 * @param versionNumber
	 *            the version number
	 */
	public ModulesRequest(long driverId, String companyName, String userName, String password, String uniqueId, long versionNumber)
	{
		super(driverId, companyName, userName, password, uniqueId, versionNumber, RECORD_TYPE, API_VERSION);

		// All three constructors end with this same call, so no construction path skips the
		// timeout change.
		applyLoginSyncTimeouts();
	}
	
	/**
	 * Updates request timeouts to a more aggressive setup.
	 */
	private void applyLoginSyncTimeouts()
	{
		// Whatever timeouts the base class held are replaced by the aggressive preset.
		setRequestTimeouts(RequestTimeouts.aggressive());
	}

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
	 */
	@Override
	protected byte[] bodyToBytes()
	{
		// No parameters required in this packet type
		return null;
	}

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
	 */
	@Override
	protected String bodyToString()
	{
		// This text is only for display, because bodyToBytes returns null and there are no body
		// fields to show.
		return "No parameter";
	}

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
	 */
	@Override
	protected void readBodyContent(ITransactionStream stream)
	{
		// Empty
	}

	/** @see com.pelrarel.ignition.http.request.HttpRequest#send(com.pelrarel.ignition.http.response.HttpResponse) */
	@Override
	public boolean send(HttpResponse response)
	{
		// The result stays false unless one of the branches below sets it.
		boolean sent = false;

		// A response of the wrong type gets nothing: it is left untouched and false is returned.
		if (response instanceof ModulesResponse == false)
		{
			sent = false;
		}
		else
		{
			// The demo flag is read on every call, so the same request can take either path
			// depending on the global state at send time.
			if (IgnitionGlobals.isDemo())
			{
				// Demo mode reports success without any network traffic.
				sent = true;

				// The initial capacity is 7. Eight modules are added, so the list grows once on
				// the last add.
				List<RetrieveModulesResult> modulesResultlist = new ArrayList<RetrieveModulesResult>(7);

				// If the application was declared in demo mode, load some fake modules so that the app will work right in demo mode.
				RetrieveModulesResult module = null;

				// Create HOS module parms
				module = new RetrieveModulesResult();
				// Each module pairs a name with an array of strings. Most arrays hold one string
				// of semicolon-separated key=value pairs.
				module.setModuleName("HOS");
				module.setModulesResult(new String[] { "ados=0;adds=0;adsr=0;dhos=1;ruid=0,6;mbgd=1;mmtm=30;onli=1;oflo=0;crul=1;acod=1;acvm=1;epcv=1;mpcd=20;stdo=20;amdc=3" });
				modulesResultlist.add(module);

				// Create DVIR module parms
				module = new RetrieveModulesResult();
				module.setModuleName("DVIR");
				module.setModulesResult(new String[] { "imid=1;coid=1;rcer=1;tinv=1;lgoi=0;fcdp=1;plpt=1;slit=1;slin=1;imod=1" });
				modulesResultlist.add(module);

				// Create LOGIN module parms
				module = new RetrieveModulesResult();
				module.setModuleName("LOGIN");
				module.setModulesResult(new String[] { "dfnl=24;exit=1414;arsm=1" });
				modulesResultlist.add(module);

				// Create RTCONFG module parms
				module = new RetrieveModulesResult();
				module.setModuleName("RTCONFG");
				// Keys are kept even when their value is empty, as the first pair here shows, so a
				// reader of these strings must accept an empty value.
				module.setModulesResult(new String[] { "ostm=;hort=1750;lort=1150;tsb1=5;tsb2=35;tsb3=50;tsb4=55;tsb5=60;tsb6=65;tsb7=70;tsb8=75;tsb9=75;fhbt=11;fstd=65;mnrv=15;mnrt=5;sgms=1;" });
				modulesResultlist.add(module);

				// Create MESSAGING module parms
				module = new RetrieveModulesResult();
				module.setModuleName("MESSAGING");
				module.setModulesResult(new String[] { "ackr=1;acka=1;audu=30;ausk=1;mifs=200;repr=1;shst=0;usim=1;usst=1;cfar=1;" });
				modulesResultlist.add(module);

				// Create SETTING module parms
				module = new RetrieveModulesResult();
				module.setModuleName("SETTING");
				module.setModulesResult(new String[] { "adev=1;adri=1;aveh=1;aasu=1;alod=1;dlang=English;dmwb=5;dmwp=0;aclk=0;unit=0;m_dstOffset=-9;appd=1;ahos=1;advr=1;amsg=1;afrm=1;" });
				modulesResultlist.add(module);

				// MANUAL ENTRY REASONS CREM PACKET DATA
				{
					module = new RetrieveModulesResult();
					module.setModuleName("CREM");
					// The three literals are joined at compile time into one array entry. Its
					// items are separated by semicolons and each has the form
					// number=lbl/text,use/number.
					module.setModulesResult(new String[] { 
																"2=lbl/Fuel,use/2;3=lbl/Customer,use/2;4=lbl/Break,use/2;" +
																"5=lbl/Weather,use/2;6=lbl/Traffic,use/2;7=lbl/Border,use/2;" +
																"8=lbl/Error In Log,use/2;9=lbl/Lunch Break,use/2;10=lbl/Emergency,use/2"
															});
					modulesResultlist.add(module);
				}
						
				{
					module = new RetrieveModulesResult();
					module.setModuleName("HOS_RULE");
					// This array holds 21 strings, one per rule set. Their keys appear in
					// differing orders, so a reader must look pairs up by key, not by position.
					module.setModulesResult(new String[] { 
									"abbr=AK 7/70 hrs.;advh=0;bgdh=0;bgrh=34;ccid=0;drvh=15;lodd=7;lodh=70;name=Alaska 7 Day;nlod=0;ruid=15;smrh=10;sodc=0;sodh=20;",
									"abbr=US 7/60 hrs.;advh=2;bgdh=2;bgrh=34;ccid=0;drvh=11;lodd=7;lodh=60;name=US 7 Day;nlod=0;ruid=2;smrh=10;sodc=0;sodh=14;",
									"abbr=US 8/70 hrs.;advh=2;bgdh=2;bgrh=34;ccid=0;lodd=8;lodh=70;drvh=11;name=US 8 Day;nlod=0;ruid=1;smrh=10;sodc=0;sodh=14;",
									"abbr=US 8/80 CA hrs.;advh=2;bgdh=2;bgrh=34;ccid=0;drvh=12;lodd=8;lodh=80;name=California 8 Day;nlod=0;ruid=3;smrh=10;sodc=0;sodh=16;",
									"abbr=US 8/80 Day NC hrs.;bgrh=34;ccid=0;drvh=12;lodd=8;lodh=80;name=North Caroline 8 day;nlod=0;ruid=4;smrh=8;sodc=0;sodh=16;",
									"abbr=US Oil 7/60;advh=2;bgdh=2;bgrh=34;ccid=0;drvh=11;lodd=7;lodh=60;name=US OilField 7 Day;nlod=0;oild=7;oilf=1;oilr=24;ruid=17;smrh=10;sodc=0;sodh=14;lodh=60;",
									"abbr=AK 8/80 hrs.;advh=0;bgdh=0;bgrh=34;ccid=0;drvh=15;lodd=8;lodh=80;name=Alaska 8 Day;nlod=0;ruid=14;smrh=10;sodc=0;sodh=20;",
									"abbr=CAN 7/70 hrs.;bgrh=36;blks=0.5;ccid=1;cxof=0;cxon=0;cycn=1;dayb=0;ddrh=13;dofc=8;dofh=10;donh=14;drvh=13;lodd=7;lodh=70;name=Canada 7 Day;nlod=0;rqbd=14;rqbh=24;ruid=6;smrh=8;sodc=0;sodh=16;wrkh=14;",
									"abbr=CAN 14/120 hrs.;sodc=0;nlod=0;ruid=7;ccid=1;dayb=0;ddrh=13;donh=14;drvh=13;wrkh=14;smrh=8;sodh=16;dofh=10;dofc=8;blks=0.5;rqbh=24;rqbd=14;cycn=2;lodd=14;lodh=120;cxon=70;cxof=24;bgrh=72;name=Canada 14 Day;",
									"abbr=FL 7/70 hrs;advh=0;bgdh=0;bgrh=34;ccid=0;drvh=12;lodd=7;lodh=70;name=Florida 7 Day;oild=0;ruid=13;smrh=10;sodc=0;sodh=16;",
									"abbr=FL 8/80 hrs.;advh=0;bgdh=1;bgrh=34;ccid=0;drvh=12;lodd=8;lodh=80;name=Florida 8 Day;nlod=0;ruid=12;smrh=10;sodc=0;sodh=16;",
									"abbr=US 7/60 Pass hrs.;advh=0;bgdh=0;bgrh=0;ccid=0;drvh=10;lodd=7;lodh=60;name=US 7 Day Passenger;nlod=0;ruid=11;sbjf=0;sblp=2;sbmb=2;sbon=1;sbsp=2;sbtb=8;sbts=8;smrh=8;sodc=1;sodh=15;",
									"abbr=US 7/70 TX hrs.;advh=1;bgdh=1;bgrh=34;ccid=0;drvh=12;lodd=7;lodh=70;name=Texas 7 Day;nlod=0;ruid=8;smrh=8;sodc=0;sodh=15;",
									"abbr=US 8/70 Pass hrs.;advh=0;bgdh=0;bgrh=0;ccid=0;drvh=10;lodd=8;lodh=70;name=US 8 Day Passenger;nlod=0;ruid=10;sbjf=0;sblp=2;sbmb=2;sbon=1;sbsp=2;sbtb=8;sbts=8;smrh=8;sodc=1;sodh=15;",
									"abbr=US 8/80 CA Ag hrs.;advh=0;bgdh=0;bgrh=0;ccid=0;drvh=12;lodd=8;lodh=112;nlod=0;ruid=9;sbjf=0;sblp=2;sbmb=2;sbon=1;sbsp=2;sbtb=8;sbts=8;smrh=8;sodc=1;sodh=16;name=Agri 8 Day;",
									"advh=2;bgdh=2;bgrh=34;ccid=0;drvh=10;lodd=8;lodh=80;nlod=0;ruid=5;smrh=10;sodc=0;sodh=16;name=Hazmat 8 day ;abbr=US 8/80 Day CA HAZ hrs.;",
									"abbr=US Oil 8/70;lodh=70;advh=2;bgdh=2;bgrh=34;ccid=0;drvh=11;lodd=8;name=US OilField 8 Day;nlod=0;oild=8;oilf=1;oilr=24;ruid=16;smrh=10;sodc=0;sodh=14;",
									"ruid=18;abbr=US 7/60 hrs. 2013;name=US 7 Day 2013;ccid=0;lodd=7;lodh=60;drvh=11;sodh=14;smrh=10;bgrh=34;advh=2;bgdh=2;nlod=1;sodc=0;jcod=2;bgpr=168;bgis=1;bgie=5;bgic=2;nbpr=0.5;xtbr=8;odmv=2;sbmv=8",
									"ruid=19;abbr=US 8/70 hrs. 2013;name=US 8 Day 2013;sodc=0;nlod=1;advh=2;bgdh=2;ccid=0;lodd=8;lodh=70;drvh=11;sodh=14;smrh=10;bgrh=34;jcod=2;bgpr=168;bgis=1;bgie=5;bgic=2;nbpr=0.5;xtbr=8;odmv=2;sbmv=8",
									"ruid=20;abbr=US Oil 7/60 hrs 2013;name=US OilField 7 Day 2013;ccid=0;lodd=7;lodh=60;drvh=11;sodh=14;smrh=10;bgrh=34;advh=2;bgdh=2;nlod=1;sodc=0;oilf=1;oild=7;oilr=24;jcod=2;bgpr=168;bgis=1;bgie=5;bgic=2;nbpr=0.5;xtbr=8",
									"ruid=21;abbr=US Oil 8/70 hrs 2013;name=US OilField 8 Day 2013;ccid=0;lodd=8;lodh=70;drvh=11;sodh=14;smrh=10;bgrh=34;advh=2;bgdh=2;nlod=1;sodc=0;oilf=1;oild=8;oilr=24;jcod=2;bgpr=168;bgis=1;bgie=5;bgic=2;nbpr=0.5;xtbr=8" });
					modulesResultlist.add(module);
				}
				
				// The status is set before the list is attached. Both are written straight into
				// the caller's response object instead of being parsed from a server reply.
				response.setResponseStatus(HttpResponse.STATUS_OK);
				((ModulesResponse) response).setRetrieveModulesResultList(modulesResultlist);
			}
			else
			{
				// Outside demo mode the base class performs the real exchange and decides the
				// result.
				sent = super.send(response);
			}
		}

		// The result is false for a mismatched response type and true in demo mode. Otherwise it
		// is whatever the base send returned.
		return sent;
	}

}
