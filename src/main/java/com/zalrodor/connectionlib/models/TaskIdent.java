/*
 * Identifies a task by a device id plus a task id. It can serve as a map or set key through equals
 * and hashCode, and it can pass between Android components as a Parcelable.
 */
package com.zalrodor.connectionlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class TaskIdent implements Parcelable {
    private String deviceId;
    private int taskId;

    public TaskIdent(String deviceId, int taskId){
        this.deviceId = deviceId;
        this.taskId = taskId;
    }

    /**
     * Reads taskId before deviceId, mirroring writeToParcel. This order differs from the
     * constructor's parameter order, so the two parcel methods must change together.
     */
    protected TaskIdent(Parcel in) {
        this.taskId = in.readInt();
        this.deviceId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.taskId);
        dest.writeString(this.deviceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TaskIdent> CREATOR = new Creator<TaskIdent>() {
        @Override
        public TaskIdent createFromParcel(Parcel in) {
            return new TaskIdent(in);
        }

        @Override
        public TaskIdent[] newArray(int size) {
            return new TaskIdent[size];
        }
    };

    public String getDeviceId(){
        return this.deviceId;
    }

    public int getTaskId(){
        return this.taskId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is also false for null, so comparing with null returns false here.
        if (!(obj instanceof TaskIdent)) {
            return false;
        }
        TaskIdent taskIdent = (TaskIdent) obj;

        // Equal only when both the task id and the device id match, so the same task number on two
        // devices gives two distinct keys.
        return this.getTaskId() == taskIdent.getTaskId() && this.getDeviceId().equals(taskIdent.getDeviceId());
    }

    /**
     * Hashes the same two values that equals compares, keeping equal identities in the same
     * bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.getTaskId(), this.getDeviceId());
    }
}
