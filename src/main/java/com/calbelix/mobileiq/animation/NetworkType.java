/*
 * Gathers small static helpers: Wi-Fi frequency to channel mapping, resource id lookup by name,
 * network type labels derived from DeviceInfo, values read from AgentConfig, and typed reads and
 * writes on named SharedPreferences files. The typed getters and putters all funnel into getValue
 * and putValue, which pick the SharedPreferences call from a type string, so that string must
 * match one of the six names those methods check. Preferences are opened through MobileIQManager's
 * context, which must be available before any of those calls.
 */
package com.calbelix.mobileiq.animation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class NetworkType {
    /**
     * 将WiFi频率(MHz)转换为信道号
     * @param frequency 频率
     * @return 信道号，未知频率返回-1
     */
    public static int getWifiChannel(int frequency) {
        // 2.4 GHz channels 1 to 13 sit 5 MHz apart starting at 2412, so 2437 gives 6, and 2484 is
        // channel 14. In 5 GHz only 5745 to 5825 in 20 MHz steps are known, mapping to 149 to 165;
        // for example 5785 gives 157. Any other frequency, including other 5 GHz channels, returns
        // -1.
        switch (frequency) {
            case 2412: return 1;
            case 2417: return 2;
            case 2422: return 3;
            case 2427: return 4;
            case 2432: return 5;
            case 2437: return 6;
            case 2442: return 7;
            case 2447: return 8;
            case 2452: return 9;
            case 2457: return 10;
            case 2462: return 11;
            case 2467: return 12;
            case 2472: return 13;
            case 2484: return 14;
            case 5745: return 149;
            case 5765: return 153;
            case 5785: return 157;
            case 5805: return 161;
            case 5825: return 165;
            default: return -1;
        }
    }

    /**
     * 获取系统资源id
     * @param c 应用程序上下文
     * @param resName id的name名
     * @return id
     */
    public static int getDrawableId(Context c,String resName){
        return getResourceId(c,"drawable",resName);
    }

    public static int getResourceId(Context c, String type, String resName) {
        // getIdentifier searches this app's own package and returns 0 when no resource of that
        // type and name exists, so callers should check for 0.
        return c.getResources().getIdentifier(resName, type,
                c.getPackageName());
    }

    public static int getRawId(Context c, String resName) {
        return getResourceId(c, "raw", resName);
    }

    public static String getNetworkType(){
        String networkType = "";
        // Returns "wifi" for the WiFi label, "Other" for the Other label, "apn" for any other
        // label while the network is up, and otherwise an empty string.
        if (DeviceInfo.getInstance().getNetworkLabel() == "WiFi") {
            networkType = "wifi";
        } else if (DeviceInfo.getInstance().getNetworkLabel() == "Other") {
            networkType = "Other";
        } else if (DeviceInfo.getInstance().isNetworkAvailable() && DeviceInfo
                .getInstance().getNetworkLabel() != "WiFi" && DeviceInfo.getInstance()
                .getNetworkLabel() != "Other") {
            networkType = "apn";
        }
        return networkType;
    }

    public static String getNetworkTypeLabel(){
        // Unlike getNetworkType, this never returns an empty string and does not consult network
        // availability: a null or empty label falls to "Other", and a label other than WiFi and
        // Other gives "apn".
        String networkTypeLabel;
        String label = DeviceInfo.getInstance().getNetworkLabel();
        if (label == "WiFi") {
            networkTypeLabel = "wifi";
        } else if (label != "Other" && !TextUtils.isEmpty(label)) {
            networkTypeLabel = "apn";
        } else {
            networkTypeLabel = "Other";
        }
        return networkTypeLabel;
    }

    public static String resolveString(String text, long value) {
        // Returns an empty string while no resolver is registered on MobileIQManager; otherwise
        // the resolver receives the value first and the text second.
        return MobileIQManager.stringResolver == null ? "" : MobileIQManager.stringResolver.resolve(value, text);
    }

    public static boolean isRooted(){
        return DeviceInfo.getInstance().isRooted();
    }
    public static String getFirstServerName(){
        String firstServerName = "";
        // Only the first of the top servers is requested; an absent or empty array, or a first
        // entry without a name, leaves the result empty.
        JSONArray array =AgentConfig.getInstance().getTopServers(1);
        if (array != null && array.length()>0){
            try {
                firstServerName = array.getJSONObject(0).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return firstServerName;
    }

    public static String getLocalIpAddress(){
        return AgentConfig.getInstance().getLocalIp();
    }

    public static String getServerProperty(){
        String serverProperty = AgentConfig.getInstance().getLocationOperatorName();
        // A null operator name becomes an empty string.
        return serverProperty == null ? "" : serverProperty;
    }

    public static Boolean getBoolean (String preName,String key,Boolean defaultValue){
        return (Boolean)getValue(preName,"Boolean",key,defaultValue);
    }

    public static String getString(String preName,String key,String defaultValue){
        return (String)getValue(preName,"String",key,defaultValue);
    }

    public static Float getFloat(String preName,String key,Float defaultValue){
        return (Float)getValue(preName,"Float",key,defaultValue);
    }

    public static Set<String> getStringSet(String preName,String key,Set<String> defaultValue){
        return (Set<String>)getValue(preName,"StringSet",key,defaultValue);
    }

    public static Integer getInteger(String preName,String key,Integer defaultValue){
        return (Integer)getValue(preName,"Integer",key,defaultValue);
    }

    public static Long getLong(String preName,String key,Long defaultValue){
        return (Long)getValue(preName,"Long",key,defaultValue);
    }

    /**
     * 根据key - key值获取相应类型的 键值对 value
     * @param preName 记录键值对的配置文件
     * @param type value的类型
     * @param key 键值对key值
     * @param defaultValue 未获取到数据默认返回的值
     * @return 对应类型的值，类型未知时返回null
     */
    public static Object getValue(String preName,String type,String key,Object defaultValue){
        // Opens the named preferences file in private mode on every call. For Integer, Boolean,
        // Float and Long the default is unboxed, so a null default throws NullPointerException,
        // and a default of the wrong class throws ClassCastException, as does a key stored under a
        // different type. A type string outside the six known names returns null, which the typed
        // wrappers pass on.
        SharedPreferences sp = MobileIQManager.getContext().getSharedPreferences(preName, Context.MODE_PRIVATE);
        if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) defaultValue);
        } else if ("String".equals(type)) {
            return sp.getString(key, (String) defaultValue);
        }else if("StringSet".equals(type)){
            return sp.getStringSet(key,(Set<String>) defaultValue);
        }
        return null;
    }

    private void closeQuietly(Closeable closeable) {
        // Null is ignored and an IOException from close is only printed, so closing never throws
        // to the caller.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean putBoolean(String preName,String key,Boolean value){
        return putValue(preName,"Boolean",key,value);
    }

    public static boolean  putString(String preName,String key,String value){
        return putValue(preName,"String",key,value);
    }

    public static boolean putFloat(String preName,String key,Float value){
        return putValue(preName,"Float",key,value);
    }

    public static boolean putStringSet(String preName,String key,Set<String> value){
        return putValue(preName,"StringSet",key,value);
    }

    public static boolean putInteger(String preName,String key,Integer value){
        return putValue(preName,"Integer",key,value);
    }

    public static boolean putLong(String preName,String key,Long value){
        return putValue(preName,"Long",key,value);
    }

    /**
     * 保存键值对
     * @param preName 默认保存键值对的文件
     * @param type value的类型
     * @param key  要保存的键值对key
     * @param value  要保存的键值对value值
     * @return 类型已知时返回true
     */
    public static boolean putValue(String preName,String type,String key,Object value){
        // An unknown type string returns false before anything is written. Known types are
        // committed with apply(), which updates the in-memory values at once and writes the file
        // in the background, so true means queued rather than on disk. Boxed values are unboxed,
        // so a null Integer, Boolean, Float or Long throws NullPointerException.
        SharedPreferences sp = MobileIQManager.getContext()
                .getSharedPreferences(preName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) value);
        } else if ("String".equals(type)) {
            editor.putString(key, (String) value);
        } else if("StringSet".equals(type)){
            editor.putStringSet(key,(Set<String>) value);
        }else {
            return false;
        }
        editor.apply();
        return true;
    }

}
