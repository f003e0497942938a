/*
 * Package-private data holder for client network details: a Geoip, an IP string, downlink and
 * uplink rates in kbps, and a connectivity label, each with a getter and setter.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.model;

class Client {

    private Geoip geoip;

    private String ip;

    /**
     * Primitive int, so an unset rate reads 0 and cannot be told apart from a measured zero.
     */
    private int downlink_kbps;

    private int uplink_kbps;

    private String connectivity;

    public Geoip getGeoip() {
        return geoip;
    }

    public void setGeoip(Geoip geoip) {
        this.geoip = geoip;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getDownlink_kbps() {
        return downlink_kbps;
    }

    public void setDownlink_kbps(int downlink_kbps) {
        this.downlink_kbps = downlink_kbps;
    }

    public int getUplink_kbps() {
        return uplink_kbps;
    }

    public void setUplink_kbps(int uplink_kbps) {
        this.uplink_kbps = uplink_kbps;
    }

    public String getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(String connectivity) {
        this.connectivity = connectivity;
    }

}
