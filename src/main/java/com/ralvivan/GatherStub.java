/*
 * Receives the function reports that GatherProxy sends and hands each decoded report to one
 * app-supplied listener. A singleton GatherStub owns a ProtocolServer on the same
 * "FunctionStatistic" channel name the sender uses. getInstance creates it and starts the server,
 * and afterwards only swaps the listener; stopServer stops it so that the next getInstance builds
 * a fresh one.
 */
package com.ralvivan;

import com.ralvivan.support.util.SenterLog;

import java.io.IOException;

public class GatherStub {
    private static final String TAG = "GatherStubInApp";

    static final String FUNCTION_NAME = "FunctionStatistic";

    public abstract static class ReportListener {
        public abstract void onReport(GatherProxy.FunctionReport report);
    }

    private static GatherStub instance;

    /**
     * If the server fails to start, instance stays null, null is returned and the next call tries
     * again; once created and until stopped, later calls only replace the listener.
     */
    public synchronized static final GatherStub getInstance(ReportListener in) {
        if (instance == null) {
            GatherStub stub = new GatherStub();
            stub.setListener(in);
            if (stub.startServer()) {
                instance = stub;
            }
        } else {
            instance.setListener(in);
        }
        return instance;
    }

    Protocol.ProtocolServer server;

    private GatherStub() {
    }

    /**
     * Volatile since server callbacks read it while getInstance may replace it.
     */
    volatile ReportListener listener;

    private void setListener(ReportListener in) {
        this.listener = in;
    }

    /**
     * Called only on a new stub from getInstance; a second call on the same stub throws
     * IllegalStateException.
     */
    private boolean startServer() {
        if (server == null) {
            SenterLog.error(TAG, "serverThread in");
            server = Protocol.ProtocolServer.create(FUNCTION_NAME, new LocalSockets.LocalServer.ServerListener() {
                @Override
                public void onConnected(int clientId) {

                }

                @Override
                public void onData(int clientId, byte[] bytes) {
                    // Bytes are decoded only while a listener is set; bytes that fromBytes cannot
                    // decode give null and are dropped.
                    ReportListener nt = listener;
                    if (nt != null) {
                        GatherProxy.FunctionReport rp = GatherProxy.FunctionReport.fromBytes(bytes);
                        if (rp != null) {
                            nt.onReport(rp);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {

                }

                @Override
                public void onDisconnected(int clientId) {

                }
            });
            try {
                server.start();
                SenterLog.error(TAG, "start ok");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                SenterLog.error(TAG, "start faile");
            }
        } else {
            throw new IllegalStateException();
        }
        return false;
    }

    public void stopServer() {
        server.stop();
        // Clearing instance only while it still points here keeps a newer stub created in the
        // meantime.
        synchronized (GatherStub.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

}
