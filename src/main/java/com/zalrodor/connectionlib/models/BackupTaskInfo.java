/*
 * Extends the id-only backup task with its full settings: name, source and destination items,
 * timing values, sync and notification flags, last status and error, two backup times, the
 * connected device and a start-after-save flag. Status and error are stored as enums. The
 * constructor takes the error as an int, and the setters take both status and error as ints,
 * converting them through getById. equals and hashCode build on the base ids and add every field
 * declared here.
 */
package com.zalrodor.connectionlib.models;

import com.zalrodor.connectionlib.enums.BackupTaskChangingEvent;
import com.zalrodor.connectionlib.enums.DTError;

import java.util.Arrays;
import java.util.Objects;

public class BackupTaskInfo extends BackupTaskBaseInfo {

    private String name;
    /**
     * Compared and hashed by element contents through Arrays.equals and Arrays.hashCode, so two
     * distinct arrays holding equal items match.
     */
    private FSBaseItem[] sources;
    private FSBaseItem destination;
    private long creationTime;
    private long every;
    private long dailyAt;
    private int days;
    private boolean ifCharging;
    private boolean isDeleteOnSync;
    private boolean isOverrideOnSync;
    private boolean isDoNotResendWhenDeleted;
    private boolean isDoNotShowNotificationOnPc;
    private BackupTaskChangingEvent lastStatus;
    /**
     * Stays null until the constructor or setLastError runs. These are the only two writers, and
     * each converts an int through DTError.getById.
     */
    private DTError lastError;
    /**
     * Both times are plain longs stored exactly as given; this class enforces no unit or range on
     * them.
     */
    private long lastSuccessfulBackupTime;
    private long lastTryBackupTime;
    /**
     * Compared through ConnDeviceInfo.equals, which matches name, ip, port and device type.
     */
    private ConnDeviceInfo connDeviceInfo;
    private boolean isStartAfterSave;

    /**
     * Leaves every field at its default of null, zero or false, including the inherited ids, so
     * the fields can be filled through setters.
     */
    public BackupTaskInfo() {
    }

    /**
     * Takes isOverrideOnSync before isDeleteOnSync, the reverse of the field order, so a caller
     * that passes them in field order swaps the two flags. The inherited task, destination and
     * source ids are not set here and stay null until the base setters run.
     */
    public BackupTaskInfo(String name,
                          FSBaseItem[] sources,
                          FSBaseItem destination,
                          long creationTime,
                          long every,
                          long dailyAt,
                          int days,
                          boolean ifCharging,
                          boolean isOverrideOnSync,
                          boolean isDeleteOnSync,
                          boolean isDoNotResendWhenDeleted,
                          boolean isDoNotShowNotificationOnPc,
                          BackupTaskChangingEvent lastStatus,
                          int lastError,
                          long lastSuccessfulBackupTime,
                          long lastTryBackupTime,
                          ConnDeviceInfo connDeviceInfo,
                          boolean isStartAfterSave
    ) {
        this.name = name;
        this.sources = sources;
        this.destination = destination;
        this.creationTime = creationTime;
        this.every = every;
        this.dailyAt = dailyAt;
        this.days = days;
        this.ifCharging = ifCharging;
        this.isDeleteOnSync = isDeleteOnSync;
        this.isOverrideOnSync = isOverrideOnSync;
        this.isDoNotResendWhenDeleted=isDoNotResendWhenDeleted;
        this.isDoNotShowNotificationOnPc=isDoNotShowNotificationOnPc;
        this.lastStatus = lastStatus;
        this.lastError = DTError.getById(lastError);
        this.lastSuccessfulBackupTime = lastSuccessfulBackupTime;
        this.lastTryBackupTime = lastTryBackupTime;
        this.connDeviceInfo = connDeviceInfo;
        this.isStartAfterSave = isStartAfterSave;
    }

    /**
     * Getters return the stored references directly, so a caller holding the array from getSources
     * can change what this object compares and hashes by.
     */
    public String               getName()                      {return name;}
    public FSBaseItem[]         getSources()                   {return sources;}
    public FSBaseItem           getDestination()               {return destination;}
    public long                 getCreationTime()              {return creationTime;}
    public long                 getDailyAt()                   {return dailyAt;}
    public long                 getEvery()                     {return every;}
    public int                  getDays()                      {return days;}
    public boolean              getIfCharging()                {return ifCharging;}
    public boolean              getIsDeleteOnSync()            {return isDeleteOnSync;}
    public boolean              getIsOverrideOnSync()          {return isOverrideOnSync;}
    public boolean              getIsDoNotResendWhenDeleted()  {return isDoNotResendWhenDeleted;}
    public boolean              getIsDoNotShowNotificationOnPc()  {return isDoNotShowNotificationOnPc;}
    public BackupTaskChangingEvent          getLastStatus()                {return lastStatus;}
    public DTError              getLastError()                 {return lastError;}
    public long                 getLastSucessfulBackupTime()   {return lastSuccessfulBackupTime;}
    public long                 getLastTryBackupTime()         {return lastTryBackupTime;}
    public ConnDeviceInfo       getConnDeviceInfo()            {return connDeviceInfo;}
    public boolean              getIsStartAfterSave()          {return isStartAfterSave;}

    public void setName(               String                   name                ) {        this.name                = name;               }
    public void setSources(            FSBaseItem[]             sources             ) {        this.sources             = sources;            }
    public void setDestination(        FSBaseItem               destination         ) {        this.destination         = destination;        }
    public void setCreationTime(       long                     creationTime        ) {        this.creationTime        = creationTime;       }
    public void setDailyAt(            long                     dailyAt             ) {        this.dailyAt             = dailyAt;            }
    public void setEvery(              long                     every               ) {        this.every               = every;              }
    public void setDays(               int                      days                ) {        this.days                = days;               }
    public void setIfCharging(         boolean                  ifCharging          ) {        this.ifCharging          = ifCharging;         }
    public void setIsDeleteOnSync(     boolean                  isDeleteOnSync      ) {        this.isDeleteOnSync      = isDeleteOnSync;     }
    public void setIsOverrideOnSync(   boolean                  isOverrideOnSync    ) {        this.isOverrideOnSync    = isOverrideOnSync;   }
    public void setIsDoNotResendWhenDeleted(   boolean          isDoNotResendWhenDeleted    ) {        this.isDoNotResendWhenDeleted    = isDoNotResendWhenDeleted;   }
    public void setIsDoNotShowNotificationOnPc(boolean          isDoNotShowNotificationOnPc    ) {        this.isDoNotShowNotificationOnPc    = isDoNotShowNotificationOnPc;   }
    /**
     * No setter takes the enum itself. Example: setLastStatus(n) stores
     * BackupTaskChangingEvent.getById(n), so getLastStatus returns the enum form, while the
     * constructor accepts the enum directly.
     */
    public void setLastStatus(         int                      lastStatus          ) {        this.lastStatus          = BackupTaskChangingEvent.getById(lastStatus);        }
    /**
     * Uses the same int-to-enum conversion as setLastStatus, through DTError.getById.
     */
    public void setLastError(          int                      lastError           ) {        this.lastError           = DTError.getById(lastError);           }
    public void setLastSuccessfulBackupTime(   long                 lastSuccessfulBackupTime    ) {this.lastSuccessfulBackupTime   = lastSuccessfulBackupTime;   }
    public void setLastTryBackupTime(          long                 lastTryBackupTime           ) {this.lastTryBackupTime          = lastTryBackupTime;   }
    public void setConnDeviceInfo(ConnDeviceInfo connDeviceInfo   ) {        this.connDeviceInfo      = connDeviceInfo;     }
    public void setIsStartAfterSave(   boolean                  isStartAfterSave    ) {        this.isStartAfterSave    = isStartAfterSave;   }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        // The base check runs first, so a mismatch in any of the three ids ends the comparison
        // before any field of this class is read.
        if( !super.equals(other) )
            return false;

        // a plain BackupTaskBaseInfo with the same ids is not equal to a full task
        if( !(other instanceof BackupTaskInfo) )
            return false;

        BackupTaskInfo otherInfo = (BackupTaskInfo)other;

        // Primitives and enums are compared with ==, which works for enums because each constant
        // is a single instance. name, destination and connDeviceInfo go through null-safe
        // Objects.equals.
        return   creationTime             == otherInfo.creationTime             &&
                 every                    == otherInfo.every                    &&
                 dailyAt                  == otherInfo.dailyAt                  &&
                 days                     == otherInfo.days                     &&
                 ifCharging               == otherInfo.ifCharging               &&
                 isDeleteOnSync           == otherInfo.isDeleteOnSync           &&
                 isOverrideOnSync         == otherInfo.isOverrideOnSync         &&
                 isDoNotResendWhenDeleted == otherInfo.isDoNotResendWhenDeleted &&
                 isDoNotShowNotificationOnPc == otherInfo.isDoNotShowNotificationOnPc &&
                 lastSuccessfulBackupTime == otherInfo.lastSuccessfulBackupTime &&
                 lastTryBackupTime        == otherInfo.lastTryBackupTime        &&
                 isStartAfterSave         == otherInfo.isStartAfterSave         &&
                 Objects.equals(name, otherInfo.name)                           &&
                 Arrays.equals(sources, otherInfo.sources)                      &&
                 Objects.equals(destination, otherInfo.destination)             &&
                 lastStatus == otherInfo.lastStatus                             &&
                 lastError  == otherInfo.lastError                              &&
                 Objects.equals(connDeviceInfo,   otherInfo.connDeviceInfo)     ;
    }

    @Override
    public int hashCode() {
        // sources is kept out of Objects.hash and added through Arrays.hashCode, because
        // Objects.hash would hash the array by identity. Two tasks whose sources are distinct
        // arrays with equal items therefore get the same added term. The base hash enters as the
        // first element, so it brings in the three ids.
        return Objects.hash(super.hashCode(), name, destination, creationTime, every, dailyAt, days, ifCharging,
                isDeleteOnSync, isOverrideOnSync, isDoNotResendWhenDeleted, isDoNotShowNotificationOnPc, lastStatus,
                lastError, lastSuccessfulBackupTime, lastTryBackupTime, connDeviceInfo, isStartAfterSave) * 31
                + Arrays.hashCode(sources);
    }

}
