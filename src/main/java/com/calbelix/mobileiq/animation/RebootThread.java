/*
 * Runs a reboot or power-off command through a root shell on its own thread after a half-second
 * pause, and reports a failure to start or write to that shell to a Handler as MSG_REBOOT_FAILED.
 * requestReboot accepts only the two command constants and starts the thread; since a Thread
 * starts once, each request needs a new instance.
 */
package com.calbelix.mobileiq.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RebootThread extends Thread {

public static final String REBOOT_CMD = "reboot";
public static final String REBOOT_POWEROFF_CMD = REBOOT_CMD + " -p";

private final String NEWLINE = "\n";//换行符
private final String SU_SHELL = "su";//root手机
private final String EXIT_CMD = "exit";
private String command = "";

public static final int MSG_REBOOT_FAILED = 1;
private Handler handler = null;


public RebootThread() {
    handler = new Handler(Looper.getMainLooper());
}

public RebootThread(Handler handler) {
    this.handler = handler;
}

public void requestReboot(String reboot) {
    // Any other string is ignored without starting the thread, so run never executes with the
    // empty default command through this path.
    if (reboot.equals(REBOOT_CMD) || reboot.equals(REBOOT_POWEROFF_CMD)) {//重启
        command = reboot;
        start();//启动重启进程， 开始执行reboot,run方法开始执行
    }
}

@Override
public void run() {
    try {
        sleep(500);
        Process process = Runtime.getRuntime().exec(SU_SHELL);//请求root权限
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        os.writeBytes(command + NEWLINE);
        os.writeBytes(EXIT_CMD + NEWLINE);
        os.flush();
        os.close();
        //如果以上步骤都成功，手机会重启不会执行下列代码
        process.waitFor();
        process.destroy();
    } catch (InterruptedException ie) {
        // An interrupt during the pause or while waiting is only printed and sends no failure
        // message.
        ie.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
        // 通知重启失败
        if (handler != null) {
            Message msg = new Message();
            msg.what = MSG_REBOOT_FAILED;
            handler.sendMessage(msg);
            // Clearing the handler limits each instance to at most one failure message.
            handler = null;
        }
    }
}

}
