/*
 * Keeps process-wide static counters for OBC connections and communications, HTTP and UDP attempts
 * and failures, GET/POST/UDP in/out counts and AVL ok/error streaks, and formats them into one
 * semicolon-separated status string. The static initializer zeroes every counter through clear.
 * Totals and failures are counted by separate calls: an inc*Total call per attempt, then an
 * inc*(boolean) call that reports the outcome to SystemState and counts only failures.
 */
package com.dorderix.utility;

public class ConnectStats
    {
    private static long mObcTotal;
    private static long mObcConnectFailures;
    private static long mObcCommunicationsTotal;
    private static long mObcCommunicationsFailures;
    private static long mHttpTotal;
    private static long mHttpFailed;
    private static long mUdpTotal;
    private static long mUdpFailed;

    private static long mGetIn;
    private static long mGetOut;
    private static long mPostIn;
    private static long mPostOut;
    private static long mUdpIn;
    private static long mUdpOut;

    private static long mAvlErrorStreaks;
    private static long mAvlOkStreaks;
    private static long mAvlMaxErrorStreaks;
    private static long mAvlMaxOkStreaks;

    static
        {
        ConnectStats.clear();
        }

    private static void clear()
        {
        mObcTotal = 0;
        mObcConnectFailures = 0;
        mObcCommunicationsTotal = 0;
        mObcCommunicationsFailures = 0;
        mHttpTotal = 0;
        mHttpFailed = 0;
        mUdpTotal = 0;
        mUdpFailed = 0;

        mGetIn = 0;
        mGetOut = 0;
        mPostIn = 0;
        mPostOut = 0;
        mUdpIn = 0;
        mUdpOut = 0;

        mAvlErrorStreaks = 0;
        mAvlOkStreaks = 0;
        mAvlMaxErrorStreaks = 0;
        mAvlMaxOkStreaks = 0;
        }

    /**
     * With every counter at zero this yields "bt=0/0 0/0;avl=ok 0/0 err
     * 0/0;net=0/0;udp=0/0;inout=0/0,0/0,0/0".
     */
    public static String statString()
        {
        return
                "bt=" + ConnectStats.statStringObc() +
                ";avl=" + ConnectStats.statAvlStreaks() +
                ";net=" + ConnectStats.statStringNet() +
                ";udp=" + ConnectStats.statStringUdp() +
                ";inout=" + ConnectStats.statStringInOut();
        }

    public static String statStringObc()
        {
        // Connection total/failures, then communication total/failures.
        return mObcTotal + "/" + mObcConnectFailures + " " + mObcCommunicationsTotal + "/" + mObcCommunicationsFailures;
        }

    public static String statAvlStreaks()
        {
        // Each pair is current streak over longest streak, ok first, then error.
        return "ok " + mAvlOkStreaks + "/" + mAvlMaxOkStreaks + " err " + mAvlErrorStreaks + "/" + mAvlMaxErrorStreaks;
        }

    public static String statStringNet()
        {
        return mHttpTotal + "/" + mHttpFailed;
        }

    public static String statStringUdp()
        {
        return mUdpTotal + "/" + mUdpFailed;
        }

    public static String statStringInOut()
        {
        return mGetIn + "/" + mGetOut + "," + mPostIn + "/" + mPostOut + "," + mUdpIn + "/" + mUdpOut;
        }

    public static void incObcTotal()
        {
        mObcTotal++;
        }

    public static long getObcConnectedOk()
        {
        // Correct only if every attempt went through incObcTotal and every failure through
        // incObcConnections(false); e.g. 10 attempts with 3 failures give 7.
        return mObcTotal - mObcConnectFailures;
        }

    /**
     * A success only updates SystemState; the attempt itself is counted by incObcTotal.
     */
    public static void incObcConnections(boolean pmSuccess)
        {
        SystemState.obcConnected(pmSuccess);

        if (!pmSuccess)
            {
            mObcConnectFailures++;
            }
        }

    public static void incObcCommunicationsTotal()
        {
        mObcCommunicationsTotal++;
        }

    /**
     * Uses the same SystemState.obcConnected flag as the connection path, so a failed exchange
     * also marks the OBC as disconnected.
     */
    public static void incObcCommunications(boolean pmSuccess)
        {
        SystemState.obcConnected(pmSuccess);

        if (!pmSuccess)
            {
            mObcCommunicationsFailures++;
            }
        }

    public static long getObcCommunicationsFailures()
        {
        return mObcCommunicationsFailures;
        }

    /**
     * Resetting the ok streak keeps at most one streak nonzero; e.g. three errors in a row leave
     * err 3/3 and ok 0.
     */
    public static void incAvlErrorStreaks()
        {
        mAvlOkStreaks = 0;
        mAvlErrorStreaks++;
        mAvlMaxErrorStreaks = Math.max(mAvlMaxErrorStreaks, mAvlErrorStreaks);
        }
    /**
     * Mirrors incAvlErrorStreaks with the roles swapped.
     */
    public static void incAvlOkStreaks()
        {
        mAvlErrorStreaks = 0;
        mAvlOkStreaks++;
        mAvlMaxOkStreaks = Math.max(mAvlMaxOkStreaks, mAvlOkStreaks);
        }


    public static void incHttpTotal()
        {
        mHttpTotal++;
        }

    /**
     * Success only updates SystemState; the attempt itself is counted by incHttpTotal.
     */
    public static void incHttpConnections(boolean pmSuccess)
        {
        SystemState.netConnected(pmSuccess);
        if (!pmSuccess)
            {
            mHttpFailed++;
            }
        }

    public static void incPostIn()
        {
        mPostIn++;
        }

    public static void incPostOut()
        {
        mPostOut++;
        }


    }
