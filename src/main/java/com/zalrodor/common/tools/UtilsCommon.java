/*
 * Static helpers for Android screens: posting work to the main thread, theme colours and locale,
 * weekday and time formatting, opening and sharing files through intents, modal alert dialogs, and
 * reading the Wi-Fi address. A file Uri passes through toContentUri and getMimeType before any
 * intent is built, so the receiving app gets a content Uri, a MIME type and a read grant. Dialog
 * keeps one static reference to the dialog it showed last, which its dismiss listener and
 * tryCloseOpenedAlertDialog clear. Convertor and WiFi keep no state of their own.
 */
package com.zalrodor.common.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.annotation.AttrRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.ConfigurationCompat;

import com.zalrodor.common.R;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class UtilsCommon {
    private static final String TAG = "UtilsCommon";
    /**
     * Bound to the main looper once per process, so posts from any thread run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable runnable) {
        // Always queues, even when called on the main thread, so the runnable runs after the
        // current message rather than inline.
        mainHandler.post(runnable);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMs) {
        mainHandler.postDelayed(runnable, delayMs);
    }

    public static boolean checkActivity(Activity activity) {
        // True only for a non-null activity that is neither finishing nor destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static int getColorByAttributeId(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // With resolveRefs true, an attribute that points at a colour resource leaves its id in
        // resourceId, which is loaded through ContextCompat; a literal colour set directly in the
        // theme leaves resourceId 0 and sits in data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static Locale getCurrentLocale(Context context) {
        // Index 0 is the first locale in the configuration's preferred list.
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /** Bit 0 is Monday ... bit 6 is Sunday; e.g. 5 gives "Mon, Wed" in English. */
    public static String getShortNameForDaysBitmask(Locale locale, int daysBitmask) {
        String[] names = DateFormatSymbols.getInstance(locale).getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        // Only the low seven bits are read; higher bits are ignored, and 0 gives an empty string.
        for (int i = 0; i < 7; i++) {
            if ((daysBitmask & (1 << i)) == 0)
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            // DateFormatSymbols indexes weekdays by Calendar constants (SUNDAY 1 through SATURDAY
            // 7), so bits 0 to 5 map to MONDAY + i and bit 6 to SUNDAY; for 5 (bits 0 and 2) that
            // is MONDAY then WEDNESDAY.
            sb.append(names[i == 6 ? Calendar.SUNDAY : Calendar.MONDAY + i]);
        }
        return sb.toString();
    }

    public static boolean isMIUI(Context context) {
        Intent intent = new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        // Either check alone is enough: the manufacturer string matching case-insensitively, or
        // the named autostart-management activity resolving on this device.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static void openAppSettings(Activity activity) {
        // The package: Uri names this app, so the system opens this app's own details page in
        // settings.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public static void openTextWithAnyApp(Context context, Uri uri) {
        // A chooser with a null title makes the user pick a viewer each time instead of using a
        // saved default.
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), null));
    }

    public static void openWithDefaultApp(Context context, Uri uri) {
        // The Uri is converted first and the MIME type is looked up from both forms. The read
        // grant lets the chosen app open a FileProvider content Uri that it could not read
        // otherwise. When no app handles the type, the error is only logged.
        Uri contentUri = toContentUri(context, uri);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, getMimeType(context, contentUri, uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app opens " + uri, e);
        }
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareFile(Context context, Uri uri) {
        // Wrapped in a one-element list, so a single file goes through the same conversion and
        // then the ACTION_SEND branch.
        shareFiles(context, new ArrayList<>(Collections.singletonList(uri)));
    }

    public static void shareFiles(Context context, ArrayList<Uri> uris) {
        ArrayList<Uri> streams = new ArrayList<>();
        String type = null;
        for (Uri uri : uris) {
            Uri contentUri = toContentUri(context, uri);
            String t = getMimeType(context, contentUri, uri);
            type = type == null || type.equals(t) ? t : "*/*";
            streams.add(contentUri);
        }
        Intent intent;
        // One stream goes out as ACTION_SEND with a single EXTRA_STREAM; any other count, an empty
        // list included, goes out as ACTION_SEND_MULTIPLE with a list.
        if (streams.size() == 1)
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, streams.get(0));
        else
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        // type is still null here only when uris was empty.
        intent.setType(type != null ? type : "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /** Other apps may not get file:// Uris, so files go out through the app's FileProvider. */
    private static Uri toContentUri(Context context, Uri uri) {
        // A Uri with any scheme other than file, such as content or http, is returned unchanged; a
        // null scheme is taken as a bare path.
        if (uri.getScheme() != null && !ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri;
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider", and FileProvider throws IllegalArgumentException for a file outside its
        // configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(uri.getPath()));
    }

    private static String getMimeType(Context context, Uri contentUri, Uri uri) {
        // The content resolver's answer is tried first.
        String type = context.getContentResolver().getType(contentUri);
        String name = uri.getLastPathSegment();
        if (type == null && name != null && name.lastIndexOf('.') >= 0)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "*/*";
    }

    public static class Convertor {
        public static String getReadableTime(Context context, long ms) {
            long s = ms / 1000;
            // Days are not capped: 90061000 ms is 90061 s, which gives 1 day, 25 % 24 = 1 hour,
            // 1501 % 60 = 1 minute and 1 second, so "1d 01:01:01".
            return String.format(getCurrentLocale(context), "%dd %02d:%02d:%02d", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60);
        }

        /** si: powers of 1000 (kB, MB); otherwise of 1024 (KiB, MiB). */
        public static String humanReadableByteCount(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            // Anything below one unit, and every negative count, prints as plain bytes.
            if (bytes < unit)
                return bytes + " B";
            // exp is the whole power of unit that fits. For 1536 with si false,
            // log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is "Ki" and the result is
            // "1.5 KiB"; with si true it is "1.5 kB". Index exp - 1 picks the letter, up to E.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
        }

        public static String msToReadableDate(long epochMs) {
            // Uses the default locale and time zone, with a medium date style and a short time
            // style.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(epochMs));
        }

        public static String msToReadableTime(long ms) {
            return msToReadableTime(ms, true);
        }

        /** A duration gives "m:ss" or "h:mm:ss"; otherwise ms is a time of day, given as "HH:mm". */
        public static String msToReadableTime(long ms, boolean isDuration) {
            long s = ms / 1000;
            if (!isDuration) {
                // Reduces ms to minutes since midnight modulo 1440, with no time zone applied. The
                // added 1440 keeps negative values in range, so -60000 ms gives 1439, printed as
                // "23:59".
                long minutes = ((ms / 60000) % 1440 + 1440) % 1440;
                return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
            }
            // Hours appear only from one hour up: 3725000 ms gives "1:02:05", while 65000 ms gives
            // "1:05".
            if (s >= 3600)
                return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
            return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
        }

        public static String msToReadableTimeHrMin(long ms) {
            // Hours are not wrapped at 24: 90000000 ms gives "25:00".
            return String.format(Locale.US, "%02d:%02d", ms / 3600000, ms / 60000 % 60);
        }
    }

    public static class Dialog {
        /**
         * Static, so one reference is shared by every caller and screen; it holds the dialog that
         * show displayed last.
         */
        private static AlertDialog openedDialog;

        public static void showOkAlert(Context context, String title, String message, DialogInterface.OnClickListener ok) {
            show(builder(context, title).setMessage(message).setPositiveButton(android.R.string.ok, ok));
        }

        public static void showYesNoAlert(Context context, String title, String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
            show(builder(context, title).setMessage(message).setPositiveButton(android.R.string.yes, yes).setNegativeButton(android.R.string.no, no));
        }

        public static void showThreeButtonsAlert(Context context, String title, String message,
                                                 String button1, DialogInterface.OnClickListener listener1,
                                                 String button2, DialogInterface.OnClickListener listener2,
                                                 String button3, DialogInterface.OnClickListener listener3) {
            show(builder(context, title).setMessage(message).setPositiveButton(button1, listener1)
                    .setNegativeButton(button2, listener2).setNeutralButton(button3, listener3));
        }

        public static void showCustomAlert(Context context, String title, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel, View view) {
            show(builder(context, title).setView(view).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, cancel));
        }

        public static void showIgnoreOpenSettingsAlert(Context context, String title, String message, DialogInterface.OnClickListener openSettings, DialogInterface.OnClickListener ignore) {
            show(builder(context, title).setMessage(message).setPositiveButton(R.string.open_settings, openSettings).setNegativeButton(R.string.not_now, ignore));
        }

        /** Closes the last dialog shown here, if it is still open. */
        public static void tryCloseOpenedAlertDialog() {
            if (openedDialog != null && openedDialog.isShowing())
                openedDialog.dismiss();
            // Reset in every case, also when the dialog had already been dismissed.
            openedDialog = null;
        }

        // Not cancelable, so that one of the buttons (and its callback) always ends the dialog.
        private static AlertDialog.Builder builder(Context context, String title) {
            return new AlertDialog.Builder(context).setTitle(title).setCancelable(false);
        }

        private static void show(AlertDialog.Builder builder) {
            AlertDialog dialog = builder.create();
            // Clears the field only if it still points at this dialog, so dismissing an earlier
            // dialog does not drop the reference to a newer one.
            dialog.setOnDismissListener(d -> {
                if (openedDialog == d)
                    openedDialog = null;
            });
            // A dialog shown before is not dismissed here; it just stops being tracked.
            openedDialog = dialog;
            dialog.show();
        }
    }

    public static class WiFi {
        /** The Wi-Fi network this phone is connected to, or null when there is none. */
        public static WifiInfo getCurrentWifiInfo(Context context) {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager != null ? manager.getConnectionInfo() : null;
            // Only the completed supplicant state, with association and authentication done,
            // counts as connected; a scanning or associating state gives null.
            return info != null && info.getSupplicantState() == SupplicantState.COMPLETED ? info : null;
        }

        /**
         * This phone's IPv4 address on Wi-Fi as "a.b.c.d", or on its own hotspot (wlan/ap interface);
         * "0.0.0.0" when it has none.
         */
        public static String getIPv4Address(Context context) {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager != null ? manager.getConnectionInfo() : null;
            int ip = info != null ? info.getIpAddress() : 0;
            if (ip != 0)
                return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >>> 24);
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Without a Wi-Fi address, only interfaces that are up and named like wlan0,
                    // swlan0 or ap0 are searched, for the hotspot's own address.
                    if (!ni.isUp() || !ni.getName().matches("(s?wlan|ap)\\d*"))
                        continue;
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        // Returns the first non-loopback IPv4 address found; IPv6 addresses are
                        // skipped.
                        if (address instanceof Inet4Address && !address.isLoopbackAddress())
                            return address.getHostAddress();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "getIPv4Address", e);
            }
            return "0.0.0.0";
        }
    }
}
