package com.pelrarel.ignition.common.gps;

import com.dorderix.busevents.contract.application.MobileMotionStateChanged;
import com.dorderix.container.Container;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;

/**
 * Forwards mobile GPS motion state changes to the activity of the current view.
 */
public class MobileGPSHandler
{
	private static final String LOG_TAG = "MobileGPSHandler";
    protected final IPortableIoC mContainer = Container.getInstance();
	private final MainHandler mMainHandler = mContainer.resolve(MainHandler.class);
    private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);
    private IEvent<MobileMotionStateChanged> mMobileGPSStateChangedEvent;
    

	/**
	 * Subscribes to mobile motion state changes.
	 */
	public void onStart()
	{
		// The listener is kept in a field so onCleared can unsubscribe the same instance.
		mMobileGPSStateChangedEvent = new IEvent<MobileMotionStateChanged>() 
		{
			@Override
			public void onEvent(final MobileMotionStateChanged mobileMotionStateChanged) 
			{
				// The bus event arrives on a background thread; the view action is posted so it
				// runs against whichever view is current at that time.
				AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>() 
				{
					@Override
					public void execute(IBaseContract.View view)
					{
						// 1 = stationary
						if(mobileMotionStateChanged.getMobileMotionState() == 1)
						{
							((IMobileGpsMotion)view.getActivity()).onMobileGpsMotionStopped();
						}
						else
						{
							((IMobileGpsMotion)view.getActivity()).onMobileGpsMotionStarted();
						}
					}
				});
			}
		};
		
		// Subscription is posted to the main handler, so it happens after onStart returns, not
		// during it.
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				mPubSub.subscribe(mMobileGPSStateChangedEvent, Mode.Background);
			}
		});
	} //end onStart()
	
	/**
	 * Unsubscribes on the main handler, queued after any subscribe posted by onStart. If onStart
	 * never ran, the event field is still null when it is passed.
	 */
	public void onCleared()
    {
    	mMainHandler.post(new Runnable(){

			@Override
			public void run()
			{
				mPubSub.unsubscribe(mMobileGPSStateChangedEvent);				
			}
    	});
    }
        
} //end class
