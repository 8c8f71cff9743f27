/*
 * Counts sent and received bytes from the device-wide TrafficStats totals since a baseline,
 * keeping one static instance.
 */
package com.calbelix.mobileiq.model;

import android.net.TrafficStats;

import com.calbelix.apn.ByteFormatter;

public class TrafficCounter {

	private static TrafficCounter instance = new TrafficCounter();

	private long startTime = 0;

	private long lastTxBytes = 0;

	private long totalTxBytes = 0;

	private long lastRxBytes = 0;

	private long totalRxBytes = 0;

	public static long getElapsedTime() {
		return ByteFormatter.currentTime() - instance.startTime;
	}

	/**
	 * Adds only positive deltas. With a baseline of 1000 and a reading of 1500, 500 is added. With
	 * a later reading of 800 nothing is added and 800 becomes the new baseline. Before
	 * resetTxBaseline the baseline is 0, so the first call adds the whole device total.
	 */
	public static long updateTotalTx() {
		long txRate = TrafficStats.getTotalTxBytes();
		long txIncreasement = ((txRate - instance.lastTxBytes) > 0 ? (txRate - instance.lastTxBytes)
				: 0);
		instance.lastTxBytes = txRate;
		instance.totalTxBytes += txIncreasement;
		return instance.totalTxBytes;
	}

	/**
	 * Works the same way as updateTotalTx but for received bytes: a negative delta adds 0 and
	 * still moves the baseline.
	 */
	public static long updateTotalRx() {
		long rxRate = TrafficStats.getTotalRxBytes();
		long rxIncreasement = (rxRate - instance.lastRxBytes > 0 ? (rxRate - instance.lastRxBytes)
				: 0);
		instance.lastRxBytes = rxRate;
		instance.totalRxBytes += rxIncreasement;

		return instance.totalRxBytes;
	}

	public static void resetStartTime() {
		instance.startTime = ByteFormatter.currentTime();
	}

	/**
	 * Zeroes the total and takes the current reading as the baseline, so the next update counts
	 * only new traffic.
	 */
	public static void resetTxBaseline() {
		instance.lastTxBytes = TrafficStats.getTotalTxBytes();
		instance.totalTxBytes = 0;
	}

	public static void resetRxBaseline() {
		instance.lastRxBytes = TrafficStats.getTotalRxBytes();
		instance.totalRxBytes = 0;
	}

}
