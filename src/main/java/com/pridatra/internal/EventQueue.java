/*
 * Wraps a native event-queue listener from the JDRIVE library: a constructor registers a listener
 * for an event name and keeps its native handle, size and pop read from it, and close releases it.
 * While the handle is 0 the accessors skip native calls and return 0, "" or null.
 */
package com.pridatra.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {
    private final static String TAG="QueueListener";
    static {
        try
        {
            System.loadLibrary("JDRIVE");
        }
        catch (UnsatisfiedLinkError e)
        {
            // If the library is not on the default path, it is loaded from the directory named by
            // the drive.library.path property.
            System.load(System.getProperty("drive.library.path")+"/libJDRIVE.so");

        }
    }


    /**
     * Leaves _ptr at 0, so the queue starts out closed.
     */
    protected EventQueue(){}

    public EventQueue(String eventName) {
        _ptr = addQueueListener(eventName);
    }

    public EventQueue(String eventName, boolean includePastEvents, boolean removeAfterWalk) {
        _ptr = addQueueListenerWithOptions(eventName, includePastEvents, removeAfterWalk);
    }

    public int size () { return _ptr != 0 ? size(_ptr) : 0; }

    public String pop () {
        return _ptr != 0 ? pop(_ptr) : "";
    }

    public void close ()
    {
        if (_ptr !=0)
        {
            removeQueueListener(_ptr);
            // Setting the handle to zero makes a second close do nothing.
            _ptr = 0;
        }
    }

    public boolean isClosed()
    {
        return _ptr==0;
    }

    public String getEventTS(String event)
    {
        try
        {
            JSONObject event_obj = new JSONObject(event);
            if(event_obj.has("TS")) {
                return event_obj.getString("TS");
            }
        }
        catch (JSONException e)
        {
            Log.exception(TAG,e.getMessage());
        }
        // Returns "" when the event is not valid JSON or has no TS field.
        return "";
    }

    public String getEvent() {
        if (_ptr != 0) {
            return pop();
        } else {
            return null;
        }
    }

    private long _ptr;

    private native long addQueueListener (String eventName);

    private native long addQueueListenerWithOptions (String eventName, boolean includePastEvents, boolean removeAfterWalk);

    private native int size (long ptr);

    private native String pop (long ptr);

    private native void removeQueueListener (long ptr);
}
