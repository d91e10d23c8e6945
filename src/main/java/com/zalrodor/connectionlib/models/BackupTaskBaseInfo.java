/*
 * Identifies a backup task by three ids: destination device, source device and task. Equality and
 * hashCode use all three, but the job tag and job id use only the destination and task ids, joined
 * by an underscore.
 */
package com.zalrodor.connectionlib.models;

import java.util.Objects;

public class BackupTaskBaseInfo {
    public BackupTaskBaseInfo() {
    }

    /**
     * The first id is the destination device, not the source.
     */
    public BackupTaskBaseInfo(String destinationDeviceId, String sourceId, String taskId) {
        this.destinationDeviceId = destinationDeviceId;
        this.sourceDeviceId = sourceId;
        this.taskId = taskId;
    }

    /**
     * No field is required, and the no-argument constructor leaves all three null.
     */
    private String taskId;
    private String destinationDeviceId;// where to upload
    private String sourceDeviceId;// local

    public String getTaskId () {
         return taskId;
    }
    public String  getDestinationDeviceId() { return destinationDeviceId; }
    public String getSourceDeviceId() { return sourceDeviceId; }

    public void setTaskId(String taskId) {   this.taskId = taskId; }
    public void setDestinationDeviceId(String connectionId) {   this.destinationDeviceId = connectionId; }
    public void setSourceDeviceId(String sourceId) {    this.sourceDeviceId = sourceId; }

    /**
     * Example: destination "pc1" and task "7" give "pc1_7". Two tasks that differ only in source
     * share this tag and getBackupJobId.
     */
    public String getBackupJobTag()
    {
        return GetJobTag(this.getDestinationDeviceId(), this.getTaskId());
    }

    public int getBackupJobId()
    {
        return GetHashCode(this.getDestinationDeviceId(), this.getTaskId() );
    }

    public static String GetJobTag(BackupTaskBaseInfo job)
    {
        return GetJobTag(job.getDestinationDeviceId(), job.getTaskId());
    }

    public static String GetJobTag(String dstDeviceId, String taskId)
    {
        // String concatenation writes a null id as the text null, so the tag is still built
        // without throwing.
        return dstDeviceId + "_" + taskId;
    }

    public static int GetHashCode(String dstDeviceId, String taskId)
    {
        // Takes the absolute value of the tag's String hash, so equal tags always give equal ids.
        return Math.abs(GetJobTag(dstDeviceId, taskId).hashCode());
    }

    public static int GetHashCode(BackupTaskBaseInfo job)
    {
        return Math.abs(GetJobTag(job.getDestinationDeviceId(), job.getTaskId()).hashCode());
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;

        if (other instanceof BackupTaskBaseInfo) {
            BackupTaskBaseInfo anotherBackupTaskBaseInfo = (BackupTaskBaseInfo)other;

            // Compares every id null-safely, so two objects whose ids are all null are equal.
            return Objects.equals(anotherBackupTaskBaseInfo.getDestinationDeviceId(), getDestinationDeviceId()) &&
                   Objects.equals(anotherBackupTaskBaseInfo.getSourceDeviceId(),      getSourceDeviceId())      &&
                   Objects.equals(anotherBackupTaskBaseInfo.getTaskId(),              getTaskId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Adding 31 shifts every hash by the same amount, so equal objects still get equal hashes.
        return Objects.hash(taskId, destinationDeviceId, sourceDeviceId) + 31;
    }

}
