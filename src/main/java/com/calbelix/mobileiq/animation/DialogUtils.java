/*
 * Builds and shows three alert dialogs from the given context. The first is a single-choice list
 * that opens the Wi-Fi or the wireless settings screen. The second asks for confirmation and, on
 * OK, hands the plain reboot command to a new RebootThread. The third is an APN notice whose
 * positive button opens the APN settings screen. Each button or item handler dismisses its dialog.
 * The context should be an Activity, since the settings intents are started through it without a
 * new-task flag.
 */
package com.calbelix.mobileiq.animation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.calbelix.mobileiq.AppResources;

public class DialogUtils {

    /**
     * Shared by every network choice dialog: cleared at the start of each showNetworkChoiceDialog
     * call and set to true by the click handler once an item is picked.
     */
    private static boolean settingsOpened = false;

    public static boolean showNetworkChoiceDialog(final Context context) {
        final String[] items = {
                context.getString(AppResources.StringRes.wifi_setting),
                context.getString(AppResources.StringRes.wirless_setting)
        };
        settingsOpened = false;
        new AlertDialog.Builder(context)
                .setTitle(AppResources.StringRes.start_network_for_diagnosis)
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Indices follow the items array: 0 opens Wi-Fi settings and 1 opens
                        // wireless settings; any other index opens nothing but still sets the flag
                        // and dismisses.
                        if (which == 0) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            context.startActivity(intent);
                        } else if (1 == which) {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            context.startActivity(intent);
                        }
                        settingsOpened = true;
                        dialog.dismiss();
                    }
                }).show();

        return settingsOpened;
    }

    public static void showRebootDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(AppResources.StringRes.reboot_info).setTitle(AppResources.StringRes.reboot_tip)
                .setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A fresh thread is created per tap because a Thread can be started only
                        // once; its default constructor gives it a handler on the main looper.
                        new RebootThread().requestReboot(RebootThread.REBOOT_CMD);
                    }
                }).setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();

    }

    public static void showApnFixDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(AppResources.StringRes.calbelix_fix_apn_root))
                .setTitle(context.getString(AppResources.StringRes.information))
                .setPositiveButton(context.getString(AppResources.StringRes.calbelix_fix_apn_system),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
                        context.startActivity(intent);
                    }
                }).setNegativeButton(context.getString(AppResources.StringRes.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

}
