/*
 * Turns the test agent's status reports into UI bundles for one registered receiver, and starts or
 * stops the agent's connection. Reports arrive in onRequestHandled, are reposted as message 14,
 * and are parsed on the main handler. There handleAgentEvent fills a fresh reportBundle, which
 * then goes to callback with code 8. Task and report sections are flagged as updated only when
 * their JSON text differs from the last one seen. When the server is unreachable and SMS assist
 * testing is on, error reports are trimmed and sent by SMS, within limits that reset once the
 * connection returns.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.calbelix.agent.constants.AgentEnums.ServerStatus;
import com.calbelix.apn.ByteFormatter;
import com.calbelix.apn.JsonUtil;
import com.calbelix.libagent.testagent.SessionListener;
import com.calbelix.libagent.testagent.TestAgent;
import com.calbelix.mobileiq.app.Dispatcher.EventReceiver;
import com.calbelix.mobileiq.app.StatusListener;
import com.calbelix.mobileiq.app.controller.ListenableController;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.CommonConstants;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.model.TrafficCounter;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.sms.SmsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistTestReportModel extends BasicModel implements SessionListener,
	StatusListener,ListenableController,CommonConstants {
	private final String TAG = AssistTestReportModel.class.getSimpleName();
	private JSONArray tasks;
	private JSONObject reportStatus;
    private EventReceiver callback;
    private TestAgent agent;
	/**
	 * Rebuilt for every report and delivered even when it ends up empty.
	 */
	private Bundle reportBundle;
	/**
	 * errorReportCount counts consecutive failed reports; smsReportCount counts individual errors
	 * sent by SMS.
	 */
	private int errorReportCount;
	private int smsReportCount;

	public AssistTestReportModel() {

		//清除登录超时的检测标记
		PrefStore.getInstance().putBoolean("IsLoginTimeOut", false);
		// The agent is read once here; connecting, disconnecting and listener changes all use this
		// reference.
		agent = MobileIQManager.agent;
	}

	private void putAgentStatus(Bundle data, String statusResourceName) {
        data.putString("key_agent_user_id", NetClientSession.getInstance().displayName);
        data.putString("key_agent_connect_status", StringResources.getString(statusResourceName));
        data.putString("key_agent_connected_total_time", ByteFormatter.formatDuration(TrafficCounter.getElapsedTime()));
        data.putString("key_agent_connected_upload_traffic", ByteFormatter.formatBytes(TrafficCounter.updateTotalTx()));
        data.putString("key_agent_connected_download_traffic", ByteFormatter.formatBytes(TrafficCounter.updateTotalRx()));
        data.putBoolean("key_update_title_status", true);
	}

	/**
	 * The first array, or any array whose text has changed, is written with
	 * key_update_task_status. An unchanged array only replaces the cached reference and adds no
	 * task keys.
	 */
	private void putTasks(Bundle data, JSONArray tasks) {
		if (this.tasks == null || !tasks.toString().equals(this.tasks.toString())) {
			this.tasks = tasks;
			data.putString("key_agent_tasks", tasks.toString());
            data.putBoolean("key_update_task_status", true);
		} else {
			this.tasks = tasks;
		}
	}

	/**
	 * Works like putTasks: last report time, report count and the update flag are written only
	 * when the report text has changed.
	 */
	private void putReportResult(Bundle data, JSONObject report) throws JSONException {
		if (reportStatus == null || !report.toString().equals(reportStatus.toString())) {
			reportStatus = report;
			// The engine sends microseconds, which become the milliseconds DateFormat.format takes.
			// Any value under 1000 turns into 0, and then no time entry is written.
			long lastReportTime = report.getLong("lastReportTime") / 1000;
			if (lastReportTime != 0) {
				String time =  DateFormat.format("yyyy-MM-dd kk:mm", lastReportTime).toString();
				data.putString("key_agent_last_report_time", time);
			}
			data.putString("key_agent_report_count", report.getString("reportCount"));
            data.putBoolean("key_update_result_status", true);
		} else {
			reportStatus = report;
		}
	}

	//异常上报时会使用短信的方式将拨测结果上报给指定的手机号
	private void reportErrorsBySms(JSONObject global) {
		//获取设置的短信上报阀值
		int threshold = (int) (AgentConfig.getInstance().getEffectiveSmsThreshold()/60000000L);
		//获取设置的短信上报次数
		long smsCount = AgentConfig.getInstance().getEffectiveSmsCount();
		Log.i(TAG, "net is error,assist result will be report by sms");
		errorReportCount ++;
		// The count limit is checked once per report, before the loop, while smsReportCount grows
		// by one per error sent.
		if(errorReportCount < threshold*12  && smsReportCount < smsCount){
			try {
				// errorReports is an array of arrays of error objects, and each error becomes its
				// own message.
				JSONArray arr = global.getJSONArray("errorReports");
				for (int i = 0; i < arr.length(); i++) {
					JSONArray errors = arr.getJSONArray(i);
					for (int j = 0; j < errors.length(); j++) {
						JSONObject error = errors.getJSONObject(j);

						//删除部分不需要上传数据，以便缩短短信字符串
						error.remove("resultSubData");
						error.remove("resultParameter");
						error.remove("taskCompleted");
						error.remove("taskErrorCode");
						error.remove("taskStep");
						smsReportCount ++;

						//删除部分不需要上传数据，以便缩短短信字符串
						JSONObject status = error.getJSONObject("mobileAgentStatus");
						status.remove("userIp");
						status.remove("networkType");
						status.remove("phoneType");
						status.remove("disk");
						status.remove("lng");
						status.remove("bitRates");
						status.remove("osUpTime");
						status.remove("phoneModel");
						status.remove("startupTime");
						status.remove("noiseStrength");
						status.remove("systemTime");
						status.remove("longitude");
						status.remove("apn");
						status.remove("lat");
						status.remove("platform");
						status.remove("osVersion");
						status.remove("noiseSignal");
						status.remove("msisdn");
						status.remove("productModel");
						status.remove("cpu");
						status.remove("simState");
						status.remove("wifiSignalStrength");
						status.remove("latitude");
						status.remove("imei");
						status.remove("memory");
						status.remove("cpuUsage");

						//修正短信上传的字段
						error.put("mobileAgentStatus",status);
						Log.i(TAG,"sms errorInfo"+error.toString());

						//拼接上传的字符串
						String str = "{\"businessType\":\"" + "2" + "\",\"reportType\":\""+ "2"+ "\"," +
								"\"type\":\"" + "3"  + "\"," +"\"des\":"
								+ error.toString() + "}";
						//获取手机配置文件中的手机号码
						String destinedPhoneNum = MobileIQManager.getContext().getSharedPreferences("mobileIqConfig", 0).
								getString("destinedPhoneNum","");
						//发送短信
						try {
							// A send failure is only printed, and the loop moves on to the next
							// error.
							SmsUtil.getInstance().sendMessage(destinedPhoneNum, str, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			Log.i(TAG,"sms errorInfo timeout:" + errorReportCount);
		}
	}
	/**
	 * eventType 4 marks the agent as sleeping. eventType 3 getSystemStatus with needConnect true
	 * fills in status, report result and tasks. Any other report leaves reportBundle empty.
	 * Missing keys raise JSONException, which is logged, and the partly filled bundle is kept.
	 */
	private void handleAgentEvent(JSONObject reportData) {
		reportBundle = new Bundle();
		try {
			int eventType = reportData.getInt("eventType");
			if (eventType == 4) {
                putAgentStatus(reportBundle, "test_agent_sleep");
			} else if (eventType == 3) {
				JSONObject data = reportData.getJSONObject("data");
				if ("getSystemStatus".equals(data.getString("method"))) {
					JSONObject resultData = data.getJSONObject("result");
					JSONObject global = resultData.getJSONObject("global");
					JSONArray tasks = resultData.getJSONArray("tasks");

					if (global.getBoolean("needConnect")) {
						boolean isConnected = (ServerStatus.fromValue(
							JsonUtil.getInt(global, "serverConnectStatus"))
								== ServerStatus.STATUS_SERVER_CONNECTED);
						//获取短信拨测开关的状态
						boolean isSmsTestChecked = MobileIQManager.getContext().getSharedPreferences("assistTest",0).
								getBoolean("isSmsAssistTestSetChecked", false);

						// The counters reset whenever the server is connected or SMS testing is
						// off, so the threshold only counts unbroken runs of failures.
						if(!isConnected && isSmsTestChecked){
							reportErrorsBySms(resultData);
						}else {
							//当网络正常时重置短信上报相关的参数
							errorReportCount = 0;
							smsReportCount = 0;
						}

						putAgentStatus(reportBundle, isConnected ? "connected" : "connecting");
						putReportResult(reportBundle, global);
						putTasks(reportBundle, tasks);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onDisconnected() {

	}

	private void onDisconnect() {
		// pause only posts message 13, so the callback and listener are removed later on the
		// handler, not before requestDisconnect runs.
		pause();
		agent.requestDisconnect();
        PrefStore.getInstance().putBoolean("IsRegiste", false);
    }

	private void onConnect() {
		agent.requestConnect();
        // IsRegiste is set without checking whether requestConnect was accepted.
        PrefStore.getInstance().putBoolean("IsRegiste", true);
    }

    @Override
    protected void onMessage(Message message) {
		switch (message.what) {
            case 9:
                onDisconnect();
                break;
            case 8:
                onConnect();
                break;
			case 12:
				// Registration happens on the handler, so the receiver and the agent listener
				// change together.
				callback = (EventReceiver) message.obj;
				agent.addListener(this);
				break;
			case 13:
				callback = null;
				agent.removeListener(this);
				break;
			case 14:
				handleAgentEvent((JSONObject)message.obj);
				if (callback != null) {
					EventReceiver receiver = callback;
					receiver.onSuccess(8, reportBundle);
				}
				break;
		}
	}

	@Override
	public void setListener(EventReceiver receiver) {
		Message.obtain(getMainHandler(), 12, receiver).sendToTarget();
	}

	@Override
	public void onConnectionChanged(boolean connected) {
	}

	@Override
	public boolean onRequestHandled(JSONObject json) {
        // Only posts the report; parsing and delivery happen later on the handler, in arrival
        // order.
        Message.obtain(getMainHandler(), 14, json).sendToTarget();
		return true;
	}

	@Override
	public boolean onResponseHandled(JSONObject event) {
		return false;
    }

    @Override
    public void onTick() {

    }

	@Override
	public void deactivate() {
	    onDisconnect();
	}

	@Override
	public void activate() {
    	// Message 8 runs onConnect on the handler.
    	getMainHandler().sendEmptyMessage(8);
	}

	@Override
	public void onDestroy() {
	    pause();
	    super.onDestroy();
	}

	@Override
	public void pause() {//暂停此前的调用，使回调中callback为空
	    getMainHandler().sendEmptyMessage(13);
    }
}
