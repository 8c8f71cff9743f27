/*
 * Loads three bundled JSON assets, default values, traffic test parameters and test index names,
 * into the eagerly created instance through loadAll, then serves them by getter. Each loader logs
 * read and JSON errors instead of throwing. Index names gain a localized "name" from
 * StringResources, so strings must be loaded first, as ConfigRegistry.init arranges.
 */
package com.calbelix.agent.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficInfo {

	private static final String TAG = "TrafficResultInfo";

	private static TrafficInfo INSTANCE = new TrafficInfo();

	private JSONObject trafficParams = null;

	private JSONObject defaultValues = null;

	private JSONObject testIndexNames = null;

	public TrafficInfo() {

	}

	public static TrafficInfo getInstance() {
		return INSTANCE;
	}

	private void loadTestIndexNames(Context context) {
		String indexNames = null;
		try {
			indexNames = com.calbelix.apn.ByteFormatter.readAsString(context.getResources().getAssets().open("raw/test_index_name.json"));
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			testIndexNames = new JSONObject(indexNames);
			// Each top-level key k must map to an object, which receives name from
			// Lang.testIndexName.k; a key whose value is not an object ends the loop, leaving
			// entries not yet visited unnamed while testIndexNames stays set. A missing string
			// passes null to put, which removes any existing name.
			Iterator nameIt = testIndexNames.keys();

			while (nameIt.hasNext()) {
				String key = (String) nameIt.next();
				JSONObject info = testIndexNames.getJSONObject(key);
				String name = StringResources.getInstance().getString(String.format("Lang.testIndexName.%s", key));
				info.put("name", name);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Parser test index name json file failed, " + e.getMessage());
		}
	}

	private void loadTrafficParams(Context context) {
		String params = null;

		try {
			params = com.calbelix.apn.ByteFormatter.readAsString(context.getResources().getAssets().open("raw/traffictest_param.json"));
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			trafficParams = new JSONObject(params);
		} catch (JSONException e) {
			Log.e(TAG, "Parser traffic parameter json file failed, " + e.getMessage());
		}
	}

	private void loadDefaultValues(Context context) {
		String json = null;
		try {
			json = com.calbelix.apn.ByteFormatter.readAsString(context.getResources().getAssets().open("raw/traffictest_defaultvalue.json"));
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			defaultValues = new JSONObject(json);
		} catch (JSONException e) {
			Log.e(TAG, "Parser traffic default value json file failed, " + e.getMessage());
		}
	}

	/**
	 * Returns the live stored object, so edits to it show in later calls; absent or non-object
	 * keys are logged and give null. Before index names have loaded, testIndexNames is null and
	 * this throws NullPointerException.
	 */
	public JSONObject getTestIndex(String key) {
		try {
			return testIndexNames.getJSONObject(key);
		} catch (JSONException e) {
			Log.e(TAG, "The index name(" + key + ") not found, " + e.getMessage());
			return null;
		}
	}

	public void loadAll(Context context) {
		loadDefaultValues(context);
		loadTrafficParams(context);
		loadTestIndexNames(context);
	}

	public JSONObject getTestIndexNames() {
		return testIndexNames;
	}

	public JSONObject getTrafficParams() {
		return trafficParams;
	}

	public JSONObject getDefaultValues() {
		return defaultValues;
	}
}
