/*
 * Defines the MVP contract for changing a driver's carrier: the view only closes itself, while the
 * presenter exposes the carrier list and current carrier id as LiveData and switches carriers by
 * UUID.
 */
package com.dorderix.hos.ui.carrier;

import androidx.lifecycle.MutableLiveData;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.pelrarel.ignition.application.hos.entity.CarrierUIItem;

import java.util.List;
import java.util.UUID;

public interface IDriverCarrierChangeContract {
    interface View extends IBaseView {
        void goBack();
    }
    interface Presenter extends IBasePresenter {
        void changeCarrier(UUID carrierId);
        MutableLiveData<List<CarrierUIItem>> getCarriersList();
        MutableLiveData<String> getCurrentCarrierId();
    }
}
