package com.dorderix.hos.contract.model.uvareview;

import java.util.List;
import java.util.Map;

/**
 * An interface that defines the data to be used by the HOS UVA Review plugin
 */
public interface IUvaReviewData {
    /**
     * Gets the range of days to display in the graphs
     *
     * @return Returns the number of days to be displayed in the graphs
     */
    int getLogDisplayDays();
    
    /**
     * Gets the map containing the graph data
     *
     * @return Returns a map containing the data for the graphs
     */
    Map<Long, IUvaReviewGraphData> getUvaReviewGraphMap();
    
    /**
     * Gets the list of Uva Reviews
     *
     * @return Returns a list of Uva Reviews
     */
    List<IUvaReview> getUvaReviews();
}
