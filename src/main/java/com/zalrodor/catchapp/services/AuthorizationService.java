/*
 * Runs as a service that passes intent actions on to the app's authorization handler and keeps one
 * notification listing pending authorization requests. INIT_ACTION registers this service as an
 * authorization listener, AUTH_STATE_ACTION forwards one device's response, HANDLE_ALL_RESPONSES
 * forwards a single answer for every pending request, and OPEN_EVENTS_ACTION opens the events
 * screen. The listener callbacks add or remove events on an AuthorizationNotification. It is
 * attached when the first request arrives and removed when the last one goes. onDestroy
 * unregisters the listener added by INIT_ACTION.
 */
package com.zalrodor.catchapp.services;

import android.content.Intent;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.activities.EventsActivity;
import com.zalrodor.catchapp.models.events.EventAuthorizeThem;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.notifications.AuthorizationNotification;
import com.zalrodor.catchapp.notifications.base.BaseCatchNotification;
import com.zalrodor.catchapp.services.base.BaseForegroundSingleNotificationService;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.AuthType;
import com.zalrodor.connectionlib.interfaces.IAuthorizationListener;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import java.util.Random;

/**
 * Service handling authorization requests and their notification
 */
public class AuthorizationService extends BaseForegroundSingleNotificationService implements IAuthorizationListener {

    public static final String INIT_ACTION = "initAction";
    public static final String AUTH_STATE_ACTION = "authStateAction";
    public static final String HANDLE_ALL_RESPONSES = "handleAllResponses";
    public static final String OPEN_EVENTS_ACTION = "showAuthDialogAction";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent or a null action is ignored, so the call does nothing beyond the base
        // class's work.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(INIT_ACTION)) {
                CatchApplication.getAuthorizationHandler().addAuthorizationListener(this);
            } else if (intent.getAction().equals(AUTH_STATE_ACTION)) {
                String          devId         = intent.getStringExtra("devId");
                ConnDeviceInfo  connDeviceInfo= intent.getParcelableExtra("connInfo");
                AuthType        authType      = AuthType.getById(intent.getIntExtra("authType", AuthType.UNKNOWN.getValue()));
                // The switch has no default, so any type other than TRANSFER or BROWSE reaches the
                // handler with UNKNOWN.
                AuthState       authState    = AuthState.UNKNOWN;

                switch (authType) {
                    case TRANSFER:
                        // The extra's key depends on the type. If the extra is missing, the cast
                        // yields null, which replaces UNKNOWN.
                        authState = (AuthState) intent.getSerializableExtra("transferState");
                        break;
                    case BROWSE:
                        authState = (AuthState) intent.getSerializableExtra("browseState");
                        break;

                }


                // If the sender leaves this extra out, the response is treated as remembered.
                boolean isRemember = intent.getBooleanExtra("isRemember", true);
                CatchApplication.getAuthorizationHandler().handleAuthorizationResponse(devId, connDeviceInfo, authType, authState, isRemember);
            } else if (intent.getAction().equals(HANDLE_ALL_RESPONSES)) {
                boolean isAllowAlways = intent.getBooleanExtra("isAllowAlways", false);
                CatchApplication.getAuthorizationHandler().handleAllResponses(isAllowAlways);
            } else if (intent.getAction().equals(OPEN_EVENTS_ACTION)) {
                // Go to events screen
                Intent authIntent = new Intent(this, EventsActivity.class);
                authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                authIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                authIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                authIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(authIntent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        CatchApplication.getAuthorizationHandler().removeAuthorizationListener(this);
    }

    @Override
    public void onAuthorizeRequestAdded(String devId, ConnDeviceInfo connDeviceInfo, AuthType authType) {
        EventAuthorizeThem event = new EventAuthorizeThem(devId, connDeviceInfo, authType);

        AuthorizationNotification notification = getAuthorizeThemNotification();
        // This is read before the add, so setNotification runs only for the first request. Later
        // requests change the notification that is already attached.
        boolean wasEmpty = !notification.hasEvents();
        notification.addEvent(event);

        if (wasEmpty) {
            setNotification(notification);
        }
    }

    @Override
    public void onAuthorizeRequestRemoved(String devId, ConnDeviceInfo connDeviceInfo, AuthType authType) {
        AuthorizationNotification notification = getAuthorizeThemNotification();
        // No match gives null, and the removal is skipped. The empty check below still runs, so a
        // stale callback can still clear an empty notification.
        Event event = notification.getEvent(devId, authType);
        if (event != null) {
            notification.removeEvent(event);
        }

        if (!notification.hasEvents()) {
            removeNotification();
        }
    }

    private AuthorizationNotification getAuthorizeThemNotification() {
        BaseCatchNotification notification = getNotification();
        // Any other notification type, or none, leads to a fresh notification.
        if (notification instanceof AuthorizationNotification) {
            return ((AuthorizationNotification) notification);
        } else {
            // The random id falls in 0 to Integer.MAX_VALUE - 1. This instance is kept only if
            // onAuthorizeRequestAdded passes it to setNotification. Otherwise it is dropped.
            return new AuthorizationNotification(this, new Random().nextInt(Integer.MAX_VALUE));
        }
    }
}
