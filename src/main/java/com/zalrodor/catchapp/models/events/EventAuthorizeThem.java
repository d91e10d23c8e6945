/*
 * Represents an authorization request that a remote device sent to this one, and forwards the
 * user's answer to AuthorizationService. The constructor fixes the type to AUTHORIZE_THEM and the
 * state to ONGOING, and keeps the requested AuthType. handleResponse passes the stored device id,
 * connection info and auth type along with the caller's decision. NotifyServiceOfResult packs
 * these into an Intent and starts the service.
 */
package com.zalrodor.catchapp.models.events;

import android.content.Intent;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.base.EventExpandable;
import com.zalrodor.catchapp.services.AuthorizationService;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.AuthType;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import java.util.Random;

public class EventAuthorizeThem extends EventExpandable {


    private AuthType authType;

    /**
     * The event id is a random int, and the current time is used as the date.
     */
    public EventAuthorizeThem(String deviceId, ConnDeviceInfo connInfo, AuthType authType) {
        super(
                new Random().nextInt(),
                EventType.AUTHORIZE_THEM,
                EventState.ONGOING,
                deviceId,               //deviceId
                connInfo,                         //connInfo
                System.currentTimeMillis(),   //date
                DTError.LastFakeDTError
        );
        this.authType = authType;
    }

    public AuthType getAuthType() {
        return authType;
    }

    /**
     * Does not change this event's state or error. It only hands the result to the service.
     */
    public void handleResponse(AuthState authState, boolean isRemember){
        NotifyServiceOfResult(
                getDeviceId(),
                getConnInfo(),
                this.authType,
                authState,
                isRemember
        );
    }

    //pass result to AuthorizationService
    private void NotifyServiceOfResult(String deviceId, ConnDeviceInfo connInfo, AuthType authType, AuthState authState, boolean isRemember){

        // The application context is used instead of an activity context, so the service can be
        // started whatever screen is showing.
        Intent intent = new Intent(CatchApplication.getAppContext(), AuthorizationService.class);
        intent.setAction("authStateAction");
        intent.putExtra("devId", deviceId);
        intent.putExtra("devName", connInfo.getName());
        intent.putExtra("connInfo", connInfo);
        // The decision is stored under a different extra key for each auth type. Any type other
        // than TRANSFER or BROWSE sends no state extra at all, and only the numeric "authType"
        // extra says which key to read.
        if (authType == AuthType.TRANSFER){
            intent.putExtra("transferState", authState);
        }else if(authType == AuthType.BROWSE){
            intent.putExtra("browseState", authState);
        }
        intent.putExtra("isRemember", isRemember);
        intent.putExtra("authType", authType.getValue());
        CatchApplication.getAppContext().startService(intent);
    }

}
