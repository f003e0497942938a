package com.dorderix.xrsvehicledatareporting;

import android.content.Context;

import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrsvehicledatareporting.api.DeviceIntegratorService;
import com.dorderix.xrsvehicledatareporting.api.data.model.DistanceData;
import com.dorderix.xrsvehicledatareporting.api.data.model.FuelEconomyData;
import com.dorderix.xrsvehicledatareporting.api.data.model.FuelUsedData;
import com.dorderix.xrsvehicledatareporting.api.data.model.PerformanceMonitoringSummaryData;
import com.dorderix.xrsvehicledatareporting.api.data.model.StatusData;
import com.dorderix.xrsvehicledatareporting.api.data.model.WorkerNameData;
import com.dorderix.xrsvehicledatareporting.contract.IPerformanceMonitoring;
import com.dorderix.xrsvehicledatareporting.contract.IPerformanceMonitoringSummaryCallback;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Response;

public class PerformanceMonitoring implements IPerformanceMonitoring {

    private final String LOG_TAG = "PerformanceMonitoring";

    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Whether performance monitoring is enabled in the stored configuration
     * @param context, Android context
     */
    @Override
    public boolean isEnabled(Context context) {
        VehicleDataReportingConfigurationDataStore vehicleDataReportingConfigurationDataStore =
                new VehicleDataReportingConfigurationDataStore(context);
        return vehicleDataReportingConfigurationDataStore.getConfigurationData().isPerformanceMonitoringEnabled();
    }

    /**
     * Call DeviceIntegratorService and return a map of returned summary performance monitoring data
     * @param context, Android context
     * @param gatewayUrl, gateway url of the device integrator service
     * @param mobileId, mobile id
     * @param vehicleId, vehicle id
     * @param driverId, driver id
     * @param performanceMonitoringSummaryCallback, callback to activity to return summary data to
     */
    @Override
    public void retrieveSummary(final Context context, String gatewayUrl, String mobileId, String vehicleId, String driverId,
                                final IPerformanceMonitoringSummaryCallback performanceMonitoringSummaryCallback) {
        Logger.get().v(LOG_TAG, "getPerformanceMonitoringSummary(): mobileId: " + mobileId +
                " vehicleId: " + vehicleId + " driverId: " + driverId);
        // The driver id is upper-cased before the request, and the error path compares the stored
        // worker id against the same upper-cased form, so both places must change together.
        DisposableSingleObserver<Response<PerformanceMonitoringSummaryData>> summarySubscriber =
                Single.fromObservable(observeSummary(gatewayUrl, mobileId, vehicleId, driverId.toUpperCase()))
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) {
                                performanceMonitoringSummaryCallback.onProgress(true);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<Response<PerformanceMonitoringSummaryData>>() {
                            @Override
                            public void onSuccess(Response<PerformanceMonitoringSummaryData> response) {
                                Logger.get().v(LOG_TAG, "onSuccess()");
                                Logger.get().v(LOG_TAG, "Summary response code:" + response.code());
                                // retrieving summary data done, update progress to inactive
                                performanceMonitoringSummaryCallback.onProgress(false);
                                if (response.isSuccessful() && response.body() != null) {
                                    // A successful response with a null body is handled as a
                                    // failed request below.
                                    PerformanceMonitoringSummaryData performanceMonitoringSummaryData = response.body();
                                    // Set the time that summary data was retrieved.
                                    DTDateTime now = DTDateTime.nowOnMobileLocal();
                                    Logger.get().v(LOG_TAG, "onRetrievePerfMonSummary(): time" + now);
                                   // The timestamp is the local mobile time of retrieval, not a
                                   // value from the server, and it is saved with the summary
                                   // below.
                                   performanceMonitoringSummaryData.setTimestamp(now.toString());
                                    // createSummaryMap fills in missing nested objects on this
                                    // same instance, so the data stored afterwards no longer has
                                    // null worker name, distance, fuel economy or fuel used.
                                    Map<String, String> performanceMonitoringSummary =
                                            createSummaryMap(performanceMonitoringSummaryData);
                                    performanceMonitoringSummaryCallback.onRetrieve(performanceMonitoringSummary);
                                    // retrieving summary data done, update progress to inactive
                                    performanceMonitoringSummaryCallback.onProgress(false);
                                    // store summary data
                                    try {
                                        // Storing happens after the callback has the map, so a
                                        // storage failure only logs and never hides the fresh
                                        // result.
                                        PerformanceMonitoringSummaryDataStore performanceMonitoringSummaryDataStore = new PerformanceMonitoringSummaryDataStore(context);
                                        performanceMonitoringSummaryDataStore.putSummaryData(performanceMonitoringSummaryData);
                                    } catch (ClassCastException ce) {
                                        Logger.get().e(LOG_TAG, "onRetrievePerfMonSummary(): Failed to store configuration", ce);
                                    } catch (NullPointerException npe) {
                                        Logger.get().e(LOG_TAG, "onRetrievePerfMonSummary(): Failed to store configuration", npe);
                                    }
                                } else {
                                    // handle failed request
                                    Logger.get().v(LOG_TAG, "onSuccess(): Call not successful Code: " + response.code());
                                    onError(new IllegalStateException("Summary response code: " + response.code()));
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                performanceMonitoringSummaryCallback.onProgress(false);
                                // Log error here since we didn't do it on a response
                                Logger.get().e(LOG_TAG, "onRetrievePerfMonSummary(): Summary retrieve error: ", e);
                                // fall back to stored summary data, cleared if the driver has changed
                                PerformanceMonitoringSummaryDataStore performanceMonitoringSummaryDataStore =
                                        new PerformanceMonitoringSummaryDataStore(context);
                                // getSummaryData always builds a new object, so this null check
                                // never fails; with nothing stored the worker id reads as the
                                // empty string.
                                PerformanceMonitoringSummaryData performanceMonitoringSummaryData =
                                        performanceMonitoringSummaryDataStore.getSummaryData();
                                if(performanceMonitoringSummaryData != null) {
                                    // When the stored worker differs from the current driver, or
                                    // nothing is stored, the saved summary is cleared and a
                                    // summary holding the -1 error values is sent instead.
                                    if (!performanceMonitoringSummaryData.getWorkerId().equals(driverId.toUpperCase())) {
                                        Logger.get().v(LOG_TAG, "onRetrievePerfMonSummary(): clearing summary storage after driver change and use of persistent memory");
                                        performanceMonitoringSummaryDataStore.clear();
                                        // clear old summary data and return a summary with error values
                                        performanceMonitoringSummaryData = createEmptySummaryData();
                                        Map<String, String> performanceMonitoringSummary =
                                                createSummaryMap(performanceMonitoringSummaryData);
                                        // In that case onFailure is called twice, first with the
                                        // error-value summary and then again just below with the
                                        // same replaced data.
                                        performanceMonitoringSummaryCallback.onFailure(performanceMonitoringSummary);
                                    }
                                    // return currently stored summary data
                                    Map<String, String> performanceMonitoringSummary =
                                            createSummaryMap(performanceMonitoringSummaryData);
                                    performanceMonitoringSummaryCallback.onFailure(performanceMonitoringSummary);
                                }
                                else {
                                    // return a summary with error values
                                    performanceMonitoringSummaryData = createEmptySummaryData();
                                    Map<String, String> performanceMonitoringSummary =
                                            createSummaryMap(performanceMonitoringSummaryData);
                                    performanceMonitoringSummaryCallback.onFailure(performanceMonitoringSummary);
                                }
                            }
                        });

        // The subscription is kept in the composite disposable, but nothing in this class disposes
        // it.
        mCompositeDisposable.add(summarySubscriber);
    }

    private Observable<Response<PerformanceMonitoringSummaryData>> observeSummary(String gatewayUrl,
                                                                                 String mobileId,
                                                                                 String vehicleId,
                                                                                 String driverId) {
        // Retrieve performance monitoring summary data
        return DeviceIntegratorService.createClient(gatewayUrl).getPerformanceMonitoringSummary(
                mobileId,
                vehicleId,
                driverId);
    }

    /**
     * Create a Map object and put all relevant values of performanceMonitoringSummaryData in map and return map
     * @param performanceMonitoringSummaryData, performance monitoring summary data object.
     * @return Map, the map performance monitoring summary data as a map
     */
    private Map<String, String> createSummaryMap(PerformanceMonitoringSummaryData performanceMonitoringSummaryData) {
        // Missing nested objects are filled in place first, so most getters below cannot throw; a
        // null status object is not filled and still throws.
        PerformanceMonitoringSummaryData performanceMonitoringSummary = summaryDataHandleErrors(performanceMonitoringSummaryData);
        Map<String, String> returnMap = new HashMap<>();
        // On a NullPointerException the map keeps only the keys written before it, so callers must
        // not assume every key is present.
        try {
            returnMap.put("Identifier", performanceMonitoringSummary.getWorkerId());
            returnMap.put("FirstName", performanceMonitoringSummary.getWorkerName().getFirst());
            returnMap.put("LastName", performanceMonitoringSummary.getWorkerName().getLast());
            returnMap.put("MiddleName", performanceMonitoringSummary.getWorkerName().getMiddle());
            returnMap.put("StatusCode", String.valueOf(performanceMonitoringSummary.getStatus().getStatusCode()));
            returnMap.put("DistanceUnit", performanceMonitoringSummary.getDistance().getDistanceUnit());
            //return map should always show one decimal point
            returnMap.put("DistanceValue", String.format(Locale.getDefault(), "%.1f", performanceMonitoringSummary.getDistance().getValue()));
            returnMap.put("FuelEconomyUnit", String.valueOf(performanceMonitoringSummary.getFuelEconomy().getFuelEconomyUnit()));
            //return map should always show one decimal point
            returnMap.put("FuelEconomyValue", String.format(Locale.getDefault(), "%.1f", performanceMonitoringSummary.getFuelEconomy().getValue()));
            returnMap.put("FuelUsedUnit", String.valueOf(performanceMonitoringSummary.getFuelUsed().getLiquidVolumeUnit()));
            //return map should always show one decimal point
            returnMap.put("FuelUsedValue", String.format(Locale.getDefault(), "%.1f", performanceMonitoringSummary.getFuelUsed().getValue()));
            //return map should always show one decimal point
            returnMap.put("HighSpeedPercent", String.format(Locale.getDefault(), "%.1f", performanceMonitoringSummary.getHighSpeedTimePercent()));
            //return map should always show one decimal point
            returnMap.put("IdleTimePercent", String.format(Locale.getDefault(), "%.1f", performanceMonitoringSummary.getIdleTimePercent()));
            //return map should always show one decimal point
            returnMap.put("TimeInCruiseControlPercent", String.format(Locale.getDefault(), "%.1f", performanceMonitoringSummary.getTimeInCruiseControlPercent()));
            //return map should always show one decimal point
            returnMap.put("TimeInTopGearPercent", String.format(Locale.getDefault(), "%.1f", performanceMonitoringSummary.getTimeInTopGearPercent()));
            // Engine runtime is written as a whole number without the one-decimal formatting.
            returnMap.put("EngineRuntime", String.valueOf(performanceMonitoringSummary.getEngineRuntime()));
            returnMap.put("Timestamp", String.valueOf(performanceMonitoringSummary.getTimestamp()));
        } catch (NullPointerException npe) {
            Logger.get().e(LOG_TAG,"Summary map creation error: " + npe);
        }
        return returnMap;
    }

    /**
     * Create a summary data object holding error values.
     * This empty summary data object is used to generate a map that represents an empty summary.
     *
     * @return PerformanceMonitoringSummaryData, the empty performance monitoring summary data object
     */
    private PerformanceMonitoringSummaryData createEmptySummaryData () {
        // Every unit code and numeric value is -1 and every string is empty, so the map shows for
        // example "-1.0" for distance and "-1" for status code.
        PerformanceMonitoringSummaryData emptyPerformanceMonitoringSummaryData = new PerformanceMonitoringSummaryData();
        emptyPerformanceMonitoringSummaryData.setWorkerId(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
        WorkerNameData emptyWorkerNameData = new WorkerNameData();
        emptyWorkerNameData.setFirst(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
        emptyWorkerNameData.setLast(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
        emptyWorkerNameData.setMiddle(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
        emptyPerformanceMonitoringSummaryData.setWorkerName(emptyWorkerNameData);
        StatusData emptyStatusData = new StatusData();
        // Status is set here, unlike in summaryDataHandleErrors, so createSummaryMap can read it
        // from this object without throwing.
        emptyStatusData.setStatusCode(-1);
        emptyPerformanceMonitoringSummaryData.setStatus(emptyStatusData);
        DistanceData emptyDistanceData = new DistanceData();
        emptyDistanceData.setDistanceUnit(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
        emptyDistanceData.setUnit(-1);
        emptyDistanceData.setValue(-1.0f);
        emptyPerformanceMonitoringSummaryData.setDistance(emptyDistanceData);
        FuelEconomyData emptyFuelEconomyData = new FuelEconomyData();
        emptyFuelEconomyData.setFuelEconomyUnit(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
        emptyFuelEconomyData.setUnit(-1);
        emptyFuelEconomyData.setValue(-1.0f);
        emptyPerformanceMonitoringSummaryData.setFuelEconomy(emptyFuelEconomyData);
        FuelUsedData emptyFuelUsedData = new FuelUsedData();
        emptyFuelUsedData.setLiquidVolumeUnit(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
        emptyFuelUsedData.setUnit(-1);
        emptyFuelUsedData.setValue(-1.0f);
        emptyPerformanceMonitoringSummaryData.setFuelUsed(emptyFuelUsedData);
        emptyPerformanceMonitoringSummaryData.setEngineRuntime(-1);
        emptyPerformanceMonitoringSummaryData.setHighSpeedTimePercent(-1.0f);
        emptyPerformanceMonitoringSummaryData.setIdleTimePercent(-1.0f);
        emptyPerformanceMonitoringSummaryData.setTimeInCruiseControlPercent(-1.0f);
        emptyPerformanceMonitoringSummaryData.setTimeInTopGearPercent(-1.0f);
        return emptyPerformanceMonitoringSummaryData;
    }

    /**
     * This method checks summary data for null objects and sets any null objects to the default values
     * for each data type. It ensures that summary data maintains the expected format so that it
     * can be translated into a map for use by perfmon.
     *
     * @param performanceMonitoringSummaryData, performance monitoring summary data object to error
     *                                          check.
     * @return PerformanceMonitoringSummaryData, the error checked performance monitoring summary
     *                                           data object.
     */
    private PerformanceMonitoringSummaryData summaryDataHandleErrors(PerformanceMonitoringSummaryData performanceMonitoringSummaryData) {
        //Handle all null values in summary data object storage
        if( performanceMonitoringSummaryData.getWorkerId() == null) {
            // If worker id is null set to default value, do not allow null objects
            performanceMonitoringSummaryData.setWorkerId(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
        }
        // Each nested object that is missing gets the same empty strings and -1 values that
        // createEmptySummaryData uses.
        if(performanceMonitoringSummaryData.getWorkerName() == null) {
            // If worker name is null set to default value, do not allow null objects
            WorkerNameData errorWorkerNameData = new WorkerNameData();
            errorWorkerNameData.setFirst(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
            errorWorkerNameData.setMiddle(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
            errorWorkerNameData.setLast(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
            performanceMonitoringSummaryData.setWorkerName(errorWorkerNameData);
        }
        if(performanceMonitoringSummaryData.getDistance() == null) {
            // If distance data is null set to default value, do not allow null objects
            DistanceData errorDistanceData= new DistanceData();
            errorDistanceData.setDistanceUnit(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
            errorDistanceData.setUnit(-1);
            errorDistanceData.setValue(-1.0f);
            performanceMonitoringSummaryData.setDistance(errorDistanceData);
        }
        if(performanceMonitoringSummaryData.getFuelEconomy() == null) {
            // If fuel economy data is null set to default value, do not allow null objects
            FuelEconomyData errorFuelEconomyData = new FuelEconomyData();
            errorFuelEconomyData.setFuelEconomyUnit(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
            errorFuelEconomyData.setUnit(-1);
            errorFuelEconomyData.setValue(-1.0f);
            performanceMonitoringSummaryData.setFuelEconomy(errorFuelEconomyData);
        }
        if(performanceMonitoringSummaryData.getFuelUsed() == null) {
            // If fuel used data is null set to default value, do not allow null objects
            FuelUsedData errorFuelUsedData = new FuelUsedData();
            errorFuelUsedData.setLiquidVolumeUnit(PerformanceMonitoringSummaryDataStore.EMPTY_STRING);
            errorFuelUsedData.setUnit(-1);
            errorFuelUsedData.setValue(-1.0f);
            performanceMonitoringSummaryData.setFuelUsed(errorFuelUsedData);
        }
        // The argument itself is changed and returned, not a copy.
        return performanceMonitoringSummaryData;
    }
}
