/*
 * Collects memory information about the host app and the device, and uploads a deflate-compressed
 * HPROF heap dump to busUrl in Base64 chunks. The String[]-taking entry points each return text: a
 * low-memory flag, this process's total PSS, or a JSON profile built by getOverallMemoryProfile
 * from three helpers. transmitHeapDump writes the dump into workingDirectory, streams it through a
 * DeflaterInputStream, posts each chunk through the drive manager's network provider with
 * credentials read from JDrive, and then deletes the file. A volatile flag turns away a second
 * dump request while one is running, and the other entry points are synchronized on the instance.
 */
package com.pridatra;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Base64;

import com.pridatra.internal.JDrive;
import com.pridatra.internal.Log;
import com.pridatra.model.Response;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * helper for collecting memory info and transmitting heap dumps to the server.
 */
public class MemoryMonitor {
    private final String TAG = "MemoryMonitor";
    private static Object heapLock = new Object();
    /**
     * driveManager supplies the installation id, the build number header value and the network
     * provider used for uploads; workingDirectory holds the temporary dump file.
     */
    private AbstractDriveManager driveManager;
    private String busUrl;
    private Context context;
    private String workingDirectory;

    MemoryMonitor(AbstractDriveManager driveManager, Context context, String busUrl, String workingDirectory) {
        this.driveManager = driveManager;
        this.busUrl = busUrl;
        this.context = context;
        this.workingDirectory = workingDirectory;
    }

    /**
     * Returns "true" or "false" as text, and reports "true" when the ActivityManager service
     * cannot be obtained.
     */
    protected synchronized String isSystemMemoryLow(String[] args){
        String retval = Boolean.toString(true);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            retval = Boolean.toString(memoryInfo.lowMemory);
        }

        return retval;
    }

    /**
     * Check how much RAM the Android app is using.
     *
     * @param args - an array of string arguments passed into function
     * @return a String containing the memory used (in KB)
     */
    protected synchronized String getTotalMemoryKilobytes(String[] args){
        String retval = "";
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // getTotalPss is in kilobytes and covers only this process.
        retval = Integer.toString(memoryInfo.getTotalPss());

        return retval;
    }

    protected synchronized String getMemoryStats(String[] args) {
        String retval = "";
        retval = getOverallMemoryProfile().toString();
        return retval;
    }

    /**
     * Set when a transmitHeapDump call starts, and cleared when the dump cannot be written and
     * again in the finally block after the upload.
     */
    private volatile boolean isTransmitHeapDumpInProgress = false;

    /**
     * Transmit a <code>heap dump</code> to drive API.
     *
     * @param args - some sort of trigger value (currently not used)
     * @return an empty string OR an error message string
     */
    protected String transmitHeapDump(String[] args) {
        // A call made while another is running gets this message back and starts no second dump.
        if(isTransmitHeapDumpInProgress) {
            return "A process is already running for heap dump";
        }
        isTransmitHeapDumpInProgress = true;

        // The millisecond timestamp is used as the dump id, as the file name suffix and as the
        // event's TS value.
        String dumpID = Long.toString((new Date()).getTime());
        String dumpFileName = "heap_" + dumpID + ".log";

        File heapDumpFile = new File(workingDirectory, dumpFileName);
        try {
            Debug.dumpHprofData(heapDumpFile.getCanonicalPath());
        } catch (IOException e) {
            String errMsg = "Unable to write heap dump to: " + heapDumpFile.getAbsolutePath();
            Log.exception(TAG, errMsg);
            Log.exception(TAG, "File write exception\n" + e);
            isTransmitHeapDumpInProgress = false;
            return errMsg;
        }

        // Each read takes up to 700000 deflated bytes, so a chunk never carries more than that
        // before Base64 encoding.
        byte[] buff = new byte[700000];
        DeflaterInputStream deflaterInputStream = null;
        String pieceStr = "";

        try {
            // JDrive answers with JSON whose id and token fields are passed to every postSync
            // call; optString gives "" when a field is absent.
            String credentialsStr = JDrive.instance().execute("(lst 'credential')","");

            JSONObject responseObject = new JSONObject(credentialsStr);
            String id = responseObject.optString("id");
            String token = responseObject.optString("token");

            // request and event are built once and then changed on every pass, because put
            // overwrites index, lastPiece and events.
            JSONObject request = new JSONObject();
            JSONObject event = new JSONObject();
            event.put("eventType", "ping");
            event.put("trigger", "heapdump");
            event.put("dumpid", dumpID);
            // This placeholder is replaced with the chunk's Base64 text in the serialized payload,
            // so the chunk data never goes through JSONObject.
            event.put("content", "<content_placeholder>");
            event.put("lastPiece", false);
            event.put("TS", dumpID);

            JSONObject install = new JSONObject();
            install.put("iid", driveManager.getInstallationId());
            request.put("install", install);

            // TODO: Use FileInputStream in JDrive to stream contents up to drive

            int memLock = 0;
            // memLock counts the carry bytes held at the front of buff; memLock2 is the number of
            // valid bytes in buff after a read, carry included.
            int memLock2 = 0;
            FileInputStream fis = new FileInputStream(heapDumpFile);
            deflaterInputStream = new DeflaterInputStream(fis);
            int fileReadLength = deflaterInputStream.read(buff, 0, 700000);
            memLock = 0;
            int numLoops = 0;
            while (fileReadLength != -1) {
                // Only a multiple of three bytes is encoded, so no piece ends in Base64 padding,
                // and the rest is carried over. For example, a first read of 700000 gives memLock2
                // 700000 and memLock 1, so 699999 bytes are encoded and one byte moves to buff[0].
                // If the next read returns 5, memLock2 becomes 6 and memLock 0, and all 6 bytes
                // are encoded.
                memLock2 = fileReadLength + memLock;
                memLock = memLock2 % 3;
                pieceStr = Base64.encodeToString(buff, 0, memLock2 - memLock, Base64.NO_WRAP);

                // if we have not reached end of heapDumpFile:
                // shift the carry bytes to start of buff array:
                for (int i = 0; i < memLock; i++) {
                    buff[i] = buff[memLock2 - (memLock - i)];
                }
                // continue buffering file contents, starting right after the carry bytes:
                fileReadLength = deflaterInputStream.read(buff, memLock, 700000 - memLock);
                // The next read happens before the current chunk is posted, so end of stream is
                // known in time to mark this chunk as the last one and attach the leftover carry,
                // encoded with padding.
                if (fileReadLength == -1) {
                    // if no more bytes to read in, set last-piece indicator
                    event.put("lastPiece", true);

                    if (memLock > 0) {
                        // and append encoding for carry bytes if they exist
                        pieceStr += Base64.encodeToString(buff, 0, memLock, Base64.NO_WRAP);
                    }
                }

                // Chunks are numbered from 0 in the order they are posted.
                event.put("index", numLoops++);
                JSONArray events = new JSONArray();
                events.put(event);
                request.put("events", events);
                String payload = request.toString();
                payload = payload.replace("<content_placeholder>", pieceStr);
                Map<String, String> headers = new HashMap<>();

                // The header name joins two replica string attributes, and its value is the drive
                // SDK build number.
                headers.put(JDrive.instance().stringAttr("repl.headerPrefix") + JDrive.instance().stringAttr("repl.buildHeaderName"), driveManager.getDriveSdkBuildNumber());

                Response rResp = driveManager.getNetworkProvider().postSync(busUrl, headers, payload, id, token);
                // Any non-200 status is logged and stops the upload, so no later chunks are sent;
                // the method still returns "".
                if (rResp.status != 200) {
                    Log.warn(TAG, "Transmitting heap dump " + dumpID + " chunk " + numLoops + " failed with code "  + rResp.status + " and body: " + rResp.body);
                    break;
                }
            }
        } catch (Exception e) {
            // Failures in reading the credentials, building the JSON, reading the file or posting
            // end the upload and are only logged.
            Log.exception(TAG, "Failed during transmit of heap dump\n" + e);
        }finally {
            isTransmitHeapDumpInProgress = false;
            // release lock on file and IO resources:
            if(deflaterInputStream != null) {
                try {
                    // Closing the DeflaterInputStream also closes the FileInputStream it wraps.
                    deflaterInputStream.close();
                }
                catch (IOException e) {
                    Log.exception(TAG, "Failure closing heap dump input stream.\n" + e);
                }
            }
        }


        try {
            // The dump file is deleted whether or not every chunk was sent.
            if(!heapDumpFile.delete()) {
                Log.warn(TAG, "Did not delete any heap dump file after transmission.");
            }
        }
        catch(Exception e) {
            Log.exception(TAG, "Failure deleting heap dump file.\n" + e);
        }

        return "";
    }

    private JSONArray getMemoryUsageStatistics(){
        JSONArray memStatistics = new JSONArray();

        try{
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningAppProcesses can return null, which is treated as an empty list.
            List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
            if(processList == null) {
                processList = new ArrayList<>();
            }

            // pids follows processList order, and getProcessMemoryInfo returns its array in the
            // same order, so processMemInfos[i] belongs to processList.get(i).
            int[] pids = new int[processList.size()];
            for(int i = 0, arrayFillIndex = 0;i < processList.size();i++, arrayFillIndex++) {
                ActivityManager.RunningAppProcessInfo processInfoObj = processList.get(i);
                pids[arrayFillIndex] = processInfoObj.pid;
            }

            Debug.MemoryInfo[] processMemInfos = activityManager.getProcessMemoryInfo(pids);

            Gson gson = new Gson();
            {
                List<JSONObject> memInfoList = new ArrayList<>();

                for (int i = 0; i < processList.size(); i++) {
                    ActivityManager.RunningAppProcessInfo processInfoObj = processList.get(i);
                    Debug.MemoryInfo memInfoObj = processMemInfos[i];

                    JSONObject fullUsageStat = new JSONObject();

                    // Gson serializes each object's fields by reflection; the results are nested
                    // as processInfo and memInfo next to the flat pid, totalPSS and processName
                    // keys.
                    JSONObject processInfoObjJSON = new JSONObject(gson.toJson(processInfoObj));
                    JSONObject memInfoObjJSON = new JSONObject(gson.toJson(memInfoObj));

                    fullUsageStat.put("pid", processInfoObj.pid);
                    fullUsageStat.put("totalPSS", memInfoObj.getTotalPss());
                    //TODO: do we need ABI info from Memory Info Object?
                    fullUsageStat.put("processName", processInfoObj.processName);

                    fullUsageStat.put("processInfo", processInfoObjJSON);
                    fullUsageStat.put("memInfo", memInfoObjJSON);
                    memInfoList.add(fullUsageStat);
                }
                //sort the list of json objects by pss here (so higher memory users are near the beginning):
                Collections.sort(memInfoList, new Comparator<JSONObject>() {
                    // Sorts in descending order of totalPSS: it returns 1 when the first value is
                    // smaller, so 500 sorts ahead of 200; a failed getInt counts as equal.
                    public int compare(JSONObject jsonObjectFirst, JSONObject jsonObjectSecond) {
                        int ret = 0;
                        try {
                            if (jsonObjectFirst.getInt("totalPSS") < jsonObjectSecond.getInt("totalPSS")) {
                                ret = 1;
                            } else if (jsonObjectFirst.getInt("totalPSS") == jsonObjectSecond.getInt("totalPSS")) {
                                ret = 0;
                            } else {
                                ret = -1;
                            }
                        } catch (Exception e) {
                            ret = 0;
                        }
                        return ret;
                    }
                });

                memStatistics = new JSONArray(memInfoList);
            }

        }catch (Exception e) {
            // Any failure leaves memStatistics as the empty array created at the top.
            Log.exception(TAG, "Unable to extract memory-usage-statistics for device.\n" + e);
        }

        return memStatistics;
    }

    private JSONArray getHostAppRunningServices() {
        JSONArray hostAppServices;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most 30 running services.
            int maxNumServices = 30;
            List<ActivityManager.RunningServiceInfo> runningServiceInfoList = activityManager.getRunningServices(maxNumServices);
            if(runningServiceInfoList == null) {
                runningServiceInfoList = new ArrayList<>();
            }
            Gson gson = new Gson();
            String runningServiceInfoListString = gson.toJson(runningServiceInfoList);
            hostAppServices = new JSONArray(runningServiceInfoListString);
        }
        catch(Exception e) {
            // A failure yields null, and putting null into the profile removes the
            // hostAppRunningServices key.
            hostAppServices = null;
            Log.exception(TAG, "Unable to extract running-services-information from device.\n" + e);
        }

        return hostAppServices;
    }

    private JSONObject getHostAppMemStat() {
        // Stays null when the Gson output cannot be parsed or totalPSS cannot be added.
        JSONObject memStat = null;

        try {
            Debug.MemoryInfo memStatsInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memStatsInfo);
            Gson gson = new Gson();
            String memStatsInfoString = gson.toJson(memStatsInfo);
            memStat = new JSONObject(memStatsInfoString);
            // totalPSS is added next to the Gson fields so it appears under the same key used in
            // memoryStatistics.
            memStat.put("totalPSS", memStatsInfo.getTotalPss());
        } catch (JSONException e) {
            Log.exception(TAG, "Unable to extract memory-usage-statistics.\n" + e);
        }

        return memStat;
    }

    private JSONObject getOverallMemoryProfile() {
        JSONObject memoryProfileInformation = new JSONObject();
        try {
            // org.json drops a key whose put value is null, so a failed helper leaves its key out
            // of the profile.
            memoryProfileInformation.put("hostAppMemStat", getHostAppMemStat());
            memoryProfileInformation.put("hostAppRunningServices", getHostAppRunningServices());
            // Thread.activeCount is an estimate of the live threads in the current thread's group.
            memoryProfileInformation.put("hostAppThreadCount", Thread.activeCount());

            JSONArray memoryUsage = getMemoryUsageStatistics();
            memoryProfileInformation.put("memoryStatistics", memoryUsage);
        }catch (JSONException e) {
            Log.exception(TAG, "Unable to extract memory profile for device.\n" + e);
        }
        return memoryProfileInformation;
    }
}
