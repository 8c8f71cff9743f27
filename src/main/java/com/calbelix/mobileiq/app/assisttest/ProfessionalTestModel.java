/*
 * Runs one network test at a time (HTTP, trace route, or a ping run through UdpTest), selected by
 * a numeric test type, against one destination. It turns the JSON result into display text, a
 * server report and exported text files. The public callbacks (clear, postUpdate, flush, onResult,
 * loadQueue) only post messages to the main handler, and onMessage dispatches them to
 * updateConfig, runTest, stopTest, parseResult or exportResults, so all real work runs on that
 * handler's thread. updateConfig sends website maps and placeholder result item lists to the
 * listener. The caller must hand those item lists back in postUpdate's params, because parseResult
 * looks them up by key and fills them in place.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.calbelix.agent.settings.ConfigRegistry;
import com.calbelix.apn.ByteFormatter;
import com.calbelix.log.file.Logger;
import com.calbelix.diagnosis.Constants;
import com.calbelix.lang.LangPackage;
import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.app.controller.QueueController;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.TestResultConstants;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.model.TestResultItem;
import com.calbelix.mobileiq.test.HttpTest;
import com.calbelix.mobileiq.test.NetworkTest;
import com.calbelix.mobileiq.test.TraceTest;
import com.calbelix.mobileiq.test.UdpTest;
import com.calbelix.libagent.testagent.TestAgent;

public class ProfessionalTestModel extends BasicModel implements QueueController, TestResultConstants, NetworkTest.ResultListener
{
    private String TAG = "ProfessionalTestModel";
    
	/**
	 * Destination host handed to each test builder and echoed as destName in the server report.
	 */
	private String destName;
    /**
     * Selects the test: 11 is HTTP, 10 is trace route, 38 is the UdpTest ping; stays -1 until
     * postUpdate sets it.
     */
    private int testType = -1;
    private HttpTest httpTest;
    private TraceTest traceTest;
    private UdpTest tcpPingTest;
    /**
     * Set by runTest, cleared by stopTest and at the end of parseResult; a new runTest stops the
     * old test first when it is set.
     */
    private boolean running = false;
    /**
     * Map given to postUpdate; parseResult reads the item list for the current test type from it,
     * so it must hold the lists built by updateConfig.
     */
    private Map<String, Object> testParams = null;
    
    public ProfessionalTestModel()
    {
        super(0);
    }
    
    /**
     * Sorts a copy, so the caller's list keeps its order, by descending level: summary items
     * (level 2) come first, then hop items (level 1). A single header, taken from the first level
     * 1 item, separates the two groups. Returns "" for null.
     */
    private String formatResults(List<TestResultItem> results)
    {
        if(results == null)
            return "";
        
        List<TestResultItem> items = new ArrayList<TestResultItem>();
        items.addAll(results);
        // Collections.sort is stable, so levels [1, 2, 1] become [2, 1, 1] and items with the same
        // level keep their order.
        Collections.sort(items, new Comparator<TestResultItem>() {
            public int compareByLevel(TestResultItem left, TestResultItem right) {
                return right.level - left.level;
            }
            
            @Override
            public int compare(TestResultItem arg0, TestResultItem arg1) {
                return compareByLevel(arg0, arg1);
            }
        });
        
        StringBuilder sb = new StringBuilder();
        boolean flag = false;
        for(int i = 0; i < items.size(); ++i) {
            TestResultItem item = items.get(i);
            // The flag makes the header appear only once, before the first level 1 item, even when
            // there are many hops.
            if(item.level == 1 && !flag) {
                flag = true;
                sb.append("\n" + StringResources.getString(item.getHeaderKey()) + ":\n");
            }
                
            sb.append(item.toString());
        }
        
        return sb.toString();
    }
    
    /**
     * Writes each queued text to its own file under /sdcard/mobileiq/<dir> and returns a summary:
     * a localized heading, then one tab-indented path per file written. Only the "http" summary
     * has no leading newline, so it can start the combined export text and the others follow on
     * new lines. An empty queue gives "".
     */
    private String saveResultFiles(Queue<String> hosts, String dir)
    {
        if(hosts.isEmpty())
            return "";
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        StringBuilder sb = new StringBuilder();
        String name = "";
        String newline = "\n";
        if("http".equals(dir)) {
            name = "http_test";
            newline = "";
        }
        else if("tracert".equals(dir)) {
            name = "tracert_test";
        }
        else if("ping".equals(dir)) {
            name = "ping_test";
        }
        sb.append(newline);
        sb.append(StringResources.getString(name));
        sb.append(StringResources.getString("export_test_result") + "\n");
        while(hosts != null && !hosts.isEmpty())
        {
            File dirFile = new File("/sdcard/mobileiq/" + dir);
            if(!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // The name is the directory plus a millisecond timestamp, e.g.
            // "ping_<yyyy-MM-dd-HH-mm-ss-SSS>.txt"; if that file exists, "_1", "_2", ... is
            // added before ".txt".
            String stamp = sdf.format(new Date());
            String filePath = String.format("%s_%s.txt", dir, stamp);
            File file = new File(dirFile, filePath);
            for(int n = 1; file.exists(); ++n) {
                file = new File(dirFile, String.format("%s_%s_%d.txt", dir, stamp, n));
            }
            FileOutputStream fos = null;
            try {
                // take the entry first so a failing file cannot stall the loop
                String text = hosts.poll();
                fos = new FileOutputStream(file);
                // Text is stored in GBK encoding. If the write fails, the error is logged and the
                // path is left out of the summary.
                fos.write(text.getBytes("gbk"));
                sb.append("\t" + file.getAbsolutePath() + "\n");
            }
            catch(Exception exc) {
                Logger.e(TAG, exc.getMessage());
            }
            finally {
                if(fos != null) {
                    try {
                        fos.close();
                    }
                    catch(IOException e) {}
                }
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Adds the three placeholder item lists to the given map in place and returns that same map.
     */
    private HashMap<String, Object> buildItems(HashMap<String, Object> configMap)
    {
        putHttpItems(configMap);
        putTraceItems(configMap);
        putPingItems(configMap);
        
        return configMap;
    }
    
    /**
     * Level 2 places this item with the summary items. fillErrorCode finds it again by this
     * localized title and replaces the "-" content.
     */
    private TestResultItem createErrorCodeItem()
    {
        TestResultItem item = new TestResultItem();
        item.title = StringResources.getString("task_error_code");
        item.level = 2;
        item.code = 2;
        item.content = "-";
        item.kind = 1;
        
        return item;
    }
    
    /**
     * The string resource named by key holds comma-separated index keys, and each trimmed key
     * becomes one item whose content is "-". For example "a, b" gives keys "a" and "b". Level 1
     * items get kind 2 and code 1, and all other levels get kind 1 and code 2. With errorcode set,
     * the error-code item is appended last.
     */
    private List<TestResultItem> buildTestItems(String key, int level, boolean errorcode)
    {
        List<TestResultItem> result = new ArrayList<TestResultItem>();
        String indexes = StringResources.getString(key);
        String[] indexList = indexes.split(",");
        int kind = 1;
        int code = 2;
        if(level == 1) {
            kind = 2;
            code = 1;
        }
        for(int i = 0; i < indexList.length; ++i) {
            TestResultItem item = new TestResultItem();
            item.key = indexList[i].trim();
            // The title comes from TestAgent.formatIndexValue called with -1 in place of a
            // measured value.
            item.title = TestAgent.getInstance().formatIndexValue(-1L, item.key);
            item.level = level;
            item.kind = kind;
            item.code = code;
            item.content = "-";
            result.add(item);
        }
        if(errorcode) {
            result.add(createErrorCodeItem());
        }
        
        return result;
    }
    
    private Map<String, String> parseWebsites(String content)
    {
        Map<String, String> result = new TreeMap<String, String>(new Comparator<String>() {
            public int compareReverse(String left, String right) {
                return right.compareTo(left);
            }
                
            @Override
            public int compare(String left, String right) {
                return compareReverse(left, right);
            }
        });
        if(content != null) {
            String temp = content.trim().replaceAll("http://", "");
            String[] websites = temp.split(",");
            for(int i = 0; i < websites.length; ++i) {
                String element = websites[i].trim();
                String[] params = element.split("::");
                if(params.length >= 2)
                    result.put(params[0].trim(), params[1].trim());
            }
        }
        
        return result;
    }
    
    /**
     * Fills only level 2 items that have a key, formatting the long value found under that key in
     * jdata. A missing key or a negative value leaves "-". Returns false only when an argument is
     * null. A non-numeric value makes getLong throw.
     */
    private boolean fillItemValues(JSONObject jdata, List<TestResultItem> items) throws JSONException
    {
        if(jdata == null || items == null)
            return false;
        
        Iterator<TestResultItem> it = items.iterator();
        while(it.hasNext()) {
            TestResultItem item = it.next();
            String key = item.key;
            if(item.level != 2 || key == null)
                continue;
            long value = -1L;
            if(jdata.has(key))
                value = jdata.getLong(key);
            if(value >= 0)
                item.content = TestAgent.getInstance().formatIndexValue(value, key);
        }
        
        return true;
    }

    /**
     * Expects parameter.parameter.results[0] to contain resultParameter and taskErrorCode. Steps
     * run in order: fill values, fill the error code, for a trace rebuild the hop items, report,
     * then send listener code 5 with the formatted text and the raw result. On a JSONException
     * nothing is sent, but running is still cleared.
     */
    private void parseResult(JSONObject parameter)
    {
        JSONArray results = parameter.optJSONObject("parameter").optJSONArray("results");
        JSONObject result = results.optJSONObject(0);
        try {
            JSONObject jdata = result.getJSONObject("resultParameter");
            if(testType == 11) {
                // For HTTP, meanQuality is added to resultParameter before the items are filled,
                // so a summary item keyed meanQuality can show it and the report sent later
                // includes it.
                jdata.put("meanQuality", ByteFormatter.calcMeanQuality(100.0, jdata.optLong("resolveTime"), jdata.optLong("connectTime"), jdata.optLong("firstByteTime"), jdata.optLong("downloadTime"), jdata.optLong("throughput")));
            }
            List<TestResultItem> items = null;
            switch(testType)
            {
            case 11:
                items = (List<TestResultItem>)testParams.get("key_http_test_items");
                break;
            case 10:
                items = (List<TestResultItem>)testParams.get("key_trace_test_items");
                break;
            case 38:
                items = (List<TestResultItem>)testParams.get("key_ping_test_items");
                break;
            }
            // Items are lists shared with testParams, so these calls change the caller's lists
            // directly.
            fillItemValues(jdata, items);
            fillErrorCode(result, items);
            if(testType == 10) {
                fillSubResults(result, items);
            }
            reportResult(result);
            
            Bundle bundle = new Bundle();
            bundle.putInt("key_test_type", testType);
            bundle.putString("key_test_result", formatResults(items));
            bundle.putString("key_test_result_origin", result.toString());
            getListener().onSuccess(5, bundle);
        }
        catch(JSONException exc) {
            exc.printStackTrace();
            Log.e(TAG, "Parser results json failed, " + exc.getMessage());
        }
        running = false;
    }
    
    /**
     * Finds the first item whose title equals the localized "task_error_code" text and sets its
     * content. A nonzero code is looked up in LangPackage under "Lang.Error.<code>" (for example 5
     * gives "Lang.Error.5"), and zero shows the localized "none".
     */
    private void fillErrorCode(JSONObject result, List<TestResultItem> items) throws JSONException
    {
        if(result == null || items == null)
            return;
        
        int code = result.getInt("taskErrorCode");
        Iterator<TestResultItem> it = items.iterator();
        while(it.hasNext()) {
            TestResultItem item = it.next();
            if(StringResources.getString("task_error_code").equals(item.title)) {
                if(code != 0) {
                    item.content = LangPackage.getInstance().getString(String.format("Lang.Error.%d", code));
                }
                else {
                    item.content = StringResources.getString("none");
                }
                break;
            }
        }
    }
    
    /**
     * Removing all level 1 items first also clears hops left by an earlier result on the same
     * shared list. The error-code item is level 2, so it stays. Then each hop in resultSubData
     * gets a fresh set of level 1 items, appended after the summary items.
     */
    private void fillSubResults(JSONObject result, List<TestResultItem> items) throws JSONException
    {
        if(result == null || items == null)
            return;
        
        JSONArray sub = result.getJSONArray("resultSubData");
        JSONObject jdata = result.getJSONObject("resultParameter");
        // drop the placeholder hop items, one set per hop is added below
        for(int i = 0; i < items.size(); ) {
            if(items.get(i).level == 1) {
                items.remove(i);
            }
            else
                ++i;
        }
        for(int i = 0; i < sub.length(); ++i) {
            JSONObject data = sub.getJSONObject(i);
            List<TestResultItem> ipIdens = buildTestItems("tracert_sub_indexes", 1, false);
            for(int j = 0; j < ipIdens.size(); ) {
                TestResultItem item = ipIdens.get(j);
                // Indexes missing from this hop are removed without advancing j, so the next item
                // moves into slot j.
                if(!data.has(item.key)) {
                    ipIdens.remove(j);
                    continue;
                }
                // If the index has no definition, or its dataType is "str", the raw string is
                // shown. Otherwise the long is formatted, and a negative value leaves the content
                // empty.
                JSONObject o = ConfigRegistry.getInstance().getTrafficInfo().getTestIndex(item.key);
                String content = "";
                if(o == null) {
                    content = data.getString(item.key);
                }
                else {
                    String dataType = "";
                    if(o.has("dataType")) {
                        dataType = o.getString("dataType");
                    }
                    if(dataType.equals("str")) {
                        content = data.getString(item.key);
                    }
                    else {
                        long value = -1L;
                        if(data.has(item.key)) {
                            value = data.getLong(item.key);
                        }
                        if(value >= 0) {
                            content = TestAgent.getInstance().formatIndexValue(value, item.key);
                        }
                    }
                }
                // Hop numbers start at 1: the first hop's item titled "IP" becomes "IP 1".
                item.title = String.format("%s %d", item.title, i + 1);
                item.content = content;
                ++j;
            }
            items.addAll(ipIdens);
        }
    }
    
    private Map<String, Object> putHttpItems(Map<String, Object> configMap)
    {
        configMap.put("key_http_test_items", buildTestItems("http_indexes", 2, true));
        
        return configMap;
    }
    
    /**
     * Trace items are the level 2 summary items, then level 1 placeholder hops plus a level 2
     * error-code item; the placeholders are replaced per hop by fillSubResults.
     */
    private Map<String, Object> putTraceItems(Map<String, Object> configMap)
    {
        List<TestResultItem> items = buildTestItems("tracert_indexes", 2, false);
        items.addAll(buildTestItems("tracert_sub_indexes", 1, true));
        configMap.put("key_trace_test_items", items);
        
        return configMap;
    }
    
    private Map<String, Object> putPingItems(Map<String, Object> configMap)
    {
        configMap.put("key_ping_test_items", buildTestItems("ping_indexes", 2, true));
        
        return configMap;
    }
    
    /**
     * Reads "professionaltest" from the agent settings. Any list that is missing or empty falls
     * back to a default string resource. If getString throws partway, values already read are kept
     * and the rest use defaults. Each list is stored as a parsed map under its own key.
     */
    private Map<String, Object> loadWebsites(Map<String, Object> configMap)
    {
        JSONObject settings = AgentConfig.getInstance().getSettings();
        String httpWebsites = null;
        String traceWebsites = null;
        String pingWebsites = null;
        if(settings.has("professionaltest")) {
            try {
                JSONObject tests = settings.getJSONObject("professionaltest");
                httpWebsites = tests.getString("httpWebsites");
                if(httpWebsites.equals(""))
                    httpWebsites = null;
                // trace and ping tests share the ping websites
                traceWebsites = tests.getString("pingWebsites");
                if(traceWebsites == null || traceWebsites.equals(""))
                    traceWebsites = null;
                pingWebsites = traceWebsites;
            }
            catch(JSONException exc) {
                Log.e(TAG, "Get professional test websites failed, " + exc.getMessage());
            }
        }
        
        if(httpWebsites == null)
            httpWebsites = StringResources.getString("default_http_test_ips");
        if(pingWebsites == null)
            pingWebsites = StringResources.getString("default_ping_test_ips");
        if(traceWebsites == null)
            traceWebsites = StringResources.getString("default_ping_test_ips");
        
        configMap.put("key_http_web_sites", parseWebsites(httpWebsites));
        configMap.put("key_trace_web_sites", parseWebsites(traceWebsites));
        configMap.put("key_ping_web_sites", parseWebsites(pingWebsites));
        
        return configMap;
    }

    /**
     * Sends the result to the server with taskErrorCode as the status. The report holds the test
     * type, destination name, the IPv4 address converted from hostIpv4, the full resultParameter
     * and the device status.
     */
    private void reportResult(JSONObject result) throws JSONException
    {
        JSONObject test_result = result.getJSONObject("resultParameter");
        JSONObject para = new JSONObject();
        int status = result.getInt("taskErrorCode");
        para.put("applicationType", Constants.applicationType);
        para.put("testType", testType);
        para.put("destName", destName);
        para.put("destIp", ByteFormatter.intToIp(test_result.getInt("hostIpv4")));
        para.put("result", test_result);
        para.put("mobileAgentStatus", DeviceInfo.getInstance().buildReportJson());
        NetClientSession.getInstance().reportTestResult(status, para);
    }
    
    /**
     * Saves the queues for HTTP, trace and ping to their own directories and sends the joined
     * summaries, in that order, to the listener as progress code 6.
     */
    private void exportResults(Map<String, Queue<String>> results)
    {
        Queue<String> httpResults = results.get("key_http_test_results");
        Queue<String> traceResults = results.get("key_trace_test_results");
        Queue<String> pingResults = results.get("key_ping_test_results");
        String httpFiles = saveResultFiles(httpResults, "http");
        String traceFiles = saveResultFiles(traceResults, "tracert");
        String pingFiles = saveResultFiles(pingResults, "ping");
        Bundle bundle = new Bundle();
        bundle.putString("key_export_test_result", httpFiles + traceFiles + pingFiles);
        getListener().onProgress(6, bundle);
    }
    
    /**
     * Returns the test's total time, or 0 if the builder produced no test. Registering this object
     * as listener is what brings the result back through onResult.
     */
    private int startHttpTest()
    {
        HttpTest.Builder builder = new HttpTest.Builder();
        builder.setDestIp(destName);
        HttpTest test = builder.buildTest();
        if(test == null) {
            Logger.e(TAG, "Can't create http test!");
            return 0;
        }
        httpTest = test;
        httpTest.setResultListener(this);
        httpTest.start();
        
        return (int)httpTest.getTotalTime();
    }
    
    /**
     * Same flow as startHttpTest but for the trace-route test.
     */
    private int startTraceTest()
    {
        TraceTest.TraceBuilder builder = new TraceTest.TraceBuilder();
        builder.setDestIp(destName);
        TraceTest test = builder.createTest();
        if(test == null) {
            Logger.e(TAG, "Can't create trace test!");
            return 0;
        }
        traceTest = test;
        traceTest.setResultListener(this);
        traceTest.start();
        
        return (int)traceTest.getTotalTime();
    }
    
    /**
     * Same flow, using UdpTest for the ping test type.
     */
    private int startTcpPingTest()
    {
        UdpTest.UdpTestBuilder builder = new UdpTest.UdpTestBuilder();
        builder.setDestIp(destName);
        UdpTest test = builder.createTest();
        if(test == null) {
            Logger.e(TAG, "Can't create tcp ping test!");
            return 0;
        }
        tcpPingTest = test;
        tcpPingTest.setResultListener(this);
        tcpPingTest.start();
        
        return (int)tcpPingTest.getTotalTime();
    }
    
    /**
     * Closes each running test and drops its reference, so a later runTest starts from empty
     * fields.
     */
    private void closeTests()
    {
        if(httpTest != null) {
            httpTest.close();
            httpTest = null;
        }
        if(traceTest != null) {
            traceTest.close();
            traceTest = null;
        }
        if(tcpPingTest != null) {
            tcpPingTest.close();
            tcpPingTest = null;
        }
    }
    
    /**
     * Any test still running is stopped first. A test type outside 10, 11 and 38 starts no test,
     * but statistics and listener code 3 are still sent, with a timeout of 0.
     */
    private void runTest()
    {
        if(running)
            stopTest();
        
        int timeout = 0;
        switch(testType)
        {
        case 38:
            timeout = startTcpPingTest();
            break;
        case 10:
            timeout = startTraceTest();
            break;
        case 11:
            timeout = startHttpTest();
            break;
        }
        NetClientSession.getInstance().startStatistic(8, null);
        running = true;
        Bundle bundle = new Bundle();
        // getTotalTime is in microseconds; the presenter's timeout is in milliseconds.
        bundle.putInt("key_test_time_out", timeout / 1000);
        getListener().onSuccess(3, bundle);
    }
    
    private void stopTest()
    {
        running = false;
        closeTests();
    }
    
    /**
     * Builds a fresh serializable map of website maps and placeholder item lists and sends it as
     * progress code 0 with the update flag set.
     */
    private void updateConfig()
    {
        HashMap<String, Object> configMap = new HashMap<String, Object>();
        
        loadWebsites(configMap);
        buildItems(configMap);
        
        Bundle bundle = new Bundle();
        bundle.putBoolean("key_on_update_config", true);
        bundle.putSerializable("key_update_config_content", configMap);
        getListener().onProgress(0, bundle);
    }
    
    @Override
    public void clear()
    {
        getMainHandler().sendEmptyMessage(0);
    }

    /**
     * The fields are stored before message 1 is posted, so runTest on the handler thread sees this
     * test's values.
     */
    @Override
    public void postUpdate(int testType, String destName, Map<String, Object> params)
    {
        this.testType = testType;
        this.destName = destName;
        this.testParams = params;
        getMainHandler().sendEmptyMessage(1);
    }

    @Override
    protected void onMessage(Message msg)
    {
        switch(msg.what)
        {
        case 0:
            updateConfig();
            break;
        case 1:
            runTest();
            break;
        case 2:
            stopTest();
            break;
        case 4:
            parseResult((JSONObject)msg.obj);
            break;
        case 6:
            exportResults((Map<String, Queue<String>>)msg.obj);
            break;
        }
    }

    @Override
    public void onDestroy()
    {
        stopTest();
        super.onDestroy();
        testParams = null;
    }
    
    @Override
    public void onResult(NetworkTest test, JSONObject result)
    {
        if(isReleased())
            return;
        Message.obtain(getMainHandler(), 4, result).sendToTarget();
    }

    @Override
    public void loadQueue(Map<String, Queue<String>> resultQueueMap)
    {
        Message.obtain(getMainHandler(), 6, resultQueueMap).sendToTarget();
    }

    @Override
    public void flush()
    {
        getMainHandler().sendEmptyMessage(2);
    }
}
