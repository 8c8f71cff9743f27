package com.calbelix.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calbelix.log.file.Logger;

/**
 * Process-wide location source. init(Context) must run before any method that touches preferences,
 * the telephony manager or the broadcast context.
 */
public class AgentLocationManager implements LocationListener {

	public static final String CENTER_AT_SCRIPT = "javascript:centerAt( %s, %s)";

	public static final String TAG = "MobileIq:AgentLocationManager";
	
	public static final String GPS_SETTING_KEY = "isOpenGpsSetting";

	private static AgentLocationManager instance;

	private Context context;

	private TelephonyManager telephonyManager;

	private WebView webView;

	private LocationManager locationManager;

	private boolean locationFound = false;

	private TimedCoordinate lastLocation = null;

	private SharedPreferences preferences;

	/**
	 * Created lazily on first call. The instance has no context until init is called.
	 */
	public static AgentLocationManager getInstance() {
		if (instance == null) {
			instance = new AgentLocationManager();
		}
		return instance;
	}

	/**
	 * Returns null until init has supplied a context. Callers other than isGpsEnabled dereference
	 * the result directly.
	 */
	private LocationManager getLocationManager() {
		if (locationManager == null && context != null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		return locationManager;
	}

	/**
	 * Needs init to have run first, because context is used without a null check.
	 */
	private TelephonyManager getTelephonyManager() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager;
	}

	public void init(Context context) {
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}
	
	public void setGpsSettingEnabled(boolean isEnable) {
		preferences.edit().putBoolean(GPS_SETTING_KEY, isEnable).commit();
	}
	
	public TimedCoordinate getLastLocation(){
		return this.lastLocation;
	}

	public boolean isLocationFound() {
		return locationFound;
	}

	/**
	 * Once a fix is known this returns true without asking again. When no cached fix exists it
	 * returns false but leaves both listeners registered, so a later onLocationChanged can still
	 * set the flag. Any exception unregisters the listeners and returns false.
	 */
	public boolean requestLocation() {
		if (!locationFound) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// enabledOnly is true, so this is null when no provider is enabled.
			// getLastKnownLocation(null) then throws IllegalArgumentException, which the catch
			// below handles.
			String provider = getLocationManager().getBestProvider(criteria, true);
			Logger.i(TAG, "Best Location Provider : " + provider);
			try {
				// Both providers report at most once per 1000 ms and only after 1 m of movement.
				// The first one to report sets lastLocation.
				getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0f, this);
				getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0f, this);

				Location location = getLocationManager().getLastKnownLocation(provider);
				if (location == null) {
					Logger.i(TAG, "The Gps getlocation is NULL");
					// Falls back to the network provider's cached fix when the best provider has
					// none.
					location = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (location == null) {
					locationFound = false;
					return false;
				} else {
					lastLocation = new TimedCoordinate(location.getLatitude(), location.getLongitude());
				}
			} catch (Exception ex) {
				stopLocating();
				locationFound = false;
				return false;
			}
		}
		locationFound = true;
		return true;
	}

	/**
	 * Does nothing before init, because there is then no location manager to unregister from.
	 */
	public void stopLocating() {
		if(context!=null){
			getLocationManager().removeUpdates(this);
			locationFound = false;
		}
	}

	public boolean shouldOpenGpsSettings() {
		// The setting defaults to true when never stored, so the prompt is offered until it is
		// explicitly turned off.
		return preferences.getBoolean(GPS_SETTING_KEY, true) && !isGpsEnabled();
	}

	public boolean isGpsEnabled(){
		if(getLocationManager() == null){
			return false;
		}else{
			return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
	}
	
	public void openGpsSettings() {
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		intent.addCategory("android.intent.category.ALTERNATIVE");
		intent.setData(Uri.parse("custom:3"));
		context.sendBroadcast(intent);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			lastLocation = new TimedCoordinate(location.getLatitude(), location.getLongitude());
			locationFound = true;
		}
		Logger.i(TAG, "Location Changed : " + location.toString());
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Any provider being disabled clears the flag, even if another provider is still enabled.
		locationFound = false;
	}

	@Override
	public void onProviderEnabled(String provider) {
		locationFound = true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
	public void pause(){
	}

	/**
	 * Inner, non-static task that writes the enclosing instance's lastLocation from a background
	 * thread.
	 */
	public class GoogleLocationQuery extends AsyncTask<Integer, Integer, Integer> {

		public static final String GOOGLE_LOCATION_URL = "http://www.google.com/loc/json";

		protected Integer runQuery(Integer... params) {
			queryLocation();
			return 0;
		}

		/**
		 * Sends the current cell as JSON and stores the returned coordinates. A non-200 reply is
		 * logged and ignored. Encoding, I/O and JSON errors are swallowed and leave lastLocation
		 * unchanged. The client is shut down on every path.
		 */
		public void queryLocation() {
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				String requestJson = buildRequestJson();
				if (requestJson != null) {
					HttpParams httpParams = new BasicHttpParams();
					// Socket read and connect each time out after 30000 ms, which is 30 s.
					httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
					httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
					client.setParams(httpParams);
					if (DeviceInfo.getInstance().needProxy) {
						String strProxyHost = DeviceInfo.getInstance().proxyHost;
						int nProxyPort = DeviceInfo.getInstance().proxyPort;

						HttpHost proxy = new HttpHost(strProxyHost, nProxyPort);
						client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
					HttpPost post = new HttpPost(GOOGLE_LOCATION_URL);

					post.setHeader("Content-Type", "application/requestJson");
					post.setEntity(new StringEntity(requestJson.toString()));
					HttpResponse response = client.execute(post);
					HttpEntity resEntity = response.getEntity();
					// The body is read in full before the status check so the failure log can
					// include the reply.
					BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent()));
					StringBuffer stringBuffer = new StringBuffer();
					String line = reader.readLine();
					while (line != null) {
						stringBuffer.append(line);
						line = reader.readLine();
					}
					if (response.getStatusLine().getStatusCode() != 200) {
						Logger.e(TAG, "Http get location information failed, " + String.format("Http post(%s) failed, reply code(%d)", GOOGLE_LOCATION_URL, response.getStatusLine().getStatusCode()) + " reply:(" + stringBuffer.toString() + ")");
						return;
					}
					Logger.i(TAG, "Network Location : " + stringBuffer.toString());

					JSONObject json = new JSONObject(stringBuffer.toString());
					JSONObject location = json.getJSONObject("location");
					String latitude = location.getString("latitude");
					String longitude = location.getString("longitude");

					lastLocation = new TimedCoordinate(Double.parseDouble(latitude), Double.parseDouble(longitude));
					post.abort();
				}
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (JSONException e) {
			} finally {
				client.getConnectionManager().shutdown();
			}
		}

		/**
		 * Builds a CDMA or GSM request from the serving cell. Any other cell type, or none at all,
		 * yields an empty string rather than null.
		 */
		public String buildRequestJson() throws JSONException {
			JSONObject requestJson = null;
			CellLocation cellLocation = getTelephonyManager().getCellLocation();
			if (cellLocation instanceof CdmaCellLocation) {
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
				String iso = getTelephonyManager().getSubscriberId();

				int cid = cdmaCellLocation.getSystemId();
				int lac = cdmaCellLocation.getBaseStationId();
				int nid = cdmaCellLocation.getNetworkId();
				requestJson = new JSONObject();
				requestJson.put("version", "1.1.0");
				requestJson.put("host", "maps.google.com");

				// Assumes the subscriber ID has at least five characters: the first three go into
				// one field and the next two into the other.
				requestJson.put("home_mobile_country_code", iso.subSequence(0, 3));
				requestJson.put("home_mobile_network_code", iso.subSequence(3, 5));
				requestJson.put("radio_type", "cdma");
				requestJson.put("request_address", true);
				requestJson.put("address_language", "zh_CN");

				JSONObject locationJson = new JSONObject();
				locationJson.put("cell_id", lac);
				locationJson.put("location_area_code", nid);
				locationJson.put("mobile_network_code", cid);

				// Android reports CDMA base station coordinates in quarter-seconds, and 14400 =
				// 3600 * 4 per degree. For example, 576000 / 14400 = 40.0 degrees.
				locationJson.put("latitude", cdmaCellLocation.getBaseStationLatitude() / (double) 14400);
				locationJson.put("longitude", cdmaCellLocation.getBaseStationLongitude() / (double) 14400);

				requestJson.put("location", locationJson);
			} else if (cellLocation instanceof GsmCellLocation) {
				int cid = 0;
				int lac = 0;
				int mnc = 0;
				int mcc = 0;

				GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
				cid = gsmCellLocation.getCid();
				lac = gsmCellLocation.getLac();
				String networkOperator = getTelephonyManager().getNetworkOperator();
				// MCC and MNC come from the operator string only when it has at least five
				// characters; otherwise both stay 0. For example, "12345" gives mcc 123 and mnc
				// 45, and any sixth digit is ignored.
				if (!"".equals(networkOperator) && networkOperator.length() >= 5) {
					mcc = Integer.valueOf(getTelephonyManager().getNetworkOperator().substring(0, 3));
					mnc = Integer.valueOf(getTelephonyManager().getNetworkOperator().substring(3, 5));
				}
				requestJson = new JSONObject();
				requestJson.put("version", "1.1.0");
				requestJson.put("host", "maps.google.com");

				requestJson.put("address_language", "zh_CN");
				requestJson.put("home_mobile_country_code", mcc);
				requestJson.put("home_mobile_network_code", mnc);
				requestJson.put("radio_type", "gsm");
				requestJson.put("request_address", true);

				JSONArray jsonArray = new JSONArray();
				JSONObject cellTowers = new JSONObject();
				cellTowers.put("cell_id", cid);
				cellTowers.put("location_area_code", lac);
				cellTowers.put("mobile_country_code", mcc);
				cellTowers.put("mobile_network_code", mnc);
				jsonArray.put(cellTowers);
				requestJson.put("cell_towers", jsonArray);
			}
			Logger.i(TAG, "Network Location Parameter : " + requestJson);
			return requestJson == null ? "" : requestJson.toString();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The result is always 0. The work is done for its side effect on lastLocation.
			return this.runQuery(params);
		}

		
	}

}
