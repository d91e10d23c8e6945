/*
 * Holds a device's name, IP, port and DeviceType, and compares them field by field. It writes them
 * to an Android Parcel as two strings and two ints and reads them back in the same order, with the
 * type sent as its int value and rebuilt through DeviceType.getById.
 */
package com.zalrodor.connectionlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrodor.connectionlib.enums.DeviceType;

import java.util.Objects;

public class ConnDeviceInfo implements Parcelable {
    private String name;
    private String ip;
    private int port;
    private DeviceType deviceType;

    public ConnDeviceInfo() {

    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public String getIp() {
        return ip;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Requires deviceType to be set: with null it throws NullPointerException, and writeToParcel
     * does the same.
     */
    public int getDeviceTypeInt() {
        return deviceType.getValue();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setDeviceType(DeviceType deviceType) {   this.deviceType = deviceType; }

    /**
     * Maps an int id through DeviceType.getById, the same conversion the Parcel constructor uses.
     */
    public void setDeviceTypeInt(int deviceType) {        this.deviceType = DeviceType.getById(deviceType);     }

    @Override
    public boolean equals(Object other) {
        // Compares all four fields null-safely. The int port is boxed for Objects.equals, which
        // gives the same result as ==.
        if (other instanceof ConnDeviceInfo) {
            ConnDeviceInfo otherConnDevInfo = (ConnDeviceInfo) other;

            return Objects.equals(otherConnDevInfo.getName(),       getName()      )  &&
                   Objects.equals(otherConnDevInfo.getIp(),         getIp()        )  &&
                   Objects.equals(otherConnDevInfo.getPort(),       getPort()      )  &&
                   Objects.equals(otherConnDevInfo.getDeviceType(), getDeviceType());
        }

        return false;
    }

    /* Parcelable part */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the Parcel constructor exactly: name, ip, port, type.
        // Swapping two writes shifts every later read.
        parcel.writeString(name);
        parcel.writeString(ip);
        parcel.writeInt(port);
        parcel.writeInt(deviceType.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ConnDeviceInfo(Parcel parcel) {
        name = parcel.readString();
        ip = parcel.readString();
        port = parcel.readInt();
        deviceType = DeviceType.getById(parcel.readInt());

    }

    /**
     * Android finds this public static CREATOR field to rebuild instances from a Parcel; newArray
     * only allocates the array and leaves its slots null.
     */
    public static final Creator<ConnDeviceInfo> CREATOR = new Creator<ConnDeviceInfo>() {
        @Override
        public ConnDeviceInfo createFromParcel(Parcel in) {
            return new ConnDeviceInfo(in);
        }

        @Override
        public ConnDeviceInfo[] newArray(int size) {
            return new ConnDeviceInfo[size];
        }
    };
    /* Parcelable part end */
}
