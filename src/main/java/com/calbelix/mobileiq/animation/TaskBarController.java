/*
 * Shows or removes the app's ongoing status-bar notification, which reopens WelcomeActivity when
 * tapped. showNotification posts it when called as an announcement or when AgentConfig has the
 * task-bar option on, and cancels it otherwise; refreshNotification just re-applies that option.
 * On API 16 and later posting and cancelling share one notification id, so a repeat post replaces
 * the existing entry instead of adding another.
 */
package com.calbelix.mobileiq.animation;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.activity.WelcomeActivity;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.model.DeviceInfo;

public class TaskBarController {

    /**
     * 1024 * 1024 = 1048576; notify and cancel must use the same value for the cancel to remove
     * what was posted.
     */
    private static final int NOTIFICATION_ID = 1024 * 1024;

    public static void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager)
                MobileIQApplication.getInstance().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    public static void showNotification(boolean bAnnouncement) {
        if (!bAnnouncement && !AgentConfig.getInstance().isSystemTaskBarSet()) {//不显示通知

            cancelNotification();

            return;
        }

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setClass(MobileIQApplication.getInstance(), WelcomeActivity.class);

        // The launcher action and category plus RESET_TASK_IF_NEEDED let a tap bring the existing
        // task forward as a launcher tap would; NEW_TASK is required because the PendingIntent
        // starts the activity outside any existing activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            Notification.Builder builder = new Notification.Builder(MobileIQApplication.getInstance())
                    .setSmallIcon(AppResources.DrawableRes.ic_launcher)
                    .setTicker(MobileIQApplication.getInstance().getString(AppResources.StringRes.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setContentTitle(MobileIQApplication.getInstance().getString(AppResources.StringRes.app_name))
                    .setContentText(
                            MobileIQApplication.getInstance().getString(AppResources.StringRes.task_bar_info))
                    .setContentIntent(
                            PendingIntent.getActivity(MobileIQApplication.getInstance(), 0,
                                    notificationIntent, 0));

            NotificationManager mNotificationManager = (NotificationManager)
                    MobileIQApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {

            // Below API 16 the notification is built by DeviceInfo instead, with the same intent
            // and text.
            DeviceInfo.getInstance().showNotification(
                    MobileIQApplication.getInstance().getString(AppResources.StringRes.task_bar_info),
                    MobileIQApplication.getInstance(), notificationIntent, true);
        }
    }

    public static void refreshNotification() {
        showNotification(false);
    }

}
