/*
 * Models a peer device on the network together with the local user's decisions about it: a display
 * name, separate authorization states for file transfers and for browsing, and a trust group. Each
 * setter writes the new value through the SQLiteController singleton, adding the device row when
 * none is stored yet. Some setters also act on live work through the connection library handler:
 * they cancel ongoing transfers, stop browsing or remove backup tasks. Changing the trust group
 * can call the auth setters in turn, so one call may trigger several database writes. Instances
 * can also be passed through an Android Parcel.
 */
package com.zalrodor.catchapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.models.events.EventTransfer;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkDevice implements Parcelable {
    private String deviceId;
    private String deviceCustomName;
    /**
     * Connection-level details reported for the device; its name is the fallback display name, and
     * setConnDeviceInfo replaces and saves it.
     */
    private ConnDeviceInfo connDeviceInfo;

    public boolean isFavorite(){
        return getTrustGroup() == DeviceTrustGroup.FAVORITE;
    }

    public boolean isBlacklisted(){
        return getTrustGroup() == DeviceTrustGroup.BLACKLISTED;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * A non-empty custom name wins, while null or "" falls back to the connection info's name; for
     * example, a custom name of "" with a reported name of "Laptop" gives "Laptop". connDeviceInfo
     * must be non-null in that case.
     */
    public String getDeviceName() {
        String retVal = deviceCustomName;
        if (retVal == null || retVal.isEmpty())
            retVal = connDeviceInfo.getName();
        return retVal;
    }

    public AuthState getTransferAuthState() {
        return transferAuthState;
    }
    public AuthState getBrowseAuthState() {
        return browseAuthState;
    }
    public DeviceTrustGroup getTrustGroup() {
        return trustGroup;
    }

    public ConnDeviceInfo getConnDeviceInfo() {
        return connDeviceInfo;
    }

    /**
     * Transfer and browse permissions are tracked separately, and either may be null after
     * unparcelling when -1 was written.
     */
    private AuthState transferAuthState;
    private AuthState browseAuthState;
    private DeviceTrustGroup trustGroup;

    public NetworkDevice(String deviceId, ConnDeviceInfo connDeviceInfo, String deviceCustomName,
                         AuthState transferAuthState, AuthState browseAuthState, DeviceTrustGroup trustGroup){
        this.deviceId = deviceId;
        this.connDeviceInfo = connDeviceInfo;
        this.deviceCustomName = deviceCustomName;
        this.transferAuthState = transferAuthState;
        this.browseAuthState = browseAuthState;
        this.trustGroup = trustGroup;
    }

    /**
     * Naming a device that was only FOUND promotes it to KNOWN, and that change is persisted
     * itself before the name is saved. The name is then stored as an add-or-update keyed by the
     * device id.
     */
    public void setCustomName(String deviceCustomName){
        this.deviceCustomName = deviceCustomName;
        if (getTrustGroup() == DeviceTrustGroup.FOUND)
            setTrustGroup(DeviceTrustGroup.KNOWN);

        SQLiteController dbController = SQLiteController.getInstance();
        if (dbController.GetDevice(getDeviceId()) == null)
            dbController.AddDevice(this);
        else
            dbController.UpdateDevice(getDeviceId(), deviceCustomName);
    }

    /**
     * Blocking transfers first cancels every ongoing transfer for this device. A FOUND device
     * becomes KNOWN, and both auth states are written together, so the update also carries the
     * current browse state.
     */
    public void setTransferAuthState(AuthState transferAuthState){
        this.transferAuthState = transferAuthState;
        if(transferAuthState == AuthState.BLOCKED) {
            cancelAllTransferConnections();
        }
        if (getTrustGroup() == DeviceTrustGroup.FOUND)
            setTrustGroup(DeviceTrustGroup.KNOWN);

        SQLiteController dbController = SQLiteController.getInstance();
        if (dbController.GetDevice(getDeviceId()) == null)
            dbController.AddDevice(this);
        else
            dbController.UpdateDevice(getDeviceId(), transferAuthState, browseAuthState);
    }

    public void setBrowseAuthState(AuthState browseAuthState){
        this.browseAuthState = browseAuthState;
        // ALWAYS_ASK is treated like BLOCKED here: both stop the device's browsing and its backup
        // task creator.
        if(browseAuthState == AuthState.BLOCKED || browseAuthState == AuthState.ALWAYS_ASK) {
            cancelAllBrowseConnections();
        }
        if (getTrustGroup() == DeviceTrustGroup.FOUND)
            setTrustGroup(DeviceTrustGroup.KNOWN);

        SQLiteController dbController = SQLiteController.getInstance();
        if (dbController.GetDevice(getDeviceId()) == null)
            dbController.AddDevice(this);
        else
            dbController.UpdateDevice(getDeviceId(), transferAuthState, browseAuthState);
    }

    /**
     * The field is assigned before the side effects, so the nested auth setters see the new group
     * and do not move it back to KNOWN. BLACKLISTED blocks both transfer and browse, which cancels
     * live connections, and removes the backup tasks aimed at this device. FAVORITE only
     * authorizes transfers and leaves browsing unchanged. Each nested setter persists as well, so
     * blacklisting writes the device several times before the trust group itself is stored.
     */
    public void setTrustGroup(DeviceTrustGroup trustGroup){
        this.trustGroup = trustGroup;
        if (trustGroup == DeviceTrustGroup.BLACKLISTED) {
            setTransferAuthState(AuthState.BLOCKED);
            setBrowseAuthState(AuthState.BLOCKED);
            removeAllBackupTasks();
        }
        else if (trustGroup == DeviceTrustGroup.FAVORITE)
            setTransferAuthState(AuthState.AUTHORIZED);

        SQLiteController dbController = SQLiteController.getInstance();
        if (dbController.GetDevice(getDeviceId()) == null)
            dbController.AddDevice(this);
        else
            dbController.UpdateDevice(getDeviceId(), trustGroup);
    }

    /**
     * Unlike the other setters, this one has no add branch and only updates the row for this
     * device id.
     */
    public void setConnDeviceInfo(ConnDeviceInfo connDeviceInfo) {
        this.connDeviceInfo = connDeviceInfo;

        SQLiteController dbController = SQLiteController.getInstance();
        dbController.UpdateDevice(getDeviceId(), connDeviceInfo);
        dbController.close();
    }

    public void removeAllBackupTasks(){
        // Matching tasks are gathered first and removed in one batch call. A task matches when its
        // destination device id equals this device's id.
        List<BackupTaskInfo> toDelList = new ArrayList<BackupTaskInfo>();
        for (BackupTaskInfo task: CatchApplication.getConnectionLibHandler().GetBackupTasks()) {
            if (task.getDestinationDeviceId().equals(getDeviceId()))
                toDelList.add(task);
        }
        CatchApplication.getConnectionLibHandler().RemoveBackupTasks(toDelList.toArray(new BackupTaskBaseInfo[0]));
    }

    public void cancelAllTransferConnections(){
        // Only transfer events in the ONGOING state are cancelled, by their task identifier; other
        // states and other event kinds are left alone.
        for (Event e : CatchApplication.getEventsHelper().getEvents(this)) {
            if (e instanceof EventTransfer){
                EventTransfer et = (EventTransfer)e;
                EventState state = e.getState();
                if(state == EventState.ONGOING){
                    CatchApplication.getConnectionLibHandler().CancelTask(et.getTaskIdent());
                }
            }
        }
    }
    public void cancelAllBrowseConnections(){
        // Both calls are keyed by the device id. This is the shared teardown for the BLOCKED and
        // ALWAYS_ASK browse states.
        CatchApplication.getConnectionLibHandler().StopBrowsingMe(getDeviceId());
        CatchApplication.getConnectionLibHandler().StopThisBackupTaskCreator(getDeviceId());
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A -1 decodes to null and any
     * other int is an enum ordinal, so reordering either enum changes what a parcel decodes to.
     */
    protected NetworkDevice(Parcel in) {
        deviceId = in.readString();
        deviceCustomName = in.readString();
        connDeviceInfo = in.readParcelable(ConnDeviceInfo.class.getClassLoader());
        int tmpTransferAuthState = in.readInt();
        transferAuthState = tmpTransferAuthState == -1 ? null : AuthState.values()[tmpTransferAuthState];
        int tmpBrowseAuthState = in.readInt();
        browseAuthState = tmpBrowseAuthState == -1 ? null : AuthState.values()[tmpBrowseAuthState];
        int tmpTrustGroup = in.readInt();
        trustGroup = tmpTrustGroup == -1 ? null : DeviceTrustGroup.values()[tmpTrustGroup];
    }

    /**
     * Parcelable requires this creator so Android can rebuild instances and typed arrays from a
     * Parcel.
     */
    public static final Creator<NetworkDevice> CREATOR = new Creator<NetworkDevice>() {
        @Override
        public NetworkDevice createFromParcel(Parcel in) {
            return new NetworkDevice(in);
        }

        @Override
        public NetworkDevice[] newArray(int size) {
            return new NetworkDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceCustomName);
        dest.writeParcelable(connDeviceInfo, flags);
        // Enums are written as ordinals, with -1 standing for null, to match the reading
        // constructor.
        dest.writeInt(transferAuthState == null ? -1 : transferAuthState.ordinal());
        dest.writeInt(browseAuthState == null ? -1 : browseAuthState.ordinal());
        dest.writeInt(trustGroup == null ? -1 : trustGroup.ordinal());
    }
}
