/*
 * Queues usage reports for device functions and ships them to a local statistics server from a
 * background daemon thread. Each report method builds a FunctionReport stamped with the current
 * time, serialises it to JSON bytes and offers it to a bounded queue. The send thread takes
 * entries one at a time and writes them over a ProtocolClient on the "FunctionStatistic" channel,
 * reconnecting after failures. FunctionReport also decodes the same bytes, which GatherStub uses
 * on the receiving side. getInstance starts the send thread once, on its first call.
 */
package com.ralvivan;

import android.os.SystemClock;

import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialCommandProcessor;

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class GatherProxy {

    private static final String TAG = "GatherProxyInSdk";

    /**
     * Holds at most 1000 pending reports; when it is full, offer in the report methods returns
     * false and the report is dropped, so callers never block.
     */
    ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(1000);
    Thread sendThread = new Thread() {
        @Override
        public void run() {
            // Kept across reconnects: a report whose send threw stays here and is sent first on
            // the next connection.
            byte[] preData = null;
            while (true) {
                // A fresh client is made each round, and its callbacks do nothing, so replies and
                // errors from the server are ignored.
                Protocol.ProtocolClient client = Protocol.ProtocolClient.create("FunctionStatistic", new LocalSockets.LocalClient.ClientListener() {
                    @Override
                    public void onData(byte[] bytes) {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                try {
                    client.connect();
                    while (true) {
                        if (preData != null) {
                            client.send(preData);
                        }
                        // Blocks until a report is queued.
                        preData = queue.take();
                        if (preData == null) {
                            break;
                        }
                        client.send(preData);
                        SerialCommandProcessor.Logs.BytesLog.logDebugBytes(TAG, "send:", preData);
                        preData = null;
                    }
                } catch (Exception e) {
                    // A failure in connect or send lands here; the client is then disconnected and
                    // the thread waits 60 seconds (60 * 1000 ms) before making a new client.
                    SenterLog.debug(TAG, "no sdk server found");
                } finally {
                    client.disconnect();
                }
                SystemClock.sleep(60 * 1000);
            }

        }
    };

    private static GatherProxy instance;

    private GatherProxy() {
    }

    public static synchronized final GatherProxy getInstance() {
        if (instance == null) {
            instance = new GatherProxy();
            // The thread starts just once, inside the synchronized first creation; reports offered
            // while no server is reachable wait in the queue.
            instance.startThread();
        }
        return instance;
    }

    private synchronized void startThread() {
        // Daemon, so this endless loop does not keep the process alive.
        sendThread.setDaemon(true);
        sendThread.start();
    }

    /**
     * A java.sql.Timestamp of the current time is passed, but toBytes serialises only its
     * millisecond value.
     */
    public void reportXdsl() {
        queue.offer(FunctionReport.create(FunctionReport.FunctionType.Xdsl, FunctionReport.OperationType.Init,
                new Timestamp(new Date().getTime())).toBytes());
    }

    public void reportPon() {
        queue.offer(FunctionReport.create(FunctionReport.FunctionType.Pon, FunctionReport.OperationType.Init,
                new Timestamp(new Date().getTime())).toBytes());
    }

    public void reportRedLight() {
        queue.offer(FunctionReport.create(FunctionReport.FunctionType.RedLight, FunctionReport.OperationType.Init,
                new Timestamp(new Date().getTime())).toBytes());
    }

    public void reportLookfor() {
        queue.offer(FunctionReport.create(FunctionReport.FunctionType.Lookfor, FunctionReport.OperationType.Init,
                new Timestamp(new Date().getTime())).toBytes());
    }

    public void reportDmm() {
        queue.offer(FunctionReport.create(FunctionReport.FunctionType.Dmm, FunctionReport.OperationType.Init,
                new Timestamp(new Date().getTime())).toBytes());
    }

    public void reportFsm() {
        queue.offer(FunctionReport.create(FunctionReport.FunctionType.Fsm, FunctionReport.OperationType.Init,
                new Timestamp(new Date().getTime())).toBytes());
    }

    public void reportOnu() {
        queue.offer(FunctionReport.create(FunctionReport.FunctionType.Onu, FunctionReport.OperationType.Init,
                new Timestamp(new Date().getTime())).toBytes());
    }

    /**
     * Barcode usage is the one report recorded as BarcodeScan rather than Init.
     */
    public void reportBarcode() {
        queue.offer(FunctionReport.create(FunctionReport.FunctionType.Barcode, FunctionReport.OperationType.BarcodeScan,
                new Timestamp(new Date().getTime())).toBytes());
    }

    public static final class FunctionReport {

        /**
         * Numeric codes written to the Key4Version field; fromCode returns null for an unknown
         * code.
         */
        public enum VersionType {
            GuangDongDemo(1), GuangDong(2);

            private final int code;

            VersionType(int code) {
                this.code = code;
            }

            static VersionType fromCode(int code) {
                for (VersionType vt : VersionType.values()) {
                    if (vt.getCode() == code) {
                        return vt;
                    }
                }
                return null;
            }

            public int getCode() {
                return code;
            }
        }

        /**
         * Field names shared by toBytes and fromBytes; changing one side breaks decoding of bytes
         * produced by the other.
         */
        private static final String KEY_VERSION = "Key4Version";
        private static final String KEY_FUNCTION = "Key4Function";
        private static final String KEY_OPERATION = "Key4Operation";
        private static final String KEY_TIME = "Key4Time";

        /**
         * Labels, not enum names, go on the wire; fromLabel matches them exactly and returns null
         * for null or unknown text.
         */
        public enum FunctionType {
            Barcode("F_Barcode"), Xdsl("F_Xdsl"), Pon("F_Pon"), RedLight("F_RedLight"),
            Lookfor("F_Lookfor"), Dmm("F_Dmm"), Fsm("F_Fsm"), Onu("F_Onu");

            private final String label;

            FunctionType(String label) {
                this.label = label;
            }

            final static FunctionType fromLabel(String label) {
                if (label != null) {
                    for (FunctionType ft : FunctionType.values()) {
                        if (ft.getLabel().equals(label)) {
                            return ft;
                        }
                    }
                    return null;
                } else {
                    return null;
                }
            }

            public final String getLabel() {
                return label;
            }
        }

        public enum OperationType {
            Init("O_Init"), BarcodeScan("O_BarcodeScan");

            private final String label;

            OperationType(String label) {
                this.label = label;
            }

            final static OperationType fromLabel(String label) {
                if (label != null) {
                    for (OperationType ft : OperationType.values()) {
                        if (ft.getLabel().equals(label)) {
                            return ft;
                        }
                    }
                    return null;
                } else {
                    return null;
                }
            }

            public final String getLabel() {
                return label;
            }
        }

        /**
         * Every report built here is GuangDong; toBytes writes that code, 2, directly rather than
         * reading this field.
         */
        private final VersionType version = VersionType.GuangDong;
        private final FunctionType function;
        private final OperationType operation;
        private final Date time;

        private FunctionReport(FunctionType function, OperationType operation, Date time) {
            this.function = function;
            this.operation = operation;
            this.time = time;
        }

        static FunctionReport create(FunctionType function, OperationType operation, Date time) {
            return new FunctionReport(function, operation, time);
        }

        /**
         * Returns null instead of throwing: missing or wrong-typed fields throw JSONException, and
         * an unknown version makes fromCode return null, so the switch throws
         * NullPointerException; both are caught.
         */
        public static final FunctionReport fromBytes(byte[] source) {// SUPPRESS CHECKSTYLE
            FunctionReport result = null;
            try {
                // Decodes with the platform default charset, the same one getBytes uses in
                // toBytes.
                final String jsonString = new String(source);
                JSONObject json = new JSONObject(jsonString);
                switch (VersionType.fromCode(json.getInt(KEY_VERSION))) {
                    // Only version 2 decodes; e.g. {Key4Version:2, Key4Function:"F_Pon",
                    // Key4Operation:"O_Init", Key4Time:1000} gives a Pon Init report with time
                    // 1000 ms, while an unknown function or operation label leaves the result
                    // null.
                    case GuangDong: {
                        final FunctionType function = FunctionType.fromLabel(json.getString(KEY_FUNCTION));
                        if (function != null) {
                            final OperationType operation = OperationType.fromLabel(json.getString(KEY_OPERATION));
                            if (operation != null) {
                                result = new FunctionReport(function, operation,
                                        new Date(json.getLong(KEY_TIME)));
                            }
                        }
                    }
                    break;
                    // Demo-version bytes are recognised but yield null.
                    case GuangDongDemo:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public VersionType getVersion() {
            return version;
        }

        public FunctionType getFunction() {
            return function;
        }

        public OperationType getOperation() {
            return operation;
        }

        public Date getTime() {
            return time;
        }

        /**
         * Builds a JSON object from the four fields and returns its string's bytes; on a
         * JSONException an empty array is returned, which the report methods still queue.
         */
        public byte[] toBytes() {// SUPPRESS CHECKSTYLE
            byte[] result;
            try {
                JSONObject obj = new JSONObject();
                obj.put(KEY_VERSION, VersionType.GuangDong.getCode());
                obj.put(KEY_FUNCTION, function.getLabel());
                obj.put(KEY_OPERATION, operation.getLabel());
                // Stored as epoch milliseconds so that fromBytes can rebuild it with new
                // Date(long).
                obj.put(KEY_TIME, time.getTime());
                String temp = obj.toString();
                if (temp != null) {
                    result = temp.getBytes();
                } else {
                    result = new byte[]{};
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = new byte[]{};
            }
            return result;
        }

        @Override
        public String toString() {
            return "Report " + "Version:" + version.getCode() + " function:"+function.getLabel() + " operation:"+ operation.getLabel() + " data:" + time;
        }
    }
}
