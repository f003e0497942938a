/*
 * Engine power-up or power-down record with trailer names, coordinates and their accuracy,
 * distance since the last valid coordinates, shipping document numbers and editor SID.
 */
package com.dorderix.xrselddatafile.contract;

import java.util.List;

public interface IEldEnginePowerUpDownData extends IEldData
{
    String getTrailerNames();

    byte getVehicleInfoAccuracy();

    float getLatitude();

    float getLongitude();

    short getDistanceSinceLastValidCoordinates();

    List<String> getShippingDocumentNumbers();

    long getEditedBySid();
}
