/*
 * Process-wide buffer that collects LogEntry objects from any thread and sends them in batches
 * through one ErrorReporter. start schedules the flush task on a Timer thread, where it blocks on
 * the queue and passes everything waiting to sender.report. stop cancels the Timer and interrupts
 * that thread. start works only once, since Timer rejects a task scheduled twice and any
 * scheduling after cancel.
 */
package com.calbelix.errorreport;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ReportDispatcher {

	private static ReportDispatcher INSTANCE = new ReportDispatcher();

	public static ReportDispatcher getInstance() {
		return INSTANCE;
	}

	/**
	 * The queue is unbounded, so offer in enqueue does not wait for space in practice, and its
	 * boolean result is ignored.
	 */
	private BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<LogEntry>();
	private ErrorReporter sender = new ErrorReporter();

	private Timer timer = new Timer();
	private volatile Thread flushThread;
	private TimerTask flushTask = new TimerTask() {

		// waits for entries and hands each batch to the sender until stop() interrupts it
		@Override
		public void run() {
			if (sender == null) {
				return;
			}
			flushThread = Thread.currentThread();
			while (true) {
				try {
					while (true) {
						List<LogEntry> entries = new LinkedList<LogEntry>();
						// take waits for the first entry and drainTo adds whatever else is queued,
						// so with three entries waiting a single report call receives all three.
						entries.add(queue.take());
						queue.drainTo(entries);
						sender.report(entries);
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	};

	public void enqueue(LogEntry entry) {
		if (entry == null) {
			return;
		}
		try {
			queue.offer(entry, 500, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		timer.schedule(flushTask, 0, 1000);
	}

	public void stop() {
		timer.cancel();
		// flushThread is set only once the task has started; if stop runs before that, cancel
		// alone keeps the task from running.
		Thread thread = flushThread;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
