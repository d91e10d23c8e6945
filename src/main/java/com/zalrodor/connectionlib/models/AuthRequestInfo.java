/*
 * Holds one device authorization request. Equality and hashCode depend only on device id and auth
 * type, so device info and auth state never affect them.
 */
package com.zalrodor.connectionlib.models;

import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.AuthType;

import java.util.Objects;

public class AuthRequestInfo {
    public String devId;
    public ConnDeviceInfo connDeviceInfo;
    public AuthType authType;
    public AuthState authState;

    public AuthRequestInfo(String devId, ConnDeviceInfo connDeviceInfo, AuthType authType) {
        this.devId = devId;
        this.connDeviceInfo = connDeviceInfo;
        this.authType = authType;
        this.authState = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AuthRequestInfo)) return false;
        AuthRequestInfo other = (AuthRequestInfo) obj;
        // Apart from the identity check above, a null devId on either side makes this false, so a
        // request with a null id equals only itself.
        return (devId != null && other.devId != null && devId.equals(other.devId) && authType == other.authType );

    }

    @Override
    public int hashCode() {
        return Objects.hash(devId, authType);
    }
}
