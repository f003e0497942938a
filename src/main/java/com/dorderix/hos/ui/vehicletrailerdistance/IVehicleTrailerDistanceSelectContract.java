/*
 * Contract between the vehicle, trailer and distance selection screen and its presenter. The
 * presenter receives user input through Presenter: typed distance and comment, vehicles and
 * trailers added, save or skip, cancel, and results from launched screens. It drives the screen
 * through View by setting field text and errors, showing or hiding each card, enabling the add
 * buttons, and ending or replacing the screen.
 */
package com.dorderix.hos.ui.vehicletrailerdistance;

import android.content.Intent;

import com.dorderix.hos.contract.vehicleselect.VehicleTrailerDistance;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;

import java.util.List;
import java.util.Set;

public interface IVehicleTrailerDistanceSelectContract {

  interface View extends IBaseView {

    /**
     * Ends the screen with resultCode; the activity leaves a null serial number or vehicle id out
     * of the result intent.
     */
    void finishDisplay(int resultCode, Long serialNumber, String vehicleId);

    void setDriverInfo(String driverInfo);

    void setDateInfo(String dateInfo);

    /**
     * Replaces the current screen with a new one for the remaining entries and the given driver
     * role.
     */
    void showNextVehicleTrailerDistanceSelect(boolean isPrimary, List<VehicleTrailerDistance> remainingVehicleTrailerDistances);

    void showSave();

    void showSkip();

    /**
     * In the activity, a null or empty message clears the error without moving focus.
     */
    void showDistanceError(String errorMessage);
    void setDistance(String distance);
    void showDistanceCommentError(String errorMessage);
    void setDistanceComment(String comment);
    void showTrailerError(String errorMessage);
    void setTrailers(Set<String> trailers);
    void setVehicles(Set<Long> vehicles);
    void showVehicleError(String errorMessage);
    void showVehicleCard(boolean show);
    void showTrailerCard(boolean show);
    void showDistanceCard(boolean show);
    void enableVehicleAdd(boolean enable);
    void enableTrailerAdd(boolean enable);
    /**
     * requestCode is passed to the cancel confirmation dialog.
     */
    void showCancelConfirm(int requestCode);
  }

  interface Presenter extends IBasePresenter {
    /**
     * One button serves both Save and Skip; showSave and showSkip only change its label.
     */
    void skipOrValidateAndSave();
    void cancel();
    void result(int requestCode, int resultCode, Intent data);
    void distanceChanged(String distance);
    void distanceCommentChanged(String comment);
    void addVehicle(long serialNumber, String vehicleId);
    void addTrailer(String trailerId);
  }
}
