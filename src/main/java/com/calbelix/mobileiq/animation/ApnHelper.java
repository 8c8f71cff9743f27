/*
 * Reads and rewrites the device's APN rows through the telephony carriers content provider, using
 * fixed per-type defaults from getDefaultApnParams. The reset entry points (resetDefaultApns,
 * resetApnByOperator, applyApnByOperator) pick APN type strings or existing rows and push each
 * through setApnForType or updateApn. setApnForType refreshes matching rows with updateApn or
 * inserts a new row with addApn. isApnMatchingOperator then checks the first current row and, if
 * it fits, makes it preferred through setPreferredApn. The read helpers return formatted text or
 * string maps of the preferred or current rows, and the maps are the input isValidApn judges. The
 * shared state is the context given at construction plus apnList and apnNameSet, which getApnList
 * and getCurrentApnMaps clear.
 */
package com.calbelix.mobileiq.animation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.calbelix.log.file.Logger;
import com.calbelix.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApnHelper {
    public static final String TAG = "APNHelper";
    public static final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");
    public static final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    /**
     * Operator codes are compared as plain ints throughout. 0 and 1 always share a branch, while 2
     * and 3 each get their own. OPERATOR_NONE (4) makes isValidApn and resetApnByOperator return
     * false at once, and applyApnByOperator treats it like 3.
     */
    public static final int OPERATOR_CMCC = 0;
    public static final int OPERATOR_CMCC_WAP = OPERATOR_CMCC + 1;
    public static final int OPERATOR_UNICOM = OPERATOR_CMCC_WAP + 1;
    public static final int OPERATOR_TELECOM = OPERATOR_UNICOM + 1;
    public static final int OPERATOR_NONE = OPERATOR_TELECOM + 1;
    /**
     * The SIM_ codes take the same values, 0 to 3, as the OPERATOR_ codes of the same suffix.
     */
    public static final int SIM_CMCC = 0;
    public static final int SIM_CMCC_WAP = SIM_CMCC + 1;
    public static final int SIM_UNICOM = SIM_CMCC_WAP + 1;
    public static final int SIM_TELECOM = SIM_UNICOM + 1;
    String lastApnType;
    private String lastApnName;
    private String lastApnProxy;
    private String lastApnPort;
    int retryCount;
    private boolean apnUpdating;
    Context context;
    Cursor apnCursor;
    Cursor preferCursor;
    /**
     * resetDefaultApns hands these types to setApnForType in this order. Each one is a key that
     * getDefaultApnParams knows, so addApn and updateApn have defaults to write for all six.
     */
    private String[] apnTypes = new String[] { "cmwap", "cmnet", "uniwap", "3gwap", "ctwap", "ctnet" };
    private ArrayList<String> apnList = new ArrayList<String>();
    /**
     * Used as a set of names, with the same name as key and value. getApnList fills it while
     * scanning so that later rows with a repeated name are dropped. getCurrentApnMaps also clears
     * it.
     */
    private Map<String, String> apnNameSet = new HashMap<String, String>();

    /**
     * Counts a network that is still connecting as connected. Returns false for a null context or
     * when there is no active network.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        boolean isNetworkAvailable = false;

        if (activeNetInfo != null) {
            isNetworkAvailable = activeNetInfo.isConnectedOrConnecting();
        }

        return isNetworkAvailable;
    }

    public ApnHelper(Context context) {
        this.context = context;
    }

    /**
     * Overwrites the row whose _id is apnUniqueName with the defaults for apnType and sets current
     * to 1, while the row's own name and apn columns are left as stored. apnid is the row's
     * existing type list, which is kept with "default" added. The method returns true only when
     * the provider reports at least one updated row. An unknown apnType, a null context, a null
     * resolver or a null id all return false without writing.
     */
    private boolean updateApn(String apnUniqueName, String apnType, String apnid) {
        boolean result = false;
        Map<String, String> defaultParam = getDefaultApnParams(apnType);

        // An empty map means getDefaultApnParams has no entry for this type. For example, "wap" or
        // "CMWAP" reach this return, because matching there is exact.
        if (defaultParam.size() <= 0) {
            return result;
        }

        if (context == null) {
            return result;
        }

        String id = null;

        ContentResolver resolver = context.getContentResolver();

        if (resolver == null) {
            return result;
        }

        // A null type list becomes "" so the "default" insertion below can work on a string.
        apnid = (apnid == null ? "" : apnid);

        if (apnUniqueName == null) {
            return result;
        }

        id = apnUniqueName;

        ContentValues values = new ContentValues();
        int count = 0;

        // Carrier identity and proxy fields are forced to the defaults. For a net-style type the
        // proxy and port defaults are "", so an existing proxy on the row is cleared.
        values.put("numeric", defaultParam.get("numeric"));
        values.put("mcc", defaultParam.get("mcc"));
        values.put("mnc", defaultParam.get("mnc"));
        values.put("proxy", defaultParam.get("proxy"));
        values.put("port", defaultParam.get("port"));

        // Make sure "default" is in the type list: "" becomes "default", "mms" becomes
        // "mms,default", and any list already containing "default" is kept unchanged.
        String type = apnid;

        if (!type.contains("default")) {
            type = (type.equals("") ? "default" : (type + "," + "default"));
        }

        values.put("type", type);
        values.put("mmsc", defaultParam.get("mmsc"));
        values.put("user", defaultParam.get("user"));
        values.put("password", defaultParam.get("password"));

        // Every branch of getDefaultApnParams sets authtype, so it is always written here. ppppwd
        // exists only for ctwap and ctnet and is otherwise left as stored.
        values.put("authtype", defaultParam.get("authtype"));

        if (defaultParam.containsKey("ppppwd")) {
            values.put("ppppwd", defaultParam.get("ppppwd"));
        }

        values.put("current", 1);

        try {
            // The row is chosen by a where clause built from the id string. SQL, permission and
            // null-pointer failures are logged and leave count at 0, so the method reports false.
            count = resolver.update(CARRIERS_URI, values, "_id=" + id, null);
        } catch (SQLException e) {
            Log.d(TAG, e.getMessage());
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to write APN settings");
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException to write APN settings");
        }

        if (null != null) {
            ((Cursor) null).close();
        }

        return count > 0;
    }

    /**
     * Checks for root by starting su and treating exit status 0 as granted. Any exception, for
     * example su not being present, leaves the result false.
     */
    public static boolean isRooted(String cmd) {
        Process process = null;
        boolean hasPermission = false;

        try {
            process = Runtime.getRuntime().exec("su");
            // Closing stdin gives su end of input, so a shell that did start reads no command and
            // exits; that lets waitFor return.
            process.getOutputStream().close();

            hasPermission = process.waitFor() == 0;
        } catch (Exception e) {
        } finally {
            try {
                // This runs even when exec threw. In that case process is null, and the resulting
                // exception is swallowed by the inner catch.
                process.destroy();
            } catch (Exception e) {
            }
        }

        return hasPermission;
    }

    /**
     * Inserts a row built entirely from the defaults for apnType, with current set to 1, and
     * returns the new row's numeric _id. A result of 0 means nothing usable came back: an unknown
     * type, no context or resolver, insert returning null, or any of the caught failures.
     */
    private int addApn(String apnType) {
        Map<String, String> defaultParam = getDefaultApnParams(apnType);

        if (defaultParam.size() <= 0) {
            return 0;
        }

        Log.i(TAG, "addCmwapAPN apnType:" + apnType + "; defaultParam:" + defaultParam.get("name") + "; proxy"
                + defaultParam.get("proxy"));

        if (context == null) {
            return 0;
        }

        ContentResolver resolver = context.getContentResolver();

        if (resolver == null) {
            return 0;
        }

        ContentValues values = new ContentValues();

        values.put("name", defaultParam.get("name"));
        values.put("apn", defaultParam.get("apn"));
        values.put("numeric", defaultParam.get("numeric"));
        values.put("mcc", defaultParam.get("mcc"));
        values.put("mnc", defaultParam.get("mnc"));
        values.put("proxy", defaultParam.get("proxy"));
        values.put("port", defaultParam.get("port"));
        values.put("mmsc", defaultParam.get("mmsc"));
        values.put("user", defaultParam.get("user"));
        values.put("password", defaultParam.get("password"));

        // authtype and ppppwd are copied only when present. With the current defaults authtype
        // always is, and ppppwd is present only for the ct types.
        if (defaultParam.containsKey("authtype")) {
            values.put("authtype", defaultParam.get("authtype"));
        }

        if (defaultParam.containsKey("ppppwd")) {
            values.put("ppppwd", defaultParam.get("ppppwd"));
        }

        values.put("current", 1);

        Cursor cursor = null;

        String id = null;

        try {
            // The provider answers an insert with the Uri of the new row. Querying that Uri is how
            // the _id is read back.
            Uri newRow = resolver.insert(CARRIERS_URI, values);

            if (newRow != null) {
                cursor = resolver.query(newRow, null, null, null, null);
                cursor.moveToFirst();
                id = cursor.getString(cursor.getColumnIndex("_id"));
                cursor.close();

                // A non-numeric _id makes parseInt throw NumberFormatException, a subclass of
                // IllegalArgumentException. The catch below handles it, and the method then
                // returns 0.
                return Integer.parseInt(id);
            }
        } catch (SQLException e) {
            Log.d(TAG, e.getMessage());
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to write APN settings");
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Reached only when the insert path did not return. This closes a cursor that was left
        // open when an exception struck after the query.
        if (cursor != null) {
            cursor.close();
        }

        return 0;
    }

    /**
     * Returns a new map of column defaults for one APN type string, matched exactly and
     * case-sensitively; null is treated as "". Any other string gives an empty map, which every
     * caller reads as "no such type". Each non-empty map holds the same twelve base keys, and only
     * ctwap and ctnet add a thirteenth, ppppwd.
     */
    private Map<String, String> getDefaultApnParams(String apnType) {
        apnType = apnType == null ? "" : apnType;
        Log.i(TAG, "getApnDefaultParam:" + apnType);
        HashMap<String, String> map = new HashMap<String, String>();

        if (apnType.equals("cmwap")) {
            // The name is the type with a fixed prefix, so cmwap gives "MYcmwap". numeric is
            // always mcc followed by mnc, which isValidApn later requires.
            map.put("name", "MY" + apnType);
            map.put("apn", apnType.toLowerCase());
            map.put("numeric", "46002");
            map.put("mcc", "460");
            map.put("mnc", "02");
            // Wap-style types (cmwap, uniwap/3gwap, ctwap) carry a proxy and port 80. The
            // net-style types leave proxy, port and mmsc empty. These are the proxy shapes that
            // isValidApn, getApnStatus and applyApnByOperator test for.
            map.put("proxy", "10.0.0." + "172");
            map.put("port", "80");
            map.put("mmsc", "http://moternet.com.cn/");
            map.put("type", "default");
            map.put("user", "");
            map.put("password", "");
            map.put("authtype", "0");
        } else if (apnType.equals("uniwap") || apnType.equals("3gwap")) {
            Log.i(TAG, "getApnDefaultParam in type:" + apnType);
            map.put("name", "MY" + apnType);
            map.put("apn", apnType.toLowerCase());
            map.put("numeric", "46001");
            map.put("mcc", "460");
            map.put("mnc", "01");
            map.put("proxy", "10.0.0." + "172");
            map.put("port", "80");
            map.put("mmsc", "http://moternet.com.cn/");
            map.put("type", "default");
            map.put("authtype", "0");
            map.put("user", "");
            map.put("password", "");
        } else if (apnType.equals("cmnet")) {
            Log.i(TAG, "getApnDefaultParam in type:" + apnType);
            map.put("name", "MY" + apnType);
            map.put("apn", apnType.toLowerCase());
            map.put("numeric", "46002");
            map.put("mcc", "460");
            map.put("mnc", "02");
            map.put("proxy", "");
            map.put("port", "");
            map.put("mmsc", "");
            map.put("type", "default");
            // isValidApn demands an authtype above 0 only for operator 3. Among the defaults, only
            // the ct types, which use 3, meet that demand.
            map.put("authtype", "-1");
            map.put("user", "");
            map.put("password", "");
        } else if (apnType.equals("3gnet") || apnType.equals("uninet")) {
            Log.i(TAG, "getApnDefaultParam in type:" + apnType);
            map.put("name", "MY" + apnType);
            map.put("apn", apnType.toLowerCase());
            map.put("numeric", "46001");
            map.put("mcc", "460");
            map.put("mnc", "01");
            map.put("proxy", "");
            map.put("port", "");
            map.put("mmsc", "");
            map.put("type", "default");
            map.put("authtype", "-1");
            map.put("user", "");
            map.put("password", "");
        } else if (apnType.equals("ctwap")) {
            Log.i(TAG, "getApnDefaultParam in type CTWAP:" + apnType);
            map.put("name", "MY" + apnType);
            map.put("apn", apnType.toLowerCase());
            map.put("numeric", "46003");
            map.put("mcc", "460");
            map.put("mnc", "03");
            map.put("proxy", "10.0.0." + "200");
            map.put("port", "80");
            map.put("mmsc", "");
            map.put("type", "default");
            map.put("ppppwd", "#777");
            map.put("authtype", "3");
            map.put("user", "ctnet@mycdma.cn");
            map.put("password", "vnet.mobi");
        } else if (apnType.equals("ctnet")) {
            Log.i(TAG, "getApnDefaultParam in type CTWAP:" + apnType);
            map.put("name", "MY" + apnType);
            map.put("apn", apnType.toLowerCase());
            map.put("numeric", "46003");
            map.put("mcc", "460");
            map.put("mnc", "03");
            map.put("proxy", "");
            map.put("port", "");
            map.put("mmsc", "");
            map.put("type", "default");
            map.put("ppppwd", "#777");
            map.put("authtype", "3");
            map.put("user", "ctnet@mycdma.cn");
            map.put("password", "vnet.mobi");
        }

        return map;
    }

    /**
     * Refreshes apnNameSet through getApnList, then runs setApnForType for each entry of apnTypes.
     * The per-type outcome is ignored and the method always returns true.
     */
    public boolean resetDefaultApns() {
        DeviceInfo device = DeviceInfo.getInstance();
        String statusNetworkType = device.getNetworkLabel();
        getApnList();

        for (int i = 0; i < this.apnTypes.length; ++i) {
            setApnForType(this.apnTypes[i]);
        }

        return true;
    }

    /**
     * Points the preferred-APN entry at row apnID by updating the preferapn Uri with apn_id.
     * Success here means that the follow-up query returned a cursor at all, whether or not it
     * holds rows. An SQLException or SecurityException leaves the result false.
     */
    public boolean setPreferredApn(int apnID) {
        boolean result = false;
        ContentResolver resolver = context.getContentResolver();

        if (resolver == null) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("apn_id", Integer.valueOf(apnID));
        try {
            resolver.update(PREFER_APN_URI, values, null, null);

            Cursor cursor = resolver.query(PREFER_APN_URI, new String[] { "name", "apn" }, "_id=" + apnID, null, null);

            if (cursor != null) {
                result = true;
                cursor.close();
                result = true;
            } else {
                result = false;
            }
        } catch (SQLException e) {
            Log.d(TAG, "-----" + e.getMessage());
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to write APN settings");
        }

        return result;
    }

    /**
     * Rewrites each row marked current = 1, or the preferred row when isCurrentApn is true,
     * through updateApn. A row whose apn is already a known type keeps that type and gets its
     * defaults. Any other row is classed by its proxy, then rewritten as that type with its
     * original type list kept. When the query gives no cursor, cmnet and cmwap are inserted and
     * isApnMatchingOperator runs. The method returns false only for a null context or a denied
     * query.
     */
    public boolean applyApnByOperator(int operator, boolean isCurrentApn) {
        boolean result = false;

        if (context == null) {
            return result;
        }

        Cursor cursor = null;

        try {
            if (!isCurrentApn) {
                cursor = context.getContentResolver().query(CARRIERS_URI, null, "current = 1", null, null);
            } else {
                cursor = context.getContentResolver().query(PREFER_APN_URI, null, null, null, null);
            }
        } catch (SecurityException ex) {
            return result;
        }

        if (null != cursor) {
            String id = "";
            String name = "";
            String apn = "";
            String proxy = "";
            String port = "";
            String type = "";

            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndex("_id"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                apn = cursor.getString(cursor.getColumnIndex("apn"));
                type = cursor.getString(cursor.getColumnIndex("type"));
                type = (type == null ? "" : type);

                // A null id would give updateApn no row to select, so the row is skipped.
                if (null == id) {
                    continue;
                }

                apn = (apn == null ? "" : apn);

                if ((apn.equals("cmnet")) || (apn.equals("ctnet")) || (apn.equals("3gnet")) || (apn.equals("uninet"))) {
                    updateApn(id, apn, type);
                } else if ((apn.equals("cmwap")) || (apn.equals("3gwap")) || (apn.equals("uniwap"))) {
                    updateApn(id, apn, type);
                } else if (apn.equals("ctwap")) {
                    updateApn(id, apn, type);
                } else {
                    // A column index of -1 (missing column) leaves proxy and port as they were.
                    // The null checks below then make them strings for the comparisons.
                    if (cursor.getColumnIndex("proxy") > 0) {
                        proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                    }

                    if (cursor.getColumnIndex("port") > 0) {
                        port = cursor.getString(cursor.getColumnIndex("port"));
                    }

                    port = (port == null ? "" : port);
                    proxy = (proxy == null ? "" : proxy);

                    // A row carrying the ctwap default proxy, in plain or zero-padded form, is
                    // rewritten as ctwap whatever the operator. Example: operator 2, apn
                    // "myinternet", empty proxy. That proxy is not the ct proxy and is empty, and
                    // operator 2 gives 3gnet, so the row gets the 3gnet defaults.
                    if ((!proxy.equals(""))
                            && ((proxy.equals("10.0.0." + "200")) || (proxy.equals("010.000.000." + "200")))) {
                        apn = "ctwap";
                        updateApn(id, apn, type);
                    } else {
                        if (!proxy.equals("")) {
                            // Operators 0 and 1 map to cm types and 2 maps to 3g types. Every
                            // other value, including 3 and OPERATOR_NONE, maps to ct types. A
                            // non-empty proxy picks the wap type and an empty one the net type.
                            if ((operator == 1) || (operator == 0)) {
                                apn = "cmwap";
                            } else if (operator == 2) {
                                apn = "3gwap";
                            } else {
                                apn = "ctwap";
                            }
                        } else if ((operator == 1) || (operator == 0)) {
                            apn = "cmnet";
                        } else if (operator == 2) {
                            apn = "3gnet";
                        } else {
                            apn = "ctnet";
                        }

                        updateApn(id, apn, type);
                    }
                }
            }

            cursor.close();
        } else {
            // With no cursor there are no rows to rewrite, so the two cm defaults are inserted.
            // isApnMatchingOperator is then given the chance to mark a matching row preferred.
            addApn("cmnet");
            addApn("cmwap");

            isApnMatchingOperator(operator);
        }

        result = true;

        return result;
    }

    /**
     * Updates every row whose apn column equals apnType through updateApn, passing the row's type
     * list so its entries survive. When no row matches, it inserts exactly one through addApn, and
     * a null cursor also leads to a single insert. The method always returns false and also resets
     * apnUpdating.
     */
    public boolean setApnForType(String apnType) {
        Log.i(TAG, "SetAPN apnType:" + apnType + "; toLower:" + apnType.toLowerCase());
        if (context == null) {
            return false;
        }

        apnType = (apnType == null ? "" : apnType);

        boolean needAdd = true;

        String where = "apn=?";
        Cursor cursor = null;

        try {
            // The type is passed as a bound selection argument rather than joined into the clause
            // text.
            cursor = context.getContentResolver().query(CARRIERS_URI, null, where, new String[] { apnType }, null);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        if (cursor != null) {
            Log.i(TAG, "SetAPN apnType: cursor != null cursor.getCount:" + cursor.getCount());

            String id = "";
            String name = "";
            String apn = "";
            String apnid = "";

            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndex("_id"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                apn = cursor.getString(cursor.getColumnIndex("apn"));
                apnid = cursor.getString(cursor.getColumnIndex("type"));

                if (null == id) {
                    continue;
                }

                name = (name == null ? "" : name);
                apn = (apn == null ? "" : apn);
                apnid = (apnid == null ? "" : apnid);

                // Logs whether the row's name is in apnNameSet, which only holds names from the
                // latest getApnList call.
                Log.i(TAG, "updateCmwapAPN apnwhereId:" + name + ";" + apnType + ";" + this.apnNameSet.containsKey(name)
                        + apn);

                // The query already filters on apn, so this normally holds. needAdd stays true
                // only when the loop saw no matching row.
                if (apn.equals(apnType)) {
                    needAdd = false;

                    if (!updateApn(id, apnType, apnid)) {
                        Log.i(TAG, "updateCmwapAPN failed apnwhereId:" + id + apnType);
                    }
                } else {
                    Log.i(TAG, "updateCmwapAPN not in");
                }
            }

            cursor.close();
        } else {
            Log.i(TAG, "SetAPN apnType: cursor == null");
            addApn(apnType);
            needAdd = false;
        }

        // Example: there is no row with apn "ctnet". The loop does not run and needAdd stays true,
        // so addApn("ctnet") inserts a row named "MYctnet".
        if (needAdd) {
            addApn(apnType);
        }

        this.apnUpdating = false;
        return false;
    }

    /**
     * Decides whether an APN map, shaped like the ones getCurrentApnMaps and getPreferredApnMap
     * build, fits the given operator. Checks run in order and the first one that fails returns
     * false. Missing keys count as "", and a missing authtype counts as "0".
     */
    public boolean isValidApn(Map<String, String> apnMap, int operator) {
        boolean result = false;

        if (OPERATOR_NONE == operator) {
            return result;
        }

        String apn = apnMap.get("apn");
        String port = apnMap.get("port");
        String proxy = apnMap.get("proxy");
        String apnType = apnMap.get("type");
        String name = apnMap.get("name");
        String mnc = apnMap.get("mnc");
        String mcc = apnMap.get("mcc");
        String numeric = apnMap.get("numeric");
        String user = apnMap.get("user");
        String password = apnMap.get("password");
        String ppppwd = apnMap.get("ppppwd");
        String authType = apnMap.get("authtype");

        apn = (apn == null ? "" : apn);
        port = (port == null ? "" : port);
        proxy = (proxy == null ? "" : proxy);
        apnType = (apnType == null ? "" : apnType);
        mnc = (mnc == null ? "" : mnc);
        mcc = (mcc == null ? "" : mcc);
        numeric = (numeric == null ? "" : numeric);
        user = (user == null ? "" : user);
        password = (password == null ? "" : password);
        // Defaulting to "0" gives parseInt below a number. A stored non-numeric authtype would
        // still throw NumberFormatException out of this method when operator is 3.
        authType = (authType == null ? "0" : authType);

        ppppwd = (ppppwd == null ? "" : ppppwd);

        boolean appType = false;
        boolean mmsType = false;

        // The type list must mention default or mms. The match is by substring, so "default,supl"
        // or "mms" both pass this step.
        if (apnType.contains("default")) {
            appType = true;
        }

        if (apnType.contains("mms")) {
            mmsType = true;
        }

        if ((!appType) && (!mmsType)) {
            return result;
        }

        if (!mcc.equals("460")) {
            return result;
        }

        // Accepted mnc values: 00, 02 or 07 for operators 0 and 1, 01 for operator 2, and 03 for
        // operator 3. Any other operator value skips the mnc check.
        if ((operator == 1) || (operator == 0)) {
            if ((!(mnc.equals("00"))) && (!(mnc.equals("02"))) && (!(mnc.equals("07")))) {
                return result;
            }
        } else if (operator == 2) {
            if (!mnc.equals("01")) {
                return result;
            }
        } else if ((operator == 3) && (!mnc.equals("03"))) {
            return result;
        }

        // numeric must equal mcc + mnc exactly; for example "460" + "02" must be stored as
        // "46002".
        if (!numeric.equals(mcc + mnc)) {
            return result;
        }

        // For operator 3, ppppwd may be empty; if it is set, it must equal the value the ct
        // defaults use.
        if ((operator == 3) && (!ppppwd.equals(""))) {
            if (!ppppwd.equals("#777")) {
                return result;
            }
        }

        // For operator 3, authtype must be above 0, so "0", "-1" and a missing value (defaulted to
        // "0") are rejected.
        if ((operator == 3) && (Integer.parseInt(authType) <= 0)) {
            return result;
        }

        // For operator 3, user and password must each match one of two accepted literals; a
        // mismatch in either one rejects the map.
        if (((operator == 3) && (!(user.equals("ctnet@mycdma.cn"))) && (!(user.equals("card (CARD)"))))
                || ((operator == 3) && (!(password.equals("vnet.mobi"))) && (!(password.equals("card（CARD）"))))) {
            return result;
        }

        // Net-style apns must serve default traffic, so an mms-only entry is rejected here even
        // though it passed the earlier type check.
        if ((apn.equals("cmnet")) || (apn.equals("ctnet")) || (apn.equals("3gnet")) || (apn.equals("uninet"))) {
            if (!appType) {
                return result;
            }
        } else {
            if ((apn.equals("cmwap")) || (apn.equals("3gwap")) || (apn.equals("uniwap"))) {
            }

            if (apn.equals("ctwap")) {
            }

            // For any other apn, a proxy without a port is rejected. A proxy with a port must be
            // one of the two default wap proxies, in plain or zero-padded form, and the port must
            // be "80". An empty proxy passes all three checks. Example: the cmwap proxy with port
            // "8080" passes the address check, fails the port check, and returns false.
            if (!(proxy.equals("")) && (port.equals(""))) {
                return result;
            }

            if ((!(proxy.equals("")) && (!(port.equals("")))
                    && (!(proxy.equals("10.0.0." + "200"))) && (!(proxy.equals("010.000.000." + "200"))))
                    && (!(proxy.equals("10.0.0." + "172"))) && (!(proxy.equals("010.000.000." + "172")))) {
                return result;
            }

            if ((!(proxy.equals(""))) && (!(port.equals(""))) && (!(port.equals("80")))) {
                return result;
            }
        }

        result = true;

        return result;
    }

    /**
     * Formats the preferred row as five labelled lines followed by a dashed separator. It returns
     * "" when the query is denied, gives no cursor or has no rows. A null column shows up as
     * "null", because StringBuilder.append writes that for a null String.
     */
    public String getCurrentApnInfo() {
        String apnInfo = "";

        String name = "";
        String apn = "";
        String proxy = "";
        String port = "";
        String type = "";

        String[] APN_PROJECTION = { "_id", "name", "apn", "proxy", "port", "type" };
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(PREFER_APN_URI, APN_PROJECTION, null, null, null);
        } catch (SecurityException ex) {
        }

        if ((cursor != null) && (cursor.moveToFirst())) {
            name = cursor.getString(cursor.getColumnIndex("name"));
            proxy = cursor.getString(cursor.getColumnIndex("proxy"));
            apn = cursor.getString(cursor.getColumnIndex("apn"));
            port = cursor.getString(cursor.getColumnIndex("port"));
            type = cursor.getString(cursor.getColumnIndex("type"));

            StringBuilder strBuilder = new StringBuilder();

            strBuilder.append("名字: ").append(name).append("\n");
            strBuilder.append("APN: ").append(apn).append("\n");
            strBuilder.append("代理地址: ").append(proxy).append("\n");
            strBuilder.append("端口: ").append(port).append("\n");
            strBuilder.append("APN 类型: ").append(type).append("\n");
            strBuilder.append("----------------------------").append("\n");

            apnInfo = strBuilder.toString();
        }

        if (cursor != null) {
            cursor.close();
        }

        return apnInfo;
    }

    /**
     * Picks the net and wap pair for the operator, runs setApnForType on each, then calls
     * isApnMatchingOperator to try to make a matching row preferred. It returns false only for
     * OPERATOR_NONE and otherwise true, whatever the writes did. An operator outside 0 to 3 gives
     * an empty list, so only the matching step runs.
     */
    public boolean resetApnByOperator(int operator) {
        boolean result = false;

        if (OPERATOR_NONE == operator) {
            return result;
        }

        DeviceInfo device = null;
        int statusNetworkType = -1;

        if (context != null) {
            device = DeviceInfo.getInstance();
            statusNetworkType = DeviceInfo.getNetworkType(context);
        }

        List apnList = new ArrayList();

        if ((operator == 1) || (operator == 0)) {
            apnList.add("cmnet");
            apnList.add("cmwap");
        } else if (operator == 2) {
            // For operator 2, a network type of 10 or 12 from DeviceInfo.getNetworkType selects
            // 3gnet/3gwap, and any other value selects uninet/uniwap. With a null context the type
            // stays -1, so the uni pair is used.
            if ((statusNetworkType == 10) || (statusNetworkType == 12)) {
                apnList.add("3gnet");
                apnList.add("3gwap");
            } else {
                apnList.add("uninet");
                apnList.add("uniwap");
            }
        } else if (operator == 3) {
            apnList.add("ctnet");
            apnList.add("ctwap");
        }

        for (int i = 0; i < apnList.size(); ++i) {
            setApnForType((String) apnList.get(i));
        }

        isApnMatchingOperator(operator);
        result = true;

        return result;
    }

    /**
     * Returns true when querying the preferred-APN Uri throws no SecurityException, even if the
     * query returns null. Returns false with a null context.
     */
    public boolean isPreferApnAccessible() {
        boolean result = false;

        if (context != null) {
            try {
                Cursor cursor = context.getContentResolver().query(PREFER_APN_URI, null, null, null, null);
                if (cursor != null) {
                    cursor.close();
                }
                result = true;
            } catch (SecurityException ex) {
            }
        }

        return result;
    }

    /**
     * Derives the apn value expected for this operator and network label. The first current = 1
     * row must carry that value and have an _id; only then is setPreferredApn called, and its
     * outcome is returned. A "2G" label expects the wap type (cmwap, uniwap for 2, ctwap for 3). A
     * "3G" label expects the net type (cmnet, 3gnet for 2, ctnet for 3). Any other label expects
     * cmnet for every operator.
     */
    public boolean isApnMatchingOperator(int operator) {
        boolean result = false;

        DeviceInfo device = DeviceInfo.getInstance();
        String statusNetworkType = device.getNetworkLabel();

        statusNetworkType = (statusNetworkType == null ? "" : statusNetworkType);

        String key = "apn";
        String apnValue = "cmnet";

        if (statusNetworkType.equals("2G")) {
            apnValue = "cmwap";

            if (operator == 3) {
                apnValue = "ctwap";
            }

            if (operator == 2) {
                apnValue = "uniwap";
            }
        } else if (statusNetworkType.equals("3G")) {
            apnValue = "cmnet";

            if (operator == 3) {
                apnValue = "ctnet";
            }

            if (operator == 2) {
                apnValue = "3gnet";
            }
        }

        Cursor cursor = null;

        try {
            if (context == null) {
                return result;
            }

            cursor = context.getContentResolver().query(CARRIERS_URI, null, "current = 1", null, null);
        } catch (SecurityException ex) {
        }

        if (null == cursor) {
            return result;
        }

        // Only the first current APN is checked
        if (cursor.moveToNext()) {
            // Example: label "3G" and operator 2 expect "3gnet". If the first current row has apn
            // 3gnet and _id 7, setPreferredApn(7) decides the result.
            String value = cursor.getString(cursor.getColumnIndex(key));
            value = (value == null ? "" : value);

            if (!value.equals(apnValue)) {
                cursor.close();
                return false;
            }

            if (cursor.getColumnIndex("_id") < 0) {
                cursor.close();
                return false;
            }

            int xid = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();

            boolean setPrefered = setPreferredApn(xid);

            if (setPrefered) {
                return true;
            }
        }

        // Reached when there is no row or setPreferredApn failed. In the second case the cursor is
        // already closed, hence the isClosed check.
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return false;
    }

    /**
     * Deletes the row with the given _id through a bound argument. A true result means the delete
     * raised no SQLException, not that a row was removed. A SecurityException is not caught and
     * reaches the caller.
     */
    public boolean deleteApn(String apnID) {
        boolean result = false;

        if (context != null) {
            try {
                Uri uri = Uri.parse("content://telephony/carriers");
                context.getContentResolver().delete(uri, "_id=?", new String[] { String.valueOf(apnID) });
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Collects rows whose apn is one of the eight known types as formatted text blocks, one per
     * distinct name; the first row seen with a name wins. apnNameSet is cleared and refilled as it
     * goes, and the returned list is new on each call. A denied query returns an empty list before
     * the clearing, so apnNameSet keeps the previous call's names.
     */
    public ArrayList<String> getApnList() {
        String[] APN_PROJECTION = { "_id", "name", "apn", "proxy", "port", "type" };
        Cursor cursor = null;

        ArrayList apnList = new ArrayList();

        if (this.context != null) {
            // The eight apn values listed here are the same ones getDefaultApnParams and
            // applyApnByOperator treat as known types.
            String sqlWhere = "apn=\"cmwap\" or apn=\"cmnet\" or apn=\"ctwap\" or apn=\"ctnet\" or apn=\"3gwap\" or apn=\"uniwap\" or apn=\"3gnet\" or apn=\"uninet\"";

            String id = "";
            String name = "";
            String proxy = "";
            String apn = "";
            String port = "";
            String type = "";
            StringBuilder strBuilder = null;
            int count = 0;
            try {
                cursor = this.context.getContentResolver().query(CARRIERS_URI, APN_PROJECTION, sqlWhere, null, null);
            } catch (SecurityException ex) {
                return apnList;
            }
            this.apnList.clear();
            this.apnNameSet.clear();

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    id = cursor.getString(cursor.getColumnIndex("_id"));
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                    apn = cursor.getString(cursor.getColumnIndex("apn"));
                    port = cursor.getString(cursor.getColumnIndex("port"));
                    type = cursor.getString(cursor.getColumnIndex("type"));

                    // HashMap accepts a null key, so among rows with a null name only the first is
                    // kept.
                    if (this.apnNameSet.containsKey(name)) {
                        continue;
                    }

                    strBuilder = new StringBuilder();

                    strBuilder.append("名字: ").append(name).append("\n");
                    strBuilder.append("APN: ").append(apn).append("\n");
                    strBuilder.append("代理地址: ").append(proxy).append("\n");
                    strBuilder.append("端口: ").append(port).append("\n");
                    strBuilder.append("APN 类型: ").append(type).append("\n");
                    strBuilder.append("----------------------------").append("\n");
                    try {
                        this.apnNameSet.put(name, name);
                        apnList.add(strBuilder.toString());
                        count += 1;
                    } catch (UnsupportedOperationException ex) {
                    } catch (ClassCastException ex1) {
                    } catch (IllegalArgumentException ex1) {
                    } catch (NullPointerException ex1) {
                    }
                }

                cursor.close();
            }
        }

        return apnList;
    }

    /**
     * Returns a two-element array: [0] is the preferred row as five labelled lines without the
     * separator, and [1] is a status flag. With no context, a denied query or no preferred row,
     * the initial {"", "1"} comes back unchanged.
     */
    public String[] getApnStatus() {
        String id = "";
        String name = "";
        String proxy = "";
        String apn = "";
        String port = "";
        String type = "";

        String[] result = { "", "1" };

        String[] APN_PROJECTION = { "_id", "name", "apn", "proxy", "port", "type" };
        Cursor cursor = null;

        if (this.context != null) {
            try {
                cursor = this.context.getContentResolver().query(PREFER_APN_URI, APN_PROJECTION, null, null, null);
            } catch (SecurityException ex) {
                return result;
            }

            if ((cursor != null) && (cursor.moveToFirst())) {
                id = cursor.getString(cursor.getColumnIndex("_id"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                apn = cursor.getString(cursor.getColumnIndex("apn"));
                port = cursor.getString(cursor.getColumnIndex("port"));
                type = cursor.getString(cursor.getColumnIndex("type"));

                name = (name == null ? "" : name);
                proxy = (proxy == null ? "" : proxy);
                apn = (apn == null ? "" : apn);
                port = (port == null ? "" : port);
                type = (type == null ? "" : type);

                StringBuilder strBuilder = new StringBuilder();

                // The flag is "1" for cmwap with the cmwap default proxy (plain or zero-padded)
                // and port 80, or for cmnet with an empty proxy and port. Example: cmwap with port
                // 8080 gives "0", as does any other apn such as ctnet.
                if ((apn.equals("cmwap")) && ((proxy.equals("10.0.0." + "172")) || (proxy.equals("010.000.000." + "172")))
                        && (port.equals("80"))) {
                    result[1] = "1";
                } else if ((apn.equals("cmnet")) && (proxy.equals("")) && (port.equals(""))) {
                    result[1] = "1";
                } else {
                    result[1] = "0";
                }

                strBuilder.append("名字: ").append(name).append("\n");
                strBuilder.append("APN: ").append(apn).append("\n");
                strBuilder.append("代理地址: ").append(proxy).append("\n");
                strBuilder.append("端口: ").append(port).append("\n");
                strBuilder.append("APN 类型: ").append(type).append("\n");

                result[0] = strBuilder.toString();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Builds one map per current = 1 row with the thirteen string keys that isValidApn reads. A
     * missing column leaves id as "-1" and the other fields as "", but a present column holding
     * null stores null. apnList and apnNameSet are cleared as a side effect. The result is an
     * empty list with no context, a denied query (which returns before clearing) or a null cursor.
     */
    public ArrayList<Map<String, String>> getCurrentApnMaps() {
        String[] APN_PROJECTION = { "_id", "name", "apn", "proxy", "port", "type" };
        Cursor cursor = null;

        ArrayList list = new ArrayList();

        if (this.context != null) {
            try {
                cursor = this.context.getContentResolver().query(CARRIERS_URI, null, "current = 1", null, null);
            } catch (SecurityException ex) {
                return list;
            }

            String id = "";
            String name = "";
            String proxy = "";
            String apn = "";
            String port = "";
            String type = "";
            String mnc = "";
            String mcc = "";

            String numeric = "";
            String user = "";

            String password = "";
            String ppppwd = "";
            String authtype = "";
            this.apnList.clear();
            this.apnNameSet.clear();

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    HashMap map = new HashMap();

                    id = "-1";

                    if (cursor.getColumnIndex("_id") >= 0) {
                        id = cursor.getString(cursor.getColumnIndex("_id"));
                    }

                    name = "";

                    if (cursor.getColumnIndex("name") >= 0) {
                        name = cursor.getString(cursor.getColumnIndex("name"));
                    }

                    proxy = "";

                    if (cursor.getColumnIndex("proxy") >= 0) {
                        proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                    }

                    apn = "";

                    if (cursor.getColumnIndex("apn") >= 0) {
                        apn = cursor.getString(cursor.getColumnIndex("apn"));
                    }

                    port = "";

                    if (cursor.getColumnIndex("port") >= 0) {
                        port = cursor.getString(cursor.getColumnIndex("port"));
                    }

                    type = "";

                    if (cursor.getColumnIndex("type") >= 0) {
                        type = cursor.getString(cursor.getColumnIndex("type"));
                    }

                    mnc = "";

                    if (cursor.getColumnIndex("mnc") >= 0) {
                        mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                    }

                    mcc = "";

                    if (cursor.getColumnIndex("mcc") >= 0) {
                        mcc = cursor.getString(cursor.getColumnIndex("mcc"));
                    }

                    numeric = "";

                    if (cursor.getColumnIndex("numeric") >= 0) {
                        numeric = cursor.getString(cursor.getColumnIndex("numeric"));
                    }

                    user = "";

                    if (cursor.getColumnIndex("user") >= 0) {
                        user = cursor.getString(cursor.getColumnIndex("user"));
                    }

                    password = "";

                    if (cursor.getColumnIndex("password") >= 0) {
                        password = cursor.getString(cursor.getColumnIndex("password"));
                    }

                    ppppwd = "";

                    if (cursor.getColumnIndex("ppppwd") >= 0) {
                        ppppwd = cursor.getString(cursor.getColumnIndex("ppppwd"));
                    }

                    authtype = "";

                    if (cursor.getColumnIndex("authtype") >= 0) {
                        authtype = cursor.getString(cursor.getColumnIndex("authtype"));
                    }

                    try {
                        map.put("id", id);
                        map.put("name", name);
                        map.put("apn", apn);
                        map.put("proxy", proxy);
                        map.put("port", port);
                        map.put("type", type);
                        map.put("mnc", mnc);
                        map.put("mcc", mcc);
                        map.put("numeric", numeric);
                        map.put("user", user);
                        map.put("password", password);
                        map.put("ppppwd", ppppwd);
                        map.put("authtype", authtype);
                        list.add(map);
                    } catch (UnsupportedOperationException ex) {
                    } catch (ClassCastException ex1) {
                    } catch (IllegalArgumentException ex1) {
                    } catch (NullPointerException ex1) {
                    }
                }

                cursor.close();
            }
        }

        return list;
    }

    /**
     * Reads the first row of the preferred-APN query, filtered with current = 1, into the same
     * thirteen keys as getCurrentApnMaps, using the same defaults for missing columns. The result
     * is an empty map with no context, with no row, or with a denied query, which is also logged
     * through Logger.
     */
    public Map<String, String> getPreferredApnMap() {
        String[] APN_PROJECTION = { "_id", "name", "apn", "proxy", "port", "type" };
        Cursor cursor = null;

        Map map = new HashMap();

        if (this.context != null) {
            try {
                cursor = this.context.getContentResolver().query(PREFER_APN_URI, null, "current = 1", null, null);
            } catch (SecurityException ex) {
                Logger.e(TAG, ex.getMessage());
                return map;
            }

            String id = "";
            String name = "";
            String proxy = "";
            String apn = "";
            String port = "";
            String type = "";
            String mnc = "";
            String mcc = "";

            String numeric = "";
            String user = "";

            String password = "";
            String ppppwd = "";
            String authtype = "";

            if ((null != cursor) && (cursor.moveToFirst())) {
                id = "-1";

                if (cursor.getColumnIndex("_id") >= 0) {
                    id = cursor.getString(cursor.getColumnIndex("_id"));
                }

                name = "";

                if (cursor.getColumnIndex("name") >= 0) {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                }

                proxy = "";

                if (cursor.getColumnIndex("proxy") >= 0) {
                    proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                }

                apn = "";

                if (cursor.getColumnIndex("apn") >= 0) {
                    apn = cursor.getString(cursor.getColumnIndex("apn"));
                }

                port = "";

                if (cursor.getColumnIndex("port") >= 0) {
                    port = cursor.getString(cursor.getColumnIndex("port"));
                }

                type = "";

                if (cursor.getColumnIndex("type") >= 0) {
                    type = cursor.getString(cursor.getColumnIndex("type"));
                }

                mnc = "";

                if (cursor.getColumnIndex("mnc") >= 0) {
                    mnc = cursor.getString(cursor.getColumnIndex("mnc"));
                }

                mcc = "";

                if (cursor.getColumnIndex("mcc") >= 0) {
                    mcc = cursor.getString(cursor.getColumnIndex("mcc"));
                }

                numeric = "";

                if (cursor.getColumnIndex("numeric") >= 0) {
                    numeric = cursor.getString(cursor.getColumnIndex("numeric"));
                }

                user = "";

                if (cursor.getColumnIndex("user") >= 0) {
                    user = cursor.getString(cursor.getColumnIndex("user"));
                }

                password = "";

                if (cursor.getColumnIndex("password") >= 0) {
                    password = cursor.getString(cursor.getColumnIndex("password"));
                }

                ppppwd = "";

                if (cursor.getColumnIndex("ppppwd") >= 0) {
                    ppppwd = cursor.getString(cursor.getColumnIndex("ppppwd"));
                }

                authtype = "";

                if (cursor.getColumnIndex("authtype") >= 0) {
                    authtype = cursor.getString(cursor.getColumnIndex("authtype"));
                }

                try {
                    map.put("id", id);
                    map.put("name", name);
                    map.put("apn", apn);
                    map.put("proxy", proxy);
                    map.put("port", port);
                    map.put("type", type);
                    map.put("mnc", mnc);
                    map.put("mcc", mcc);
                    map.put("numeric", numeric);
                    map.put("user", user);
                    map.put("password", password);
                    map.put("ppppwd", ppppwd);
                    map.put("authtype", authtype);

                    // Closed as soon as the map is filled. The isClosed check below covers the
                    // paths that skip this line.
                    cursor.close();
                } catch (UnsupportedOperationException ex) {
                } catch (ClassCastException ex1) {
                } catch (IllegalArgumentException ex1) {
                } catch (NullPointerException ex1) {
                }
            }

            if ((null != cursor) && (!cursor.isClosed())) {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * Deletes every row of the carriers table, because the selection is null, and does nothing
     * without a context. A SecurityException from the delete reaches the caller.
     */
    public void clearApns() {
        Uri uri = Uri.parse("content://telephony/carriers");

        if (this.context != null)
            this.context.getContentResolver().delete(uri, null, null);
    }
}
