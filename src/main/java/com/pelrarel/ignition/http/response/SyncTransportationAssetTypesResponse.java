/*
 * Splits the asset categories of an OK reply into vehicle and trailer type lists, keeping each
 * type both as an object and as its JSON string. readBodyContent reads one JSON string from the
 * stream, parses it with Gson into a TransportationCategoryTypeResponse, and walks its categories,
 * matching their names against Vehicle and Trailer. addMockData fills the same four lists from
 * JSON strings. Both paths add to the object and string lists together. bodyToBytes and
 * bodyToString return null.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.Gson;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.common.inspect.parser.AssetCategory;
import com.pelrarel.ignition.common.inspect.parser.TransportationCategoryType;
import com.pelrarel.ignition.common.inspect.parser.TransportationCategoryTypeResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to get tractor and trailer types list after a successful HTTP call
 */
public class SyncTransportationAssetTypesResponse extends HttpResponse {

    private final static String CATEGORY_TYPE_VEHICLE = "Vehicle";
    private final static String CATEGORY_TYPE_TRAILER = "Trailer";

    /**
     * Each object list and its JSON list grow in the same steps, so index i in one matches index i
     * in the other.
     */
    private List<TransportationCategoryType> mVehicleTypes = new ArrayList<>();
    private List<TransportationCategoryType> mTrailerTypes = new ArrayList<>();

    private List<String> mJsonVehicleTypes = new ArrayList<>();
    private List<String> mJsonTrailerTypes = new ArrayList<>();

    /**
     * Returns the field itself, not a copy, so a caller's changes show up here.
     */
    public List<TransportationCategoryType> getVehicleTypes() {
        return mVehicleTypes;
    }

    public List<TransportationCategoryType> getTrailerTypes() {
        return mTrailerTypes;
    }

    public List<String> getJsonVehicleTypes() {
        return mJsonVehicleTypes;
    }

    public List<String> getJsonTrailerTypes() {
        return mJsonTrailerTypes;
    }

    @Override
    protected void readBodyContent(ITransactionStream iTransactionStream) {
        // Other statuses read nothing from the stream and leave all four lists as they are.
        if (getResponseStatus() == STATUS_OK) { // If success
            TransportationCategoryTypeResponse response = new Gson()
                    .fromJson(iTransactionStream.readString(), TransportationCategoryTypeResponse.class);

            // Gson returns null for an empty string; the lists are then left unchanged.
            if (response == null) {
                return;
            }
            List<AssetCategory> response1 = response.getAssetCategories();
            AssetCategory tempAssetCategory;
            for (int i = 0; i < response1.size(); i++) {
                tempAssetCategory = response1.get(i);
                // Names are compared exactly and case-sensitively, so a category called vehicle,
                // or any other name, is skipped.
                if (CATEGORY_TYPE_VEHICLE.equals(tempAssetCategory.getName())) {
                    for (TransportationCategoryType t :  tempAssetCategory.getTransportationTypes()) {
                        // Null entries are left out of both lists, which keeps them aligned.
                        if (t != null) {
                            mVehicleTypes.add(t);
                            // Also keep the type as a JSON string.
                            mJsonVehicleTypes.add(new Gson().toJson(t));
                        }
                    }
                } else if(CATEGORY_TYPE_TRAILER.equals(tempAssetCategory.getName())) {
                    for (TransportationCategoryType t :  tempAssetCategory.getTransportationTypes()) {
                        if (t != null) {
                            mTrailerTypes.add(t);
                            // Also keep the type as a JSON string.
                            mJsonTrailerTypes.add(new Gson().toJson(t));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String bodyToString() {
        return null;
    }

    @Override
    protected byte[] bodyToBytes() {
        return null;
    }

    /**
     * Adds vehicle and trailer types given as JSON strings.
     */
    public void addMockData(List<String> aTractorList, List<String> aTrailerList) {
        // Each string is stored unchanged next to its parsed object, and the lists are appended
        // to, never cleared. A malformed string makes Gson throw before either list grows for that
        // entry.
        for (String json : aTractorList) {
            mVehicleTypes.add(new Gson().fromJson(json,TransportationCategoryType.class));
            mJsonVehicleTypes.add(json);
        }

        for (String json : aTrailerList) {
            mTrailerTypes.add(new Gson().fromJson(json,TransportationCategoryType.class));
            mJsonTrailerTypes.add(json);
        }
    }
}
