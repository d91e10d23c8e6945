/*
 * Decides incoming connection requests by blocking the calling thread in AuthorizeRequest until a
 * decision arrives. A decision comes through handleAuthorizationResponse, which is also driven by
 * handleAllResponses and OnAuthorizeWasStopped. It writes the result into every matching pending
 * request and wakes all waiters on a static condition. Registered listeners hear when a request is
 * first announced and when each waiting call ends. A decision that should be remembered is written
 * to the device record obtained from SQLiteController.
 */
package com.zalrodor.catchapp.connectionhelper;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.services.AuthorizationService;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.AuthType;
import com.zalrodor.connectionlib.interfaces.IAuthorizationListener;
import com.zalrodor.connectionlib.interfaces.global.IAuthorization;
import com.zalrodor.connectionlib.models.AuthRequestInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AuthorizationHandler implements IAuthorization {
	/**
	 * The lock and condition are static, so every handler instance shares them; a signalAll wakes
	 * waiters of all instances, and each waiter rechecks its own request's state.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	private static final Condition condition = lock.newCondition();
	private final List<IAuthorizationListener> authorizationListeners = Collections.synchronizedList(new LinkedList<>());
	/**
	 * Pending requests are kept here, one entry per waiting call, so the same device and type can
	 * appear more than once.
	 */
	private final List<AuthRequestInfo> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Marks which device and type pairs have already been announced to listeners.
	 * handleAuthorizationResponse clears the mark, so a later request is announced again.
	 */
	private final List<AuthRequestInfo> shownAuthorizationNotifications = Collections.synchronizedList(new ArrayList<>());

	public void addAuthorizationListener(IAuthorizationListener listener) {
		synchronized (authorizationListeners) {
			authorizationListeners.add(listener);
		}
	}

	public void removeAuthorizationListener(IAuthorizationListener listener) {
		synchronized (authorizationListeners) {
			authorizationListeners.remove(listener);
		}
	}

	/**
	 * Starts AuthorizationService with action "initAction". Any exception from starting it is
	 * caught and not rethrown, so the caller goes on either way.
	 */
	public void InitAuthorizationService() {
		final Context context = CatchApplication.getAppContext();
		final Intent intent = new Intent(context, AuthorizationService.class);
		intent.setAction("initAction");

		try {
			ContextCompat.startForegroundService(context, intent);
		}
		catch (Exception e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {
				// app in background not able to start foreground service
			}
		}
	}

	@Override
	public int AuthorizeRequest(String devId, ConnDeviceInfo connDeviceInfo, AuthType transferBrowse, boolean isAllowAlways) {
		// A standing allow returns at once: no listener event and no stored request.
		if (isAllowAlways) {
			return AuthState.AUTHORIZED.getValue();
		}

		// Only when exactly one listener is registered is the service started, followed by a fixed
		// 500 ms pause; an interrupt during the pause is just printed.
		if (this.authorizationListeners.size() == 1) {
			// start authorization service and wait for it creating ui elements
			this.InitAuthorizationService();
			try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
		}

		AuthRequestInfo authRequest = new AuthRequestInfo(devId, connDeviceInfo, transferBrowse);
		// Matching relies on AuthRequestInfo equality over device id, connection info and type.
		// Example: a second call for the same device and type while the first still waits finds
		// the pair already pending, so no second announcement is sent. Both entries are stored,
		// though, and both callers receive the same decision.
		synchronized (requests) {
			// only show authorization notifications once
			if(!requests.contains(authRequest) && !shownAuthorizationNotifications.contains(new AuthRequestInfo(devId, connDeviceInfo, transferBrowse))) {
				shownAuthorizationNotifications.add(new AuthRequestInfo(devId, connDeviceInfo, transferBrowse));
				// signal all authorization listeners, that there is new authorization request
				synchronized (authorizationListeners) {
					for (IAuthorizationListener listener : authorizationListeners) {
						listener.onAuthorizeRequestAdded(devId, connDeviceInfo, transferBrowse);
					}
				}
			}

			// save request
			requests.add(authRequest);
		}

		// wait until authorized or denied
		lock.lock();
		try {
			// The loop rechecks after each wake-up because signalAll also wakes threads whose
			// request is still open. An interrupt leaves the loop with the state possibly still
			// null.
			while (authRequest.authState == null) {
				condition.await();
			}
		}
		catch (InterruptedException ignored) {
		}
		finally {
			lock.unlock();
		}

		// authorization request was finished
		synchronized (requests) {
			// remove finished authorization request from requests array
			requests.remove(authRequest);
		}

		// A wait ended by interrupt, with no decision, is reported as BLOCKED.
		if(authRequest.authState ==null) {
			authRequest.authState = AuthState.BLOCKED;
		}
		// signal all authorization listeners, that authorization request was finished
		synchronized (authorizationListeners) {
			// A removal event goes out for every finished call, so two waiting calls for one pair
			// give one added event and two removed events.
			for (IAuthorizationListener listener : authorizationListeners) {
				listener.onAuthorizeRequestRemoved(devId, connDeviceInfo, transferBrowse);
			}
		}

		Log.i("AuthorizationHandler",connDeviceInfo.getName()+" "+transferBrowse+": returning state: "+authRequest.authState);
		//return authorization result
		return authRequest.authState.getValue();
	}

	@Override
	public void OnAuthorizeWasStopped(String devId, ConnDeviceInfo connDeviceInfo, AuthType transferBrowse) {
		// The waiters' states are set to BLOCKED before the purge, so they still return BLOCKED.
		// Their own later removal then finds nothing to remove.
		this.handleAuthorizationResponse(devId, connDeviceInfo, transferBrowse, AuthState.BLOCKED, false);
		synchronized (requests) {
			AuthRequestInfo authRequest = new AuthRequestInfo(devId,connDeviceInfo,transferBrowse);
			//remove outdated authorization request from requests array if exists
			while (requests.contains(authRequest)) {
				requests.remove(authRequest);
			}
		}
	}

	/**
	 * One decision resolves every pending request, and isAuth is also passed as the remember flag,
	 * so an accept-all is saved and a deny-all is not. The nested lock on requests is the same
	 * thread's monitor, so it re-enters without blocking.
	 */
	public void handleAllResponses(boolean isAuth) {
		synchronized (requests) {
			for (AuthRequestInfo authRequest : requests) {
				if(authRequest!=null){
					handleAuthorizationResponse(authRequest.devId,authRequest.connDeviceInfo,authRequest.authType, isAuth ? AuthState.AUTHORIZED : AuthState.BLOCKED,isAuth);
				}
			}
		}
	}

	/**
	 * Clears the announced mark, writes the result into every equal pending request, then wakes
	 * all waiters.
	 */
	public void handleAuthorizationResponse(String devId, ConnDeviceInfo connDeviceInfo, AuthType transferBrowse, AuthState result, boolean isRemeberd) {
		SQLiteController dbController = SQLiteController.getInstance();
		synchronized (shownAuthorizationNotifications) {
			shownAuthorizationNotifications.remove(new AuthRequestInfo(devId, connDeviceInfo, transferBrowse));
		}
		// find all matching requests and set authorization result
		synchronized (requests) {
			for (AuthRequestInfo authRequest : this.requests) {
				if(authRequest!=null && authRequest.equals(new AuthRequestInfo(devId,connDeviceInfo,transferBrowse))){
					authRequest.authState = result;
				}
			}
		}

		// wake all waiting threads to continue
		lock.lock();
		// signalAll must be called while holding the lock that owns the condition.
		condition.signalAll();
		lock.unlock();

		// SYNC_BACKUP responses and null results are not sent to analytics.
		if (transferBrowse != AuthType.SYNC_BACKUP && result != null) {
			Bundle params = new Bundle();
			params.putString(AnalyticsHelper.KEY_TYPE, transferBrowse.name());
			params.putString(AnalyticsHelper.KEY_RESULT, result.name());
			params.putBoolean(AnalyticsHelper.KEY_IS_REMEMBER, isRemeberd);
			CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_AUTHORIZATION_RESPONSE, params);
		}

		// save authorization result if it should be remembered
		if(isRemeberd){
			NetworkDevice device = dbController.GetDevice(devId);
			// Only TRANSFER and BROWSE are saved. A new device gets the result for the requested
			// type and ALWAYS_ASK for the other; an existing device has only that type's state
			// set.
			switch (transferBrowse) {
				case TRANSFER:
					if (device == null) {
						device = new NetworkDevice(devId, connDeviceInfo, connDeviceInfo.getName(), result, AuthState.ALWAYS_ASK, DeviceTrustGroup.KNOWN);
						dbController.AddDevice(device);
					} else {
						device.setTransferAuthState(result);
					}
					break;
				case BROWSE:
					if (device == null) {
						device = new NetworkDevice(devId, connDeviceInfo, connDeviceInfo.getName(), AuthState.ALWAYS_ASK,result, DeviceTrustGroup.KNOWN);
						dbController.AddDevice(device);
					} else {
						device.setBrowseAuthState(result);
					}
					break;
			}
		}
	}
}
