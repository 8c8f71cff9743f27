/*
 * Reads and writes the Android telephony carriers provider to create, rewrite, select and report
 * APN rows for a fixed set of carrier profiles. getDefaultApnParams is the one table of preset
 * column values keyed by APN name. addApn inserts a row built from it and updateApn overwrites an
 * existing row by _id, and both set current to 1. setupApns and switchApnType reach them through
 * setApnType, refreshApns calls them directly, and isCurrentApnMatch then makes a fitting current
 * row preferred via setPreferApn. The read-only methods return labelled text or column maps, and
 * isValidApn judges such a map against what a carrier expects.
 */
package com.calbelix.apn;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.calbelix.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No method is synchronized, and getApnSummaries and getCurrentApns both clear the shared
 * seenNames and apnList fields, so concurrent calls on one instance interleave on that state.
 */
public class ApnHelper {

    public static final String TAG = "APNHelper";

    /**
     * Carrier selectors passed as carrier or targetCarrier. CARRIER_CMCC and CARRIER_CMCC_ALT lead
     * to the same result in every method here. CARRIER_NONE makes isValidApn and switchApnType
     * return false at once. refreshApns treats any value other than the CMCC pair and
     * CARRIER_UNICOM like CARRIER_TELECOM.
     */
    public static final int CARRIER_CMCC = 0;
    public static final int CARRIER_CMCC_ALT = 1;
    public static final int CARRIER_UNICOM = 2;
    public static final int CARRIER_TELECOM = 3;
    public static final int CARRIER_NONE = 4;

    public static final int NET_CMCC = 0;
    public static final int NET_CMCC_ALT = 1;
    public static final int NET_UNICOM = 2;
    public static final int NET_TELECOM = 3;

    /**
     * The carriers table holds one row per APN, and its preferapn view holds the preferred one.
     * Callers catch SecurityException around these URIs for when the app lacks access.
     */
    public static final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");
    public static final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Used as a set, with each key mapped to itself, so that getApnSummaries lists each distinct
     * name once. It is cleared at the start of getApnSummaries and getCurrentApns.
     */
    private Map<String, String> seenNames;

    /**
     * This is not the list those two methods return: each declares a local apnList that shadows
     * this field.
     */
    private ArrayList<String> apnList = new ArrayList<String>();

    Context context;

    Cursor cursor;
    Cursor altCursor;

    String pendingApnType;
    int state;
    private String apnType;
    private String apnCache;
    private String apnNumeric;
    private boolean updating;

    /**
     * APN names that setupApns passes to setApnType, in this order. Each has a case in
     * getDefaultApnParams, so none of them hits the empty-preset path.
     */
    private String[] apnTypes = {"cmwap", "cmnet", "uniwap", "3gwap", "ctwap", "ctnet"};

    /**
     * ctx may be null. Most provider methods test context first and return false or an empty
     * result instead of querying.
     */
    public ApnHelper(Context ctx) {
        seenNames = new HashMap<>();
        context = ctx;
    }

    /**
     * Uses the application context's ConnectivityManager and counts a network that is still
     * connecting as available. A null context, or no active network, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();

        return activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();
    }

    /**
     * Overwrites the row whose _id is apnId with the preset for apnType, while the row's name and
     * apn columns are left as they are because they are never put. apnList is the row's own type
     * string, not the preset's type. Returns true only when the provider reports at least one
     * changed row. An unknown apnType, a null context, resolver or apnId, or a caught SQL,
     * security or null-pointer failure give false.
     */
    private boolean updateApn(String apnId, String apnType, String apnList) {
        // An empty map means apnType has no preset, so there is nothing to write.
        Map<String, String> defaultParams = getDefaultApnParams(apnType);
        if (defaultParams.size() <= 0) {
            return false;
        }

        if (context == null) {
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return false;
        }

        if (null == apnList) {
            apnList = "";
        }

        if (apnId == null) {
            return false;
        }

        int rowAffected = 0;
        ContentValues values = new ContentValues();

        values.put("numeric", defaultParams.get("numeric"));
        values.put("mcc", defaultParams.get("mcc"));
        values.put("mnc", defaultParams.get("mnc"));

        values.put("proxy", defaultParams.get("proxy"));
        values.put("port", defaultParams.get("port"));
        // "default" is added when missing, so the row can serve as a data APN: "" becomes
        // "default" and "mms" becomes "mms,default".
        if (!apnList.contains("default")) {
            if (apnList.equals("")) {
                apnList = "default";
            } else {
                apnList += ",default";
            }
        }

        values.put("type", apnList);
        values.put("mmsc", defaultParams.get("mmsc"));
        values.put("user", defaultParams.get("user"));
        values.put("password", defaultParams.get("password"));

        values.put("authtype", defaultParams.get("authtype"));
        // Only the ctwap and ctnet presets carry ppppwd, so every other row keeps whatever ppppwd
        // it already has.
        if (defaultParams.containsKey("ppppwd")) {
            values.put("ppppwd", defaultParams.get("ppppwd"));
        }
        // isCurrentApnMatch, refreshApns and getCurrentApns select rows by current = 1, so every
        // row written here becomes visible to them.
        values.put("current", 1);

        Cursor c = null;
        try {
            // The id is concatenated straight into the where clause, so apnId must be a plain row
            // id: "12" gives "_id=12".
            rowAffected = resolver.update(CARRIERS_URI, values, "_id=" + apnId, null);
        } catch (SQLException e) {
            Logger.debug(TAG, e.getMessage());
        } catch (SecurityException s) {
            Logger.error(TAG, "no permission to write APN settings");
        } catch (NullPointerException s) {
            Logger.error(TAG, "NullPointerException to write APN settings");
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rowAffected > 0;
    }

    /**
     * Result is true once exec of su returns without throwing and the stdin close and waitFor that
     * follow also succeed. An exception anywhere in the try resets it to false. packageName plays
     * no part in the check.
     */
    public static boolean hasRootAccess(String packageName) {
        Process p = null;
        boolean isRoot = false;
        try {
            p = Runtime.getRuntime().exec("su");
            isRoot = true;
            // Closing stdin gives the su shell end of input, so waitFor can return instead of
            // blocking while the shell waits for commands.
            p.getOutputStream().close();
            p.waitFor();
        } catch (Exception e) {
            isRoot = false;
        } finally {
            // destroy runs on both the normal and the failing path, so no su child outlives the
            // check.
            try {
                if (p != null) {
                    p.destroy();
                }
            } catch (Exception e) {
                p = null;
            }
        }

        return isRoot;
    }

    /**
     * Inserts a new row from the preset for apnType and returns its _id, read back through the
     * returned URI. It returns 0 when there is no preset, no context or resolver, the insert
     * returns null, or a caught exception occurs. Unlike updateApn, it sets name and apn, and it
     * leaves type unset.
     */
    private int addApn(String apnType) {
        Map<String, String> defaultParams = getDefaultApnParams(apnType);

        if (defaultParams.size() <= 0) {
            return 0;
        }

        Logger.info(TAG, "addCmwapAPN apnType:" + apnType + "; defaultParam:" + defaultParams.get("name") + "; proxy" + defaultParams.get("proxy"));

        if (context == null) {
            return 0;
        }

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return 0;
        }

        ContentValues values = new ContentValues();

        values.put("name", defaultParams.get("name"));
        values.put("apn", defaultParams.get("apn"));
        values.put("numeric", defaultParams.get("numeric"));
        values.put("mcc", defaultParams.get("mcc"));
        values.put("mnc", defaultParams.get("mnc"));

        values.put("proxy", defaultParams.get("proxy"));
        values.put("port", defaultParams.get("port"));
        values.put("mmsc", defaultParams.get("mmsc"));
        values.put("user", defaultParams.get("user"));
        values.put("password", defaultParams.get("password"));
        // Every preset in getDefaultApnParams has authtype, so this guard matters only for a
        // preset added later without it.
        if (defaultParams.containsKey("authtype")) {
            values.put("authtype", defaultParams.get("authtype"));
        }
        if (defaultParams.containsKey("ppppwd")) {
            values.put("ppppwd", defaultParams.get("ppppwd"));
        }
        values.put("current", 1);

        Cursor c = null;
        try {
            Uri newRow = resolver.insert(CARRIERS_URI, values);
            if (newRow != null) {
                // A null cursor here ends in the NullPointerException catch. A non-numeric _id
                // throws NumberFormatException, which is an IllegalArgumentException and is caught
                // as one. Both cases return 0.
                c = resolver.query(newRow, null, null, null, null);
                c.moveToFirst();
                return Integer.parseInt(c.getString(c.getColumnIndex("_id")));
            }
        } catch (SQLException e) {
            Logger.debug(TAG, e.getMessage());
        } catch (SecurityException s) {
            Logger.error(TAG, "no permission to write APN settings");
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG, e.getMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return 0;
    }

    /**
     * Returns a fresh HashMap of preset columns. The map is empty for null or for any name without
     * a branch; matching is exact and case-sensitive, so "CMWAP" gets nothing. Names that share a
     * branch share every value except name and apn, which come from apnType itself: "3gwap" gives
     * name "MY3gwap" and apn "3gwap".
     */
    private Map<String, String> getDefaultApnParams(String apnType) {
        if (apnType == null) {
            apnType = "";
        }
        Logger.info(TAG, "getApnDefaultParam:" + apnType);
        Map<String, String> defaultApnParams = new HashMap<>();

        if (apnType.equals("cmwap")) {
            defaultApnParams.put("name", "MY" + apnType);
            defaultApnParams.put("apn", apnType.toLowerCase());
            // numeric is mcc followed by mnc, here "460" + "02" = "46002". isValidApn rejects a
            // row whose numeric breaks this concatenation.
            defaultApnParams.put("numeric", "46002");
            defaultApnParams.put("mcc", "460");
            defaultApnParams.put("mnc", "02");
            defaultApnParams.put("proxy", "10.0.0.172");
            defaultApnParams.put("port", "80");
            defaultApnParams.put("mmsc", "http://moternet.com.cn/");
            defaultApnParams.put("type", "default");
            defaultApnParams.put("user", "");
            defaultApnParams.put("password", "");
            defaultApnParams.put("authtype", "0");
        } else if (apnType.equals("uniwap") || apnType.equals("3gwap")) {
            Logger.info(TAG, "getApnDefaultParam in type:" + apnType);
            defaultApnParams.put("name", "MY" + apnType);
            defaultApnParams.put("apn", apnType.toLowerCase());
            defaultApnParams.put("numeric", "46001");
            defaultApnParams.put("mcc", "460");
            defaultApnParams.put("mnc", "01");
            defaultApnParams.put("proxy", "10.0.0.172");
            defaultApnParams.put("port", "80");
            defaultApnParams.put("mmsc", "http://moternet.com.cn/");
            defaultApnParams.put("type", "default");
            defaultApnParams.put("authtype", "0");
            defaultApnParams.put("user", "");
            defaultApnParams.put("password", "");
        } else if (apnType.equals("cmnet")) {
            Logger.info(TAG, "getApnDefaultParam in type:" + apnType);
            defaultApnParams.put("name", "MY" + apnType);
            defaultApnParams.put("apn", apnType.toLowerCase());
            defaultApnParams.put("numeric", "46002");
            defaultApnParams.put("mcc", "460");
            defaultApnParams.put("mnc", "02");
            defaultApnParams.put("proxy", "");
            defaultApnParams.put("port", "");
            defaultApnParams.put("mmsc", "");
            defaultApnParams.put("type", "default");
            defaultApnParams.put("authtype", "-1");
            defaultApnParams.put("user", "");
            defaultApnParams.put("password", "");
        } else if (apnType.equals("3gnet") || apnType.equals("uninet")) {
            Logger.info(TAG, "getApnDefaultParam in type:" + apnType);
            defaultApnParams.put("name", "MY" + apnType);
            defaultApnParams.put("apn", apnType.toLowerCase());
            defaultApnParams.put("numeric", "46001");
            defaultApnParams.put("mcc", "460");
            defaultApnParams.put("mnc", "01");
            defaultApnParams.put("proxy", "");
            defaultApnParams.put("port", "");
            defaultApnParams.put("mmsc", "");
            defaultApnParams.put("type", "default");
            defaultApnParams.put("authtype", "-1");
            defaultApnParams.put("user", "");
            defaultApnParams.put("password", "");
        } else if (apnType.equals("ctwap")) {
            Logger.info(TAG, "getApnDefaultParam in type CTWAP:" + apnType);
            defaultApnParams.put("name", "MY" + apnType);
            defaultApnParams.put("apn", apnType.toLowerCase());
            defaultApnParams.put("numeric", "46003");
            defaultApnParams.put("mcc", "460");
            defaultApnParams.put("mnc", "03");
            defaultApnParams.put("proxy", "10.0.0.200");
            defaultApnParams.put("port", "80");
            defaultApnParams.put("mmsc", "");
            defaultApnParams.put("type", "default");
            defaultApnParams.put("ppppwd", "#777");
            defaultApnParams.put("authtype", "3");
            defaultApnParams.put("user", "ctnet@mycdma.cn");
            defaultApnParams.put("password", "vnet.mobi");
        } else if (apnType.equals("ctnet")) {
            Logger.info(TAG, "getApnDefaultParam in type CTWAP:" + apnType);
            defaultApnParams.put("name", "MY" + apnType);
            defaultApnParams.put("apn", apnType.toLowerCase());
            defaultApnParams.put("numeric", "46003");
            defaultApnParams.put("mcc", "460");
            defaultApnParams.put("mnc", "03");
            defaultApnParams.put("proxy", "");
            defaultApnParams.put("port", "");
            defaultApnParams.put("mmsc", "");
            defaultApnParams.put("type", "default");
            defaultApnParams.put("ppppwd", "#777");
            defaultApnParams.put("authtype", "3");
            defaultApnParams.put("user", "ctnet@mycdma.cn");
            defaultApnParams.put("password", "vnet.mobi");
        }

        return defaultApnParams;
    }

    /**
     * getApnSummaries runs first for its side effect of resetting seenNames and apnList. Then each
     * name in apnTypes gets setApnType, which updates or inserts rows for it. The method returns
     * true whatever those calls do.
     */
    public boolean setupApns() {
        DeviceInfo.getInstance().getNetworkGeneration();

        getApnSummaries();
        for (int i = 0; i < this.apnTypes.length; i++) {
            setApnType(this.apnTypes[i]);
        }

        return true;
    }

    /**
     * carrier here is a row _id, as isCurrentApnMatch passes it, not a CARRIER_ constant; it is
     * written as apn_id into the preferapn view. Success only means the update did not throw and
     * the follow-up query returned a cursor.
     */
    public boolean setPreferApn(int carrier) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return false;
        }

        boolean opSuc = false;
        ContentValues values = new ContentValues();
        values.put("apn_id", carrier);
        try {
            resolver.update(PREFER_APN_URI, values, null, null);
            Cursor c = resolver.query(PREFER_APN_URI, new String[]{"name", "apn"}, "_id=" + carrier, null, null);
            if (c != null) {
                opSuc = true;
                c.close();
                opSuc = true;
            }
        } catch (SQLException e) {
            Logger.debug(TAG, "-----" + e.getMessage());
        } catch (SecurityException e) {
            Logger.error(TAG, "no permission to write APN settings");
        }

        return opSuc;
    }

    /**
     * Rewrites either every current row (preferredOnly false) or the preferred row (true) to a
     * preset, and returns true unless context is null or the query throws SecurityException. When
     * the query yields no cursor, cmnet and cmwap rows are inserted instead.
     */
    public boolean refreshApns(int carrier, boolean preferredOnly) {
        if (context == null) {
            return false;
        }

        Cursor apnCursor = null;
        try {
            if (!preferredOnly) {
                apnCursor = context.getContentResolver().query(CARRIERS_URI, null, "current = 1", null, null);
            } else {
                apnCursor = context.getContentResolver().query(PREFER_APN_URI, null, null, null, null);
            }
        } catch (SecurityException s) {
            return false;
        }

        if (apnCursor != null) {
            // proxy and port are declared outside the loop, so a row whose cursor lacks those
            // columns keeps the previous row's values.
            String proxy = "";
            String port = "";

            while (apnCursor.moveToNext()) {
                String id = apnCursor.getString(apnCursor.getColumnIndex("_id"));
                String name = apnCursor.getString(apnCursor.getColumnIndex("name"));
                String apn = apnCursor.getString(apnCursor.getColumnIndex("apn"));
                String type = apnCursor.getString(apnCursor.getColumnIndex("type"));

                if (type == null) {
                    type = "";
                }

                if (id != null) {
                    if (apn == null) {
                        apn = "";
                    }

                    // A row whose apn is one of the known wap or net names keeps that name's
                    // preset. Any other apn gets a preset chosen from its proxy and the carrier
                    // argument.
                    if (!apn.equals("cmnet") && !apn.equals("ctnet") && !apn.equals("3gnet") && !apn.equals("uninet")) {
                        if (apn.equals("cmwap") || apn.equals("3gwap") || apn.equals("uniwap")) {
                            updateApn(id, apn, type);
                        } else if (apn.equals("ctwap")) {
                            updateApn(id, apn, type);
                        } else {
                            if (apnCursor.getColumnIndex("proxy") > 0) {
                                proxy = apnCursor.getString(apnCursor.getColumnIndex("proxy"));
                            }

                            if (apnCursor.getColumnIndex("port") > 0) {
                                port = apnCursor.getString(apnCursor.getColumnIndex("port"));
                            }

                            if (port == null) {
                                port = "";
                            }
                            if (proxy == null) {
                                proxy = "";
                            }

                            // A proxy equal to the ctwap preset's host, written plain or
                            // zero-padded, maps to ctwap whatever the carrier is. Any other
                            // non-empty proxy picks the carrier's wap preset, and an empty one its
                            // net preset. Example: apn "internet" with an empty proxy and
                            // CARRIER_UNICOM gives updateApn(id, "3gnet", type).
                            if (!proxy.equals("") && (proxy.equals("10.0.0.200") || proxy.equals("010.000.000.200"))) {
                                updateApn(id, "ctwap", type);
                            } else if (!proxy.equals("")) {
                                if (carrier == CARRIER_CMCC_ALT || carrier == CARRIER_CMCC) {
                                    updateApn(id, "cmwap", type);
                                } else if (carrier == CARRIER_UNICOM) {
                                    updateApn(id, "3gwap", type);
                                } else {
                                    updateApn(id, "ctwap", type);
                                }
                            } else {
                                if (carrier == CARRIER_CMCC_ALT || carrier == CARRIER_CMCC) {
                                    updateApn(id, "cmnet", type);
                                } else if (carrier == CARRIER_UNICOM) {
                                    updateApn(id, "3gnet", type);
                                } else {
                                    updateApn(id, "ctnet", type);
                                }
                            }
                        }
                    } else {
                        updateApn(id, apn, type);
                    }
                }

            }
            apnCursor.close();
        } else {
            // isCurrentApnMatch then tries to make a fitting current row the preferred one.
            addApn("cmnet");
            addApn("cmwap");
            isCurrentApnMatch(carrier);
        }

        return true;
    }

    /**
     * Makes sure rows with apn equal to apnType carry its preset. Each matching row is overwritten
     * by updateApn, and when none matches, or the query gives no cursor, addApn inserts one.
     */
    public boolean setApnType(String apnType) {
        Logger.info(TAG, "SetAPN apnType:" + apnType + "; toLower:" + apnType.toLowerCase());
        if (context != null) {
            if (apnType == null) {
                apnType = "";
            }

            Cursor c = null;
            try {
                // Selects by exact apn value, so "cmwap" becomes the selection apn="cmwap".
                c = context.getContentResolver().query(CARRIERS_URI, null, "apn=\"" + apnType + "\"", null, null);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            boolean update = false;
            if (c != null) {
                Logger.info(TAG, "SetAPN apnType: cursor != null cursor.getCount:" + c.getCount());
                while (c.moveToNext()) {
                    String updateId = c.getString(c.getColumnIndex("_id"));
                    String updateName = c.getString(c.getColumnIndex("name"));
                    String updatetApn = c.getString(c.getColumnIndex("apn"));
                    String updatetList = c.getString(c.getColumnIndex("type"));
                    if (updateId != null) {
                        if (updateName == null) {
                            updateName = "";
                        }

                        if (updatetApn == null) {
                            updatetApn = "";
                        }
                        if (updatetList == null) {
                            updatetList = "";
                        }

                        Logger.info(TAG, "updateCmwapAPN apnwhereId:" + updateName + ";" + apnType + ";" + this
                                .seenNames.containsKey(updateName) + updatetApn);
                        // The selection already filtered on apn, so a row reaching the else branch
                        // is only logged and leaves update unchanged.
                        if (updatetApn.equals(apnType)) {
                            update = true;
                            boolean bRet = updateApn(updateId, apnType, updatetList);
                            if (!bRet) {
                                Logger.info(TAG, "updateCmwapAPN failed apnwhereId:" + updateId + apnType);
                            }
                        } else {
                            Logger.info(TAG, "updateCmwapAPN not in");
                        }
                    }
                }
                c.close();
            } else {
                Logger.info(TAG, "SetAPN apnType: cursor == null");
                addApn(apnType);
                // Setting update here stops the check below from inserting a second row for the
                // same apnType.
                update = true;
            }

            if (!update) {
                addApn(apnType);
            }

            updating = false;
        }

        return false;
    }

    /**
     * Checks a row map, shaped like those from getCurrentApns or getPreferApnParams, against what
     * targetCarrier expects, and returns false at the first rule that fails. Missing keys count as
     * "", except authtype, which defaults to "0".
     */
    public boolean isValidApn(Map<String, String> preferApn, int targetCarrier) {
        if (CARRIER_NONE == targetCarrier) {
            return false;
        }

        String apn = preferApn.get("apn");
        String port = preferApn.get("port");
        String proxy = preferApn.get("proxy");
        String list = preferApn.get("type");
        String name = preferApn.get("name");
        String mnc = preferApn.get("mnc");
        String mcc = preferApn.get("mcc");
        String numeric = preferApn.get("numeric");
        String user = preferApn.get("user");
        String password = preferApn.get("password");
        String ppppwd = preferApn.get("ppppwd");
        String authtype = preferApn.get("authtype");

        if (apn == null) {
            apn = "";
        }
        if (port == null) {
            port = "";
        }
        if (proxy == null) {
            proxy = "";
        }
        if (list == null) {
            list = "";
        }
        if (mnc == null) {
            mnc = "";
        }
        if (mcc == null) {
            mcc = "";
        }
        if (numeric == null) {
            numeric = "";
        }
        if (user == null) {
            user = "";
        }
        if (password == null) {
            password = "";
        }
        if (authtype == null) {
            authtype = "0";
        }
        if (ppppwd == null) {
            ppppwd = "";
        }

        boolean isDefaultApn = false;
        boolean isMmsApn = false;

        // contains is substring matching, so "default,mms" sets both flags, while "supl" alone
        // sets neither and is rejected just below.
        if (list.contains("default")) {
            isDefaultApn = true;
        }

        if (list.contains("mms")) {
            isMmsApn = true;
        }

        if (!isDefaultApn && !isMmsApn) {
            return false;
        }

        if (!mcc.equals("460")) {
            return false;
        }

        // Accepted mnc values: "00", "02" or "07" for the CMCC pair, "01" for CARRIER_UNICOM and
        // "03" for CARRIER_TELECOM. Any other targetCarrier skips this check.
        if (targetCarrier == CARRIER_CMCC_ALT || targetCarrier == CARRIER_CMCC) {
            if (!mnc.equals("00") && !mnc.equals("02") && !mnc.equals("07")) {
                return false;
            }
        } else if (targetCarrier == CARRIER_UNICOM) {
            if (!mnc.equals("01")) {
                return false;
            }
        } else if (targetCarrier == CARRIER_TELECOM) {
            if (!mnc.equals("03")) {
                return false;
            }
        }

        // Example: mcc "460" with mnc "07" requires numeric "46007", so a row with numeric "46002"
        // fails here even though each part passed on its own.
        if (!numeric.equals(mcc + mnc)) {
            return false;
        }

        // For CARRIER_TELECOM an empty ppppwd passes, and a non-empty one must equal the ct
        // presets' value.
        if (targetCarrier == CARRIER_TELECOM && !ppppwd.equals("") && !ppppwd.equals("#777")) {
            return false;
        }

        // Only CARRIER_TELECOM meets a real test here: authtype must parse to a positive int. The
        // default "0" fails, and a non-numeric authtype throws NumberFormatException out of this
        // method.
        if (targetCarrier == CARRIER_CMCC_ALT || targetCarrier == CARRIER_UNICOM) {
        } else if (targetCarrier == CARRIER_TELECOM && Integer.parseInt(authtype) <= 0) {
            return false;
        }

        if (targetCarrier == CARRIER_TELECOM) {
            // Telecom rows must carry the ct presets' user name and password, or the one listed
            // alternative for each.
            if (!user.equals("ctnet@mycdma.cn") && !user.equals("card (CARD)")) {
                return false;
            }

            if (!password.equals("vnet.mobi") && !password.equals("card（CARD）")) {
                return false;
            }
        }

        // Net APNs must include "default" in their type list, so an mms-only net row fails.
        if (apn.equals("cmnet") || apn.equals("ctnet") || apn.equals("3gnet") || apn.equals("uninet")) {
            if (!isDefaultApn) {
                return false;
            }
        } else {
            if (!apn.equals("cmwap") && !apn.equals("3gwap") && apn.equals("uniwap")) {
            }

            if (apn.equals("ctwap")) {
            }

            // a wap APN with a proxy must use one of the carrier proxies on port 80
            if (!proxy.equals("") && port.equals("")) {
                return false;
            }

            // Example: a set proxy with port "8080" fails the port test even when the proxy host
            // is one of the accepted ones.
            if (!proxy.equals("") && !port.equals("")) {
                if (!proxy.equals("10.0.0.200") && !proxy.equals("010.000.000.200") && !proxy.equals("10.0.0.172") && !proxy.equals("010.000.000.172")) {
                    return false;
                }

                if (!port.equals("80")) {
                    return false;
                }
            }
        }

        // An apn outside the net names that has both proxy and port empty gets here, so an
        // unrecognized apn without a proxy passes.
        return true;
    }

    /**
     * Formats the preferred row as labelled lines for name, APN, proxy, port and type, followed by
     * a separator line. It returns "" when the query throws SecurityException or gives no row; a
     * null column prints as "null".
     */
    public String getPreferApnInfo() {
        String[] projection = {"_id", "name", "apn", "proxy", "port", "type"};

        Cursor apnCursor = null;
        try {
            apnCursor = context.getContentResolver().query(PREFER_APN_URI, projection, null, null, null);
        } catch (SecurityException e) {
        }

        String preferApnStatus = "";
        if (apnCursor != null && apnCursor.moveToFirst()) {
            String name = apnCursor.getString(apnCursor.getColumnIndex("name"));
            String proxy = apnCursor.getString(apnCursor.getColumnIndex("proxy"));

            String apn = apnCursor.getString(apnCursor.getColumnIndex("apn"));

            String port = apnCursor.getString(apnCursor.getColumnIndex("port"));

            String apnType = apnCursor.getString(apnCursor.getColumnIndex("type"));

            preferApnStatus = "名字: " + name + "\nAPN: " + apn + "\n代理地址: " + proxy + "\n端口: " + port + "\nAPN 类型: " + apnType + "\n----------------------------\n";
        }
        if (apnCursor != null) {
            apnCursor.close();
        }

        return preferApnStatus;
    }

    /**
     * Sets up the net and wap pair for targetCarrier through setApnType, then calls
     * isCurrentApnMatch. The true it returns does not depend on what those steps report. An
     * unlisted carrier value sets up nothing but still runs the match.
     */
    public boolean switchApnType(int targetCarrier) {
        if (CARRIER_NONE == targetCarrier) {
            return false;
        }

        boolean setUpApnSuc = false;

        int networkType = -1;
        if (context != null) {
            DeviceInfo.getInstance();
            networkType = DeviceInfo.getNetworkType(context);
        }

        List<String> apnsToSetup = new ArrayList<String>();
        if (targetCarrier == CARRIER_CMCC_ALT || targetCarrier == CARRIER_CMCC) {
            apnsToSetup.add("cmnet");
            apnsToSetup.add("cmwap");
        } else if (targetCarrier == CARRIER_UNICOM) {
            // The 3g-named pair is chosen when DeviceInfo.getNetworkType returns 10 or 12, and the
            // uni-named pair otherwise, including when context is null and networkType stays -1.
            if (networkType == 10 || networkType == 12) {
                apnsToSetup.add("3gnet");
                apnsToSetup.add("3gwap");
            } else {
                apnsToSetup.add("uninet");
                apnsToSetup.add("uniwap");
            }
        } else if (targetCarrier == CARRIER_TELECOM) {
            apnsToSetup.add("ctnet");
            apnsToSetup.add("ctwap");
        }

        for (int i = 0; i < apnsToSetup.size(); i++) {
            setApnType(apnsToSetup.get(i));
        }

        isCurrentApnMatch(targetCarrier);

        setUpApnSuc = true;

        return setUpApnSuc;
    }

    /**
     * Tests access only: true when the preferapn query does not throw SecurityException, even if
     * it returns null or an empty cursor.
     */
    public boolean isPreferApnAvailable() {
        if (context != null) {
            try {
                Cursor apnCursor = context.getContentResolver().query(PREFER_APN_URI, null, null, null, null);
                if (apnCursor != null) {
                    apnCursor.close();
                }
                return true;
            } catch (SecurityException s) {
            }
        }

        return false;
    }

    /**
     * Picks the expected apn from network generation and carrier. 2G gives cmwap, ctwap for
     * CARRIER_TELECOM or uniwap for CARRIER_UNICOM. 3G gives cmnet, ctnet or 3gnet. Any other
     * generation, including null, keeps cmnet for every carrier. Only when the first current row
     * has that apn does it become preferred, through setPreferApn.
     */
    public boolean isCurrentApnMatch(int targetCarrier) {
        String networkType = DeviceInfo.getInstance().getNetworkGeneration();

        if (null == networkType) {
            networkType = "";
        }

        String apnName = "cmnet";
        if (networkType.equals("2G")) {
            apnName = "cmwap";

            if (targetCarrier == CARRIER_TELECOM) {
                apnName = "ctwap";
            }

            if (targetCarrier == CARRIER_UNICOM) {
                apnName = "uniwap";
            }
        } else if (networkType.equals("3G")) {
            if (targetCarrier == CARRIER_TELECOM) {
                apnName = "ctnet";
            }

            if (targetCarrier == CARRIER_UNICOM) {
                apnName = "3gnet";
            }
        }

        Cursor cursor = null;
        try {
            if (context == null) {
                return false;
            }

            cursor = context.getContentResolver().query(CARRIERS_URI, null, "current = 1", null, null);
        } catch (SecurityException s) {
        }

        // Only the first current row is compared; later rows are ignored even if one of them
        // matches.
        if (cursor != null && cursor.moveToNext()) {
            String apn = cursor.getString(cursor.getColumnIndex("apn"));
            if (null == apn) {
                apn = "";
            }

            if (!apn.equals(apnName)) {
                cursor.close();
                return false;
            }

            int newApnId = -1;
            if (cursor.getColumnIndex("_id") >= 0) {
                // The row's numeric _id is what setPreferApn writes as apn_id.
                newApnId = cursor.getInt(cursor.getColumnIndex("_id"));
                cursor.close();

                return setPreferApn(newApnId);
            } else {
                cursor.close();
                return false;
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Returns true when delete does not throw SQLException, even if no row had that _id. A
     * SecurityException is not caught here and reaches the caller.
     */
    public boolean deleteApn(String apnId) {
        if (context != null) {
            Uri uri;
            try {
                uri = Uri.parse("content://telephony/carriers");
                context.getContentResolver().delete(uri, "_id=" + apnId, null);
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Lists rows whose apn is one of the eight names handled here, as labelled text, one entry per
     * distinct name; the first row with a given name wins. A SecurityException returns an empty
     * list before seenNames is reset.
     */
    public ArrayList<String> getApnSummaries() {
        String[] projection = {"_id", "name", "apn", "proxy", "port", "type"};

        ArrayList<String> apnList = new ArrayList<String>();

        Cursor apnCursor = null;
        if (this.context != null) {
            try {
                apnCursor = this.context.getContentResolver().query(CARRIERS_URI, projection, "apn=\"cmwap\" or apn=\"cmnet\" or apn=\"ctwap\" or apn=\"ctnet\" or apn=\"3gwap\" or apn=\"uniwap\" or apn=\"3gnet\" or apn=\"uninet\"", null, null);
            } catch (SecurityException e) {
                return apnList;
            }
            // The reset comes before reading, so names seen in an earlier call do not hide rows
            // now.
            this.apnList.clear();
            this.seenNames.clear();
            if (apnCursor != null) {
                int apnIndex = 0;
                while (apnCursor.moveToNext()) {
                    String id = apnCursor.getString(apnCursor.getColumnIndex("_id"));
                    String name = apnCursor.getString(apnCursor.getColumnIndex("name"));
                    String proxy = apnCursor.getString(apnCursor.getColumnIndex("proxy"));
                    String apn = apnCursor.getString(apnCursor.getColumnIndex("apn"));
                    String port = apnCursor.getString(apnCursor.getColumnIndex("port"));
                    String type = apnCursor.getString(apnCursor.getColumnIndex("type"));

                    // All rows with a null name share HashMap's single null key, so only the first
                    // of them is listed.
                    if (!this.seenNames.containsKey(name)) {
                        String apninfo = "名字: " + name + "\nAPN: " + apn + "\n代理地址: " + proxy + "\n端口: " + port + "\nAPN 类型: " + type + "\n----------------------------\n";

                        try {
                            this.seenNames.put(name, name);
                            apnList.add(apninfo);
                            apnIndex++;
                        } catch (UnsupportedOperationException | ClassCastException | IllegalArgumentException | NullPointerException e) {
                            ;
                        }
                    }
                }
                apnCursor.close();
            }
        }
        return apnList;
    }

    /**
     * Returns {text, flag}. The flag is "1" when the preferred row has the cmwap or cmnet preset
     * shape and "0" otherwise. With no context, no row or a SecurityException, the initial {"",
     * "1"} comes back, so "1" also means nothing could be read.
     */
    public String[] getPreferApnStatus() {
        String[] projection = {"_id", "name", "apn", "proxy", "port", "type"};

        String[] preferApnStatus = {"", "1"};
        if (this.context != null) {
            Cursor apnCursor = null;

            try {
                apnCursor = context.getContentResolver().query(PREFER_APN_URI, projection, null, null, null);
            } catch (SecurityException e) {
                return preferApnStatus;
            }

            if (apnCursor != null && apnCursor.moveToFirst()) {
                String preferApnId = apnCursor.getString(apnCursor.getColumnIndex("_id"));
                String name = apnCursor.getString(apnCursor.getColumnIndex("name"));
                String proxy = apnCursor.getString(apnCursor.getColumnIndex("proxy"));

                String apn = apnCursor.getString(apnCursor.getColumnIndex("apn"));

                String port = apnCursor.getString(apnCursor.getColumnIndex("port"));

                String apnType = apnCursor.getString(apnCursor.getColumnIndex("type"));

                if (name == null) {
                    name = "";
                }

                if (proxy == null) {
                    proxy = "";
                }

                if (apn == null) {
                    apn = "";
                }

                if (port == null) {
                    port = "";
                }

                if (apnType == null) {
                    apnType = "";
                }

                // Example: apn "cmnet" with empty proxy and port gives "1"; apn "ctnet" gives "0",
                // since only the two cm shapes are recognized.
                if (apn.equals("cmwap") && (proxy.equals("10.0.0.172") || proxy.equals("010.000.000.172")) && port.equals("80")) {
                    preferApnStatus[1] = "1";
                } else if (apn.equals("cmnet") && proxy.equals("") && port.equals("")) {
                    preferApnStatus[1] = "1";
                } else {
                    preferApnStatus[1] = "0";
                }

                preferApnStatus[0] = "名字: " + name + "\nAPN: " + apn + "\n代理地址: " + proxy + "\n端口: " + port + "\nAPN 类型: " + apnType + "\n";

                apnCursor.close();
                return preferApnStatus;
            }
            if (apnCursor != null) {
                apnCursor.close();
            }
        }

        return preferApnStatus;
    }

    /**
     * Builds one map per current row with thirteen keys (id, name, apn, proxy, port, type, mnc,
     * mcc, numeric, user, password, ppppwd, authtype), the shape isValidApn reads. A column absent
     * from the cursor gives "" (or "-1" for id), while a present column holding null stores null.
     */
    public ArrayList<Map<String, String>> getCurrentApns() {
        String[] projection = {"_id", "name", "apn", "proxy", "port", "type"};

        ArrayList<Map<String, String>> apnList = new ArrayList<Map<String, String>>();

        Cursor apnCursor = null;
        if (this.context != null) {
            try {
                apnCursor = this.context.getContentResolver().query(CARRIERS_URI, null, "current = 1", null, null);
            } catch (SecurityException e) {
                return apnList;
            }

            // Clears the shared fields as getApnSummaries does, so calling this also resets the
            // names getApnSummaries has seen.
            this.apnList.clear();
            this.seenNames.clear();
            if (apnCursor != null) {
                while (apnCursor.moveToNext()) {
                    Map<String, String> apnsContent = new HashMap<String, String>();
                    String id = "-1";
                    if (apnCursor.getColumnIndex("_id") >= 0) {
                        id = apnCursor.getString(apnCursor.getColumnIndex("_id"));
                    }

                    String name = "";
                    if (apnCursor.getColumnIndex("name") >= 0) {
                        name = apnCursor.getString(apnCursor.getColumnIndex("name"));
                    }

                    String proxy = "";
                    if (apnCursor.getColumnIndex("proxy") >= 0) {
                        proxy = apnCursor.getString(apnCursor.getColumnIndex("proxy"));
                    }

                    String apn = "";
                    if (apnCursor.getColumnIndex("apn") >= 0) {
                        apn = apnCursor.getString(apnCursor.getColumnIndex("apn"));
                    }

                    String port = "";
                    if (apnCursor.getColumnIndex("port") >= 0) {
                        port = apnCursor.getString(apnCursor.getColumnIndex("port"));
                    }

                    String apnType = "";
                    if (apnCursor.getColumnIndex("type") >= 0) {
                        apnType = apnCursor.getString(apnCursor.getColumnIndex("type"));
                    }

                    String mnc = "";
                    if (apnCursor.getColumnIndex("mnc") >= 0) {
                        mnc = apnCursor.getString(apnCursor.getColumnIndex("mnc"));
                    }

                    String mcc = "";
                    if (apnCursor.getColumnIndex("mcc") >= 0) {
                        mcc = apnCursor.getString(apnCursor.getColumnIndex("mcc"));
                    }

                    String numeric = "";
                    if (apnCursor.getColumnIndex("numeric") >= 0) {
                        numeric = apnCursor.getString(apnCursor.getColumnIndex("numeric"));
                    }

                    String user = "";
                    if (apnCursor.getColumnIndex("user") >= 0) {
                        user = apnCursor.getString(apnCursor.getColumnIndex("user"));
                    }

                    String password = "";
                    if (apnCursor.getColumnIndex("password") >= 0) {
                        password = apnCursor.getString(apnCursor.getColumnIndex("password"));
                    }

                    String ppppassword = "";
                    if (apnCursor.getColumnIndex("ppppwd") >= 0) {
                        ppppassword = apnCursor.getString(apnCursor.getColumnIndex("ppppwd"));
                    }

                    String authtype = "";
                    if (apnCursor.getColumnIndex("authtype") >= 0) {
                        authtype = apnCursor.getString(apnCursor.getColumnIndex("authtype"));
                    }

                    try {
                        apnsContent.put("id", id);
                        apnsContent.put("name", name);
                        apnsContent.put("apn", apn);
                        apnsContent.put("proxy", proxy);
                        apnsContent.put("port", port);
                        apnsContent.put("type", apnType);
                        apnsContent.put("mnc", mnc);
                        apnsContent.put("mcc", mcc);
                        apnsContent.put("numeric", numeric);
                        apnsContent.put("user", user);
                        apnsContent.put("password", password);
                        apnsContent.put("ppppwd", ppppassword);
                        apnsContent.put("authtype", authtype);

                        apnList.add(apnsContent);
                    } catch (UnsupportedOperationException | ClassCastException | IllegalArgumentException | NullPointerException e) {
                        ;
                    }
                }
                apnCursor.close();
            }
        }
        return apnList;
    }

    /**
     * Produces the same map shape as one getCurrentApns entry, for the first preferapn row
     * matching current = 1. The map is empty when context is null, access is denied or no row
     * comes back.
     */
    public Map<String, String> getPreferApnParams() {
        String[] projection = {"_id", "name", "apn", "proxy", "port", "type"};

        Map<String, String> apnContent = new HashMap<String, String>();
        if (this.context != null) {
            Cursor apnCursor = null;

            try {
                apnCursor = context.getContentResolver().query(PREFER_APN_URI, null, "current = 1", null, null);
            } catch (SecurityException e) {
                e.printStackTrace();
                return apnContent;
            }

            if (apnCursor != null && apnCursor.moveToFirst()) {
                String id = "-1";
                if (apnCursor.getColumnIndex("_id") >= 0) {
                    id = apnCursor.getString(apnCursor.getColumnIndex("_id"));
                }

                String name = "";
                if (apnCursor.getColumnIndex("name") >= 0) {
                    name = apnCursor.getString(apnCursor.getColumnIndex("name"));
                }

                String proxy = "";
                if (apnCursor.getColumnIndex("proxy") >= 0) {
                    proxy = apnCursor.getString(apnCursor.getColumnIndex("proxy"));
                }

                String apn = "";
                if (apnCursor.getColumnIndex("apn") >= 0) {
                    apn = apnCursor.getString(apnCursor.getColumnIndex("apn"));
                }

                String port = "";
                if (apnCursor.getColumnIndex("port") >= 0) {
                    port = apnCursor.getString(apnCursor.getColumnIndex("port"));
                }

                String apnType = "";
                if (apnCursor.getColumnIndex("type") >= 0) {
                    apnType = apnCursor.getString(apnCursor.getColumnIndex("type"));
                }

                String mnc = "";
                if (apnCursor.getColumnIndex("mnc") >= 0) {
                    mnc = apnCursor.getString(apnCursor.getColumnIndex("mnc"));
                }

                String mcc = "";
                if (apnCursor.getColumnIndex("mcc") >= 0) {
                    mcc = apnCursor.getString(apnCursor.getColumnIndex("mcc"));
                }

                String numeric = "";
                if (apnCursor.getColumnIndex("numeric") >= 0) {
                    numeric = apnCursor.getString(apnCursor.getColumnIndex("numeric"));
                }

                String user = "";
                if (apnCursor.getColumnIndex("user") >= 0) {
                    user = apnCursor.getString(apnCursor.getColumnIndex("user"));
                }

                String password = "";
                if (apnCursor.getColumnIndex("password") >= 0) {
                    password = apnCursor.getString(apnCursor.getColumnIndex("password"));
                }

                String ppppassword = "";
                if (apnCursor.getColumnIndex("ppppwd") >= 0) {
                    ppppassword = apnCursor.getString(apnCursor.getColumnIndex("ppppwd"));
                }

                String authtype = "";
                if (apnCursor.getColumnIndex("authtype") >= 0) {
                    authtype = apnCursor.getString(apnCursor.getColumnIndex("authtype"));
                }

                try {
                    apnContent.put("id", id);
                    apnContent.put("name", name);
                    apnContent.put("apn", apn);
                    apnContent.put("proxy", proxy);
                    apnContent.put("port", port);
                    apnContent.put("type", apnType);
                    apnContent.put("mnc", mnc);
                    apnContent.put("mcc", mcc);
                    apnContent.put("numeric", numeric);
                    apnContent.put("user", user);
                    apnContent.put("password", password);
                    apnContent.put("ppppwd", ppppassword);
                    apnContent.put("authtype", authtype);

                    apnCursor.close();
                } catch (UnsupportedOperationException | ClassCastException | IllegalArgumentException | NullPointerException e) {
                    ;
                }
            } else if (apnCursor != null) {
                apnCursor.close();
            }
        }

        return apnContent;
    }

    /**
     * A null where clause matches every row of the carriers table. Failures from delete are not
     * caught here, and nothing happens when context is null.
     */
    public void deleteAllApns() {
        Uri uri = Uri.parse("content://telephony/carriers");
        if (context != null) {
            context.getContentResolver().delete(uri, null, null);
        }
    }

}
