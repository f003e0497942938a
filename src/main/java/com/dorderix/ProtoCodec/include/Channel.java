/*
 * Lists the channels, each with a priority, budget and network type; the channel id is the
 * constant's ordinal, so inserting or reordering constants changes later ids, e.g.
 * PanicApplication is 5.
 */
package com.dorderix.ProtoCodec.include;

public enum Channel { 

	CoreService(1, 100, 0),
	PositionApplication(1, 100, 0),
	BendixSafetyService(1, 100, 0),
	ConfigurationService(1, 100, 0),
	CdsService(1, 100, 0),
	PanicApplication(3, 100, 0);

    private int mPriority;
    private int mBudget;
    private int mNetworkType;
    
    Channel (int priority, int budget, int networkType) {
    	mPriority = priority;
    	mBudget   = budget;
    	mNetworkType = networkType;
    }
   
    public int ChannelId() {
    	return this.ordinal();
    }

    public int GetPriority() {
    	return mPriority;
    }
    
    public int GetBudget() {
    	return mBudget;
    }
    
    public int GetNetworkType() {
    	return mNetworkType;
    }   
}
