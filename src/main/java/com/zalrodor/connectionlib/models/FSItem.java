/*
 * Describes one file-system entry (name, paths, modification time, size and folder flag) and lets
 * it pass between Android components as a Parcelable. writeToParcel and the protected Parcel
 * constructor must write and read the seven fields in the same order, and CREATOR is the entry
 * point Android uses to rebuild single instances and arrays. equals and hashCode cover all seven
 * fields, so two items are equal only when every string, time, size and flag match.
 */
package com.zalrodor.connectionlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class FSItem implements Parcelable {

    private String name;
    private String path;
    private String relPathWithFilename;
    private String fullFormattedPath;
    private long lastModDate;
    private long size;
    private boolean isFolder;


    public FSItem(String name, String path, String relPathWithFilename, String fullFormattedPath, long lastModDate, long size, boolean isFolder) {
        this.name = name;
        this.path = path;
        this.relPathWithFilename = relPathWithFilename;
        this.fullFormattedPath = fullFormattedPath;
        this.lastModDate = lastModDate;
        this.size = size;
        this.isFolder = isFolder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRelPathWithFilename() {
        return relPathWithFilename;
    }

    public void setRelPathWithFilename(String relPathWithFilename) {
        this.relPathWithFilename = relPathWithFilename;
    }

    public String getFullFormattedPath() {
        return fullFormattedPath;
    }

    public void setFullFormattedPath(String fullFormattedPath) {
        this.fullFormattedPath = fullFormattedPath;
    }

    public long getLastModDate() {
        return lastModDate;
    }

    public void setLastModDate(long lastModDate) {
        this.lastModDate = lastModDate;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    // Parcelling part
    public static final Creator<FSItem> CREATOR = new Creator<FSItem>() {
        // Delegates to the protected Parcel constructor, which reads the fields back in the order
        // writeToParcel wrote them.
        @Override
        public FSItem createFromParcel(Parcel in) {
            return new FSItem(in);
        }

        // Returns an array of nulls of the requested length for the framework to fill.
        @Override
        public FSItem[] newArray(int size) {
            return new FSItem[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in a fixed order: four strings, two longs, then the folder flag as a single byte. A
     * folder is written as 1 and a file as 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.relPathWithFilename);
        dest.writeString(this.fullFormattedPath);
        dest.writeLong(this.lastModDate);
        dest.writeLong(this.size);
        dest.writeByte((byte) (isFolder ? 1 : 0));
    }

    /**
     * Reads in exactly the order writeToParcel wrote, so reordering either side shifts every later
     * field. Any non-zero byte is read as a folder.
     */
    protected FSItem(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        this.relPathWithFilename = in.readString();
        this.fullFormattedPath = in.readString();
        this.lastModDate = in.readLong();
        this.size = in.readLong();
        this.isFolder = in.readByte() != 0;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain FSItem.
     * Strings are compared with Objects.equals, so two null fields count as a match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FSItem fSItem = (FSItem) o;
        return lastModDate == fSItem.lastModDate && size == fSItem.size && isFolder == fSItem.isFolder && Objects.equals(name, fSItem.name) && Objects.equals(path, fSItem.path) && Objects.equals(relPathWithFilename, fSItem.relPathWithFilename) && Objects.equals(fullFormattedPath, fSItem.fullFormattedPath);
    }

    /**
     * Hashes the same seven fields that equals compares, so equal items land in the same bucket.
     * Changing a field through a setter changes the hash, so an item altered while it is a HashSet
     * element or HashMap key can no longer be found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, path, relPathWithFilename, fullFormattedPath, lastModDate, size, isFolder);
    }
}
