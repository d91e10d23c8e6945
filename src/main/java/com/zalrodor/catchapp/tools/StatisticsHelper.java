/*
 * Keeps per-file-type counts of sent and received transfers in the database and turns them into a
 * user status level. IncrementSent and IncrementRecv add one to a stored count and pass the new
 * value to CheckStatus. CheckStatus maps that value onto four thresholds. When the resulting level
 * beats the one held in curStatus, it saves a new status through Settings and notifies every
 * registered listener. The singleton, its listener list and curStatus are static and are set up
 * together on the first getInstance call, so that call must come before any counting.
 */
package com.zalrodor.catchapp.tools;

import android.content.Context;

import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.UserStatusLevel;
import com.zalrodor.catchapp.enums.UserStatusRole;
import com.zalrodor.catchapp.enums.UserStatusType;
import com.zalrodor.catchapp.interfaces.IStatusChangedListener;
import com.zalrodor.catchapp.models.UserStatus;
import com.zalrodor.common.filehelper.enums.FileType;

import java.util.ArrayList;

public class StatisticsHelper {
    /**
     * Minimum counts for each level. A count gets the highest threshold it is at or above, so 1 to
     * 49 is level 0, 50 to 149 is level 1, 150 to 549 is level 2, and 550 or more is level 3.
     */
    public static final int LVL_0 = 1;
    public static final int LVL_1 = 50;
    public static final int LVL_2 = 150;
    public static final int LVL_3 = 550;

    Context context;
    static StatisticsHelper instance;
    SQLiteController db;
    /**
     * Last status set by CheckStatus or loaded at start-up; it is a single value shared by all
     * file types and both roles.
     */
    static UserStatus curStatus;
    static ArrayList<IStatusChangedListener> listeners;

    private StatisticsHelper(Context context){
        this.context = context;
        db = SQLiteController.getInstance();
    }

    /**
     * Only the first call builds the instance, so its context is the one kept and contexts passed
     * on later calls are ignored; curStatus is loaded from Settings at that moment.
     */
    public static StatisticsHelper getInstance(Context context){
        if(instance == null){
            instance = new StatisticsHelper(context);
            listeners = new ArrayList<>();
            curStatus = instance.GetCurrentStatus();
        }
        return instance;
    }

    public int GetSentPhotoCount(){
        return db.GetStatSent(FileType.IMAGE);
    }
    public int GetSentVideoCount(){
        return db.GetStatSent(FileType.VIDEO);
    }
    public int GetSentMusicCount(){
        return db.GetStatSent(FileType.MUSIC);
    }
    public int GetSentTextCount(){
        return db.GetStatSent(FileType.TEXT);
    }
    public int GetSentOtherCount(){
        return db.GetStatSent(FileType.OTHER);
    }

    public int GetRecvPhotoCount(){
        return db.GetStatReceived(FileType.IMAGE);
    }
    public int GetRecvVideoCount(){
        return db.GetStatReceived(FileType.VIDEO);
    }
    public int GetRecvMusicCount(){
        return db.GetStatReceived(FileType.MUSIC);
    }
    public int GetRecvTextCount(){
        return db.GetStatReceived(FileType.TEXT);
    }
    public int GetRecvOtherCount(){
        return db.GetStatReceived(FileType.OTHER);
    }

    /**
     * Reads the stored count, adds one and writes it back, then checks the new total. The read and
     * the write are two separate database calls.
     */
    public void IncrementSent(FileType fileType) {
        int sent = db.GetStatSent(fileType) +1;
        db.SetStatSent(fileType, sent);
        CheckStatus(fileType, sent, UserStatusRole.SENDER);
    }
    public void IncrementRecv(FileType fileType) {
        int rec = db.GetStatReceived(fileType) +1;
        db.SetStatReceived(fileType, rec);
        CheckStatus(fileType, rec, UserStatusRole.RECEIVER);
    }

    public void register(IStatusChangedListener listener){
        if (listeners != null) {
            listeners.add(listener);
        }
    }
    public void unregister(IStatusChangedListener listener){
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * The threshold checks are cumulative, so the last one passed wins: a count of 160 passes 1,
     * 50 and 150 but not 550, and yields LVL_2.
     */
    public void CheckStatus(FileType fileType, int currentVal, UserStatusRole role) {
        UserStatusLevel level = UserStatusLevel.UNDEFINED;
        UserStatusType type = null;

        if(currentVal >= LVL_0) {level = UserStatusLevel.LVL_0;}
        if(currentVal >= LVL_1) {level = UserStatusLevel.LVL_1;}
        if(currentVal >= LVL_2) {level = UserStatusLevel.LVL_2;}
        if(currentVal >= LVL_3) {level = UserStatusLevel.LVL_3;}

        // A count below 1 gives no level. A new status is made only when the level is strictly
        // higher than the current one, whatever its type or role, so reaching level 1 for photos
        // after level 1 for videos changes nothing.
        if(level == UserStatusLevel.UNDEFINED) return;
        if(level.getValue() <= curStatus.level.getValue()) return;
        switch (fileType){
            case IMAGE:{
                type = UserStatusType.PHOTO;
                break;
            }
            case VIDEO:{
                type = UserStatusType.VIDEO;
                break;
            }
            case MUSIC:{
                type = UserStatusType.MUSIC;
                break;
            }
            case TEXT:{
                type = UserStatusType.TEXT;
                break;
            }
            case OTHER:{
                type = UserStatusType.OTHER;
                break;
            }
            default: return;
        }

        UserStatus status = new UserStatus();
        status.role = role;
        status.level = level;
        status.type = type;
        // The new status replaces curStatus, so later checks compare against it, and it is
        // persisted through Settings before the listeners are called.
        curStatus = status;
        Settings.setUserStatus(context, status);

        for (IStatusChangedListener l : listeners){
            l.onStatusChanged(status);
        }
    }

    /**
     * Reads straight from Settings rather than returning the cached curStatus.
     */
    public UserStatus GetCurrentStatus(){
        return Settings.getUserStatus(context);
    }
}
