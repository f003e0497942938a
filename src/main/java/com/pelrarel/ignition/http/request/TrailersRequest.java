package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StreamByteBuffer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.TrailersResponse;

import java.util.ArrayList;
import java.util.List;

public class TrailersRequest extends HttpRequest
{
	private final static int RECORD_TYPE = 0x70;
	private final static int API_VERSION = 2;

	/** Trailer Name */
	private String mTrailerName;

	/** Trailer Plate Number */
	private String mTrailerPlate;

	/** Trailer State */
	private String mTrailerState;

	/** Trailer Type */
	private int mTrailerType;
	
	/** Maximum number of rows to return */
	private int mMaxRow;
	
	public TrailersRequest(String trailerName, String targetURL, String username, String password, String serialNumber, long uniqueID)
	{
		super(targetURL, username, password, serialNumber, uniqueID, RECORD_TYPE, API_VERSION);
		mTrailerName = trailerName;
	}

	@Override
    public boolean send(HttpResponse response)
    {
        if(response == null || !(response instanceof TrailersResponse))
        {
            return false;
        }
        else
        {
            if(IgnitionGlobals.isDemo())
            {
    			List<String> list = new ArrayList<String>();
    			
    			// Null name or plate becomes "" here, so the demo branch changes the request's own
    			// fields.
    			if(mTrailerName==null){mTrailerName = "";}
    			if(mTrailerPlate==null){mTrailerPlate = "";}
    			
    			int maxLength = Math.max(mTrailerName.length(), mTrailerPlate.length());        	
    			// A search of two characters or fewer returns all three demo rows, while a longer
    			// one returns only the last row, for example "AB" gives 3 rows and "ABC" gives 1.
    			if(maxLength<=2)
    			{
    				list.add("DATI-010/UALD 504/ON/11/2014" );
    				list.add("DASA-062/FCAC 253/ON/63/2014" );  
    				list.add("DDAA-045/RNLY 059/NY/46/2014" );
    			}
    			else
    			{
    				list.add("DDAA-045/RNLY 059/NY/46/2014" );	  
    			}
    			
                response.setResponseStatus(HttpResponse.STATUS_OK);
    			
    			((TrailersResponse)response).setSearchStatus(1);
    			((TrailersResponse)response).setTrailerInfoList(list);
    			
                // This delays the demo reply by one second on the calling thread.
                GenUtils.pause(1000);
                
                return true;
            }
            else
            {
                return super.send(response);
            }

        }
    }

	@Override
	protected byte[] bodyToBytes()
	{
		StreamByteBuffer sbb = new StreamByteBuffer();
		// The field order here must match readBodyContent: three strings, a byte type, and then an
		// int row limit.
		sbb.appendStrings(mTrailerName, mTrailerPlate, mTrailerState).appendByte(mTrailerType).appendInt(mMaxRow);
		return sbb.toByteArray();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream)
	{
		mTrailerName  = stream.readString();
		mTrailerPlate = stream.readString();
		mTrailerState = stream.readString();
		// The trailer type goes on the wire as one byte, so it only holds values that fit in a
		// byte.
		mTrailerType  = stream.readByte();
		mMaxRow       = stream.readInt();
	}

	@Override
	protected String bodyToString()
	{
		return "mTrailerName=" + mTrailerName +
				"|mTrailerPlate=" + mTrailerPlate +
				"|mTrailerState=" + mTrailerState +
				"|mTrailerType=" + mTrailerType +
				"|mMaxRow=" + mMaxRow;
	}

	/**
	 * Getter method for the trailer name.
	 * @return the trailer name.
	 */
	public String getTrailerName()
	{
		return mTrailerName;
	}

	/**
	 * Setter method for the trailer name.
	 * @param trailerName The trailer name.
	 */
	public void setTrailerName(String trailerName)
	{
		mTrailerName = trailerName;
	}

	/**
	 * Getter method for the trailer plate.
	 * @return the trailer plate.
	 */
	public String getTrailerPlate()
	{
		return mTrailerPlate;
	}

	/**
	 * Setter method for the trailer plate.
	 * @param trailerPlate The trailer plate
	 */
	public void setTrailerPlate(String trailerPlate)
	{
		mTrailerPlate = trailerPlate;
	}

	/**
	 * Getter method for the trailer state.
	 * @return the trailer state.
	 */
	public String getTrailerState()
	{
		return mTrailerState;
	}

	/**
	 * Setter method for the trailer state.
	 * @param trailerState The trailer state.
	 */
	public void setTrailerState(String trailerState)
	{
		mTrailerState = trailerState;
	}

	/**
	 * Getter method for the trailer type.
	 * @return the trailer type.
	 */
	public int getTrailerType()
	{
		return mTrailerType;
	}

	/**
	 * Setter method for the trailer type.
	 * @param trailerType The trailer type.
	 */
	public void setTrailerType(int trailerType)
	{
		mTrailerType = trailerType;
	}

	/**
	 * Getter method for the maximum rows to return.
	 * @return the maximum rows to return.
	 */
	public int getMaxRow()
	{
		return mMaxRow;
	}

	/**
	 * Setter method for the maximum rows to return.
	 * @param maxRow The maximum rows to return.
	 */
	public void setMaxRow(int maxRow)
	{
		mMaxRow = maxRow;
	}

}
