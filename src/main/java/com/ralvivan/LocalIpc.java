package com.ralvivan;

import android.os.RemoteException;

import com.ralvivan.LocalSockets.LocalClient.ClientListener;
import com.ralvivan.LocalSockets.LocalServer.ServerListener;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialCommandProcessor.ByteUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Request and reply over Protocol's local socket client and server. A message is a kind byte
 * (request or reply), a request id, a command id, a result byte (no data, data, or the handler
 * failed) and the data; a reply carries the id of its request.
 */
public final class LocalIpc {
    private static final String TAG = "LocalIpc";
    private static final byte REQUEST = 0, REPLY = 1;
    private static final byte NO_DATA = 0, DATA = 1, FAILED = 2;

    private LocalIpc() {
    }

    private static byte[] encode(byte kind, int id, int command, byte result, byte[] data) {
        return ByteUtils.concatBytes(new byte[]{kind}, ByteUtils.longToReversedBytes(id, 4),
                ByteUtils.longToReversedBytes(command, 4), new byte[]{result}, data == null ? new byte[0] : data);
    }

    private static byte[] reply(byte[] message, Handler handler) {
        int id = ByteUtils.bytesToInt(ByteUtils.copyRange(message, 1, 5));
        int command = ByteUtils.bytesToInt(ByteUtils.copyRange(message, 5, 9));
        byte[] data = message[9] == DATA ? ByteUtils.copyRange(message, 10, message.length) : null;
        try {
            byte[] result = handler.handle(command, data);
            return encode(REPLY, id, command, result == null ? NO_DATA : DATA, result);
        } catch (RuntimeException e) {
            SenterLog.error(TAG, "request " + command, e);
            return encode(REPLY, id, command, FAILED, null);
        }
    }

    private interface Handler {
        byte[] handle(int command, byte[] data);
    }

    public static final class Client {
        public interface Listener {
            void onDisconnected();

            byte[] onRequest(int commandId, byte[] parameter);
        }

        private final Listener listener;
        private final Protocol.ProtocolClient client;
        private final Map<Integer, byte[]> replies = new HashMap<Integer, byte[]>();
        private int nextId;
        private boolean connected;

        private Client(String service, final Listener listener) {
            this.listener = listener;
            client = Protocol.ProtocolClient.create(service, new ClientListener() {
                @Override
                public void onError(Exception e) {
                    synchronized (Client.this) {
                        connected = false;
                    }
                    listener.onDisconnected();
                }

                @Override
                public void onData(byte[] message) {
                    if (message.length < 10)
                        return;
                    if (message[0] == REQUEST) {
                        try {
                            client.send(reply(message, new Handler() {
                                @Override
                                public byte[] handle(int command, byte[] data) {
                                    return listener.onRequest(command, data);
                                }
                            }));
                        } catch (IOException e) {
                            SenterLog.error(TAG, "reply", e);
                        }
                    } else {
                        synchronized (Client.this) {
                            replies.put(ByteUtils.bytesToInt(ByteUtils.copyRange(message, 1, 5)), message);
                            Client.this.notifyAll();
                        }
                    }
                }
            });
        }

        public static Client create(String service, Listener listener) {
            return new Client(service, listener);
        }

        /**
         * @return true while a server holds the service
         */
        public boolean isServerAvailable() {
            return client.isLocked();
        }

        public synchronized boolean isConnected() {
            return connected;
        }

        /**
         * @return true until the first connect
         */
        public boolean isStopped() {
            return client.isStopped();
        }

        public synchronized boolean connect() {
            try {
                client.connect();
                connected = true;
            } catch (IOException e) {
                SenterLog.warn(TAG, "connect", e);
            }
            return connected;
        }

        public void disconnect() {
            synchronized (this) {
                connected = false;
            }
            client.disconnect();
        }

        /**
         * @return the server's reply, null when it has none
         */
        public byte[] send(int commandId, byte[] parameter, int timeoutMs)
                throws RemoteException, IOException, InterruptedException, TimeoutException {
            int id;
            synchronized (this) {
                id = nextId++;
            }
            client.send(encode(REQUEST, id, commandId, parameter == null ? NO_DATA : DATA, parameter));
            long end = System.currentTimeMillis() + timeoutMs;
            byte[] message;
            synchronized (this) {
                while ((message = replies.remove(id)) == null) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0)
                        throw new TimeoutException();
                    wait(left);
                }
            }
            if (message[9] == FAILED)
                throw new RemoteException();
            return message[9] == DATA ? ByteUtils.copyRange(message, 10, message.length) : null;
        }
    }

    public static final class Server {
        public interface Listener {
            void onClientAccepted(int clientId);

            void onClientLeaving(int clientId);

            byte[] onRequest(int clientId, int commandId, byte[] parameter);
        }

        private final Protocol.ProtocolServer server;

        private Server(String service, final Listener listener) {
            server = Protocol.ProtocolServer.create(service, new ServerListener() {
                @Override
                public void onConnected(int clientId) {
                    listener.onClientAccepted(clientId);
                }

                @Override
                public void onData(final int clientId, byte[] message) {
                    if (message.length < 10 || message[0] != REQUEST)
                        return;
                    try {
                        server.send(clientId, reply(message, new Handler() {
                            @Override
                            public byte[] handle(int command, byte[] data) {
                                return listener.onRequest(clientId, command, data);
                            }
                        }));
                    } catch (IOException e) {
                        SenterLog.error(TAG, "reply", e);
                    }
                }

                @Override
                public void onDisconnected(int clientId) {
                    listener.onClientLeaving(clientId);
                }

                @Override
                public void onError(Exception e) {
                    SenterLog.error(TAG, "server", e);
                }
            });
        }

        public static Server create(String service, Listener listener) {
            return new Server(service, listener);
        }

        public boolean isRunning() {
            return !server.isStopped() && server.isHealthy();
        }

        /**
         * @return true until the first start
         */
        public boolean isStopped() {
            return server.isStopped();
        }

        public void start() throws IOException {
            server.start();
        }

        public void stop() {
            server.stop();
        }
    }
}
