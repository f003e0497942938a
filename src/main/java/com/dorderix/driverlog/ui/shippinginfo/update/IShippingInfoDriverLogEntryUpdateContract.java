package com.dorderix.driverlog.ui.shippinginfo.update;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * The view and presenter contracts for the ShippingInfoDriverLogEntryUpdateFragment.
 */

public interface IShippingInfoDriverLogEntryUpdateContract {

    /**
     * The fragment implements this contract. Every setter suppresses the change callbacks to the
     * presenter while it writes, so presenter-driven updates never echo back as user edits.
     */
    interface View extends IBaseView {

        /**
         * Set the shipper info date/time UI.
         * @param dateTime the date/time.
         */
        void setShipperInfoDateTime(DTDateTime dateTime);

        /**
         * Set the shipper type UI.
         * @param shipperType the shipper type.
         */
        void setShipperTypeSelection(int shipperType);

        /**
         * Set the log entry comment.
         * @param comment the log entry comment.
         */
        void setComment(String comment);

        /**
         * Set the shipper manifest.
         * @param manifest the shipper manifest.
         */
        void setManifest(String manifest);

        /**
         * Set the shipping info.
         * @param shippingInfo the shipping info.
         */
        void setShippingInfo(String shippingInfo);

        /**
         * Set the shipper commodity.
         * @param commodity the shipper commodity.
         */
        void setCommodity(String commodity);

        /**
         * Set the shipper load ID.
         * @param loadId the shipper load ID.
         */
        void setLoadId(String loadId);

        /**
         * Set the shipper bill of lading.
         * @param billOfLading the shipper bill of lading.
         */
        void setBillOfLading(String billOfLading);

        /**
         * Set the min/max date/time limit UI.
         * @param minDateTime the min date-time.
         * @param maxDateTime the max date-time.
         */
        void setMinMaxDateTimeLimit(DTDateTime minDateTime, DTDateTime maxDateTime);

        /**
         * Get the manifest UI.
         * @return the manifest.
         */
        String getManifest();

        /**
         * Get the shipper UI.
         * @return the shipper.
         */
        String getShipper();

        /**
         * Get the commodity UI.
         * @return the commodity.
         */
        String getCommodity();

        /**
         * Show an error message on the comment input.
         * @param stringResId the error message.
         */
        void showCommentError(String stringResId);

        /**
         * Show an error message on the commodity input.
         * @param stringResId the error message.
         */
        void showCommodityError(String stringResId);

        /**
         * Show an error message on the manifest input.
         * @param stringResId the error message.
         */
        void showManifestError(String stringResId);

        /**
         * Show an error message on the shipper input.
         * @param stringResId the error message.
         */
        void showShipperError(String stringResId);

        /**
         * Show an error message on the load ID input.
         * @param stringResId the error message.
         */
        void showLoadIdError(String stringResId);

        /**
         * Finish display.
         * @param result the result.
         */
        void finishDisplay(int result);

        /**
         * Show input fields based on the shipper type.
         * @param shipperType the shipper type.
         */
        void showInputBasedOnShipperType(int shipperType);
    }

    /**
     * The fragment forwards user edits to this presenter only while its notify flag is set and a
     * presenter is attached. Edits made before the presenter is attached are not reported.
     */
    interface Presenter extends IBasePresenter {

        /**
         * Get the local date/time of the shipper info.
         * @return the shipper info local date/time.
         */
        DTDateTime getShipperInfoLocalDateTime();

        /**
         * Get the display text for the date/time.
         * @param dateTime the date/time.
         * @return the display text.
         */
        String getDateTimeDisplay(DTDateTime dateTime);

        /**
         * Get the minimum date limit.
         * @return the minimum date limit.
         */
        DTDateTime getMinDateLimit();

        /**
         * Get the maximum date limit.
         * @return the maximum date limit.
         */
        DTDateTime getMaxDateLimit();

        /**
         * Get the minimum time limit.
         * @param dateTimeLimit the date/time to limit to.
         * @return the time limit.
         */
        DTDateTime getMinTimeLimit(DTDateTime dateTimeLimit);

        /**
         * Get the maximum time limit.
         * @param dateTimeLimit the date/time to limit to.
         * @return the time limit.
         */
        DTDateTime getMaxTimeLimit(DTDateTime dateTimeLimit);

        /**
         * Get the current day of the month that will be used on the date picker dialog.
         * @return the day of the month.
         */
        int getDatePickerDay();

        /**
         * Shipper info driver log entry date/time changed.
         * @param dateTime the date/time.
         */
        void shipperInfoDriverLogEntryDateTimeChanged(DTDateTime dateTime);

        /**
         * Shipper type selected.
         * @param shipperType the shipper type.
         */
        void shipperTypeSelected(int shipperType);

        /**
         * Manifest changed.
         * @param manifest the manifest.
         */
        void manifestChanged(String manifest);

        /**
         * Shipping info changed.
         * @param shippingInfo the shipping info.
         */
        void shippingInfoChanged(String shippingInfo);

        /**
         * Commodity changed.
         * @param commodity the shipper commodity.
         */
        void commodityChanged(String commodity);

        /**
         * Load ID changed.
         * @param loadId the load ID.
         */
        void loadIdChanged(String loadId);

        /**
         * Bill of lading changed.
         * @param billOfLading the bill of lading.
         */
        void billOfLadingChanged(String billOfLading);

        /**
         * Comment changed.
         * @param comment the log entry comment.
         */
        void commentChanged(String comment);

        /**
         * Validate and save the final user selections from the UI.
         */
        void validateAndSave();
    }
}
