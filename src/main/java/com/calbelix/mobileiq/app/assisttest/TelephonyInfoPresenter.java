package com.calbelix.mobileiq.app.assisttest;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.app.controller.UpdatableController;
import com.calbelix.mobileiq.constants.BasicInfoConstants;
import com.calbelix.model.DeviceInfo;

/**
 * Wireless-info model: each update reads the operator, the serving cell, the location and the
 * signal level and sends them as event 0.
 */
public class TelephonyInfoPresenter extends BasicModel implements UpdatableController, BasicInfoConstants {

    @Override
    public void update() {
        getMainHandler().sendEmptyMessage(0);
    }

    @Override
    protected void onMessage(Message msg) {
        DeviceInfo info = DeviceInfo.getInstance();
        Bundle data = new Bundle();
        data.putBoolean(basicInfoKey, true);
        data.putString(currentTelephonyKey, info.getTelephonyManager().getNetworkOperatorName());
        data.putString(stationSignalKey, String.valueOf(info.getCellId()));
        // Without a fix both coordinates stay out, and the screen shows "-".
        Location location = info.getLocation();
        if (location != null) {
            data.putString(latitudeKey, String.valueOf(location.getLatitude()));
            data.putString(longitudeKey, String.valueOf(location.getLongitude()));
        }
        data.putInt(signalLevelKey, info.getCellLevel());
        getListener().onSuccess(indexZero, data);
    }
}
