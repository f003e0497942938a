package com.pelrarel.ignition.common;

/*
 * MemoryDiagnosticData
 * Location: com/pelrarel/ignition/common
 * Description: Holds a snapshot of the current runtime's memory data
 */
public class MemoryDiagnosticData
{
    private final long mTotalMemory;
    private final long mFreeMemory;
    private final long mMaxHeap;
    private final long mUsedMemory;
    private final long mAvailableHeap;
    /**
     * All values are captured once in the constructor; an instance never updates, so call
     * getMemoryDiagnosticData again for fresh numbers.
     */
    private final int mAvailableHeapPercent;

    private MemoryDiagnosticData()
    {
        // Retrieve the total memory, free memory, and maximum heap size from the runtime
        final Runtime runTime = Runtime.getRuntime();
        mTotalMemory = runTime.totalMemory();
        mFreeMemory = runTime.freeMemory();
        mMaxHeap = runTime.maxMemory();

        // Calculate used memory, available heap, and available heap percentage
        mUsedMemory = mTotalMemory - mFreeMemory;
        mAvailableHeap = mMaxHeap - mUsedMemory;
        // Percentage of the maximum heap still usable, counting memory not yet allocated, e.g. max
        // 512 MB with 128 MB used gives 75.
        mAvailableHeapPercent = (int) ((double) mAvailableHeap / mMaxHeap * 100);
    }

    /**
     * Class Methods
     */

    public static MemoryDiagnosticData getMemoryDiagnosticData()
    {
        return new MemoryDiagnosticData();
    }

    /**
     * Class Properties
     */

    public long getTotalMemory()
    {
        return mTotalMemory;
    }

    public long getFreeMemory()
    {
        return mFreeMemory;
    }

    public long getMaxHeap()
    {
        return mMaxHeap;
    }

    public long getUsedMemory()
    {
        return mUsedMemory;
    }

    public long getAvailableHeap()
    {
        return mAvailableHeap;
    }

    public int getAvailableHeapPercent()
    {
        return mAvailableHeapPercent;
    }
}
