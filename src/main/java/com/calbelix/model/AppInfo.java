package com.calbelix.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Holder for one installed application. Sizes start at 0. connections, applicationInfo and status
 * stay null until set, and name, packageName, version and icon stay null until set as well.
 */
public class AppInfo {
    private String name;

    private String packageName;

    private String version;

    private int uid;

    private long appSize;

    private long dataSize;

    private long cacheSize;

    private long codeSize;

    private boolean systemApp;

    private ApplicationInfo applicationInfo = null;

    private Drawable icon;

    private ProcessInfo status;

    private List<Connection> connections = null;

    /**
     * Sets the defaults explicitly. A fresh instance has no process status and no connection list,
     * as opposed to an empty one.
     */
    public AppInfo() {
        this.connections = null;
        this.applicationInfo = null;
        this.appSize = 0;
        this.dataSize = 0;
        this.cacheSize = 0;
        this.codeSize = 0;
        this.setStatus((ProcessInfo) null);
    }

    public String getName() {
        return this.name;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getVersion() {
        return this.version;
    }

    public int getUid() {
        return this.uid;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getAppSize() {
        return this.appSize;
    }

    public long getDataSize() {
        return this.dataSize;
    }

    public long getCacheSize() {
        return this.cacheSize;
    }

    public long getCodeSize() {
        return this.codeSize;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setCodeSize(long codeSize) {
        this.codeSize = codeSize;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public boolean isSystemApp() {
        return this.systemApp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    /**
     * Null is allowed and means no process status is known.
     */
    public void setStatus(ProcessInfo status) {
        this.status = status;
    }

    public ProcessInfo getStatus() {
        return this.status;
    }

    /**
     * Stores the list reference, not a copy. getConnections returns that same list, or null if it
     * was never set.
     */
    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }

    public List<Connection> getConnections() {
        return this.connections;
    }

}
