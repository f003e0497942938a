/*
 * Receives summary results as string maps, plus progress toggles while a request runs.
 */
package com.dorderix.xrsvehicledatareporting.contract;

import java.util.Map;

public interface IPerformanceMonitoringSummaryCallback {

    void onFailure(Map<String, String> map);

    void onProgress(boolean inProgress);

    void onRetrieve(Map<String, String> map);
}
