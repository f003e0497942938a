package com.dorderix.hos.contract.model.uvareview;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;
import java.util.Map;

/**
 * Builds every Uva review model, so callers depend on these interfaces and never on concrete
 * classes. Each create method returns one of the contract types in this package.
 */
public interface IUvaReviewFactory
{
    /**
     * Creates the Hos Graph Data for a Uva Review.
     * 
     * @param hosGraphData The Uva Graph Data that associated the Hos Graph Data.
     * @param ruleAbbreviation  The rule abbreviation to be associated with the Hos Graph Data.
     * @return Returns the Hos Graph Data that was created.
     */
    HosGraphData.Daily createHosGraphDataDaily( IUvaReviewGraphData hosGraphData,
                                                String ruleAbbreviation,
                                                int logDisplayDays,
                                                int offDutySeconds,
                                                int sleeperBerthSeconds,
                                                int driveSeconds,
                                                int onDutySeconds,
                                                List<IDriverLogEntry> driverLogEntries,
                                                List<IDriverLogEntry> logDetailNormalList,
                                                int initialDutyStatus,
                                                boolean isPreviousDayInvalidCoDriverInPassengerEventEnd );

    /**
     * A utility method that is used internally to create an IUvaReviewData object, which encapsulates the data for a Uva
     * Review.
     *
     * @param uvaReviewGraphMap  The graph data to be parsed.
     * @param uvaReviews   The differences between the graph data entries that are to be reviewed.
     * @param logDisplayDays      The number of days that should be displayed in the Uva Review.
     * @return Returns an object containing the data for the Uva Review.
     */
    IUvaReviewData createUvaReviewData( Map<Long, IUvaReviewGraphData> uvaReviewGraphMap,
                                        List<IUvaReview> uvaReviews,
                                        int logDisplayDays );

    /**
     * A utility method that is used internally to create an IUvaReviewDate, which holds the data for a Uva Review Date
     * entry.
     * A date entry is a daily review of hours of service.
     *
     * @return Returns an IUvaReviewDate to contain data that is to be analyzed for a daily Uva Review.
     */
    IUvaReviewDate createUvaReviewDate( DTDateTime date );

    /**
     * A utility method that is used internally to create an IUvaReviewGraphData, an object containing individual graph data.
     *
     * @param startTime    The daily graph data that is to be reviewed.
     * @param driverInfo   Data about the driver.
     * @param vehicleInfo  Data about the vehicle.
     * @param events  The labels used in the daily graph.
     * @return Returns an IUvaReviewGraphData that contains parsed data for a driver graph.
     */
    IUvaReviewGraphData createUvaReviewGraphData( DTDateTime startTime,
                                                  String driverInfo,
                                                  String vehicleInfo,
                                                  List<String> events );

    /**
     * @param startUvaLogEntry The Uva start log entry.
     * @param startUvaObcEntry The OBC entry of the Uva start.
     * @param startLabel       The label of the Uva start log entry parsed from the HOS graph.
     * @return Returns an IUvaReviewStart that contains parsed data for a driver graph.
     * */
    IUvaReviewStart createUvaReviewStart( IDutyStatusDriverLogEntry startUvaLogEntry, HosEldObcEntry startUvaObcEntry, String startLabel );

    /**
     * A utility method that is used internally to create an IUvaReviewStartStop, which is used to analyze both a start and
     * an end Uva entry.
     *
     * @param startUvaLogEntry  The Uva start log entry.
     * @param startLabel  The ELD label of the Uva start log entry parsed from the HOS graph.
     * @param stopUvaLogEntry  The Uva stop log entry.
     * @param stopLabel  The ELD label of the Uva stop log entry parsed from the HOS graph.
     * @return Returns an IUvaReviewStartStop that contains parsed data for a driver graph.
     */
    IUvaReviewStartStop createUvaReviewStartStop( IDutyStatusDriverLogEntry startUvaLogEntry, HosEldObcEntry startUvaObcEntry,
                                                  String startLabel, IDutyStatusDriverLogEntry stopUvaLogEntry, HosEldObcEntry stopUvaObcEntry,
                                                  String stopLabel );

    /**
     * @param stopUvaLogEntry  The Uva stop log entry.
     * @param stopUvaObcEntry  The OBC entry of the Uva stop.
     * @param stopLabel  The ELD label of the Uva stop log entry parsed from the HOS graph.
     * @return Returns an IUvaReviewStop that contains parsed data for a driver graph.
     */
    IUvaReviewStop createUvaReviewStop( IDutyStatusDriverLogEntry stopUvaLogEntry, HosEldObcEntry stopUvaObcEntry, String stopLabel );
}
