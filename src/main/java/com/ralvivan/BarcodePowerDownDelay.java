/*
 * Links a barcode power-down delay client and server over a local IPC channel named by
 * SERVICE_NAME, plus a facade that apps call. The client turns each operation into a
 * PowerDownCommand code with an optional 4-byte parameter and decodes the reply: the first byte as
 * a Boolean, or the bytes as an Integer. The server maps the code back to a command, calls its
 * Callback and encodes the result the same way, so both sides must agree on the codes and
 * encodings. The facade's background thread keeps an attached client published in a volatile
 * field, and every facade call reads that field once. When no client is attached, facade calls
 * return null or false instead of throwing.
 */
package com.ralvivan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.os.SystemClock;

import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialCommandProcessor.ByteUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodePowerDownDelay {

    /**
     * Both the client and the server are created with this name, so a client can only reach a
     * server that uses the same string.
     */
    private static final String SERVICE_NAME = "com.ralvivan.support.barcode.framework.power";

    /**
     * Common interface of power off delay client object.
     */
    private static abstract class PowerDownClient {
        /**
         * BarcodePowerDownClient is the only implementation created here. Each call returns a new,
         * unconnected object.
         */
        public static final PowerDownClient create() {
            return new BarcodePowerDownClient();
        }

        /**
         * Attach to power off delay server/service.
         */
        public abstract boolean attach();

        /**
         * @return true if attached by this client object, else, false.
         */
        public abstract boolean isAttached();

        /**
         * Detach from power off delay server/service.
         */
        public abstract void detach();

        /**
         * @return null if the server returned no result.
         */
        public abstract Boolean cancelDelayAndQueryPowerOn() throws RemoteException, IOException, InterruptedException, TimeoutException;

        /**
         * @return null if the server returned no result.
         */
        public abstract Boolean isPowerOn() throws RemoteException, IOException, InterruptedException, TimeoutException;

        public abstract void notifyPoweredOn() throws RemoteException, IOException, InterruptedException, TimeoutException;

        public abstract void notifyPoweredDown() throws RemoteException, IOException, InterruptedException, TimeoutException;

        public abstract void notifyPowerDownDelay() throws RemoteException, IOException, InterruptedException, TimeoutException;

        public abstract void notifyPowerDownDelayCancel() throws RemoteException, IOException, InterruptedException, TimeoutException;

        /**
         * @return null if the server returned no result.
         */
        public abstract Integer version(final int mainVersion) throws RemoteException, IOException,
                InterruptedException, TimeoutException;

        /**
         * @return null if the server returned no result.
         */
        public abstract Integer setPowerDownDelay(final int msDelay) throws RemoteException, IOException,
                InterruptedException, TimeoutException;
    }

    /**
     * Every operation is synchronized on the instance, so one client object sends at most one
     * request at a time.
     */
    private final static class BarcodePowerDownClient
            extends PowerDownClient {

        private static final String TAG = "BarcodeDelayPowerDownClientConcreate";

        /**
         * Wait limit in milliseconds given to every send call this client makes.
         */
        private static final int TIMEOUT_MS = 1000;

        /**
         * Creating the client does not connect it. attach does that later.
         */
        private BarcodePowerDownClient() {
            client = LocalIpc.Client.create(SERVICE_NAME,
                    new LocalIpc.Client.Listener() {

                        @Override
                        public void onDisconnected() {
                            SenterLog.warn(TAG, "lpcSenterLcClient:onDisconnected");
                        }

                        @Override
                        public byte[] onRequest(int commandId, byte[] bytes) {
                            // A request pushed from the server gets no reply data from this
                            // client.
                            return null;
                        }
                    });
        }

        @Override
        public synchronized boolean attach() {
            // Returns false when the server is not available or connect fails. Throws
            // IllegalStateException when the client is already connected or not yet stopped.
            if (client.isServerAvailable()) {
                if (client.isConnected()) {
                    throw new IllegalStateException();
                } else if (!client.isStopped()) {
                    throw new IllegalStateException();
                } else if (client.connect()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized boolean isAttached() {
            return client.isConnected();
        }

        @Override
        public synchronized void detach() {
            // Does nothing when not connected, so calling it a second time has no effect.
            if (client.isConnected()) {
                client.disconnect();
            }
        }

        @Override
        public synchronized Boolean cancelDelayAndQueryPowerOn()
                throws RemoteException, IOException, InterruptedException, TimeoutException {
            byte[] comouterResult = client.send(PowerDownCommand.notifyPowerDownDelayCancel_isPowerOn_notifyPoweredOn.getCode(), null, TIMEOUT_MS);
            // A null reply gives null. Otherwise only the first byte counts: 0 gives false and any
            // other value gives true, which matches the server's 1/0 encoding.
            return comouterResult == null ? null : comouterResult[0] == 0 ? false : true;
        }

        @Override
        public synchronized Boolean isPowerOn()
                throws RemoteException, IOException, InterruptedException, TimeoutException {
            byte[] comouterResult = client.send(PowerDownCommand.isPowerOn.getCode(), null, TIMEOUT_MS);
            return comouterResult == null ? null : comouterResult[0] == 0 ? false : true;
        }

        @Override
        public synchronized void notifyPoweredOn()
                throws RemoteException, IOException, InterruptedException, TimeoutException {
            client.send(PowerDownCommand.notifyPoweredOn.getCode(), null, TIMEOUT_MS);
        }

        @Override
        public synchronized void notifyPoweredDown()
                throws RemoteException, IOException, InterruptedException, TimeoutException {
            client.send(PowerDownCommand.notifyPoweredDown.getCode(), null, TIMEOUT_MS);
        }

        @Override
        public synchronized void notifyPowerDownDelay()
                throws RemoteException, IOException, InterruptedException, TimeoutException {
            client.send(PowerDownCommand.notifyPowerDownDelay.getCode(), null, TIMEOUT_MS);
        }

        @Override
        public synchronized void notifyPowerDownDelayCancel()
                throws RemoteException, IOException, InterruptedException, TimeoutException {
            client.send(PowerDownCommand.notifyPowerDownDelayCancel.getCode(), null, TIMEOUT_MS);
        }

        @Override
        public synchronized Integer version(final int mainVersion)
                throws RemoteException, IOException, InterruptedException, TimeoutException {
            // The version goes out as 4 bytes from longToReversedBytes, and the server reads them
            // back with bytesToInt. The reply is decoded the same way.
            final byte[] parameter = ByteUtils.longToReversedBytes(mainVersion, 4);
            byte[] comouterResult = client.send(PowerDownCommand.version.getCode(), parameter, TIMEOUT_MS);
            return comouterResult == null ? null : ByteUtils.bytesToInt(comouterResult);
        }

        @Override
        public synchronized Integer setPowerDownDelay(int msDelay)
                throws RemoteException, IOException, InterruptedException, TimeoutException {
            // The delay uses the same 4-byte encoding as version. The server passes it to
            // Callback.setPowerDownDelay and returns that call's answer, encoded the same way.
            byte[] parameter = ByteUtils.longToReversedBytes(msDelay, 4);
            byte[] comouterResult = client.send(PowerDownCommand.setPowerDownDelayTimeByMs.getCode(), parameter, TIMEOUT_MS);
            return comouterResult == null ? null : ByteUtils.bytesToInt(comouterResult);
        }

        /**
         * Set once in the constructor and used by every method.
         */
        LocalIpc.Client client;
    }

    /**
     * Common interface of power off delay server/service object.
     */
    public abstract static class PowerDownServer {
        /**
         * The callback must be non-null, or the constructor throws IllegalArgumentException.
         */
        public static final PowerDownServer create(Callback callback) {
            return new BarcodePowerDownServer(callback);
        }

        public abstract void start() throws IOException;

        public abstract void stop();

        /**
         * A null return from any value-returning method is sent back as a null reply, which the
         * client reports as null.
         */
        public abstract static class Callback {
            public abstract void notifyPowerDownDelay();

            public abstract void cancelPowerDownDelay();

            public abstract Boolean cancelDelayAndQueryPowerOn();

            public abstract Boolean isPowerOn();

            public abstract void notifyPoweredOn();

            public abstract void notifyPoweredDown();

            public abstract Integer version(Integer version);

            public abstract Integer setPowerDownDelay(Integer msDelay);
        }
    }

    private final static class BarcodePowerDownServer
            extends PowerDownServer {

        private static final String TAG = "BarcodeDelayPowerDownServerConcreate";

        public BarcodePowerDownServer(Callback callback) {
            // Rejected here because onRequest calls the callback without a null check.
            if (callback == null) {
                throw new IllegalArgumentException();
            }
            this.callback = callback;
        }

        @Override
        public void start() throws IOException {
            // start refuses to run twice or while the server is not stopped. stop does nothing when the
            // server is not running.
            if (server.isRunning()) {
                throw new IllegalStateException();
            } else if (!server.isStopped()) {
                throw new IllegalStateException();
            }
            server.start();
        }

        @Override
        public void stop() {
            // Only a running server is stopped. Calling stop at any other time does nothing.
            if (server.isRunning()) {
                server.stop();
            }
        }

        private final PowerDownServer.Callback callback;

        /**
         * The IPC server is created together with this object but listens only after start.
         */
        LocalIpc.Server server = LocalIpc.Server.create(SERVICE_NAME, new LocalIpc.Server.Listener() {
            @Override
            public void onClientAccepted(int clientId) {
                SenterLog.verbose(TAG, "onNewClientAccepted:" + clientId);
            }

            @Override
            public void onClientLeaving(int clientId) {
                SenterLog.verbose(TAG, "onClientLeaving:" + clientId);
            }

            @Override
            public byte[] onRequest(int clientId, int commandId, byte[] parameter) {
                byte[] comouterResult = null;

                // An unknown command code gets a null reply and never reaches the callback.
                final PowerDownCommand powerDwnCommand = PowerDownCommand.fromCode(commandId);
                if (powerDwnCommand == null) {
                    return null;
                }
                switch (powerDwnCommand) {
                    case version: {
                        // A request without a parameter passes null to the callback instead of a
                        // decoded number. For example, a client calling version(1) sends four
                        // bytes that decode back to 1.
                        final Integer mainVersion = callback.version(parameter == null ? null : ByteUtils.bytesToInt(parameter));
                        comouterResult = mainVersion == null ? null : ByteUtils.longToReversedBytes(mainVersion, 4);
                    }
                    break;
                    case isPowerOn: {
                        final Boolean isPowerOn = callback.isPowerOn();
                        // Encodes true as {1} and false as {0}, so the client's check for a
                        // nonzero first byte gets the value back.
                        comouterResult = isPowerOn == null ? null : isPowerOn ? new byte[]{1} : new byte[]{0};
                    }
                    break;
                    case notifyPoweredOn: {
                        // The notify commands call the callback and send no reply data.
                        callback.notifyPoweredOn();
                    }
                    break;
                    case notifyPoweredDown: {
                        callback.notifyPoweredDown();
                    }
                    break;
                    case notifyPowerDownDelay: {
                        callback.notifyPowerDownDelay();
                    }
                    break;
                    case notifyPowerDownDelayCancel: {
                        // The wire command named notifyPowerDownDelayCancel is handled by
                        // Callback.cancelPowerDownDelay.
                        callback.cancelPowerDownDelay();
                    }
                    break;
                    case notifyPowerDownDelayCancel_isPowerOn_notifyPoweredOn: {
                        // The combined command asks the callback once and replies with a 1/0 byte,
                        // like isPowerOn.
                        final Boolean isPowerOn = callback.cancelDelayAndQueryPowerOn();
                        comouterResult = isPowerOn == null ? null : isPowerOn ? new byte[]{1} : new byte[]{0};
                    }
                    break;
                    case setPowerDownDelayTimeByMs: {
                        final Integer msDelay = callback.setPowerDownDelay(parameter == null ? null : ByteUtils.bytesToInt(parameter));
                        comouterResult = msDelay == null ? null : ByteUtils.longToReversedBytes(msDelay, 4);
                    }
                    break;
                    // Every current PowerDownCommand constant has its own case, so this branch is
                    // reached only if a constant is added without one.
                    default: {
                    }
                }
                return comouterResult;
            }
        });
    }

    /**
     * The integer codes are what travels over IPC. A client and a server must use the same
     * numbers, so changing a code breaks them unless both sides change together.
     */
    private static enum PowerDownCommand 
    {
		version(0), 
		isPowerOn(1),
		notifyPoweredOn(2), 
		notifyPoweredDown(3),
		notifyPowerDownDelay(4), 
		notifyPowerDownDelayCancel(5), 
		notifyPowerDownDelayCancel_isPowerOn_notifyPoweredOn(6), 
		setPowerDownDelayTimeByMs(7);

		private final int code;
		
		/**
		 * Maps each wire code to its constant so fromCode can look one up directly.
		 */
		private static final HashMap<Integer, PowerDownCommand> CODES = new HashMap<Integer, BarcodePowerDownDelay.PowerDownCommand>();
		
		static 
		{
			// Enum constants are built before this static block runs, so values() already holds
			// all eight of them.
			for (PowerDownCommand item : PowerDownCommand.values()) 
			{
				CODES.put(Integer.valueOf(item.code), item);
			}
		}

        PowerDownCommand(int code) {
            this.code = code;
        }

        /**
         * Returns null for a code no constant uses. onRequest relies on that to ignore unknown
         * requests.
         */
        private final static PowerDownCommand fromCode(int code) {
            return CODES.get(Integer.valueOf(code));
        }

        public int getCode() {
            return code;
        }
    }

/**
 * A single shared instance owns the background connection. Its public calls wrap the client and
 * log failures instead of throwing them.
 */
public static final class BarcodePowerDownClientFacade {

    private static final String TAG = "BarcodeSannerDelayPowerDownClientFacade";

    /**
     * Action strings used only to build intents through resolveIntent.
     */
    private static final String SERVICE_ACTION =
            "Intent_Action_Senter_Service_SysEmbeded_BarcodeCooperator_BarcodeService";
    private static final String LAUNCHER_ACTION =
            "Intent_Action_Senter_Broadcast_SysEmbeded_BarcodeCooperator_BarcodeServices_Launcher";

    private static BarcodePowerDownClientFacade instance;

    private BarcodePowerDownClientFacade() {
    }

    public final static Intent getServiceIntent(Context context) {
        Intent itn = new Intent(SERVICE_ACTION);
        return resolveIntent(context, itn);
    }

    /**
     * Returns an explicit intent only when exactly one service answers the action. With no match
     * or several matches, it returns null.
     */
    private static Intent resolveIntent(Context context, Intent itnBase) {

        List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(itnBase, 0);
        Intent itnResult = null;
        if (intentServices != null && intentServices.size() == 1) {

            ResolveInfo resolveInfo = intentServices.get(0);
            String packageName = resolveInfo.serviceInfo.packageName;
            SenterLog.verbose(TAG, "packageName:" + packageName);

            String className = resolveInfo.serviceInfo.name;
            SenterLog.verbose(TAG, "name:" + className);
            ComponentName component = new ComponentName(packageName, className);
            // Copies the base intent so the caller's intent is not changed, then pins it to the
            // one resolved component.
            itnResult = new Intent(itnBase);
            itnResult.setComponent(component);
        }
        return itnResult;
    }

    /**
     * The first call creates the instance and connects it, which can block the caller for up to
     * about 100 ms while the first attach is awaited.
     */
    public synchronized final static BarcodePowerDownClientFacade getInstance() {
        if (instance == null) {
            instance = new BarcodePowerDownClientFacade();
            instance.connect();
        }
        return instance;
    }

    public final static Intent getLauncherIntent(Context context) {
        Intent itn = new Intent(LAUNCHER_ACTION);
        return resolveIntent(context, itn);
    }

    private synchronized void connect() {
        // Guards against starting a second connection thread for the same facade.
        if (thread != null) {
            throw new IllegalStateException();
        }

        // Serves as both the flag and the monitor the background thread uses to tell connect that
        // the first attach succeeded.
        final AtomicBoolean tried = new AtomicBoolean();

        Thread t = new Thread() {
            @Override
            public void run() {
                // Runs forever. Each pass builds a fresh client, attaches it, waits until it is no
                // longer attached, then clears it and starts over.
                for (; ; ) {
                    PowerDownClient client = PowerDownClient.create();
                    try {
                        // Only a first-try success wakes the waiting caller. A later success
                        // through the retry loop publishes the client without signaling, so the
                        // caller just waits out its 100 ms.
                        if (client.attach()) {
                            SenterLog.verbose(TAG, "tryAttach: connected");
                            attachedClient = client;
                            synchronized (tried) {
                                tried.set(true);
                                tried.notifyAll();
                            }
                        } else {
                            // Retries attach once a second on the same client until it succeeds.
                            while (!client.attach()) {
                                SenterLog.verbose(TAG, "tryAttach: failed");
                                SystemClock.sleep(1000);
                            }
                            attachedClient = client;
                        }
                        SenterLog.verbose(TAG, "tryAttach: ok");
                        // Polls once a second. The loop ends when the connection drops or when a
                        // facade call detaches the client after an IOException.
                        while (client.isAttached()) {
                            SystemClock.sleep(1000);
                        }
                        SenterLog.verbose(TAG, "disattached");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The field is cleared before detaching, so facade calls stop picking up
                        // this client before it is torn down.
                        attachedClient = null;
                        client.detach();
                    }
                }
            }
        };
        // Daemon, so this endless thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
        SenterLog.verbose(TAG, "start");
        thread = t;

        // Waits at most 100 ms. If attaching takes longer, getInstance returns anyway, and facade
        // calls answer null or false until the thread publishes a client.
        synchronized (tried) {
            if (!tried.get()) {
                try {
                    tried.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that wait cleared, so the caller can still see
                    // it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        SenterLog.verbose(TAG, "start:tried" + tried.get() + "  isAttached:" + (attachedClient == null ? false : true));

    }

    private Thread thread;

    /**
     * Written by the background thread and read by the facade methods, which is why it is
     * volatile.
     */
    private volatile PowerDownClient attachedClient;

    /**
     * 设置关机倒计时
     *
     * @param second
     * @return 返回已定义的倒计时的时间
     */
    public synchronized Integer setPowerDownDelay(final int second) {
        // Reads the field once so the null check and the call use the same client, even if the
        // thread swaps or clears the field in between.
        final PowerDownClient pdclient = this.attachedClient;

        Integer result = null;

        if (pdclient != null && pdclient.isAttached()) {
            // RemoteException and TimeoutException only log and leave the result null. IOException
            // also detaches the client so the background loop builds a new one.
            // InterruptedException restores the thread's interrupt flag.
            try {
                // The argument is passed unchanged as the client's msDelay.
                result = pdclient.setPowerDownDelay(second);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                pdclient.detach();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }


            SenterLog.verbose(TAG, "setPowerDownDelayTimeByMs: para:" + second + " result:" + result);
        } else {
            SenterLog.verbose(TAG, "setPowerDownDelayTimeByMs:barcodeDelayPowerDownClient==null");
        }

        return result;
    }

    /**
     * 关机定时取消，同时直接查询开机状态
     *
     * @return 当前的开机状态
     */
    public synchronized Boolean cancelDelayAndQueryPowerOn() {
        // Returns null when no client is attached, when the server sends no reply, or when the
        // call fails with any of the caught exceptions.
        final PowerDownClient pdclient = this.attachedClient;
        Boolean result = null;
        if (pdclient != null && pdclient.isAttached()) {
            try {
                result = pdclient.cancelDelayAndQueryPowerOn();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                pdclient.detach();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            SenterLog.verbose(TAG, "notifyPowerDownDelayCancel_isPowerOn_notifyPoweredOn:" + result);
        } else {
            SenterLog.verbose(TAG, "notifyPowerDownDelayCancel_isPowerOn_notifyPoweredOn:barcodeDelayPowerDownClient==null");
        }
        return result;
    }

    /**
     * 获取版本信息
     */
    public synchronized Integer version() {
        final PowerDownClient pdclient = this.attachedClient;

        Integer result = null;
        if (pdclient != null && pdclient.isAttached()) {

            try {
                // Always sends main version 1. The result is whatever the server's
                // Callback.version returns for it.
                result = pdclient.version(1);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                pdclient.detach();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            SenterLog.verbose(TAG, "version:" + result);
        } else {
            SenterLog.verbose(TAG, "version:barcodeDelayPowerDownClient==null");
        }
        return result;
    }

    public synchronized Boolean isPowerOn() {
        // Same rules as the other queries: null means no client, no reply or a caught failure.
        // Only the no-client case is logged.
        final PowerDownClient pdclient = this.attachedClient;
        Boolean result = null;
        if (pdclient != null && pdclient.isAttached()) {
            try {
                result = pdclient.isPowerOn();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                pdclient.detach();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        } else {
            SenterLog.verbose(TAG, "isPowerOn:barcodeDelayPowerDownClient==null");
        }
        return result;

    }

    /**
     * Returns false only when no attached client exists. A send that fails with a caught exception
     * still returns true.
     */
    public synchronized boolean notifyPoweredOn() {
        final PowerDownClient pdclient = this.attachedClient;
        if (pdclient != null && pdclient.isAttached()) {
            try {
                pdclient.notifyPoweredOn();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                pdclient.detach();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            SenterLog.verbose(TAG, "notifyPoweredOn: ok");
        } else {
            SenterLog.verbose(TAG, "notifyPoweredOn:barcodeDelayPowerDownClient==null");
            return false;
        }

        return true;
    }

    /**
     * Same contract as notifyPoweredOn: true means the command was sent or attempted, and false
     * means no attached client.
     */
    public synchronized boolean notifyPoweredDown() {
        final PowerDownClient pdclient = this.attachedClient;
        if (pdclient != null && pdclient.isAttached()) {
            try {
                pdclient.notifyPoweredDown();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                pdclient.detach();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            SenterLog.verbose(TAG, "notifyPoweredDown: ok");
        } else {
            SenterLog.verbose(TAG, "notifyPoweredDown:barcodeDelayPowerDownClient==null");
            return false;
        }

        return true;
    }

    /**
     * Asks the server to start its power-down delay. It follows the same true/false contract as
     * the other notify methods.
     */
    public synchronized boolean notifyPowerDownDelay() {
        final PowerDownClient pdclient = this.attachedClient;
        if (pdclient != null && pdclient.isAttached()) {
            try {
                pdclient.notifyPowerDownDelay();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                pdclient.detach();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            SenterLog.verbose(TAG, "notifyPowerDownDelay: ok");
        } else {
            SenterLog.verbose(TAG, "notifyPowerDownDelay:barcodeDelayPowerDownClient==null");
            return false;
        }

        return true;
    }

    /**
     * Reaches the server's cancelPowerDownDelay callback. It follows the same true/false contract
     * as the other notify methods.
     */
    public synchronized boolean notifyPowerDownDelayCancel() {
        final PowerDownClient pdclient = this.attachedClient;
        if (pdclient != null && pdclient.isAttached()) {
            try {
                pdclient.notifyPowerDownDelayCancel();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                pdclient.detach();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            SenterLog.verbose(TAG, "notifyPowerDownDelayCancel: ok");
        } else {
            SenterLog.verbose(TAG, "notifyPowerDownDelayCancel:barcodeDelayPowerDownClient==null");
            return false;
        }

        return true;
    }
}

}
