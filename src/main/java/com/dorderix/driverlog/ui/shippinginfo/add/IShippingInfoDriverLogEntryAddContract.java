/*
 * Declares the two sides of a model-view-presenter pair for adding a shipping-info log entry. The
 * view exposes setters that push values into the input fields, getters that read back three of
 * those fields, per-field error display and a finish call. The presenter receives each field
 * change and supplies the date and time limits and the display text.
 */
package com.dorderix.driverlog.ui.shippinginfo.add;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;

public interface IShippingInfoDriverLogEntryAddContract {
    interface View extends IBaseView {
        void setShipperInfoDateTime(DTDateTime dateTime);
        void setMinMaxDateTimeLimit(DTDateTime minDateTime, DTDateTime maxDateTime);
        void setComment(String comment);
        void setShipperTypeSelection(int currentShippingTypeSelection);
        void setManifest(String manifestNumber);
        void setShippingInfo(String shipper);
        void setCommodity(String commodity);
        void setLoadId(String loadId);
        void setBillOfLading(String billOfLading);
        String getManifest();
        String getShipper();
        String getCommodity();
        void showCommentError(String error);
        void showManifestError(String error);
        void showShipperError(String error);
        void showCommodityError(String error);
        void showLoadIdError(String error);
        void showBillOfLadingError(String error);
        void showInputBasedOnShipperType(int shipperType);
        /**
         * Takes a result code that the implementing view hands on when it closes the screen.
         */
        void finishDisplay(int resultCode);
    }

    interface Presenter extends IBasePresenter {
        void shipperInfoDriverLogEntryDateTimeChanged(DTDateTime dateTime);
        void commentChanged(String comment);
        void shipperTypeSelected(int shipperType);
        void manifestChanged(String manifestNumber);
        void shippingInfoChanged(String shipper);
        void commodityChanged(String commodity);
        void loadIdChanged(String loadId);
        void billOfLadingChanged(String billOfLading);
        DTDateTime getShipperInfoLocalDateTime();
        int getDatePickerDay();
        DTDateTime getMinDateLimit();
        DTDateTime getMaxDateLimit();
        /**
         * The bounds depend on the date-time passed in, so callers pass the day the user has
         * picked rather than the stored value.
         */
        DTDateTime getMinTimeLimit(DTDateTime currentSelectedDateTime);
        DTDateTime getMaxTimeLimit(DTDateTime currentSelectedDateTime);
        String getDateTimeDisplay(DTDateTime dateTime);
        void validateAndSave();
    }


}
