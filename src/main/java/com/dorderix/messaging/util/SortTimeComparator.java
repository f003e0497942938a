package com.dorderix.messaging.util;

import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.Comparator;

/**
 * Sorts messages, or option list items that wrap messages, by sent time; a message with no sent
 * time always sorts after one that has it, whatever the direction.
 */
public class SortTimeComparator implements Comparator<Object>
{
	
	private boolean mIsTimeAscending;// order by time in Ascending order
	
	public SortTimeComparator(boolean bAsccending)
	{
		
		mIsTimeAscending = bAsccending;
		
	}//end SortTimeComparator
	
	@Override
	public int compare(Object lhs, Object rhs)
	{
		IMessage lMessage = null;
		IMessage rMessage = null;
		if(lhs instanceof OptionListItem)
		{
			OptionListItem lItem = (OptionListItem)lhs;
			// Only lhs is type-checked, so rhs must be the same kind of object or this cast throws
			// ClassCastException.
			OptionListItem rItem = (OptionListItem)rhs;
			lMessage = (IMessage)(lItem.getData()); // left hand message
			rMessage = (IMessage)(rItem.getData()); // right hand message
		}//end if
		else if(lhs instanceof IMessage)
		{
			lMessage = (IMessage)lhs; // left hand message
			rMessage = (IMessage)rhs; // right hand message
		}//end else if
		else
		{
			// Objects of other types compare as equal, so their order is left unchanged.
			return 0;
		}//end else
		
		DTDateTime lLeftHandSideSentTime = lMessage.getSentTime();
		DTDateTime lRightHandSideSentTime = rMessage.getSentTime();
		
		if((null == lLeftHandSideSentTime) && (null == lRightHandSideSentTime))
		{
			return 0;
		}//end if
		else if(null == lLeftHandSideSentTime)
		{
			// A null left time returns 1 and a null right time returns -1, so missing times go
			// last in both ascending and descending order.
			return 1;
		}//end else if
		else if(null == lRightHandSideSentTime)
		{
			return -1;
		}//end else if
		
		int iCompareResult = 0;
		if(mIsTimeAscending)
		{
			if(lLeftHandSideSentTime.getTime() > lRightHandSideSentTime.getTime())
			{
				iCompareResult = 1;
			}//end if
			else if(lLeftHandSideSentTime.getTime() == lRightHandSideSentTime.getTime())
			{
				iCompareResult = 0;
			}//end else if
			else
			{
				iCompareResult = -1;
			}//end else
		}//end if
		else
		{
			// Descending order is the ascending result with its sign flipped; equal times still
			// give 0.
			if(lLeftHandSideSentTime.getTime() > lRightHandSideSentTime.getTime())
			{
				iCompareResult = -1;
			}//end if
			else if(lLeftHandSideSentTime.getTime() == lRightHandSideSentTime.getTime())
			{
				iCompareResult = 0;
			}//end else if
			else
			{
				iCompareResult = 1;
			}//end else
		}//end else
		
		return iCompareResult;
		
	}//end compare
	
}//end class SortTimeComparator
