/*
 * Downloads a new application package to external storage on a background thread, shows its
 * progress in an ongoing notification, and opens the package installer once the whole file has
 * arrived. onStart picks the target file, builds the notification and runs DownloadTask, which
 * calls downloadFile. That method and the notification button receiver post messages to the
 * handler, which is bound to the thread that constructs the service and updates the notification,
 * pauses, resumes or finishes. Fields such as downloadedBytes, contentLength, resuming and paused
 * carry state from a paused run to the next, which requests only the rest of the file and appends
 * it.
 */
package com.calbelix.mobileiq.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.config2.AgentConfig;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A service that downloads and installs a new MobileIQ version.
 *
 */

public class UpdateService extends Service
{
	private final String tag = "UpdateService";
	/**
	 * Codes in Message.what that the handler switches on; any other code reaches the default
	 * branch, which closes the notification and stops the service.
	 */
	private static final int MSG_COMPLETE = 0;
	private static final int MSG_FAILED = 1;
	private static final int MSG_PROGRESS = 2;
	private static final int MSG_PAUSE = 3;
	private static final int MSG_RESUME = 4;
	private PendingIntent contentPendingIntent = null;

	private int notificationId = 0;
	private Context context = null;
	/**
	 * Expected whole-file size: -1 until a reply arrives, then bytes already saved plus the
	 * reply's reported length, so it stays the full size on a resumed request.
	 */
	private long contentLength = 0;
	/**
	 * Bytes written to apkFile so far; kept across a pause so the next request can ask for the
	 * range after them.
	 */
	private long downloadedBytes = 0;
	/**
	 * Set by the pause message; the read loop checks it on each chunk, and DownloadTask uses it to
	 * tell a pause from a failure when the size falls short.
	 */
	private boolean paused = false;
	/**
	 * When true, downloadFile keeps the counters, sends a Range header and appends instead of
	 * overwriting.
	 */
	private boolean resuming = false;
	/**
	 * Guards onStart so a second start while a download runs neither rebuilds the notification nor
	 * starts another thread; DownloadTask clears it in its finally block.
	 */
	private boolean downloading = false;
	private int progress = 0;
	/**
	 * Held as a field so the pause message can disconnect it from the handler's thread and break
	 * off a read.
	 */
	private HttpURLConnection connection = null;
	private int sdkVersion = 8;
	/**
	 * At this API level and above the notification carries a cancel/resume button wired through
	 * buttonReceiver; below it the button is hidden and a failed download is restarted by tapping
	 * the notification.
	 */
	private final int receiverMinSdk = 11;
	/**
	 * Static, so the name is chosen once per process and later starts and resumes write to the
	 * same path; it stays null if storage was not mounted at the first start.
	 */
	public static File apkFile = null;

	/**
	 * Actions of the notification button; its PendingIntent is swapped between these two as the
	 * download pauses and resumes.
	 */
	private final String cancelAction = "MOBILEIQ_VERSION_DOWNLOAD_CANCEL_BTN_CLICK";
	private final String resumeAction = "MOBILEIQ_VERSION_DOWNLOAD_RESUM_BTN_CLICK";

	private NotificationManager notificationManager = null;
	private Notification notification = null;
	/**
	 * Override interface
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.i(tag, "Mobile IQ update service create");
		context = this;
		sdkVersion = Integer.parseInt(Build.VERSION.SDK); //得到SDK的版本
		resuming = false;
	    downloadedBytes = 0;
	    // -1 marks an unknown size until downloadFile reads the response.
	    contentLength = -1;
	    progress = 0;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		if (!downloading) {
			Log.d(tag, "onStartCommand calling,sysVersion:" + sdkVersion);
			paused = false;

			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
					.getExternalStorageState()))
			{
				if (apkFile == null)
				{
					File path = new File(android.os.Environment.getExternalStorageDirectory() + "/mobileiq");
					// A failed mkdirs is only logged; opening the output stream in downloadFile
					// then throws an IOException there.
					if (!path.exists() && !path.mkdirs())
					{
						Log.e(tag, "mkdir error:" + path.toString());
					}

					String filename = "MobileIq_new_version_" + ByteFormatter.versionSuffix() + ".apk";
					apkFile = new File(path.toString(), filename);
				}
			}
			else
			{
				Log.d(tag, "android.os.Environment.getExternalStorageState:" + android.os.Environment.getExternalStorageState());
			}
			notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			notification = new Notification(AppResources.drawable.ic_launcher,
					getString(AppResources.string.app_name) + "-" + getString(AppResources.string.version_downloading),
					System.currentTimeMillis());

			notification.contentView =
					new RemoteViews(getPackageName(), AppResources.layout.notification);

			notification.contentView.setTextViewText(AppResources.id.version_download_status,
					getString(AppResources.string.app_name) + "-" + getString(AppResources.string.version_downloading) + "0%");

			// Max 100 so the handler can pass the percentage straight to setProgressBar.
			notification.contentView.setProgressBar(AppResources.id.version_download_pb, 100, 0, false);

			// API level 11 or higher: the notification button is handled by a broadcast receiver
			if (sdkVersion >= receiverMinSdk) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(cancelAction);
				filter.addAction(resumeAction);
				// The receiver is registered only under this check, so the handler unregisters it
				// only under the same one.
				registerReceiver(buttonReceiver, filter);

				Intent button_intent = new Intent(cancelAction);
				PendingIntent button_pi = PendingIntent.getBroadcast(this, 0, button_intent, 0);
				notification.contentView.setOnClickPendingIntent(AppResources.id.ver_download_cancel_btn, button_pi);
			}
			else
			{
				notification.contentView.setViewVisibility(AppResources.id.ver_download_cancel_btn, View.GONE);
			}
			Intent notificationIntent = new Intent();
			contentPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.contentIntent = contentPendingIntent;
			// FLAG_NO_CLEAR keeps the user from swiping the progress notification away while the
			// service runs.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notificationManager.notify(notificationId, notification);

			// Network and file work run off the handler's thread; the notification is only touched
			// by the handler from here on.
			new Thread(new DownloadTask()).start();
			super.onStart(intent, startId);
		}
	}

	// Downloads the update in the background and reports the result to the handler
	class DownloadTask implements Runnable
	{
		/**
		 * Obtained when the task is built, so each task, including one started on resume, sends at
		 * most one result message.
		 */
		Message message = handler.obtainMessage();
		public void run()
		{
			message.what = MSG_COMPLETE;
			try
			{
				paused = false;
				long downloadSize = downloadFile(AgentConfig.getInstance().getClientName(), apkFile);
				Log.d(tag, "downloadSize:" + downloadSize);
				// A full download is recognised only by the byte count matching the expected size;
				// a shortfall after a pause sends nothing because the pause message already
				// updated the notification.
				if (downloadSize == contentLength)
				{
					handler.sendMessage(message);
				}
				else if (paused == false)
				{
						message.what = MSG_FAILED;
						handler.sendMessage(message);
				}
			}
			catch (Exception e)
			{
				message.what = MSG_FAILED;
				Log.d(tag, "updateRunnable error:" + e.getMessage());
				handler.sendMessage(message);
			} finally {
				// Cleared whatever the outcome so a later onStart can begin again.
				downloading = false;
			}
		}
	}

	BroadcastReceiver buttonReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Message message = new Message();
			Log.d(tag, "notifyBtnClickReceiver getmessage:" + intent.getAction().toString());
			// Taps are posted to the handler rather than acted on here, so pause and resume run in
			// order with the progress updates.
			if (intent.getAction().equals(cancelAction)) {
				message.what = MSG_PAUSE;
				handler.sendMessage(message);
			} else if (intent.getAction().equals(resumeAction)) {
					message.what = MSG_RESUME;
					handler.sendMessage(message);
			}
		}
	};

	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				  case MSG_COMPLETE: //下载完成

					// Cancelling first keeps the no-clear notification from outliving the service.
					notificationManager.cancel(notificationId);
					installUpdate(apkFile);
					if (sdkVersion >= 11) {
						unregisterReceiver(buttonReceiver);
					}
					UpdateService.this.stopSelf();
					break;
				  case MSG_FAILED:
					  // With the button available, a failure turns it into a resume button; the
					  // counters are kept, so a tap continues from downloadedBytes.
					  if (sdkVersion >= receiverMinSdk) {
						  notification.contentView.setTextViewText(AppResources.id.version_download_status,
								  getString(AppResources.string.app_name) + "-" + getString(AppResources.string.version_download_failed) + progress + "%");

						  Intent button_intent = new Intent(resumeAction);
						  PendingIntent button_pi = PendingIntent.getBroadcast(UpdateService.this, 0, button_intent, 0);
						  notification.contentView.setOnClickPendingIntent(AppResources.id.ver_download_cancel_btn, button_pi);
						  notification.contentView.setTextViewText(AppResources.id.ver_download_cancel_btn, getString(AppResources.string.ver_download_resum));
						  notificationManager.notify(notificationId, notification);
					  } else {
						  notification.contentView.setTextViewText(AppResources.id.version_download_status, getString(AppResources.string.app_name)
								  + "-" + getString(AppResources.string.version_download_failed_resume) + progress + "%");
						  //start service for resum download
						  Intent intent = new Intent(UpdateService.this, UpdateService.class);

						  //指定内容意图
						  contentPendingIntent = PendingIntent.getService(UpdateService.this, 0, intent, 0);
						  notification.contentIntent = contentPendingIntent;

						  //重新发送通知
						  notificationManager.notify(notificationId, notification);

					  }
					  // Cleared so a download restarted through onStart begins again from zero;
					  // only the resume message sets it to append.
					  resuming = false;
					  break;

				  case MSG_PROGRESS:
					  // arg1 carries the percentage computed in downloadFile.
					  int progressValue = msg.arg1;
					  notification.contentView.setTextViewText(AppResources.id.version_download_status,
							  getString(AppResources.string.app_name) + "-" + getString(AppResources.string.version_downloading) + progressValue + "%");

					  notification.contentView.setProgressBar(AppResources.id.version_download_pb, 100, progressValue, false);
					  notificationManager.notify(notificationId, notification);
					  break;

				  case MSG_PAUSE:
					  // Setting paused before disconnecting makes the read loop break at its next
					  // chunk or end on a read error; either way paused is true, so DownloadTask
					  // sends no failure message.
					  paused = true;
					  if (connection != null) {
						  connection.disconnect();
					  }
					  notification.contentView.setTextViewText(AppResources.id.version_download_status,
							  getString(AppResources.string.app_name) + "-" + getString(AppResources.string.version_download_pause) + progress + "%");
					  Intent button_intent = new Intent(resumeAction);
					  PendingIntent button_pi = PendingIntent.getBroadcast(UpdateService.this, 0, button_intent, 0);
					  notification.contentView.setOnClickPendingIntent(AppResources.id.ver_download_cancel_btn, button_pi);
					  notification.contentView.setTextViewText(AppResources.id.ver_download_cancel_btn, getString(AppResources.string.ver_download_resum));
					  notificationManager.notify(notificationId, notification);
					  break;

				  case MSG_RESUME:
					  // Makes the new task keep downloadedBytes and append; the button goes back
					  // to sending the pause action.
					  resuming = true;
					  Intent button_intent_resum = new Intent(cancelAction);
					  PendingIntent button_pi_resum = PendingIntent.getBroadcast(UpdateService.this, 0, button_intent_resum, 0);
					  notification.contentView.setOnClickPendingIntent(AppResources.id.ver_download_cancel_btn, button_pi_resum);
					  notification.contentView.setTextViewText(AppResources.id.ver_download_cancel_btn, getString(AppResources.string.cancel));
					  new Thread(new DownloadTask()).start();
					  break;

				  default:
					notificationManager.cancel(notificationId);
					if (sdkVersion >= receiverMinSdk) {
						unregisterReceiver(buttonReceiver);
					}
					UpdateService.this.stopSelf();
					break;

			}
		}
	};


	/**
	 * Downloads the file at downloadUrl into saveFile, appending when resuming.
	 * Returns the number of bytes downloaded so far.
	 */
	public long downloadFile(String downloadUrl, File saveFile) throws Exception {
		InputStream is = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;

		long downSize = 0;

		// The early return yields 0 bytes without touching the counters or the downloading flag.
		if (downloadUrl == null || downloadUrl.length() == 0 || saveFile == null) {
			Log.e(tag, "Input param is error, please check url file or filename");
			return downSize;
		}
		downloading = true;
		// A fresh download resets the counters; a resume keeps them so the Range request and the
		// append continue from downloadedBytes.
		if (!resuming) {
			downloadedBytes = 0;
			contentLength = -1;
			progress = 0;
		}
		Log.d(tag, "downloadUrl:" + downloadUrl + "saveFile:" + saveFile.toString());
		Intent download_new_version_intent = new Intent("MOBILE_IQ_DOWNLOAD_NEW_VERSION");

		try {
				String sdcard = Environment.getExternalStorageState();

				if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
					connection = (HttpURLConnection)new URL(downloadUrl).openConnection();
					if (resuming) {
						Log.d(tag, "RANGE: bytes=" + downloadedBytes + "-" + (contentLength - 1));
						// Open-ended range asks for everything from downloadedBytes on; with 40000
						// bytes saved the header reads bytes=40000-.
						connection.setRequestProperty("RANGE", "bytes=" + downloadedBytes + "-");
					}
					connection.setConnectTimeout(20000);
					connection.setReadTimeout(60000);

					// A resumed reply holds only the rest of the file.
					contentLength = downloadedBytes + connection.getContentLength();
					// This Exception is not an IOException, so it passes the catch below to
					// DownloadTask, which reports failure; the finally block still closes
					// everything.
					if (connection.getResponseCode() == 404) {
						throw new Exception("fail!");
					}
					Log.d(tag, "downloadUpdateFile get response message:"
							+ connection.getHeaderFields().toString());
					is = connection.getInputStream();
					if (resuming) {
						fos = new FileOutputStream(saveFile, true);
						// Cleared once the append stream is open, so this run otherwise proceeds
						// like a fresh one.
						resuming = false;
					} else {
						fos = new FileOutputStream(saveFile);
					}
					bis = new BufferedInputStream(is, 1024);
					byte[] buffer = new byte[1024];
					int len;
					int progressValue = 0;

					while ((len = bis.read(buffer)) != -1) {
						if (paused) {
							break;
						}

						fos.write(buffer, 0, len);
						downloadedBytes += len;
						// Percentage of the whole file: 50000 of 100000 bytes gives 50.
						progress = (int) (downloadedBytes * 100 / contentLength);
						// Posts the first chunk, the last one, and otherwise only when progress
						// exceeds progressValue by more than 5, with progressValue rising 5 per
						// post; with progressValue 5, progress 11 posts and progressValue becomes
						// 10.
						if (progressValue == 0 || downloadedBytes == contentLength
								|| (progress - 5) > progressValue) {
							progressValue += 5;
							Message message = new Message();
							message.what = MSG_PROGRESS;
							message.arg1 = progress;
							handler.sendMessage(message);
						}
					}

					// Closing here surfaces write errors inside the try; the finally closes again
					// through closeQuietly, which logs instead of throwing.
					fos.close();
					bis.close();
					is.close();
				}//sdcard is mounted

		} catch (IOException e) {
			Log.e(tag, "getHttpContent(download file )error:(IOException)" + e.getMessage());
		} finally {
			closeQuietly(fos);
			closeQuietly(bis);
			closeQuietly(is);
			if (connection != null) {
				connection.disconnect();
			}
		}
		// The running total includes bytes from earlier runs, matching the whole-file
		// contentLength that DownloadTask compares it with.
		downSize = downloadedBytes;

		return downSize;
	}

	/**
	 * Close that ignores null and logs failures, so in finally one failing close does not skip the
	 * others.
	 */
	private void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.d(tag, "close error:" + e.getMessage());
			}
		}
	}

	/**
	 * Hands the file to the system package installer through an ACTION_VIEW intent with a file Uri
	 * and the package archive MIME type, returning false only for a null file.
	 */
	protected boolean installUpdate(File updateFile)
		{
			boolean result;
			if (updateFile == null) {
				Log.e(tag, "installUpdate error,maybe file is null");
				result = false;
			}
			else
			{
				Intent install_intent = new Intent();
				install_intent.setAction(Intent.ACTION_VIEW);
				// 设置intent的data和Type属性。
				install_intent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
				// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
				install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(install_intent);
				result = true;
			}
			return result;
		}

}
