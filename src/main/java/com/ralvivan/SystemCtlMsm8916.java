/*
 * Shared control that starts and stops the network card through the openlan and closelan init
 * services. DHCP runs by killing every dhcpcd found in ps output and then starting dhcpcd on eth0,
 * and release performs the same kill. isBusy and isLocked always report false. Subclasses supply
 * the scanner handle and the collision check.
 */
package com.ralvivan;

import com.ralvivan.DeviceManager.Base;
import com.ralvivan.DeviceManager.ModuleType;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.ShellUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class SystemCtlMsm8916 extends BaseSystemControl {
    private static final String LOG_TAG2 = "SystemCtlMsm8916St917";

    SystemCtlMsm8916() {
    }


    //--------------------------------------------------一些私有的工具方法------------------------------------------------//


    private static void killDhcpProcesses() {
        SenterLog.verbose("SystemCtlMSM8916", "removeAllDhcpProcess in");
        for (String pho : listDhcpProcesses()) {

            SenterLog.verbose("SystemCtlMSM8916", "removeAllDhcpProcess kill ", pho);
            ShellUtil.execute("kill " + pho);
        }
    }

    private static String[] listDhcpProcesses() {
        SenterLog.verbose("SystemCtlMSM8916", "getAllDhcpProcess in");
        List<String> procDhcp = ShellUtil.execute("ps |grep dhcp");
        if (procDhcp.size() == 0) {
            SenterLog.verbose("SystemCtlMSM8916", "ps |grep dhcp没有结果");
            return new String[0];
        }

        ArrayList<String> procDhcpInfo = new ArrayList<>();
        for (int i = 0; i < procDhcp.size(); i++) {
            String procDhcpRaw = procDhcp.get(i);
            SenterLog.verbose("SystemCtlMSM8916", "ps |grep dhcp结果:", i, " ", procDhcpRaw);
            if (procDhcpRaw == null || procDhcpRaw.trim().isEmpty()) continue;
            procDhcpRaw = procDhcpRaw.trim();
            // A row is kept only with exactly nine whitespace columns and a ninth column equal to
            // dhcpcd. Its second column is taken as the PID, so "root 812 1 2000 600 c0 0 S
            // dhcpcd" yields 812; rows of any other shape are skipped.
            String[] sp = procDhcpRaw.split("\\s+");
            if (sp.length != 9) {
                SenterLog.verbose("SystemCtlMSM8916", "ps |grep dhcp结果:", i, " ", procDhcpRaw, " sp.length!=9");
                continue;
            }
            if (sp[8].equals("dhcpcd")) {
                SenterLog.verbose("SystemCtlMSM8916", "ps |grep dhcp结果:", i, " ", procDhcpRaw, " add:", sp[1]);
                procDhcpInfo.add(sp[1]);
            }
        }
        return procDhcpInfo.toArray(new String[0]);

    }


    //--------------------------生命周期管理方法------------------------------//

    @Override
    public abstract Base getBarcodeScannerHandle();

    @Override
    public final void release() {
        killDhcpProcesses();
    }

    //--------------------------提供外部调用的方法------------------------------//

    @Override
    public abstract Set<ModuleType> checkFunctionCollisions(ModuleType m);

    @Override
    public final void startNetcard() {
        ShellUtil.execute("start openlan");
    }

    @Override
    public final void stopNetcard() {
        // Stopping also uses start, because closelan is its own init service.
        ShellUtil.execute("start closelan");
    }

    @Override
    public final void startDhcp() {
        SenterLog.verbose("SystemCtlMSM8916", "startDHCP in");
        // Earlier dhcpcd processes are killed first, so only the new one is left running on eth0.
        killDhcpProcesses();

        ShellUtil.execute("dhcpcd -L eth0");
    }

    //--------------------------提供外部实现的方法------------------------------//

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final boolean isLocked() {
        return false;
    }
}
