package com.calbelix.mobileiq.core;

import android.content.Context;
import android.content.Intent;

import com.calbelix.model.DeviceInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches network availability on one scheduled thread and broadcasts NET_STATUS_CHANGE only when
 * the availability changes.
 */
public class NetworkMonitor {

	private boolean started = false;

	private volatile boolean connected = false;

	private Context context = null;

	private int interval = 5;

	private static NetworkMonitor instance = new NetworkMonitor();

	private ScheduledExecutorService executor;

	public static NetworkMonitor getInstance() {
		return instance;
	}

	public NetworkMonitor() {
		executor = Executors.newScheduledThreadPool(1);
	}

	private void notifyStatus(boolean net) {
		Intent intent = new Intent("com.calbelix.mobileiq.action.NET_STATUS_CHANGE");
		intent.putExtra("connected", net);
		// init must run before start, because the broadcast uses the context set there.
		context.sendBroadcast(intent);
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * Runs on the executor thread. The first check after init with a matching isDefaultConnected
	 * sends no broadcast.
	 */
	public Runnable statusChecker = new Runnable() {
		@Override
		public void run() {
			boolean hasNet = DeviceInfo.getInstance().isNetworkAvailable();
			synchronized (NetworkMonitor.this) {
				if (connected != hasNet) {
					connected = hasNet;
					notifyStatus(connected);
				}
			}
		}
	};

	public synchronized void init(Context context, boolean isDefaultConnected) {
		this.context = context;
		connected = isDefaultConnected;
	}

	public void start() {
		synchronized (this) {
			if (!this.started) {
				this.started = true;
				// The first check runs at once. interval is read here, so later setInterval calls
				// do not change a running schedule.
				executor.scheduleAtFixedRate(statusChecker, 0, interval,
						TimeUnit.SECONDS);
			}
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public int getInterval() {
		return interval;
	}
}
