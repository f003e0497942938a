package com.dorderix.hos.contract.model.uvareview;

import com.dorderix.hos.contract.logview.IHosGraphData;

/**
 * An interface that defines the data that will be applied to the UVA Graphs
 */
public interface IUvaReviewGraphData extends IHosGraphData
{
    /**
     * Retrieves the driver information associated with these graphs
     *
     * @return Returns the Driver information associated with these graphs
     */
    String getDriverInfo();

    /**
     * Retrieves the vehicle information associated with these graphs
     *
     * @return Returns the Vehicle information associated with these graphs
     */
    String getVehicleInfo();
}
