/*
 * Keeps one Android notification that summarizes a changing list of transfer, backup, browse and
 * authorization events, rebuilding it after every change to that list. Every add, remove or update
 * refreshes the list and re-renders it. With exactly one event, a type-specific single layout is
 * filled in, with its own cancel or retry actions and progress bar. With two or more, a group
 * layout lists up to four lines of per-event text and merges their progress into one bar. A single
 * shared builder is reset before each layout is applied, and the result is handed on through the
 * inherited update() call.
 */
package com.zalrodor.catchapp.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.EventActionItem;
import com.zalrodor.catchapp.models.events.EventAuthorizeMe;
import com.zalrodor.catchapp.models.events.EventBackupCreate;
import com.zalrodor.catchapp.models.events.EventBackupExecute;
import com.zalrodor.catchapp.models.events.EventBrowse;
import com.zalrodor.catchapp.models.events.EventTransfer;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.notifications.base.BaseCatchNotification;
import com.zalrodor.catchapp.services.AuthorizationService;
import com.zalrodor.catchapp.services.MightyService;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.DTError;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One notification that is reused for every event, so its appearance always reflects the current
 * contents of the event list rather than any single operation.
 */
public class MightyNotification extends BaseCatchNotification {
    /**
     * Lives as long as this object and is mutated in place. Actions added with addAction
     * accumulate, so each layout must clear them first.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Insertion order decides which lines appear in the group text and which four are shown when
     * more exist.
     */
    private List<Event> events = new ArrayList<>();
    private boolean shouldStayOnFinish;

    public MightyNotification(Context context, int id) {
        super(context, id);

        // Starts as a "preparing" placeholder with the animated icon, shown until the first event
        // arrives and triggers a real layout.
        notificationBuilder = new NotificationCompat.Builder(context, getChannelId());
        notificationBuilder
                .setSmallIcon(R.drawable.notif_anim_progress)
                .setContentTitle(context.getString(R.string.info_notif_preparing));
    }

    @Override
    public String getChannelId() {
        // A fixed channel id; the channel behind it is looked up by this exact string.
        return "MightyChannel2";
    }

    @Override
    public String getChannelDescription(Context context) {
        return context.getString(R.string.notif_general_channel_desc);
    }

    @Override
    public boolean isImportant() {
        return false;
    }

    @Override
    public Notification getNotification() {
        // Builds a fresh Notification from whatever state the builder holds at the time of the
        // call, so it reflects the most recent layout.
        return notificationBuilder.build();
    }

    @Override
    public boolean shouldStayOnFinish() {
        // Holds the value returned by the last single-event setup method; the group layout never
        // changes it, so it keeps whatever the last single layout left.
        return shouldStayOnFinish;
    }

    /**
     * Duplicates are not checked, so adding the same event twice lists it twice.
     */
    public void addEvent(Event event) {
        events.add(event);

        updateNotificationContent();
    }

    /**
     * Removal relies on Event equality. If this empties the list, updateNotificationContent does
     * nothing and the builder keeps its last layout.
     */
    public void removeEvent(Event event) {
        events.remove(event);

        updateNotificationContent();
    }

    public void updateEvent(Event event) {
        // Found through equals, so the incoming object can be a newer copy of the stored one; it
        // replaces it at the same index, which keeps the group ordering stable.
        int pos = events.indexOf(event);
        // An event that was never added is ignored and triggers no refresh.
        if (pos != -1) {
            events.set(pos, event);

            updateNotificationContent();
        }
    }

    public boolean hasEvents() {
        return events.size() > 0;
    }

    public boolean hasOngoingEvents() {
        if (events.size() == 0) {
            return false;
        }

        for (Event event : events) {
            if (event.getState() == EventState.ONGOING) {
                return true;
            }
        }

        return false;
    }

    /**
     * Chooses between the single and group layouts; an empty list leaves the builder as it was.
     */
    private void updateNotificationContent() {
        if (events.size() == 0) {
            return;
        }

        if (events.size() == 1) {
            updateSingleNotification(events.get(0));
        } else {
            updateGroupNotification();
        }
    }

    /**
     * Resets first so that no title, style, progress or action from a previous layout leaks into
     * this one.
     */
    private void updateSingleNotification(Event event) {
        resetNotificationContent();

        if (event instanceof EventTransfer) {
            // Each setup method returns whether the notification should stay once the event
            // finishes. User-cancelled operations, for example, return false.
            shouldStayOnFinish = setupNotificationForEventTransfer((EventTransfer) event);
        } else if (event instanceof EventBackupCreate) {
            shouldStayOnFinish = setupNotificationForEventBackupCreate((EventBackupCreate) event);
        } else if (event instanceof EventBackupExecute) {
            shouldStayOnFinish = setupNotificationForEventBackupExecute((EventBackupExecute) event);
        } else if (event instanceof EventBrowse) {
            shouldStayOnFinish = setupNotificationForEventBrowse((EventBrowse) event);
        } else {
            // Any other event type, such as EventAuthorizeMe on its own, stops here after the
            // reset and update() is not reached.
            return;
        }

        // The icon is set after the setup method, even one that returned false early. A finished
        // event with an error code other than DTERR_SUCCESS therefore gets the error icon.
        if (event.getState() == EventState.FINISHED) {
            if (event.getError() == DTError.DTERR_SUCCESS) {
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_done);
            } else {
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_error);
            }
        } else {
            notificationBuilder.setSmallIcon(R.drawable.notif_anim_progress);
        }

        update();
    }

    /**
     * Builds a combined view: every listed event contributes a "name: content" line, and ongoing
     * events feed either a determinate sum of percentages or an indeterminate flag.
     */
    private void updateGroupNotification() {
        resetNotificationContent();

        // Set by any ongoing event with no measurable progress: backup creation, browsing, or a
        // transfer or backup run that has no progress info yet.
        boolean hasIndeterminateProgress = false;
        int determinateProgressesNum = 0;
        // Sum of the percentages of ongoing determinate events; it is compared against
        // determinateProgressesNum * 100 below.
        int percentageSum = 0;
        StringBuilder bigTextGroupSb = new StringBuilder();

        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            // At most four events are listed, the rest is shown as "..."
            if (i > 0) {
                // The separator is written before the limit check, so the "..." lands on its own
                // line after the fourth entry.
                bigTextGroupSb.append("\n");

                if (i == 4) {
                    bigTextGroupSb.append("...");
                    break;
                }
            }

            String content = null;

            // The device name is written for every event type, including types none of the
            // branches below handle.
            bigTextGroupSb.append(event.getConnInfo().getName());
            bigTextGroupSb.append(": ");

            if (event instanceof EventTransfer) {
                EventTransfer eventTransfer = ((EventTransfer) event);
                content = getGroupContentForEventTransfer(eventTransfer);
                bigTextGroupSb.append(content);

                if (eventTransfer.getState() == EventState.ONGOING) {
                    if (eventTransfer.getProgressInfo() != null) {
                        determinateProgressesNum++;
                        // For example, two ongoing transfers at 30 and 50 percent leave
                        // determinateProgressesNum at 2 and percentageSum at 80.
                        percentageSum += eventTransfer.getProgressInfo().getPercentage();
                    } else {
                        hasIndeterminateProgress = true;
                    }
                }
            } else if (event instanceof EventBackupCreate) {
                content = getGroupContentForEventBackupCreate((EventBackupCreate) event);
                bigTextGroupSb.append(content);

                if (event.getState() == EventState.ONGOING) {
                    hasIndeterminateProgress = true;
                }
            } else if (event instanceof EventBackupExecute) {
                EventBackupExecute eventBackupExecute = ((EventBackupExecute) event);
                content = getGroupContentForEventBackupExecute(eventBackupExecute);
                bigTextGroupSb.append(content);

                if (eventBackupExecute.getState() == EventState.ONGOING) {
                    if (eventBackupExecute.getProgressInfo() != null) {
                        determinateProgressesNum++;
                        percentageSum += eventBackupExecute.getProgressInfo().getPercentage();
                    } else {
                        hasIndeterminateProgress = true;
                    }
                }
            } else if (event instanceof EventBrowse) {
                EventBrowse eventBrowse = ((EventBrowse) event);
                content = getGroupContentForEventBrowse(eventBrowse);
                bigTextGroupSb.append(content);

                if (eventBrowse.getState() == EventState.ONGOING) {
                    hasIndeterminateProgress = true;
                }
            } else if (event instanceof EventAuthorizeMe) {
                EventAuthorizeMe eventAuthorizeMe = (EventAuthorizeMe) event;
                content = getGroupContentForEventAuthorizeMe(eventAuthorizeMe);
                bigTextGroupSb.append(content);
            }
        }

        notificationBuilder
                .setContentTitle(context.getString(R.string.notif_group_title))
                .setContentText(context.getString(R.string.notif_group_body))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle("")
                        .bigText(bigTextGroupSb.toString()))
                .setSmallIcon(R.drawable.ic_notification06);

        if (hasIndeterminateProgress) {
            // Applied first so that a determinate bar set just below replaces it; the
            // indeterminate bar only survives when there is no determinate progress to show.
            notificationBuilder.setProgress(0, 0, true);
        }
        if (determinateProgressesNum > 0) {
            // Continuing the example: 2 events give a maximum of 200 and progress 80, so the bar
            // is drawn at 40 percent.
            int maxPercentageSum = determinateProgressesNum * 100;
            // When every determinate event has reached 100 percent, the sum equals the maximum and
            // no determinate bar is drawn.
            if (maxPercentageSum > percentageSum) {
                notificationBuilder.setProgress(maxPercentageSum, percentageSum, false);
            } else if (!hasIndeterminateProgress) {
                // All determinate work is complete and nothing indeterminate is running, so the
                // bar is hidden entirely.
                notificationBuilder.setProgress(0, 0, false);
            }
        }

        update();
    }

    /**
     * Returns false only when creation finished because the user cancelled it; every other path
     * keeps the notification.
     */
    private boolean setupNotificationForEventBackupCreate(EventBackupCreate e) {
        if (e.getState() == EventState.ONGOING) {
            // The cancel request goes to MightyService under an action string and identifies the
            // job by the source device id extra.
            Intent backupCreationCancelIntent = new Intent("BackupCreationCancelAction", null, context, MightyService.class);
            backupCreationCancelIntent.putExtra("sourceDeviceId", e.getDeviceId());

            // A random request code makes Android create a distinct PendingIntent. Otherwise an
            // earlier one with an equal intent but older extras could be reused.
            PendingIntent cancelPending = PendingIntent.getService(context, new Random().nextInt(), backupCreationCancelIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action cancelAction = new NotificationCompat.Action(R.drawable.ic_cancel_dialogue, context.getString(R.string.cancel), cancelPending);

            notificationBuilder
                    .setSubText(e.getConnInfo().getName())
                    .setContentTitle(context.getString(R.string.event_backup_creating))
                    .setProgress(0, 0, true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(context.getString(R.string.event_backup_creating))
                            .bigText(context.getString(R.string.event_backup_creating_info, e.getConnInfo().getName())))
                    .addAction(cancelAction);
        } else if (e.getState() == EventState.FINISHED) {
            notificationBuilder
                    .setSubText(e.getConnInfo().getName())
                    .setAutoCancel(true);

            // Removes the cancel action, since a finished job cannot be cancelled.
            notificationBuilder.mActions.clear();

            // Success also requires backup task info. Without it, even a DTERR_SUCCESS result is
            // shown with the failure text.
            if (e.getError() == DTError.DTERR_SUCCESS && e.getBackupTaskBaseInfo() != null) {
                notificationBuilder
                        .setContentTitle(context.getString(R.string.event_backup_created_success, e.getTaskName()))
                        .setTimeoutAfter(5000);
            } else {
                notificationBuilder
                        .setContentTitle(context.getString(R.string.event_backup_created_failed, CoreUtils.getStringFromDTError(context, e.getError())));

                if (e.getError() == DTError.DTERR_CANCELED_BY_REMOTE) {
                    // A remote cancel shows its message briefly, then times out after 5 seconds.
                    // Other errors stay until dismissed.
                    notificationBuilder.setTimeoutAfter(5000);
                } else if (e.getError() == DTError.DTERR_CANCELED_BY_USER) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false for any finished run whose error is not DTERR_SUCCESS, leaving only the
     * subtext and auto-cancel set on the builder.
     */
    private boolean setupNotificationForEventBackupExecute(EventBackupExecute e) {
        if (e.getState() == EventState.ONGOING) {
            Intent backupCancelIntent = new Intent("BackupCancelExecutingAction", null, context, MightyService.class);
            // The cancel intent needs the backup task info, because the destination, source and
            // task ids come from it.
            backupCancelIntent.putExtra("destinationDeviceId", e.getBackupTaskBaseInfo().getDestinationDeviceId());
            backupCancelIntent.putExtra("sourceDeviceId", e.getBackupTaskBaseInfo().getSourceDeviceId());
            backupCancelIntent.putExtra("taskId", e.getBackupTaskBaseInfo().getTaskId());

            PendingIntent cancelPending = PendingIntent.getService(context, new Random().nextInt(), backupCancelIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action cancelAction = new NotificationCompat.Action(R.drawable.ic_cancel_dialogue, context.getString(R.string.cancel), cancelPending);

            notificationBuilder
                    .setSubText(e.getConnInfo().getName())
                    .setContentTitle(context.getString(R.string.event_backing_up_param, e.getTaskName()))
                    .addAction(cancelAction);

            // Without progress info the bar is indeterminate and no expanded text is shown.
            if (e.getProgressInfo() == null) {
                notificationBuilder.setProgress(0, 0, true);
            } else {
                // The expanded text combines the transfer speed, formatted as a readable byte
                // count, with the name of the current file.
                notificationBuilder
                        .setProgress(100, e.getProgressInfo().getPercentage(), false)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .setBigContentTitle(context.getString(R.string.event_backing_up_param, e.getTaskName()))
                                .bigText(UtilsCommon.Convertor.humanReadableByteCount(e.getProgressInfo().getSpeedBytesSec(), false) + " • " + e.getProgressInfo().getCurrFileName()));
            }
        } else if (e.getState() == EventState.FINISHED) {
            notificationBuilder
                    .setSubText(e.getConnInfo().getName())
                    .setAutoCancel(true);

            notificationBuilder.mActions.clear();

            if (e.getError() == DTError.DTERR_SUCCESS) {
                notificationBuilder
                        .setContentTitle(context.getString(R.string.event_backup_task_finished_success, e.getTaskName()))
                        .setTimeoutAfter(5000);
            } else {
                // A failed or cancelled backup run gets no title; the false result tells the
                // caller it should not stay after finishing.
                return false;
            }
        }

        return true;
    }

    /**
     * Any state other than ONGOING is treated as finished here.
     */
    private boolean setupNotificationForEventBrowse(EventBrowse e) {
        if (e.getState() == EventState.ONGOING) {
            Intent cancelBrowseIntent = new Intent("CatchAppBrowseCancelAction", null, context, MightyService.class);
            cancelBrowseIntent.putExtra("devId", e.getDeviceId());

            PendingIntent cancelPending = PendingIntent.getService(context, new Random().nextInt(), cancelBrowseIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action cancelAction = new NotificationCompat.Action(R.drawable.ic_cancel_dialogue, context.getString(R.string.cancel), cancelPending);

            if (e.getProgressInfo() != null) {
                // Browsing progress, when reported, is drawn against a maximum of 100.
                notificationBuilder.setProgress(100, e.getProgressInfo().getPercentage(), false);
            } else {
                notificationBuilder.setProgress(0, 0, true);
            }

            notificationBuilder
                    .setSubText(e.getConnInfo().getName())
                    .setContentTitle(context.getString(R.string.event_browsing_me_now))
                    .addAction(cancelAction);
        } else {
            // Successful and cancelled browse sessions produce no finished notice; false is
            // returned and the builder keeps only its reset state.
            if (e.getError() == DTError.DTERR_SUCCESS
                    || e.getError() == DTError.DTERR_CANCELED_BY_USER
                    || e.getError() == DTError.DTERR_CANCELED_BY_REMOTE) {
                return false;
            }

            // The collapsed title embeds the error message, while the expanded view formats the
            // same string with an empty argument as a heading and shows the message as body text.
            notificationBuilder
                    .setSubText(e.getConnInfo().getName())
                    .setContentTitle(context.getString(R.string.event_browsing_me_finished_error_param, CoreUtils.getStringFromDTError(context, e.getError())))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(context.getString(R.string.event_browsing_me_finished_error_param, ""))
                            .bigText(CoreUtils.getStringFromDTError(context, e.getError())))
                    .setAutoCancel(true)
                    .setTimeoutAfter(10000);

            notificationBuilder.mActions.clear();
        }

        return true;
    }

    private boolean setupNotificationForEventTransfer(EventTransfer e) {
        if (e.getState() == EventState.ONGOING) {
            // Targets MightyService like the other cancel intents, but with the action set
            // separately and both the task id and the device id as extras.
            Intent intent = new Intent(context, MightyService.class);
            intent.setAction("DScancelAction");
            intent.putExtra("taskId", e.getTaskIdent().getTaskId());
            intent.putExtra("devId", e.getDeviceId());

            // A request code from nextInt(Integer.MAX_VALUE) is never negative and, like the other
            // random codes, keeps each PendingIntent separate.
            PendingIntent cancelPending = PendingIntent.getService(context, new Random().nextInt(Integer.MAX_VALUE), intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action cancelAction = new NotificationCompat.Action(R.drawable.ic_cancel_dialogue, context.getString(R.string.cancel), cancelPending);

            notificationBuilder
                    .setSubText(e.getConnInfo().getName())
                    .addAction(cancelAction);

            if (e.getProgressInfo() == null) {
                // Before progress arrives, a throw waits for authorization from the other side,
                // while other transfer types show the generic preparing text.
                notificationBuilder
                        .setContentTitle(context.getString(e.getType() == EventType.THROW ? R.string.info_notif_waiting_for_authorization : R.string.info_notif_preparing))
                        .setProgress(0, 0, true);
            } else {
                // The title embeds a "current/total" counter, for example "3/10" for the third of
                // ten files.
                String title = context.getString(e.getType() == EventType.THROW ? R.string.event_throwing_param : R.string.event_catching_param, e.getProgressInfo().getCurrentFileNumber() + "/" + e.getProgressInfo().getTotalFiles());
                String content = e.getProgressInfo().getCurrFileName();

                notificationBuilder
                        .setContentTitle(title)
                        .setContentText(content)
                        .setProgress(100, e.getProgressInfo().getPercentage(), false)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .setBigContentTitle(title)
                                .bigText(UtilsCommon.Convertor.humanReadableByteCount(e.getProgressInfo().getSpeedBytesSec(), false) + " • " + content));
            }
        } else {
            int errorCount = 0;
            int successfulCount = 0;

            // Each action item counts once, either as a success or as a failure. For example, 5
            // items with 2 failures give successfulCount 3 and errorCount 2.
            for (EventActionItem actionItem : e.getActionItems()) {
                if (actionItem.getError() != DTError.DTERR_SUCCESS) {
                    errorCount++;
                } else {
                    successfulCount++;
                }
            }

            String info;
            if (e.getError() == DTError.DTERR_SUCCESS) {
                if (errorCount > 0) {
                    // When the overall result is success but some items failed, the text holds a
                    // pluralized count of the successes plus the number of failures.
                    info = context.getString(e.getType() == EventType.THROW ? R.string.event_thrown_with_failed_param : R.string.event_caught_with_failed_param,
                            context.getResources().getQuantityString(R.plurals.plural_file, successfulCount, successfulCount),
                            errorCount);
                } else {
                    info = context.getString(e.getType() == EventType.THROW ? R.string.event_thrown_param : R.string.event_caught_param,
                            context.getResources().getQuantityString(R.plurals.plural_file, successfulCount, successfulCount));
                }
            } else {
                // Three errors have dedicated short messages; every other code falls back to the
                // generic DTError text.
                if (e.getError() == DTError.DTERR_AUTH_WIN_GUI_IS_OFF) {
                    info = context.getString(R.string.err_win_disabled_short);
                } else if (e.getError() == DTError.DTERR_AUTH_MAC_GUI_IS_OFF) {
                    info = context.getString(R.string.err_mac_disabled_short);
                } else if (e.getError() == DTError.DTERR_CONNECT_FAILED) {
                    info = context.getString(R.string.err_no_response);
                } else {
                    info = CoreUtils.getStringFromDTError(context, e.getError());
                }
            }

            notificationBuilder.mActions.clear();

            // Clears the progress text, style and bar that the ongoing layout may have set,
            // leaving only the outcome title.
            notificationBuilder
                    .setSubText(e.getConnInfo().getName())
                    .setContentTitle(info)
                    .setContentText(null)
                    .setProgress(0, 0, false)
                    .setStyle(null)
                    .setAutoCancel(true);

            // Only a transfer with no failed items vanishes after 5 seconds; partial or failed
            // transfers stay until dismissed.
            if (e.getError() == DTError.DTERR_SUCCESS && errorCount == 0) {
                notificationBuilder.setTimeoutAfter(5000);
            } else {
                if (e.getError() == DTError.DTERR_CANCELED_BY_USER) {
                    // A user cancel keeps the outcome title but reports that the notification
                    // should not stay.
                    return false;
                }

                // The retry action is offered only for events that report isRepeat().
                if (e.isRepeat()) {
                    Intent retryIntent = new Intent(context, MightyService.class);
                    retryIntent.setAction("DSretryTaskAction");
                    // Like the cancel intent, taskId carries the event's task id.
                    retryIntent.putExtra("taskId", e.getTaskIdent().getTaskId());

                    PendingIntent retryPending = PendingIntent.getService(context, new Random().nextInt(Integer.MAX_VALUE), retryIntent, PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Action retryAction = new NotificationCompat.Action(R.drawable.ic_ok_dialogue, context.getString(R.string.retry), retryPending);

                    notificationBuilder.addAction(retryAction);
                }
            }
        }

        return true;
    }

    /**
     * Gives the one-line group text. States other than ONGOING and FINISHED return null.
     */
    private String getGroupContentForEventBackupCreate(EventBackupCreate e) {
        String content = null;

        if (e.getState() == EventState.ONGOING) {
            content = context.getString(R.string.event_backup_creating);
        } else if (e.getState() == EventState.FINISHED) {
            // Uses the same success rule as the single layout, so missing task info counts as a
            // failure.
            if (e.getError() == DTError.DTERR_SUCCESS && e.getBackupTaskBaseInfo() != null) {
                content = context.getString(R.string.event_backup_created_success, e.getTaskName());
            } else {
                content = context.getString(R.string.event_backup_created_failed, CoreUtils.getStringFromDTError(context, e.getError()));
            }
        }

        return content;
    }

    private String getGroupContentForEventBackupExecute(EventBackupExecute e) {
        String content;

        // Every state other than FINISHED shows the in-progress text.
        if (e.getState() == EventState.FINISHED) {
            if (e.getError() == DTError.DTERR_SUCCESS) {
                content = context.getString(R.string.event_backup_task_finished_success, e.getTaskName());
            } else {
                content = context.getString(R.string.event_backup_task_finished_error, e.getTaskName(), CoreUtils.getStringFromDTError(context, e.getError()));
            }
        } else {
            content = context.getString(R.string.event_backing_up_param, e.getTaskName());
        }

        return content;
    }

    private String getGroupContentForEventBrowse(EventBrowse e) {
        String content = null;
        String errorMsg;

        // Only BROWSING_ME and BROWSING_THEM have texts. Any other type returns null in every
        // branch.
        if (e.getState() == EventState.FINISHED) {
            if (e.getError() == DTError.DTERR_SUCCESS) {
                if (e.getType() == EventType.BROWSING_ME) {
                    content = context.getString(R.string.event_browsing_me_finished_success);
                } else if (e.getType() == EventType.BROWSING_THEM) {
                    content = context.getString(R.string.event_browsing_them_finished_success);
                }
            } else {
                // Uses the same error-to-message mapping as the finished transfer layout.
                if (e.getError() == DTError.DTERR_AUTH_WIN_GUI_IS_OFF) {
                    errorMsg = context.getString(R.string.err_win_disabled_short);
                } else if (e.getError() == DTError.DTERR_AUTH_MAC_GUI_IS_OFF) {
                    errorMsg = context.getString(R.string.err_mac_disabled_short);
                } else if (e.getError() == DTError.DTERR_CONNECT_FAILED) {
                    errorMsg = context.getString(R.string.err_no_response);
                } else {
                    errorMsg = CoreUtils.getStringFromDTError(context, e.getError());
                }

                if (e.getType() == EventType.BROWSING_ME) {
                    content = context.getString(R.string.event_browsing_me_finished_error_param, errorMsg);
                } else if (e.getType() == EventType.BROWSING_THEM) {
                    content = context.getString(R.string.event_browsing_them_finished_error_param, errorMsg);
                }
            }
        } else {
            if (e.getType() == EventType.BROWSING_ME) {
                content = context.getString(R.string.event_browsing_me_now);
            } else if (e.getType() == EventType.BROWSING_THEM) {
                content = context.getString(R.string.event_browsing_them_now);
            }
        }

        return content;
    }

    private String getGroupContentForEventTransfer(EventTransfer e) {
        String content;

        if (e.getState() == EventState.FINISHED) {
            int errorCount = 0;
            int successfulCount = 0;

            // Counts successful and failed action items the same way as the single transfer
            // layout.
            for (EventActionItem actionItem : e.getActionItems()) {
                if (actionItem.getError() != DTError.DTERR_SUCCESS) {
                    errorCount++;
                } else {
                    successfulCount++;
                }
            }

            if (e.getError() == DTError.DTERR_SUCCESS) {
                if (errorCount > 0) {
                    content = context.getString(e.getType() == EventType.THROW ? R.string.event_thrown_with_failed_param : R.string.event_caught_with_failed_param,
                            context.getResources().getQuantityString(R.plurals.plural_file, successfulCount, successfulCount),
                            errorCount);
                } else {
                    content = context.getString(e.getType() == EventType.THROW ? R.string.event_thrown_param : R.string.event_caught_param,
                            context.getResources().getQuantityString(R.plurals.plural_file, successfulCount, successfulCount));
                }
            } else {
                if (e.getError() == DTError.DTERR_AUTH_WIN_GUI_IS_OFF) {
                    content = context.getString(R.string.err_win_disabled_short);
                } else if (e.getError() == DTError.DTERR_AUTH_MAC_GUI_IS_OFF) {
                    content = context.getString(R.string.err_mac_disabled_short);
                } else if (e.getError() == DTError.DTERR_CONNECT_FAILED) {
                    content = context.getString(R.string.err_no_response);
                } else {
                    content = CoreUtils.getStringFromDTError(context, e.getError());
                }
            }
        } else {
            // Unlike the single layout, a transfer without progress info always shows the
            // waiting-for-authorization text, whatever its type.
            if (e.getProgressInfo() == null) {
                content = context.getString(R.string.info_notif_waiting_for_authorization);
            } else {
                // Here the check is for CATCH, whereas the single layout checks for THROW; both
                // produce the "current/total" counter text.
                int formatResId = e.getType() == EventType.CATCH ? R.string.event_catching_param : R.string.event_throwing_param;

                content = context.getString(formatResId, e.getProgressInfo().getCurrentFileNumber() + "/" + e.getProgressInfo().getTotalFiles());
            }
        }

        return content;
    }

    private String getGroupContentForEventAuthorizeMe(EventAuthorizeMe e) {
        // The device name is part of this text as well as of the line prefix written in the group
        // loop.
        return context.getString(R.string.event_authorize_me_param, e.getConnInfo().getName());
    }

    /**
     * Puts the builder back to a blank state that every layout starts from. The small icon is not
     * touched here, so it carries over into later updates.
     */
    private void resetNotificationContent() {
        // Tapping the notification sends this action to AuthorizationService, whichever layout is
        // applied after the reset.
        Intent intent = new Intent("showAuthDialogAction", null, context, AuthorizationService.class);
        PendingIntent notifPendingIntent = PendingIntent.getService(context, new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);

        // addAction appends to this list, so clearing it here stops cancel and retry buttons from
        // piling up across updates.
        notificationBuilder.mActions.clear();

        // Only-alert-once stops frequent progress updates from alerting again. Resetting the
        // timeout to 0 removes any timeout left by an earlier finished layout.
        notificationBuilder
                .setContentTitle(null)
                .setContentText(null)
                .setSubText(null)
                .setStyle(null)
                .setProgress(0, 0, false)
                .setContentIntent(notifPendingIntent)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(0)
                .setAutoCancel(true);
    }
}
