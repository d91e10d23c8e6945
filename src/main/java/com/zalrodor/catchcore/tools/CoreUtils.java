/*
 * Static helpers with no shared state apart from the log file. They create positive random task
 * ids and UUID device ids, and validate a port string and a device name; both validators return a
 * localized error message, or null when the input is acceptable. They also map DTError and
 * DTWarning values to localized messages, and append timestamped lines to log.txt in the app's
 * external files directory.
 */
package com.zalrodor.catchcore.tools;

import android.content.Context;

import com.zalrodor.catchcore.R;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DTWarning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoreUtils {

    public static final String LOG_FILE = "log.txt";

    /**
     * Redraws until the value is positive, so zero and negatives are never returned; each draw
     * succeeds about half the time.
     */
    public static int GenerateTaskId() {
        int taskId = new Random().nextInt();

        // Task ids must be positive
        while (taskId <= 0) {
            taskId = new Random().nextInt();
        }

        return taskId;
    }

    /**
     * A random UUID in its standard 36-character hyphenated form.
     */
    public static String generateNewDeviceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The port is trimmed before parsing, so " 8080 " passes, while "0", "65536", "abc" and "" all
     * return the same range message. A null port throws at trim().
     */
    public static String validatePort(Context context, String port) {
        String candidate = port.trim();
        int value;

        try {
            value = Integer.parseInt(candidate);

            if (value < 1 || value > 65535)
                return context.getString(R.string.err_port_range);
        } catch (NumberFormatException e) {
            return context.getString(R.string.err_port_range);
        }

        return null;
    }

    public static String validateDeviceName(Context context, String name) {
        // Pattern.quote makes every listed character match literally inside the bracket class, so
        // any one occurrence of them fails the name.
        String illegalCharacters = "\\/:*?\"<>|%";
        String candidate = name.trim();
        Matcher matcher = Pattern.compile("[" + Pattern.quote(illegalCharacters) + "]").matcher(candidate);

        // Checks run in order, so only the first failure is reported: a trimmed 33-character name
        // containing '?' gets the illegal-characters message, not the too-long one.
        if (candidate.isEmpty()) {
            return context.getString(R.string.err_cant_be_empty);
        } else if (matcher.find()) {
            return context.getString(R.string.err_illegal_characters_param, illegalCharacters);
        } else if (candidate.length() > 32) {
            return context.getString(R.string.err_name_too_long);
        }

        return null;
    }

    /**
     * Several errors share a message, such as both protocol-version mismatches and both
     * cancellation kinds.
     */
    public static String getStringFromDTError(Context context, DTError error) {
        String msg;
        switch (error) {
            case DTERR_SUCCESS:
                msg = context.getString(R.string.err_success);
                break;
            case DTERR_FAILED:
                msg = context.getString(R.string.err_fail_long);
                break;
            case DTERR_VERSION_PROTOCOL_HIGHER:
                msg = context.getString(R.string.err_protocol_mismatch);
                break;
            case DTERR_VERSION_PROTOCOL_LOWER:
                msg = context.getString(R.string.err_protocol_mismatch);
                break;
            case DTERR_CONN_LOST:
                msg = context.getString(R.string.err_connection_lost);
                break;
            case DTERR_DATA_FAILED:
                msg = context.getString(R.string.err_data_failed);
                break;
            case DTERR_SERVICE_WASNT_INIT:
                msg = context.getString(R.string.err_failed_to_init);
                break;
            case DTERR_CONNECT_FAILED:
                msg = context.getString(R.string.err_no_response_long);
                break;
            case DTERR_AUTH_REJECT:
                msg = context.getString(R.string.err_auth_reject);
                break;
            case DTERR_AUTH_MAC_GUI_IS_OFF:
                msg = context.getString(R.string.err_mac_disabled);
                break;
            case DTERR_AUTH_WIN_GUI_IS_OFF:
                msg = context.getString(R.string.err_win_disabled);
                break;
            case DTERR_BACKUP_TASK_NOT_EXISTS:
                msg = context.getString(R.string.err_backup_task_invalid);
                break;
            case DTERR_EXPECTED_DEVID_DIFFERS:
                msg = context.getString(R.string.err_device_id_outdated);
                break;
            case FSERR_FILESYSTEM:
                msg = context.getString(R.string.err_filesystem);
                break;
            case FSERR_HASH_IS_DIFF:
                msg = context.getString(R.string.err_hash_mismatch);
                break;
            case FSERR_FREESPACE:
                msg = context.getString(R.string.err_not_enough_space);
                break;
            case FSERR_PERMISSIONS:
                msg = context.getString(R.string.err_permissions);
                break;
            case FSERR_NO_ACCESS_TO_STORAGE:
                msg = context.getString(R.string.err_no_access_to_storage);
                break;
            case FSERR_NOT_SUPPORTED_FILE_SIZE:
                msg = context.getString(R.string.err_filesize_not_supported);
                break;
            case FSERR_NO_ACCESS_TO_FILE:
                msg = context.getString(R.string.err_no_access_to_file);
                break;
            case DTERR_FEATURE_NOT_SUPPORTED:
                msg = context.getString(R.string.err_feature_not_supported);
                break;
            case FSERR_PATH_LENGTH_TOO_LARGE:
                msg = context.getString(R.string.err_path_too_long);
                break;
            case UTHERR_REJECT:
                msg = context.getString(R.string.err_rejected);
                break;
            case DTERR_CANCELED_BY_REMOTE:
                msg = context.getString(R.string.err_cancelled);
                break;
            case DTERR_CANCELED_BY_USER:
                msg = context.getString(R.string.err_cancelled);
                break;
            case FSERR_CONFIRMATION_NEEDED:
                msg = context.getString(R.string.err_confirmation_required);
                break;
            case DTERR_FAILED_TIMEOUT:
                msg = context.getString(R.string.err_failed_timeout);
                break;
            case DTERR_FAILED_NOT_FOUND:
                msg = context.getString(R.string.err_failed_not_found);
                break;
            case FSERR_NO_CATEGORIES_FOUND:
                msg = context.getString(R.string.err_no_categories_found);
                break;
            // This value maps to an empty string rather than a message.
            case LastFakeDTError:
                msg = "";
                break;
            default:
                // Any unlisted error gets the generic message plus its numeric value on a new
                // line, so the code remains visible to the user.
                msg = context.getString(R.string.err_unexpected) + "\nError: " + error.getValue();
                break;
        }
        return msg;
    }

    /**
     * The three path warnings share one message, and success reuses the error success text;
     * unlisted warnings get the generic message without a code.
     */
    public static String getStringFromDTWarning(Context context, DTWarning warning) {
        String msg;
        switch (warning) {
            case DTWARN_SUCCESS:
                msg = context.getString(R.string.err_success);
                break;
            case DTWARN_PATH_SHORTENED:
                msg = context.getString(R.string.warn_path_shortened_or_changed);
                break;
            case DTWARN_PATH_CHANGED:
                msg = context.getString(R.string.warn_path_shortened_or_changed);
                break;
            case DTWARN_PATH_NOT_UNIQUE:
                msg = context.getString(R.string.warn_path_shortened_or_changed);
                break;
            default:
                msg = context.getString(R.string.err_unexpected);
                break;
        }
        return msg;
    }

    public static void WriteToLogFile(Context context, String toLog) {
        try {
            File dir = context.getExternalFilesDir(null);
            File file = new File(dir, LOG_FILE);
            if (!file.exists()) {
                file.createNewFile();
            }

            Date currentTime = Calendar.getInstance().getTime();
            // Uses the default locale and time zone, giving day-month-two-digit-year, then hours,
            // minutes, seconds and milliseconds.
            String formattedCurrentTime = new SimpleDateFormat("dd-MM-yy HH:mm:ss.SSS").format(currentTime);

            // Opened in append mode, so each call adds a "time: text" line at the end of the file
            // instead of overwriting earlier entries.
            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write((formattedCurrentTime + ": " + toLog).getBytes());
            fos.write("\n".getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            // I/O failures are only printed, so logging never throws an IOException to the caller.
            e.printStackTrace();
        }
    }
}
