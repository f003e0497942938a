/*
 * Manages data files in the app's record store: it lists and counts them by name prefix, measures
 * their storage, and reads, writes and deletes them. Payloads larger than the maximum chunk size
 * are split before writing. Each piece repeats the original header and carries whole records, and
 * gets a timestamp a few seconds after the original's so every piece has its own name. Counters of
 * listed and sent files are static and shared by all callers. The listed counts are refreshed only
 * when listFiles runs, directly or through a forced count.
 */
package com.pelrarel.ignition.lib.routetracker;

import android.content.Context;

import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class APDataStorage
    {
    private static final String TAG_LOG = "APDataStorage";

    /**
     * Upper bound in bytes for one stored file; add and fixTooBigFiles split anything larger.
     */
    private static int m_maxChunkSize = 50000;
    /**
     * Both list counts stay -1 until listFiles has run once, so an unforced getCount before that
     * returns -2.
     */
    private static int m_cntData = -1;
    private static int m_cntDebug = -1;


    public static int getMaxChunkSize()
        {
        return m_maxChunkSize;
        }

    public static void setMaxChunkSize( int maxChunkSize )
        {
        m_maxChunkSize = maxChunkSize;

        // Values below 5000 are raised to 5000 so chunks keep room for the header plus records.
        if( m_maxChunkSize < 5000)
            m_maxChunkSize = 5000;
        }

    public static String statString(Context context)
        {
        // Produces "listed files/sent data files/all sent files"; the first figure comes from a
        // fresh listing.
        return (""+getCount(true, context)+"/"+m_sentDataFilesCount+"/"+(m_sentDataFilesCount+m_sentMiscFilesCount));
        }

    private static int m_sentDataFilesCount = 0;
    private static int m_sentMiscFilesCount = 0;

    //-----------------------------
    // Static methods that operate on record stores
    //-----------------------------
    public static boolean isAPDataFile(String recordStoreName)
        {
        // A null name is treated as an empty string, so it matches no prefix and returns false.
        String str = StringUtils.notNullStr(recordStoreName).toUpperCase();
        // Look if recordStoreName has a prefix "FMData", "ENGData" or "Evdata"
        if( str.startsWith("FMDATA") || str.startsWith("ENGDATA") || str.startsWith("EVDATA") )
            return true;
        // Only FMData, ENGData and EVData count as data files, in any letter case.
        return false;
        }

    public static boolean isAPDebugFile(String recordStoreName)
        {
        // Look if recordStoreName has a prefix "SLData" or "DBGData"
        String str = StringUtils.notNullStr(recordStoreName).toUpperCase();
        // SysLog and debug files are listed with the data files but counted apart.
        if( str.startsWith("SLDATA") || str.startsWith("DBGDATA") )
            return true;
        return false;
        }

    // ------------------
    public static List<String> listFiles( Context context)
        {
        int dc=0, dd=0;
        List<String> list = new ArrayList<String>();

        try
            {
            String[] rsNames = RecStoreUtils.getInstance(context).listRecordStores();
            if( rsNames != null)
                {
                for( int i=0; i<rsNames.length; i++)
                    {
                    boolean isDataFile = APDataStorage.isAPDataFile( rsNames[i] );
                    boolean isDebugFile = APDataStorage.isAPDebugFile( rsNames[i] );
                    if( isDataFile ) dc++;
                    if( isDebugFile ) dd++;
                    if( isDataFile || isDebugFile )
                        {
                        list.add( rsNames[i] );
                        }
                    }
                }
            }
        catch(Exception ex)
            {
            // On failure the names gathered so far are still returned, and the counters below
            // reflect them.
            SysLog.warn(268439568,TAG_LOG,"APDSD.listFiles", ex);
            }

        // Each listing overwrites the cached counts that the unforced getters return.
        m_cntData = dc;
        m_cntDebug = dd;
        return list;
        }


    public static int getCount( boolean force, Context context)
        {
        if( force )
            return listFiles(context).size();
        else
            return (m_cntData+m_cntDebug);
        }

    public static int getDataCount( boolean force, Context context)
        {
        if( force )
            listFiles(context);
        return m_cntData;
        }

    public static int getDebugCount( boolean force, Context context)
        {
        if( force )
            listFiles(context);
        return m_cntDebug;
        }

    public static int usedSpace( Context context )
        {
        int space = 0;

        try
            {
            for( String rsName : listFiles(context) )
                {
                // The sum covers both data and debug files, since listFiles includes both.
                space += RecStoreUtils.getInstance(context).getStorageSize(rsName);
                }
            }
        catch(Exception ex)
            {
            SysLog.warn(268439568,TAG_LOG,"usedSpace", ex);
            }

        return space;
        }

    // -----------------------
    public static boolean add(APDataFile apDataFile, Context context )
        {
        boolean ok = false;

        try
            {
            if( apDataFile != null && !StringUtils.isEmpty(apDataFile.getFileName()) )
                {
                // Oversized payloads are written only as split pieces, never as one whole record.
                if( apDataFile.getSize() > getMaxChunkSize() )
                    ok = splitAndAdd( apDataFile, context );
                else
                    ok = RecStoreUtils.getInstance(context).writeBinaryStorage(apDataFile.getFileName(), apDataFile.getData());
                }
            }
        catch(Exception ex)
            {
            SysLog.warn(268439568,TAG_LOG,"APDataStorage.add", ex);
            }

        return ok;
        }

    public static APDataFile get( String rsName, Context context)
        {
        APDataFile df = null;
        try
            {
            byte[] byteArray = RecStoreUtils.getInstance(context).readBinaryStorage( rsName );
            // The name is parsed again to recover type and timestamp. A read or parse error is
            // logged and yields null.
            df = new APDataFile( rsName, byteArray );
            }
        catch(Exception ex)
            {
            SysLog.error(268439568,TAG_LOG,"APDataFile.get", ex);
            }
        return df;
        }

    public static void del( String rsName, Context context )
        {
        RecStoreUtils.getInstance(context).deleteRecordStore( rsName );
        }

    // ----------------------
    public static void incSentFilesCount( String rsName )
    {
        // A name containing DBGDATA or SLDATA anywhere counts as misc; every other name counts as
        // data.
        rsName = rsName.toUpperCase();
        if (rsName.indexOf("DBGDATA") >= 0 || rsName.indexOf("SLDATA") >= 0 )
        {
            m_sentMiscFilesCount++;
        }
        else
        {
            m_sentDataFilesCount++;
        }
    }

    public static int getSentDataFilesCount()
    {
      return m_sentDataFilesCount;
    }

    public static int getSentMiscFilesCount()
    {
            return m_sentMiscFilesCount;
    }

    //-----------------------
    public static int fixTooBigFiles(Context context)
        {
        // Run through all files in storage and split oversized files
        int mtcount = 0;

        try
            {
            for( String rsName : listFiles(context) )
                {
                // The stored size is checked first, so only oversized files are read into memory.
                if( RecStoreUtils.getInstance(context).getStorageSize(rsName) > getMaxChunkSize() )
                    {
                    APDataFile apf = APDataStorage.get( rsName, context );
                    if( apf != null )
                        {
                        if( splitAndAdd( apf, context ) )
                            {
                            // The original is deleted only after all of its pieces were written,
                            // so a failed split leaves it in place.
                            APDataStorage.del(rsName, context);
                            mtcount++;
                            }
                        }
                    }
                }
            }
        catch(Exception ex)
            {
            SysLog.warn(268439568,TAG_LOG,"fixTooBigFiles", ex);
            }

        return mtcount;
        }


    private static boolean splitAndAdd( APDataFile apdfull, Context context )
        {
        // Header and record sizes come from the file's type; see APDataFile.getRecordSize.
        return splitAndAdd( apdfull, apdfull.getHeaderSize(), apdfull.getRecordSize(), context );
        }

    private static boolean splitAndAdd( APDataFile apdfull, int headerSize, int recSize, Context context )
        {
        boolean ok = true;
        try
            {
            // Split it into smaller chunks
            // Reserve some room for the header dupes
            int maxDataSizePerChunk = ((getMaxChunkSize() - headerSize) / recSize) * recSize;
            int dataAvail = apdfull.getSize() - headerSize;
            int offs = 0;
            int chunkCount = 0;

            // For 120000 payload bytes after the header, pieces 0 and 1 take 49980 each at offsets
            // 0 and 49980. The remaining 20040 bytes go to piece 2 below.
            while( dataAvail > maxDataSizePerChunk )
                {
                if( !buildPartFile( apdfull, offs, maxDataSizePerChunk, headerSize, chunkCount, context) )
                    return false;

                chunkCount++;
                dataAvail -= maxDataSizePerChunk;
                offs += maxDataSizePerChunk;
                }

            // Last partial chunk (if any)
            if( dataAvail > 0)
                {
                ok = buildPartFile( apdfull, offs, dataAvail, headerSize, chunkCount, context);
                }
            }
        catch(Exception ex)
            {
            SysLog.error(268439568, TAG_LOG, "splitAndAdd", ex);
            ok = false;
            }
        return ok;
        }

    private static boolean buildPartFile( APDataFile apdfull, int offs, int dataAvail, int headerSize, int chunkCount, Context context )
        {
        boolean ok = false;
        try
            {
            int numberOfBytes = dataAvail + headerSize;
            byte[] dataChunk = new byte[numberOfBytes];
            // Each piece starts with a copy of the original header, then the payload slice at offs
            // past that header.
            GenUtils.byteArrayCopy(apdfull.getData(), 0, dataChunk, 0, headerSize);
            GenUtils.byteArrayCopy(apdfull.getData(), offs+headerSize, dataChunk, headerSize, dataAvail);
            // Piece n is stamped n+1 seconds after the original, which gives each piece a distinct
            // name from the others and from the source.
            APDataFile apdd = new APDataFile( apdfull.getFileType(), dataChunk, apdfull.getTimestamp().getDateOffsetBySeconds(chunkCount+1) );
            ok = RecStoreUtils.getInstance(context).writeBinaryStorage(apdd.getFileName(), apdd.getData());
            }
        catch( Exception ex )
            {
            SysLog.error(268439568, TAG_LOG, "buildPartFile", ex);
            }
        return ok;
        }
    }
