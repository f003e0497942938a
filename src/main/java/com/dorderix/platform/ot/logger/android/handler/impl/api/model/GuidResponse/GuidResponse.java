/*
 * Gson model of one device record from the GUID lookup, which ApiService.getGuid returns as an
 * array. Each field carries a SerializedName equal to its own name, plus Expose, so JSON keys map
 * one to one. Nested Owner and DeviceHealth objects and the Alias and AppEnablement arrays bind to
 * typed classes, while the gateway fields and device attributes stay as Object. Accessors store
 * and return the references directly, so callers share arrays with this instance.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.model.GuidResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GuidResponse {
    /**
     * Expose takes effect only if the Gson instance is built with
     * excludeFieldsWithoutExposeAnnotation; otherwise every field here maps regardless.
     */
    @SerializedName("deviceGuid")
    @Expose
    private String deviceGuid;
    @SerializedName("deviceId")
    @Expose
    private String deviceId;
    /**
     * deviceIdNs and serialNumberNs are separate strings beside deviceId and serialNumber; nothing
     * in this class links or checks them.
     */
    @SerializedName("deviceIdNs")
    @Expose
    private String deviceIdNs;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("serialNumber")
    @Expose
    private String serialNumber;
    @SerializedName("serialNumberNs")
    @Expose
    private String serialNumberNs;
    @SerializedName("deviceType")
    @Expose
    private String deviceType;
    @SerializedName("provType")
    @Expose
    private String provType;
    @SerializedName("provMode")
    @Expose
    private String provMode;
    /**
     * Declared as Object, so Gson fills it with whatever the JSON holds: null, a String, a Double
     * for any number, a Boolean, a list or a map; callers must check the runtime type.
     */
    @SerializedName("commonGatewayType")
    @Expose
    private Object commonGatewayType;
    @SerializedName("commonGatewayInstance")
    @Expose
    private Object commonGatewayInstance;
    @SerializedName("deviceGroupGuid")
    @Expose
    private String deviceGroupGuid;
    @SerializedName("coDeviceGroupId")
    @Expose
    private String coDeviceGroupId;
    /**
     * Left null when the key is absent, so callers must null-check before reading the company
     * GUID.
     */
    @SerializedName("owner")
    @Expose
    private Owner owner;
    @SerializedName("deviceHealth")
    @Expose
    private DeviceHealth deviceHealth;
    /**
     * Arrays map from JSON arrays; an absent key leaves null, not an empty array, so check before
     * iterating.
     */
    @SerializedName("aliases")
    @Expose
    private Alias[] aliases;
    @SerializedName("appEnablement")
    @Expose
    private AppEnablement[] appEnablement;
    /**
     * Elements are untyped for the same reason as commonGatewayType, so each item arrives as
     * Gson's generic map, list, string, number or boolean.
     */
    @SerializedName("deviceAttributes")
    @Expose
    private Object[] deviceAttributes;

    public String getDeviceGuid() {
        return deviceGuid;
    }

    public void setDeviceGuid(String deviceGuid) {
        this.deviceGuid = deviceGuid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceIdNs() {
        return deviceIdNs;
    }

    public void setDeviceIdNs(String deviceIdNs) {
        this.deviceIdNs = deviceIdNs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumberNs() {
        return serialNumberNs;
    }

    public void setSerialNumberNs(String serialNumberNs) {
        this.serialNumberNs = serialNumberNs;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getProvType() {
        return provType;
    }

    public void setProvType(String provType) {
        this.provType = provType;
    }

    public String getProvMode() {
        return provMode;
    }

    public void setProvMode(String provMode) {
        this.provMode = provMode;
    }

    public Object getCommonGatewayType() {
        return commonGatewayType;
    }

    public void setCommonGatewayType(Object commonGatewayType) {
        this.commonGatewayType = commonGatewayType;
    }

    public Object getCommonGatewayInstance() {
        return commonGatewayInstance;
    }

    public void setCommonGatewayInstance(Object commonGatewayInstance) {
        this.commonGatewayInstance = commonGatewayInstance;
    }

    public String getDeviceGroupGuid() {
        return deviceGroupGuid;
    }

    public void setDeviceGroupGuid(String deviceGroupGuid) {
        this.deviceGroupGuid = deviceGroupGuid;
    }

    public String getCoDeviceGroupId() {
        return coDeviceGroupId;
    }

    public void setCoDeviceGroupId(String coDeviceGroupId) {
        this.coDeviceGroupId = coDeviceGroupId;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public DeviceHealth getDeviceHealth() {
        return deviceHealth;
    }

    public void setDeviceHealth(DeviceHealth deviceHealth) {
        this.deviceHealth = deviceHealth;
    }

    /**
     * Returns the internal array itself, so changes the caller makes to its elements show up in
     * this object.
     */
    public Alias[] getAliases() {
        return aliases;
    }

    public void setAliases(Alias[] aliases) {
        this.aliases = aliases;
    }

    public AppEnablement[] getAppEnablement() {
        return appEnablement;
    }

    public void setAppEnablement(AppEnablement[] appEnablement) {
        this.appEnablement = appEnablement;
    }

    public Object[] getDeviceAttributes() {
        return deviceAttributes;
    }

    public void setDeviceAttributes(Object[] deviceAttributes) {
        this.deviceAttributes = deviceAttributes;
    }

}
