package com.calbelix.mobileiq.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.apn.JsonUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings read from assets raw/init_config.json. Fields keep their "" or empty-array defaults
 * until a load sets them.
 */
public class LocalConfigInfo {

	private final String TAG = "LocalConfigInfo";
	private Context context = null;

	private String defaultServer = "";
	private String splashBg = "";
	private String copyRight = "";
	private JSONArray modules = new JSONArray();

	public LocalConfigInfo() {
	}

	public void init(Context context) {
		this.context = context;
		this.load();
	}

	public void setDefaultServer(String server) {
		this.defaultServer = server;
	}

	public void setModules(JSONArray modules) {
		this.modules = modules;
	}

	public boolean load() {
		if (context == null) {
			return false;
		}

		String beanStr = null;
		try {
			AssetManager am = context.getResources().getAssets();
			InputStream is = am.open("raw/init_config.json");
			beanStr = ByteFormatter.readString(is);
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		// A missing or empty file returns false and leaves every field unchanged.
		if (beanStr == null || beanStr.isEmpty()) {
			return false;
		}

		JSONObject json;
		try {
			json = new JSONObject(beanStr);
			String server = JsonUtil.getString(json, "defaultServer");
			// Empty string values keep the previous setting.
			if (!TextUtils.isEmpty(server)) {
				this.setDefaultServer(server);
			}
			String splashBg = JsonUtil.getString(json, "splashBg");
			if (!TextUtils.isEmpty(splashBg)) {
				this.setSplashBg(splashBg);
			}
			String copyRight = JsonUtil.getString(json, "copyRight");
			if (!TextUtils.isEmpty(copyRight)) {
				this.setCopyRight(copyRight);
			}
			JSONArray modules = JsonUtil.getJSONArray(json, "modules");
			// modules is replaced unconditionally, unlike the string fields above.
			this.setModules(modules);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns true once the file was read, even if parsing failed. Fields set before the
		// failing key keep their new values.
		return true;
	}

	public String getDefaultServer() {
		return this.defaultServer;
	}

	public void setSplashBg(String url) {
		this.splashBg = url;
	}

	public String getSplashBg() {
		return this.splashBg;
	}

	public void setCopyRight(String txt) {
		this.copyRight = txt;
	}

	public String getCopyRight() {
		return this.copyRight;
	}

	public JSONArray getModules() {
		return this.modules;
	}
}
