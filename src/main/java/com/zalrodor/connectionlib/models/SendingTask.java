/*
 * Describes an outgoing transfer (task id, total size, destination and the items to send) and
 * makes it Parcelable. SaveTo is not written as a Parcelable here: writeToParcel flattens it into
 * four strings and an int type id, and the Parcel constructor rebuilds it. The files array goes
 * through FSItem's own parceling. The no-argument constructor plus setters build instances by
 * hand.
 */
package com.zalrodor.connectionlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrodor.connectionlib.enums.BrowseCategoryType;

public class SendingTask implements Parcelable {

    private int taskId;
    private long filesSize;
    private SaveTo saveTo;
    private FSItem[] files;

    public int getTaskId() {
        return taskId;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public SaveTo getSaveTo() {
        return saveTo;
    }

    public FSItem[] getFiles() {
        return files;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public void setSaveTo(SaveTo saveTo) {
        this.saveTo = saveTo;
    }

    public void setFiles(FSItem[] files){
        this.files = files;
    }

    public static final Parcelable.Creator<SendingTask> CREATOR = new Parcelable.Creator<SendingTask>() {
        @Override
        public SendingTask createFromParcel(Parcel source) {
            return new SendingTask(source);
        }

        @Override
        public SendingTask[] newArray(int size) {
            return new SendingTask[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field. saveTo and its type must
     * be non-null here, or the getter chain throws NullPointerException.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.taskId);
        dest.writeLong(this.filesSize);

        dest.writeString(this.saveTo.getPath());
        dest.writeString(this.saveTo.getCategoryPath());
        dest.writeString(this.saveTo.getFormattedPath());
        dest.writeString(this.saveTo.getParentFormattedPath());
        dest.writeInt(this.saveTo.getType().getValue());

        // writeTypedArray writes the array length and then each FSItem through its writeToParcel,
        // so FSItem's own field order applies inside.
        dest.writeTypedArray(this.files, flags);
    }

    public SendingTask() {
    }

    /**
     * Reads back in write order: int, long, four strings, the type id, then the typed array.
     */
    protected SendingTask(Parcel in) {
        this.taskId = in.readInt();
        this.filesSize = in.readLong();

        String savePath = in.readString();
        String saveCategoryPath = in.readString();
        String saveFormattedPath = in.readString();
        String saveParentFormattedPath = in.readString();
        // Rebuilds the enum from the int that getValue wrote.
        BrowseCategoryType saveType = BrowseCategoryType.getById(in.readInt());

        this.saveTo = new SaveTo(savePath,
                                 saveCategoryPath,
                                 saveFormattedPath,
                                 saveParentFormattedPath,
                                 saveType);

        // Uses FSItem.CREATOR to rebuild each element of the array.
        this.files = in.createTypedArray(FSItem.CREATOR);
    }

}
