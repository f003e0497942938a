package com.dorderix.logger.contract;

///<summary>
/// Interface for the Log class
///</summary>
public interface ILog {

    /// <summary>
    /// the extreme log level
    /// </summary>
    public static final int LOG_EXTREME     = 1;
    
    /// <summary>
    /// Adds an attribute/value pair to the logging meta data
    /// </summary>
    /// <param name="attribute">attribute name</param>
    /// <param name="value">attribute value</param>
    public void addAttribute(String attribute, String value);
    
    /// <summary>
    /// Remove a custom attribute
    /// </summary>
    /// <param name="attribute">attribute name</param>
    public void removeAttribute(String attribute);
    
    /// <summary>
    /// Clears the tags added to the log
    /// </summary>
    public void clearTagsToLog();

    /// <summary>
    /// Does a full restart of the logging service
    /// </summary>
    public void restart();

    /// <summary>
    /// Get or set the logging level.
    /// </summary>
    public int getLogLevel();
    /**
     * Only the accessor pair is declared here; LOG_EXTREME is the single level value defined on
     * this interface, and any range checking of the argument is left to the implementation.
     */
    public void setLogLevel(int logLevel);

    /// <summary>
    /// Get or set whether the log is written to a file
    /// </summary>
    public boolean isLogToFile();
    /**
     * This flag controls only whether output also goes to a file; the logging calls below are
     * declared the same way whichever value is set.
     */
    public void setLogToFile(boolean logToFile);

    /// <summary>
    /// Adds a tag to the log
    /// </summary>
    public void addTagToLog( String tag );

    /// <summary>
    /// Saves the current application log
    /// </summary>
    public void saveLog();

    /// <summary>
    /// Starts the logging service
    /// </summary>
    public void start();

    /// <summary>
    /// Stops the logging service
    /// </summary>
    public void stop();

    /// <summary>
    /// Logs a message at the VERBOSE level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void v(String tag, String msg);

    /// <summary>
    /// Logs a message and throwable at the VERBOSE level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void v(String tag, String msg, Throwable t);

    /// <summary>
    /// Logs a message at the EXTREME level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void z(String tag, String msg);

    /// <summary>
    /// Logs a message and throwable at the EXTREME level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void z(String tag, String msg, Throwable t);

    /// <summary>
    /// Logs a message at the DEBUG level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void d(String tag, String msg);

    /// <summary>
    /// Logs a message and throwable at the DEBUG level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void d(String tag, String msg, Throwable t);

    /// <summary>
    /// Logs a message at the INFO level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void i(String tag, String msg);

    /// <summary>
    /// Logs a message and throwable at the INFO level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void i(String tag, String msg, Throwable t);

    /// <summary>
    /// Logs a message at the WARN level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void w(String tag, String msg);

    /// <summary>
    /// Logs a throwable at the WARN level
    /// </summary>
    public void w(String tag, Throwable t);

    /// <summary>
    /// Logs a message and throwable at the WARN level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void w(String tag, String msg, Throwable t);

    /// <summary>
    /// Logs a message at the ERROR level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void e(String tag, String msg);

    /// <summary>
    /// Logs a message and throwable at the ERROR level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void e(String tag, String msg, Throwable t);

    /// <summary>
    /// Logs a message at the WTF level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void wtf(String tag, String msg);

    /// <summary>
    /// Logs a message and throwable at the WTF level
    /// </summary>
    /// <param name="msg">Text to be logged</param>
    public void wtf(String tag, String msg, Throwable t);

    /// <summary>
    /// Logs a throwable at the WTF level
    /// </summary>
    public void wtf(String tag, Throwable t);
}
