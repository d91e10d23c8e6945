/*
 * Keeps a list of pending authorization events and rebuilds one reusable notification builder from
 * that list each time an event is added or removed. With one event, the notification names the
 * device and offers its own allow and not-now actions, which send authStateAction intents to
 * AuthorizationService. With several events, it shows a counted summary whose two actions send
 * handleAllResponses with an isAllowAlways flag. Each rebuild first clears the builder's earlier
 * content and actions, then calls the inherited update().
 */
package com.zalrodor.catchapp.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.models.events.EventAuthorizeThem;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.notifications.base.BaseCatchNotification;
import com.zalrodor.catchapp.services.AuthorizationService;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.AuthType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AuthorizationNotification extends BaseCatchNotification {

    /**
     * Created once in the constructor and changed in place by every rebuild; getNotification()
     * builds from whatever state it holds at that moment.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Events are kept in insertion order: the first is the one shown when only one is held, and
     * the order decides which lines appear in the group summary.
     */
    private List<Event> events = new ArrayList<>();

    public AuthorizationNotification(Context context, int notificationId) {
        super(context, notificationId);

        // The builder takes its channel from getChannelId(), so the fixed id below is the channel
        // used for every build.
        notificationBuilder =
                new NotificationCompat.Builder(context, getChannelId());
        notificationBuilder.setSmallIcon(R.drawable.notif_anim_progress);
        // DEFAULT_ALL asks for the default sound, vibration and lights.
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
    }

    @Override
    public String getChannelDescription(Context context) {
        return context.getString(R.string.notif_authorization_desc);
    }

    @Override
    public Notification getNotification() {
        return notificationBuilder.build();
    }

    @Override
    public boolean isImportant() {
        return true;
    }

    @Override
    public boolean shouldStayOnFinish() {
        return false;
    }

    public boolean hasEvents() {
        return events.size() > 0;
    }

    public void addEvent(Event event) {
        // There is no duplicate check: adding the same event twice lists it twice and makes the
        // count plural.
        events.add(event);
        updateNotificationContent();
    }

    public void removeEvent(Event event) {
        // Removes the first equal entry; removing the last event leaves the builder as it was, as
        // updateNotificationContent shows.
        events.remove(event);
        updateNotificationContent();
    }

    /**
     * Linear search over EventAuthorizeThem entries only, matching both device id and auth type;
     * it returns null when none match, including on an empty list.
     */
    public Event getEvent(String deviceId, AuthType authType) {
        for (Event event : events) {
            if (!(event instanceof EventAuthorizeThem)) {
                continue;
            }

            EventAuthorizeThem eventAuthorizeThem = (EventAuthorizeThem) event;

            if (eventAuthorizeThem.getDeviceId().equals(deviceId) &&
                    eventAuthorizeThem.getAuthType().equals(authType)) {
                return event;
            }
        }
        return null;
    }

    private void updateNotificationContent() {
        // With no events, the builder is left untouched and update() is not called.
        if (events.size() == 0) {
            return;
        }

        if (events.size() == 1) {
            updateSingleNotification(events.get(0));
        } else {
            updateGroupNotification();
        }
    }

    private void updateSingleNotification(Event event) {
        // The builder is cleared first, so an event that is not an EventAuthorizeThem leaves a
        // reset builder that is never passed to update().
        resetNotificationContent();
        if (event instanceof EventAuthorizeThem) {
            EventAuthorizeThem eventAuthorizeThem = (EventAuthorizeThem) event;
            setupNotificationForEventAuthorizeThem(eventAuthorizeThem);
            update();
        }
    }

    private void updateGroupNotification() {
        resetNotificationContent();
        StringBuilder bigText = new StringBuilder();
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            // The newline is added before the type check. A non-EventAuthorizeThem entry, or one
            // whose type is neither TRANSFER nor BROWSE, therefore still leaves an empty line.
            if (i > 0) {
                bigText.append("\n"); //line break
            }

            // At index 4 the loop writes ... in place of the fifth event, so at most four names
            // show. With 6 events the text is the lines for indices 0 to 3, then a line with ...;
            // with exactly 5 events the fifth name is replaced too.
            if (i == 4) { //limit to 5 lines
                bigText.append("...");
                break;
            }

            if (!(event instanceof EventAuthorizeThem)) {
                continue;
            }

            EventAuthorizeThem eventAuthorizeThem = (EventAuthorizeThem) event;
            if (eventAuthorizeThem.getAuthType() == AuthType.TRANSFER) {
                bigText.append(context.getString(R.string.notif_catch_from_param, eventAuthorizeThem.getConnInfo().getName()));
            } else if (eventAuthorizeThem.getAuthType() == AuthType.BROWSE) {
                bigText.append(context.getString(R.string.dlg_allow_browse_title, eventAuthorizeThem.getConnInfo().getName()));
            }
        }

        // The event count is both the plural selector and the format argument; for example, 3
        // events pick the plural form formatted with 3. It counts every event, including ones that
        // produced no line above.
        String contentTitle = context.getResources().getQuantityString(R.plurals.plural_action_required, events.size(), events.size());
        //Allow always
        Intent allowIntent = new Intent("handleAllResponses", null, context, AuthorizationService.class);
        allowIntent.putExtra("isAllowAlways", true);
        // A random request code keeps the two PendingIntents apart. They differ only in extras,
        // which PendingIntent matching ignores, so with equal request codes the second would
        // resolve to the first and carry its flag.
        PendingIntent allowAlwaysPendingIntent = PendingIntent.getService(context, new Random().nextInt(), allowIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action actionAllowAlways = new NotificationCompat.Action(R.drawable.ic_ok_dialogue, context.getString(R.string.allow_always), allowAlwaysPendingIntent);
        //Not now
        Intent blockIntent = new Intent("handleAllResponses", null, context, AuthorizationService.class);
        blockIntent.putExtra("isAllowAlways", false);
        PendingIntent blockPendingIntent = PendingIntent.getService(context, new Random().nextInt(), blockIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action actionBlock = new NotificationCompat.Action(R.drawable.ic_ok_dialogue, context.getString(R.string.not_now), blockPendingIntent);

        notificationBuilder.setContentTitle(contentTitle)
                .setContentText(context.getString(R.string.notif_group_body))
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(contentTitle).bigText(bigText.toString()))
                .addAction(actionAllowAlways)
                .addAction(actionBlock);

        update();
    }

    private void setupNotificationForEventAuthorizeThem(EventAuthorizeThem eventAuthorizeThem) {
        // A finished event gets no title, text or actions beyond the reset defaults, yet
        // updateSingleNotification still calls update() afterwards.
        if (eventAuthorizeThem.getState() == EventState.FINISHED) {
            return;
        }

        // Any auth type other than BROWSE uses the transfer title.
        @StringRes int titleResId = eventAuthorizeThem.getAuthType() == AuthType.BROWSE ?
                R.string.info_question_allow_browse : R.string.notif_catch_from_param;

        // Tapping the body sends showAuthDialogAction with the device id, name, connection info
        // and auth type value.
        Intent showDialogIntent = new Intent("showAuthDialogAction", null, context, AuthorizationService.class);
        showDialogIntent.putExtra("devId", eventAuthorizeThem.getDeviceId());
        showDialogIntent.putExtra("devName", eventAuthorizeThem.getConnInfo().getName());
        showDialogIntent.putExtra("connInfo", eventAuthorizeThem.getConnInfo());
        showDialogIntent.putExtra("authType", eventAuthorizeThem.getAuthType().getValue());

        PendingIntent contentIntent = PendingIntent.getService(context, new Random().nextInt(), showDialogIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent allowIntent = new Intent("authStateAction", null, context, AuthorizationService.class);
        allowIntent.putExtra("devId", eventAuthorizeThem.getDeviceId());
        allowIntent.putExtra("devName", eventAuthorizeThem.getConnInfo().getName());
        allowIntent.putExtra("connInfo", eventAuthorizeThem.getConnInfo());
        allowIntent.putExtra("authType", eventAuthorizeThem.getAuthType().getValue());
        // The remembered AUTHORIZED state goes under transferState or browseState depending on
        // type; any other auth type gets neither a state extra nor isRemember.
        switch (eventAuthorizeThem.getAuthType()) {
            case TRANSFER:
                allowIntent.putExtra("isRemember", true);
                allowIntent.putExtra("transferState", AuthState.AUTHORIZED);
                break;
            case BROWSE:
                allowIntent.putExtra("isRemember", true);
                allowIntent.putExtra("browseState", AuthState.AUTHORIZED);
                break;
        }
        PendingIntent allowPendingIntent = PendingIntent.getService(context, new Random().nextInt(), allowIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action actionAllow = new NotificationCompat.Action(R.drawable.ic_ok_dialogue, context.getString(R.string.allow_always), allowPendingIntent);

        Intent blockIntent = new Intent("authStateAction", null, context, AuthorizationService.class);
        blockIntent.putExtra("devId", eventAuthorizeThem.getDeviceId());
        blockIntent.putExtra("devName", eventAuthorizeThem.getConnInfo().getName());
        blockIntent.putExtra("connInfo", eventAuthorizeThem.getConnInfo());
        blockIntent.putExtra("authType", eventAuthorizeThem.getAuthType().getValue());
        // Not now is never remembered, so isRemember is false for every type here.
        blockIntent.putExtra("isRemember", false);
        switch (eventAuthorizeThem.getAuthType()) {
            case TRANSFER:
                blockIntent.putExtra("transferState", AuthState.BLOCKED);
                break;
            case BROWSE:
                blockIntent.putExtra("browseState", AuthState.BLOCKED);
                break;
        }
        PendingIntent blockPendingIntent = PendingIntent.getService(context, new Random().nextInt(), blockIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action actionBlock = new NotificationCompat.Action(R.drawable.ic_cancel_dialogue, context.getString(R.string.not_now), blockPendingIntent);

        // String.format fills the chosen title pattern with the connection name.
        notificationBuilder.setContentTitle(String.format(context.getString(titleResId),
                        eventAuthorizeThem.getConnInfo().getName()))
                .setContentText(context.getString(R.string.info_tap_for_more_options))
                .setContentIntent(contentIntent)
                .addAction(actionAllow)
                .addAction(actionBlock);
    }

    private void resetNotificationContent() {
        // This default tap intent carries no device extras. Only the single-event path replaces it
        // with one that does, so the group notification keeps this bare one.
        Intent showDialogIntent = new Intent("showAuthDialogAction", null, context, AuthorizationService.class);
        PendingIntent contentIntent = PendingIntent.getService(context, new Random().nextInt(), showDialogIntent, PendingIntent.FLAG_IMMUTABLE);

        // Each addAction appends to the builder, so without this clear every rebuild would add
        // another pair of buttons.
        notificationBuilder.mActions.clear();
        // Null title, text, sub text and style, plus zero progress, remove anything left from the
        // previous layout. setOnlyAlertOnce keeps repeated posts of this notification from
        // alerting again, and setAutoCancel dismisses it when tapped.
        notificationBuilder.setContentTitle(null)
                .setContentText(null)
                .setSubText(null)
                .setStyle(null)
                .setProgress(0, 0, false)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
    }

    @NonNull
    @Override
    public String getChannelId() {
        // A fixed id, so every instance shares one channel.
        return "CatchAppAuthorizationNotification";
    }
}
