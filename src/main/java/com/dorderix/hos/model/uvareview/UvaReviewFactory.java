/*
 * Serves as the construction point that maps each interface creation call to a concrete class in
 * this package: date, start, stop and start-stop reviews, the review data bundle, graph data and
 * per-day graph data. Callers get interface types back and never name the classes directly. A
 * per-day Daily can only be made from graph data this factory created. Daily is an inner class
 * that needs a UvaReviewGraphData instance to attach to.
 */
package com.dorderix.hos.model.uvareview;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewData;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewDate;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewFactory;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewGraphData;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStart;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStartStop;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStop;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

import java.util.List;
import java.util.Map;

public class UvaReviewFactory implements IUvaReviewFactory {

    @Override
    public IUvaReviewDate createUvaReviewDate(DTDateTime date) {
        return new UvaReviewDate(date);
    }

    @Override
    public IUvaReviewStop createUvaReviewStop(IDutyStatusDriverLogEntry stopUvaLogEntry, HosEldObcEntry stopUvaObcEntry, String stopLabel) {
        return new UvaReviewStop(stopUvaLogEntry, stopUvaObcEntry, stopLabel);
    }

    @Override
    public IUvaReviewStart createUvaReviewStart(IDutyStatusDriverLogEntry startUvaLogEntry, HosEldObcEntry startUvaObcEntry, String startLabel) {
        return new UvaReviewStart(startUvaLogEntry, startUvaObcEntry, startLabel);
    }

    @Override
    public IUvaReviewStartStop createUvaReviewStartStop(
            IDutyStatusDriverLogEntry startUvaLogEntry,
            HosEldObcEntry startUvaObcEntry,
            String startLabel,
            IDutyStatusDriverLogEntry stopUvaLogEntry,
            HosEldObcEntry stopUvaObcEntry,
            String stopLabel) {
        return new UvaReviewStartStop(startUvaLogEntry, startUvaObcEntry, startLabel, stopUvaLogEntry, stopUvaObcEntry, stopLabel);
    }

    @Override
    public IUvaReviewData createUvaReviewData(Map<Long, IUvaReviewGraphData> uvaReviewGraphMap, List<IUvaReview> uvaReviews, int logDisplayDays) {
        return new UvaReviewData(uvaReviewGraphMap, uvaReviews, logDisplayDays);
    }

    @Override
    public IUvaReviewGraphData createUvaReviewGraphData(
            DTDateTime startTime,
            String driverInfo,
            String vehicleInfo,
            List<String> events) {
        // startTime goes through DTUtils.fromLocal first, so the graph data receives the converted
        // value rather than startTime itself.
        return new UvaReviewGraphData(
                DTUtils.fromLocal(startTime),
                driverInfo,
                vehicleInfo,
                events);
    }

    @Override
    public HosGraphData.Daily createHosGraphDataDaily(
            IUvaReviewGraphData hosGraphData,
            String ruleAbbreviation,
            int logDisplayDays,
            int offDutySeconds,
            int sleeperBerthSeconds,
            int driveSeconds,
            int onDutySeconds,
            List<IDriverLogEntry> driverLogEntries,
            List<IDriverLogEntry> logDetailNormalList,
            int initialDutyStatus,
            boolean isPreviousDayInvalidCoDriverInPassengerEventEnd) {
        // Other IUvaReviewGraphData implementations are rejected with an IllegalArgumentException
        // naming their simple class. A null argument fails the instanceof test, and building the
        // message then throws a NullPointerException instead.
        if (hosGraphData instanceof UvaReviewGraphData) {
            UvaReviewGraphData data = (UvaReviewGraphData) hosGraphData;
            // Daily is a non-static inner class, so data.new makes data the enclosing instance of
            // the new Daily. The ten values are passed on in the same order, unchanged.
            return data.new Daily(
                    ruleAbbreviation,
                    logDisplayDays,
                    offDutySeconds,
                    sleeperBerthSeconds,
                    driveSeconds,
                    onDutySeconds,
                    driverLogEntries,
                    logDetailNormalList,
                    initialDutyStatus,
                    isPreviousDayInvalidCoDriverInPassengerEventEnd);
        } else {
            throw new IllegalArgumentException("createHosGraphDataDaily() expected UvaReviewGraphData but got " + hosGraphData.getClass().getSimpleName());
        }
    }


}
