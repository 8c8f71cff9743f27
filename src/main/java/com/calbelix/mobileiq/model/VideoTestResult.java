/*
 * Turns one video test's JSON result into raw numbers and display strings, picks a category and
 * file name from the measured speed, and can cross process boundaries as a Parcelable. parseJson
 * fills the fields in a fixed order, and writeToParcel and the Parcel constructor use the same
 * field order. rawJson is left out of the parcel.
 */
package com.calbelix.mobileiq.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.lang.LangPackage;
import com.calbelix.mobileiq.core.StringResources;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTestResult implements Parcelable {

	private static final String TAG = "VideoTestResult";

	public int taskErrorCode = 0;

	public long netWorkSpeed = 0;

	public long downloadSpeed = 0;

	public long downloadTime = 0;

	public long downloadLength = 0;

	public long bufferTime = 0;

	public String taskErrorCodeText = "";

	public String netWorkSpeedText = "";

	public String downloadSpeedText = "";

	public String bufferTimeText = "";

	public String serialId = "";

	public String category = "";

	public String filename = "";

	// 节点路径
	public String destNodeName;

	public int speedLevel = 0;

	public JSONObject rawJson;

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so any field added to one side
	 * must be added at the same position on the other. rawJson stays null after unparcelling.
	 */
	protected VideoTestResult(Parcel in) {

		this.taskErrorCode = in.readInt();
		this.netWorkSpeed = in.readLong();
		this.downloadSpeed = in.readLong();
		this.downloadTime = in.readLong();
		this.downloadLength = in.readLong();
		this.bufferTime = in.readLong();
		this.taskErrorCodeText = in.readString();
		this.netWorkSpeedText = in.readString();
		this.downloadSpeedText = in.readString();
		this.bufferTimeText = in.readString();

		this.serialId = in.readString();
		this.category = in.readString();
		this.filename = in.readString();
		this.destNodeName = in.readString();

		this.speedLevel = in.readInt();

	}

	public VideoTestResult() {

	}

	public VideoTestResult(JSONObject testResult) {
		parseJson(testResult);
	}

	/**
	 * Both "resultParameter" and every key read from it are required. A missing key throws
	 * JSONException, which is caught and printed, so fields set before the failure keep their new
	 * values and later fields keep their old ones.
	 */
	public void parseJson(JSONObject jsonObject) {

		try {
			JSONObject resultParameters = jsonObject
					.getJSONObject("resultParameter");

			taskErrorCode = jsonObject.getInt("taskErrorCode");

			// An error code of 0 keeps the "none" text. Any other code looks up a language key,
			// for example 5 gives "Lang.Error.5".
			taskErrorCodeText = StringResources.getString("none");

			if (taskErrorCode != 0) {
				taskErrorCodeText = LangPackage.getInstance().getString(
						String.format("Lang.Error.%d", taskErrorCode)); 
			}

			Log.d(TAG, "taskErrorCodeText:" + taskErrorCodeText);

			netWorkSpeed = resultParameters.getLong("throughput"); 

			netWorkSpeedText = ByteFormatter.formatSpeed(netWorkSpeed,
					true, false);

			// 总下载长度
			downloadLength = resultParameters.getLong("downloadLength"); 

			// 总下载时间
			downloadTime = resultParameters.getLong("downloadTime"); 

			// 换算后的下载时间，至少为 1，避免除零
			long tempDownloadTime = downloadTime / 1000000;

			// Integer division truncates: a downloadTime of 2,500,000 gives 2, and 500,000 gives
			// 0, which is raised to 1 so the whole length is used as the speed.
			if (tempDownloadTime <= 0) {
				tempDownloadTime = 1;
			}

			// 下载速度
			downloadSpeed = downloadLength / tempDownloadTime;

			// With a downloadLength of 3,000,000 and a divisor of 2, downloadSpeed is 1,500,000.
			downloadSpeedText = ByteFormatter.formatSpeed(downloadSpeed,
					true, false);

			// 缓冲时长
			bufferTime = resultParameters.getLong("totalBufferTime"); 

			bufferTimeText = ByteFormatter.formatDuration(bufferTime, false);

			// 网速按 1024x1024 换算后，按区间选择分类和文件名
			double m = netWorkSpeed * 1.0 / (1024.0 * 1024.0);

			// Each array needs at least three entries. Too few throws
			// ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
			String categoryArray[] = StringResources
					.getStringArray("video_operation");

			String filenameArray[] = StringResources
					.getStringArray("video_file_name_operation");

			// A throughput of 3,145,728 gives m = 3.0 and picks index 1. Exactly 2.0 stays at
			// index 0. Anything above 8 takes index 2, the same as the 4 to 8 range.
			if (m <= 2) {
				category = categoryArray[0]; 
				filename = filenameArray[0]; 
			} else if (2 < m && m <= 4) {
				category = categoryArray[1]; 
				filename = filenameArray[1]; 
			} else if (4 < m && m <= 8) {

				category = categoryArray[2]; 
				filename = filenameArray[2]; 
			} else {

				category = categoryArray[2]; 
				filename = filenameArray[2]; 
			}

			// destNodeName is null in a freshly built object, so this runs only when it was set
			// before parsing. Only the last occurrence of the last segment's text is swapped.
			if (destNodeName != null) {
				// For "a/b/old" with filename "new" the result is "a/b/new". split drops trailing
				// empty strings, so "a/b/" turns into "a/new/".
				String[] children = destNodeName.split("/");
				String lastChild = children[children.length - 1];
				int lastIndex = destNodeName.lastIndexOf(lastChild);
				destNodeName = destNodeName.substring(0, lastIndex) + filename
						+ destNodeName.substring(lastIndex + lastChild.length());
			}

			// speedLevel is downloadSpeed divided by 1024, truncated, with a floor of 10. A
			// downloadSpeed of 5,000 gives 4, raised to 10, and 1,500,000 gives 1464.
			int speed = (int) (downloadSpeed / 1024);

			if (speed < 10) {
				speed = 10;
			}

			speedLevel = speed;

			// Reached only when every read above succeeded, so rawJson holds only fully parsed
			// input.
			rawJson = jsonObject;

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns 0 because no file descriptors are written to the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the numbers first, then the strings, then speedLevel. The Parcel constructor must
	 * read them back in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.taskErrorCode);
		dest.writeLong(this.netWorkSpeed);
		dest.writeLong(this.downloadSpeed);
		dest.writeLong(this.downloadTime);
		dest.writeLong(this.downloadLength);
		dest.writeLong(this.bufferTime);

		dest.writeString(this.taskErrorCodeText);
		dest.writeString(this.netWorkSpeedText);
		dest.writeString(this.downloadSpeedText);
		dest.writeString(this.bufferTimeText);
		dest.writeString(this.serialId);
		dest.writeString(this.category);
		dest.writeString(this.filename);
		dest.writeString(this.destNodeName);

		dest.writeInt(this.speedLevel);

	}

	@Override
	public String toString() {
		return "VideoTestResult{" + "taskErrorCode=" + taskErrorCode
				+ ", netWorkSpeed=" + netWorkSpeed + ", downloadSpeed="
				+ downloadSpeed + ", downloadTime=" + downloadTime
				+ ", downloadLength=" + downloadLength + ", bufferTime="
				+ bufferTime + ", taskErrorCodeText='" + taskErrorCodeText
				+ '\'' + ", netWorkSpeedText='" + netWorkSpeedText + '\''
				+ ", downloadSpeedText='" + downloadSpeedText + '\''
				+ ", bufferTimeText='" + bufferTimeText + '\'' + ", serialId='"
				+ serialId + '\'' + ", category='" + category + '\''
				+ ", filename='" + filename + '\'' + ", destNodeName='"
				+ destNodeName + '\'' + ", speedLevel=" + speedLevel + '}';
	}

	/**
	 * Parcelable requires a public static CREATOR. It rebuilds instances through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<VideoTestResult> CREATOR = new Parcelable.Creator<VideoTestResult>() {

		@Override
		public VideoTestResult createFromParcel(Parcel parcel) {
			return new VideoTestResult(parcel);
		}

		@Override
		public VideoTestResult[] newArray(int size) {
			return new VideoTestResult[size];
		}

	};// Parcelable.Creator

}
