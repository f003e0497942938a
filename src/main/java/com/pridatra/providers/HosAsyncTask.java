/*
 * Builds an e-inspection response event on a background thread and emits it on the main thread.
 * The two jobs are optional and independent: sending an ELD file, which yields a GUID, and
 * fetching HOS data, which is parsed as JSON. Each result lands in one JSON object whose eventType
 * and trigger are fixed. Failures in either job are logged and replaced by an empty string, so the
 * event is still emitted. onPostExecute receives that object and sends its string form through
 * JDrive.
 */
package com.pridatra.providers;

import android.os.AsyncTask;

import com.pridatra.internal.JDrive;
import com.pridatra.internal.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HosAsyncTask extends AsyncTask<Object, Void, JSONObject> {
    public final String TAG = "HOSAsyncTask";
    public final String RESPONSE_EVENT_TYPE = "EINS";
    public final String RESPONSE_TRIGGER = "dataReady";

    @Override
    protected JSONObject doInBackground(Object... params) {
        // Arguments are positional: provider, send flag, file data, fetch flag, request data. A
        // wrong type throws ClassCastException, fewer than five arguments throws an index error,
        // and a null flag fails on unboxing.
        HosProvider hosProvider = (HosProvider) params[0];
        boolean sendEldFile =       (boolean)   params[1];
        String eldFileData =        (String)    params[2];
        boolean getHosData = (boolean)   params[3];
        String requestData =        (String)    params[4];
        String guid = null;
        String hos = null;
        JSONObject returnValue = new JSONObject();

        try {
            returnValue.putOpt("eventType", RESPONSE_EVENT_TYPE);
            returnValue.putOpt("trigger", RESPONSE_TRIGGER);
        }
        catch (JSONException e1) {
            Log.exception(TAG, "Unable to initialize the e-inspection response event, giving up: " + e1.getMessage());
            // Returning null here is the only way onPostExecute gets null, and then nothing is
            // emitted.
            return null;
        }

        if (sendEldFile) {
            try {
                Log.info(TAG, "Sending ELD file");
                guid = hosProvider.sendEldFile(eldFileData);
                Log.debug(TAG, String.format("Sent ELD file. Received GUID: %s", guid));
                // A null GUID is written as an empty string, so the guid key is present whenever
                // sending was requested.
                returnValue.put("guid", (guid != null)  ? guid : "");
            } catch (Exception e) {
                Log.exception(TAG, "Failure trying to trigger send ELD file to FMCSA through HOS provider: " + e.getMessage());
                try {
                    // On failure the guid is also an empty string, so the event looks the same as
                    // when a null GUID came back.
                    returnValue.put("guid", "");        // Send empty data on error
                } catch (JSONException e1) {
                    Log.exception(TAG, "Couldn't add default hosData value to event: " + e1.getMessage());
                }
            }
        }
        else {
            Log.debug(TAG, "Skipping 'sendEldFile'");
        }


        if (getHosData) {
            try {
                Log.info(TAG, "Retrieving HOS data");
                hos = hosProvider.getHosData(requestData);
                Log.debug(TAG, String.format("Got HOS data. HOS_DATA: %s", hos));
                if (hos == null) {
                    returnValue.put("hosData", "");
                } else {
                    // For example, a reply of {"hours":5} is stored as a nested object, not a
                    // string. Text that is not a JSON object throws, and the catch below stores an
                    // empty string instead.
                    returnValue.put("hosData", new JSONObject(hos));
                }
            } catch (Exception e) {
                Log.exception(TAG, "Failure trying to retrieve or parse HOS data from HOS provider: " + e.getMessage());
                try {
                    returnValue.put("hosData", "");     // Send empty data on error
                } catch (JSONException e1) {
                    Log.exception(TAG, "Couldn't add default hosData value to event: " + e1.getMessage());
                }
            }
        }
        else {
            Log.debug(TAG, "Skipping 'getHosData'");
        }

        return returnValue;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // With a null result only the warning is logged; emit runs only when the event was built.
        if (result == null) {
            Log.warn(TAG, "Failed to build e-inspection data event while processing the HOS task. Sending a blank event.");
        }
        else {
            // onPostExecute runs on the main thread, so the emit happens there rather than in
            // doInBackground.
            JDrive.instance().emit(result.toString());
            Log.info(TAG, "HOS task completed.");
        }
    }
}
