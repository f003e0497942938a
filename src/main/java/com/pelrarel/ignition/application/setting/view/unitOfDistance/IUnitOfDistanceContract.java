package com.pelrarel.ignition.application.setting.view.unitOfDistance;

import com.dorderix.geo.contract.GeoConstants;
import com.pelrarel.ignition.application.view.IBaseContract;

public interface IUnitOfDistanceContract
{
    /**
     * The view for the HOS unit-of-distance setting.
     */
    interface View extends IBaseContract.View
    {
        /**
         * Update the view to reflect the most recently selected distance unit.
         * @param distanceUnits the unit of distance to show as selected.
         */
        void setUnitOfDistance(GeoConstants.DistanceUnits distanceUnits);
    }
}
