/*
 * Mutable record for one running process, holding its names, pid, uid, memory text, RAM and CPU
 * figures, system and selection flags, icon, ApplicationInfo and connection list. Each value is
 * written through a setter and read back through a getter, with no validation or derived logic.
 * toString prints all of them on one line.
 */
package com.calbelix.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class ProcessInfo {

    private String programName,processName,strDescri;
    /**
     * Stays 0 until setPid is called; nothing here checks it against a live process.
     */
    private int pId;
    private int uId;
    /**
     * memory is free text and ramUsed is a number, and no method keeps the two in step.
     */
    private String memory;
    private boolean bSystem;

    private Drawable icon;
    private ApplicationInfo appInfo;

    private boolean bSelected = false;//Whether the process is selected

    private long ramUsed = 0;
    private int cpu = 0;
    /**
     * Stays null until setConnections is called, so getConnections may return null.
     */
    private List<Connection> connections;


    public Drawable getIcon()
    {
        return icon;
    }

    public void setPid(int pId)
    {
        this.pId = pId;
    }

    public void setRamUsed(long ramUsed) {
        this.ramUsed = ramUsed;
    }

    public void setAppInfo(ApplicationInfo appInfo)
    {
        this.appInfo = appInfo;
    }

    public void setIcon(Drawable icon)
    {
        this.icon = icon;
    }

    public void setProgramName(String strName) {
        this.programName = strName;
    }

    /**
     * Stores the caller's list itself, so later changes made to that list show through
     * getConnections.
     */
    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }

    public void setSystem(boolean system) {
        bSystem = system;
    }

    public String getProgramName() {
        return programName;
    }

    public void setUid(int uId) {
        this.uId = uId;
    }

    public void setProcessName(String strProcessName) {
        this.processName = strProcessName;
    }

    public void setSelected(boolean selected) {
        bSelected = selected;
    }

    public String getProcessName() {
        return processName;
    }

    public void setMemory(String strMemory) {
        this.memory = strMemory;
    }

    public void setCpu(int cpu) {
        this.cpu = cpu;
    }

    public int getPid() {
        return pId;
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    public String getMemory() {
        return memory;
    }

    public int getUid() {
        return uId;
    }

    public boolean isSystem() {
        return bSystem;
    }

    public boolean isSelected() {
        return bSelected;
    }

    public long getRamUsed() {
        return ramUsed;
    }

    public int getCpu() {
        return cpu;
    }

    public List<Connection> getConnections() {
        return connections;
    }

    @Override
    public String toString() {
        // Some labels differ from the field names: programName prints as strProgramName,
        // processName as strProcessName, memory as nMemory, icon as nIcon and appInfo as nAppInfo.
        // The connections list prints through its own toString.
        return "ProcessInfo{" +
                "strProgramName='" + programName + '\'' +
                ", strProcessName='" + processName + '\'' +
                ", strDescri='" + strDescri + '\'' +
                ", pId=" + pId +
                ", uId=" + uId +
                ", nMemory='" + memory + '\'' +
                ", bSystem=" + bSystem +
                ", nIcon=" + icon +
                ", nAppInfo=" + appInfo +
                ", bSelected=" + bSelected +
                ", ramUsed=" + ramUsed +
                ", cpu=" + cpu +
                ", connections=" + connections +
                '}';
    }
}
