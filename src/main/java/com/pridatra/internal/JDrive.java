package com.pridatra.internal;

import java.io.File;
import java.util.UUID;

/**
 * Singleton front end to the native drive library; all methods marked native run in that library.
 */
public class JDrive {
    private final static String TAG = "JDRIVE";
    static private JDrive _instance = null;

    static {
        try {
            // drivelib-shared is loaded before JDRIVE, in both paths, since that order is kept
            // here for JDRIVE to link against it.
            System.loadLibrary("drivelib-shared");
            System.loadLibrary(TAG);
        } catch (UnsatisfiedLinkError e) {
            String SodLibPath = System.getProperty("drive.library.path");
            System.load(SodLibPath + "/libdrivelib-shared.so");
            System.load(SodLibPath + "/libJDRIVE.so");
        }
    }


    private JDrive() {}


    /**
     * Lazy creation without synchronization; two threads calling first at once may each build an
     * instance.
     */
    static public JDrive instance() {
        if (_instance == null) {
            _instance = new JDrive();
        }

        return _instance;
    }


    /**
     * creates a client uuid in state if one doesn't already exist
     */
    private void createInstallationId(){
        // Runs after startup, so an id already saved in the state file is kept and a new UUID is
        // made only when none exists or it is empty.
        String iid = getInstallationId();
        if (iid == null || iid.isEmpty()){
            setInstallationId(String.valueOf(UUID.randomUUID()));
        }
    }


    /**
     * initializes the JDrive object and creates files/directories and calls initialize(String, String, String, String, String, String) method
     * @param statePath base path for JDrive files including state, replica
     * @param trxPath directory for trx files
     * @param cachePath directory for config files
     * @see JDrive#initialize(String, String, String, String, String, String) initialize(String, String, String, String, String, String)
     */
    public void initialize(String statePath, String trxPath, String cachePath){
        new File(statePath).mkdir();
        String replFile = new File(statePath, "osreplica.json").getPath();
        String updateReplFile = new File(statePath,"osreplica_temp.json").getPath();
        String stateFile = new File(statePath, "state.json").getPath();
        String updateStateFile = new File(statePath, "state_temp.json").getPath();
        File trx = new File(trxPath);
        trx.mkdir();
        File config = new File(cachePath);
        config.mkdir();
        String cachePath2 = config.getPath();
        // A trailing "/" is added to the trx path but not to the config path.
        initialize(replFile,updateReplFile,stateFile,updateStateFile,trx.getPath()+"/",cachePath2);
    }


    /**
     * initializes JDrive, binds external functions, and creates
     * a client uuid
     * @param replicaFile path to replica file
     * @param updateReplicaFile path to temporary replica file
     * @param stateFile path to state file
     * @param updateStateFile path to temporary state file
     * @param trxPath trx directory path
     * @param configPath config directory path
     */
    public void initialize(String replicaFile, String updateReplicaFile, String stateFile, String updateStateFile, String trxPath, String configPath) {
        // startup must run first; binding functions and reading the installation id both need the
        // started native state.
        startup(replicaFile, updateReplicaFile, stateFile, updateStateFile, trxPath, configPath);
        bindExternalFunctions();
        createInstallationId();
    }


    public void bindExternalFunctions() {
        // either a static function exists or an instance function exists. Here the
        // "match" function is bound as a static function.
        bindExternalFunction("rx", "com/pridatra/internal/RegEx", "match", null, false);
    }


    public native void startup(String replicaFile, String updateReplicaFile, String stateFile, String updateStateFile, String trxPath, String configPath);
    public native void shutdown();

    /**
     * @param mode the replica mode
     */
    public native void setVersion(String mode);

    /** Sets a property in the system replica.
     * @param version the name/id of the property
     * @param value the value (as a string) to put into the property
     * @return a boolean value -- true if property was successfully set, false if not
     */
    public native boolean setProperty(String version, String value);


    /** Gets a property from the system replica.
     * @param version the name/id of the property
     * @return the string value of a given property
     */
    public native String getDeviceProperty(String version);


    /**
     * get's the client uuid created in the state file
     * @return generated (or previous stored) unique id for client
     */
    public native String getInstallationId();


    /**
     * sets the client uuid in the states file
     * @param iid client uuid for each installation
     */
    public native void setInstallationId(String iid);

    public native String eval(String task, String timeout);
    /**
     * Used elsewhere with a task string and "" for timeout; the result is JSON text that callers
     * parse.
     */
    public native String execute(String task, String timeout);

    /**
     * get from localization resource
     * @param key      key required for get from localization api
     * @param fallback fallback string
     * @return the localized string for key, otherwise fallback
     */
    public native String getLocalizedUIString(String key, String fallback);

    public native String evaluateLisp(String lisp);

    public native String decodeBase64(String encodedString);

    public native String encodeBase64(String stringToEncode);

    public native void raiseException(String exceptionType, String message, int severity);

    public native void printListeners(String userName, String path);

    public native void log(String log_level, String tag, String content);

    public native int processWork();

    public native int pendingWorkCount();

    public native void emit(String value);

    /**
     * gps takes speed in miles per hour.
     */
    public native void gps(double latitude, double longitude, double speed_mph, float bearing, float altitude, float d, int i);

    public native void gpsJSON(String json);

    public native void gpsByLatLng(double latitude,double longitude);

    /**
     * login user by comparing bcrypt strings
     * @param password string to hash
     * @param bcrypt_string string confirm match
     * @return true if login was successful, else false
     */
    public native boolean login(String password, String bcrypt_string);
    public native String recallState();

    /**
     * Match the name of an existing java function.
     * @param name Function name
     * @return true if name exists in the set of external functions
     */
    public native boolean isExternalFunction(String name);

    /**
     * Bind a java function to a replica function
     * @param replicaFnName function identifier to use in replica should not conflict with any replica function names
     * @param javaName java function name
     * @param javaFnName java function identifier
     * @param instance This value can be set to NULL if the static attribute is false. This parameter will be an instance of the instantiated class if isStatic is false
     * @param isStatic if set to true, the instance parameter will be ignored
     */
    public native void bindExternalFunction(String replicaFnName, String javaName, String javaFnName, Object instance, boolean isStatic);

    public native void tlClear(String tlName);

    public native void tlMark(String tlName, String markName);

    public native void tlPrint(String tlName, String markName);

    public native void tlStart(String tlName, String markName);

    public native void tlStop(String tlName);

    public native void setStringOption(String path,String replica_path);

    public native void setDefaultStringOption(String key, String replica_path);

    public native String getStringOption(String path);

    public native void setIntOption(String key, int value);

    public native void setBoolOption(String key, boolean value);

    public native void setDoubleOption(String key, double value);

    public native void setDefaultIntOption(String key, int value);

    public native void setDefaultBoolOption(String key, boolean value);

    public native void setDefaultDoubleOption(String key, double value);

    public native int getIntOption(String key);

    public native boolean getBoolOption(String key);

    public native double getDoubleOption(String key);

    public native String jsonAttr(String path);

    public native String stringAttr(String path);

    public native int intAttr(String path, int default_value);

    public native boolean booleanAttr(String path, boolean default_value);

    public native double doubleAttr(String path, double default_value);

    /**
     * Get a property from the replica and return it as a string value.
     *
     * @param path replica path of the requested property
     * @return the value requested. Must be a simple type (string, integer, or boolean).
     * This function does not throw any exceptions.  If there is an error, an empty string is returned.
     */
    public native String getProperty(String path);
}
