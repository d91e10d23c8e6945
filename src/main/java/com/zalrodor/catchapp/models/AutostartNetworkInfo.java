/*
 * Holds one Wi-Fi network entry, identified by its SSID and BSSID strings, with a checked flag
 * that callers can read but not change after construction.
 */
package com.zalrodor.catchapp.models;

import java.util.Objects;

public class AutostartNetworkInfo {
    private String ssid;
    private String bssid;
    private boolean isChecked;

    public AutostartNetworkInfo(String ssid, String bssid, boolean isChecked) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.isChecked = isChecked;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Equality and hashCode use only ssid and bssid and ignore isChecked, so a checked and an
     * unchecked entry for the same network are equal and collide in sets and map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutostartNetworkInfo that = (AutostartNetworkInfo) o;
        return Objects.equals(ssid, that.ssid) &&
                Objects.equals(bssid, that.bssid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, bssid);
    }
}
