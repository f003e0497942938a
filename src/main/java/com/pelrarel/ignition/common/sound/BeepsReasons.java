package com.pelrarel.ignition.common.sound;

import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;

//class saves a list of reasons/descriptions of why individual beeps have been produced (used for more in depth diag info)
public class BeepsReasons
{  
	//traced beeps	
	private class OneBeep
    {
	   private DTDateTime m_timestamp;
	   private String     m_reason;
		
	   public OneBeep(DTDateTime ts, String reason)
	   {
	      m_timestamp = ts;
	      m_reason = reason;
	   }
	   
	   public DTDateTime getTimestamp()
	   {
		   return m_timestamp;
	   }
	   
	   public String getReason()
	   {
		   return m_reason;
	   }
    } //end class OneBeep
	
	//data		
	private List<OneBeep>                 m_list; 
	private int	                          m_limit;
	
	//constructor
	public BeepsReasons()
	{
		super();

		//init model vars etc
		m_list  = new ArrayList<OneBeep>();
		setLimit(15); //the last # of beeps to keep	
	}
	
	
    //method to handle adding and limiting the number of items in list		    
	public void Add(String reason)
	{
		//ensure the number of beeps is kept under the limit; get rid of older ones if needed
		while(m_list.size() > getLimit())
		{
			m_list.remove(0);
		}
		
		//now add new item to the log (list)
		m_list.add(new OneBeep(DTDateTime.now(), reason));
	}	
	
	
	//return the last beeps produced in order of most recent to oldest
	public List<String> getLastBeepsReasons()
	{
	    //create a list of a correct size
		int initSize = m_list.size();
		List<String> labels = new ArrayList<String>(initSize); //make sure it has enough space for quicker operation 
	         
		//initialize a list with all of the beeps reasons 	    
	    OneBeep beep = null;
	    for (int i = m_list.size()-1; i >= 0; --i)
	    {
	    	beep = m_list.get(i);    	
	    	labels.add(beep.getTimestamp().toString("HH:mm:ss ") + beep.getReason());  //add timestamp prefix to beep reason/description showing at which time it was produced
	    }
		
	    return labels;
	}
	
	
	//limiter accessors
	public int getLimit()
	{
		return m_limit;
	}
	
	public void setLimit(int aLimit)
	{
		m_limit = aLimit;
		// Negative limits are clamped to 0; even at 0 one entry remains after Add.
		if(m_limit < 0) //zero is ok here
		{
			m_limit = 0;
		}
	}	
}
