/*
 * Singleton that optionally appends hex dumps of HTTP messages to a small ring of rotating log
 * files on external storage. The first Instance() call runs the constructor, which reads key/value
 * settings from the Debug.xml asset. When storage is mounted, it then restores the saved file
 * index, picks the current log file and rotates it if that file is already full. WriteDebug
 * formats each message, appends it to the current file and calls CheckLogFile. CheckLogFile
 * advances the index around the ring and persists it through SaveIndex, so the next start resumes
 * where writing stopped.
 */
package com.pelrarel.ignition.http;

import com.dorderix.container.Logger;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.util.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HttpDebug
{
    private static final String LOG_TAG = HttpDebug.class.getSimpleName();

    /**
     * Created lazily under the class lock in Instance(); every caller shares this one object and
     * its log state.
     */
    private static HttpDebug _instance = null;
    /**
     * Static, but filled only by the constructor, which the singleton runs once; keys missing here
     * fall back to the defaults passed to GetValueWithDefault.
     */
    private static Map<String, String> _debugSettings = new HashMap<String, String>();

    private final String BASE_FILE_NAME = "HTTP";
    /**
     * Buffer size in characters for reading and writing the index file, which holds a single
     * decimal number.
     */
    private final int IDX_FILE_SIZE = 80;
    private String _logFile = null;
    private String _logPath = null;
    private long _logFileSize = 524288;
    private int _numLogFiles = 2;
    /**
     * Position in the ring of log files, wrapped back to 0 whenever it would pass _numLogFiles -
     * 1.
     */
    private int _currentFileIndex = 0;
    private boolean _debugEnabled = false;

    public static synchronized HttpDebug Instance() {
        if (_instance == null) {
            _instance = new HttpDebug();
        }

        return _instance;
    }

    private HttpDebug() {
        // Read debug settings
        InputStream in = null;
        try {
            in = IgnitionApp.getContext().getAssets().open("xml/Debug.xml");

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);
            doc.getDocumentElement().normalize();

            // Each add element below the root contributes one entry from its key and value
            // attributes; a later duplicate key overwrites an earlier one.
            NodeList nList = doc.getDocumentElement().getElementsByTagName("add");
            for (int i = 0, len = nList.getLength(); i < len; i++) {
                Node nNode = nList.item(i);
                Element eElement = (Element) nNode;

                _debugSettings.put(eElement.getAttribute("key"), eElement.getAttribute("value"));
            }
        }
        catch (FileNotFoundException e) {
            Logger.get().w(LOG_TAG, "Debug config file not found.", e);
        }
        catch (ParserConfigurationException e) {
            Logger.get().w(LOG_TAG, "Invalid debug config file content.", e);
        }
        catch (SAXException e) {
            Logger.get().w(LOG_TAG, "Invalid debug config file content.", e);
        }
        catch (IOException e) {
            Logger.get().w(LOG_TAG, "Debug config file is not avaliable.", e);
        }
        catch (Exception e) {
            Logger.get().w(LOG_TAG, "Failed to get elements from debug config file.", e);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ex) {
                    // ignored
                }
            }
        }

        // Read the debug files properties
        _logPath = GetValueWithDefault("LogFilePath", "Dorderix/XRS/Logs");
        // The size setting is in megabytes, so the default "1" gives 1 * 1024 * 1024 = 1048576
        // bytes per file.
        _logFileSize = Integer.parseInt(GetValueWithDefault("LogFileSize", "1")) * 1024 * 1024; // Files were in MB
        _numLogFiles = Integer.parseInt(GetValueWithDefault("NumberOfLogFiles", "2"));
        // parseBoolean ignores case, so "True" or "true" enables logging and anything else,
        // including the default "False", disables it.
        _debugEnabled = Boolean.parseBoolean(GetValueWithDefault("Enabled", "False"));

        // Without external storage, logging is turned off and the file setup below is skipped, so
        // _logFile stays null; WriteDebug then returns before it uses it.
        if (!FileUtils.isSDMounted())
        {
            Logger.get().w(LOG_TAG, "The external storage is not available now.");
            _debugEnabled = false;
            return;
        }

        FileUtils.createSDDir(_logPath);
        // Must follow the read of _numLogFiles above, because LoadIndex resets a stored index that
        // exceeds it, and must precede GetLogFileName, which builds the name from the index.
        LoadIndex();
        _logFile = GetLogFileName();
        // Rotates at startup when the file resumed from the saved index is already at the size
        // limit.
        CheckLogFile();
    }

    private String GetValueWithDefault(String key, String defaultValue) {
        if (!_debugSettings.containsKey(key))
            return defaultValue;
        return _debugSettings.get(key);
    }

    /**
     * Writes nothing unless enabled; any exception is logged and swallowed, so callers never see a
     * failure.
     */
    public synchronized void WriteDebug(int direction, int statusCode, byte[] message) {
        if (!_debugEnabled)
            return;

        try {
            StringBuilder sb = new StringBuilder();
            // Each byte becomes a space plus two uppercase hex digits, so direction 1, status 0
            // and bytes {0x01, 0xAB} give a line ending in "1(0): 01 AB".
            for (byte b : message)
                sb.append(String.format(" %02X", b));

            DTDateTime now = DTDateTime.now();
            String msg = String.format(Locale.US, "%s %d(%d):%s\n", now.toString("dd-MMM HH:mm:ss"), direction, statusCode, sb.toString());
            Logger.get().d(LOG_TAG, msg);

            // Write msg to the log file
            File file = new File(PermissionUtils.getFolder(""), _logFile);
            // Opened in append mode, so each call adds one line to the current file.
            FileWriter outFile = new FileWriter(file, true);

            outFile.write(msg);
            outFile.close();

            // Checked after writing, so a file may pass the limit by the last message; the next
            // call then writes to the new file.
            CheckLogFile();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.get().w(LOG_TAG, "WriteDebug(): Exception:", e);
        }
    }

    /**
     * Returns 0 for a file that does not exist, so a missing log never triggers rotation.
     */
    private long GetFileSize(String file) {
        long size = 0;

        File sdFile = new File(PermissionUtils.getFolder(""), file);
        if (sdFile.exists()) {
            size = sdFile.length();
        }

        return size;
    }

    private void CheckLogFile() {
        long fileSize = GetFileSize(_logFile);
        if (fileSize >= (_logFileSize)) {
            // Advances around the ring; with 2 files the index goes 0, 1, 0.
            _currentFileIndex++;
            if (_currentFileIndex > (_numLogFiles - 1)) {
                _currentFileIndex = 0;
            }
            // Saved before switching, so a restart continues with the same file.
            SaveIndex();
            _logFile = GetLogFileName();
            File pendingFile = new File(PermissionUtils.getFolder(""), _logFile);
            // Removes the old contents of the reused slot so the new file starts empty.
            if (pendingFile.exists()) {
                pendingFile.delete();
            }
        }
    }

    private void LoadIndex() {
        String fileName = _logPath;
        // Built the same way as in SaveIndex, so both methods read and write the same file.
        fileName += BASE_FILE_NAME + ".idx";

        File idxFile = new File(PermissionUtils.getFolder(""), fileName);
        // With no index file, the index keeps its initial value of 0.
        if (!idxFile.exists()) {
            return;
        }

        BufferedReader br = null;
        try {
            try {
                br = new BufferedReader(new FileReader(idxFile), IDX_FILE_SIZE);

                // A missing or non-numeric line throws and is logged, leaving the index unchanged.
                _currentFileIndex = Integer.parseInt(br.readLine());

                // An index stored under a larger file count is reset to 0 and saved back.
                if (_currentFileIndex > (_numLogFiles - 1)) {
                    _currentFileIndex = 0;
                    SaveIndex();
                }
            } catch (Exception e) {
                Logger.get().w(LOG_TAG, "Error loading index file.", e);
            } finally {
                if (br != null) {
                    br.close();
                }
            }
        }catch(Exception e){
            //ignore exception
        }
    }

    private void SaveIndex() {
        BufferedWriter bw = null;
        try {
            String fileName = _logPath;
            fileName += BASE_FILE_NAME + ".idx";

            File file = new File(PermissionUtils.getFolder(""), fileName);

            // Recreated so the file holds only the new number, written without a line break;
            // readLine still returns it.
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            bw = new BufferedWriter(new FileWriter(file), IDX_FILE_SIZE);
            bw.write(String.valueOf(_currentFileIndex));

        } catch (IOException e) {
            Logger.get().w(LOG_TAG, "Error saving index file.", e);
        } finally {
            if (bw != null) {
                try{
                    bw.close();
                } catch(Exception e){}

            }
        }
    }

    private String GetLogFileName() {
        // With the default path and index 1, this gives "Dorderix/XRS/Logs/HTTP1.log".
        return String.format("%s/%s%s.log", _logPath, BASE_FILE_NAME, _currentFileIndex);
    }

}
