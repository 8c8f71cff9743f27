package com.calbelix.mobileiq.core;

import android.os.Looper;
import android.util.Log;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.model.AgentLocationManager;

public class ScheduleTimer extends Thread {

	private static final String TAG = "MobileIq:ScheduleTimer";

	private boolean running = true;

	private long lastRun = 0;

	private volatile boolean stopRequested = false;

	private static long reportInterval = 60 * 1000 * 1000;

	private void checkAndReport() {
		long current = ByteFormatter.currentTime();
		// lastRun > current catches a clock that was set back.
		if (lastRun > current || lastRun + reportInterval <= current) {
			AgentLocationManager.getInstance().requestLocation();
			lastRun = current;
		}
	}

	/**
	 * Blocks until run returns, which can take up to one 500 ms sleep. Calling it from the timer
	 * thread itself would join that thread to itself and never return.
	 */
	public void stopTimer() {
		this.stopRequested = true;
		try {
			this.join();
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void run() {
		// prepare throws if this thread already has a Looper, so run must execute only once per
		// thread.
		Looper.prepare();
		do {
			if (running) {
				checkAndReport();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			}
		} while (!stopRequested);
		Looper.myLooper().quit();
	}
}
