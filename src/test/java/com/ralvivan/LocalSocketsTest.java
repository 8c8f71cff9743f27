package com.ralvivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvivan.BarcodePowerDownDelay.BarcodePowerDownClientFacade;
import com.ralvivan.BarcodePowerDownDelay.PowerDownServer;
import com.ralvivan.LocalSockets.LocalClient.ClientListener;
import com.ralvivan.LocalSockets.LocalServer.ServerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalSocketsTest {
    @Test
    public void framedPacketRoundTrips() throws Exception {
        final BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(4);
        final Protocol.ProtocolServer[] server = new Protocol.ProtocolServer[1];
        server[0] = Protocol.ProtocolServer.create("echo", new ServerListener() {
            public void onConnected(int clientId) {
            }

            public void onData(int clientId, byte[] data) {
                try {
                    server[0].send(clientId, data);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            public void onDisconnected(int clientId) {
            }

            public void onError(Exception e) {
            }
        });
        server[0].start();
        Protocol.ProtocolClient client = Protocol.ProtocolClient.create("echo", new ClientListener() {
            public void onError(Exception e) {
            }

            public void onData(byte[] data) {
                got.add(data);
            }
        });
        client.connect();
        byte[] payload = {1, 3, 7, 0, (byte) 0xff, 42};
        client.send(payload);
        assertArrayEquals(payload, got.poll(5, TimeUnit.SECONDS));
        client.disconnect();
        server[0].stop();
    }

    @Test
    public void aClientHearsThatTheServerClosed() throws Exception {
        final CountDownLatch accepted = new CountDownLatch(1);
        final BlockingQueue<Exception> errors = new ArrayBlockingQueue<Exception>(1);
        Protocol.ProtocolServer server = Protocol.ProtocolServer.create("closing", new ServerListener() {
            public void onConnected(int clientId) {
                accepted.countDown();
            }

            public void onData(int clientId, byte[] data) {
            }

            public void onDisconnected(int clientId) {
            }

            public void onError(Exception e) {
            }
        });
        server.start();
        Protocol.ProtocolClient client = Protocol.ProtocolClient.create("closing", new ClientListener() {
            public void onError(Exception e) {
                errors.add(e);
            }

            public void onData(byte[] data) {
            }
        });
        client.connect();
        assertTrue(accepted.await(5, TimeUnit.SECONDS));
        server.stop();
        assertNotNull(errors.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aReplySentFromTheDataCallbackDoesNotHoldUpADisconnect() throws Exception {
        final Protocol.ProtocolServer[] server = new Protocol.ProtocolServer[1];
        server[0] = Protocol.ProtocolServer.create("replying", new ServerListener() {
            public void onConnected(int clientId) {
            }

            public void onData(int clientId, byte[] data) {
                try {
                    server[0].send(clientId, data);
                } catch (IOException e) {
                }
            }

            public void onDisconnected(int clientId) {
            }

            public void onError(Exception e) {
            }
        });
        server[0].start();
        final CountDownLatch answered = new CountDownLatch(1);
        final Protocol.ProtocolClient[] client = new Protocol.ProtocolClient[1];
        client[0] = Protocol.ProtocolClient.create("replying", new ClientListener() {
            public void onError(Exception e) {
            }

            public void onData(byte[] data) {
                answered.countDown();
                // the reply goes out while the other thread is disconnecting
                for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) {
                }
                try {
                    client[0].send(data);
                } catch (IOException e) {
                }
            }
        });
        client[0].connect();
        client[0].send(new byte[] {5});
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        Thread disconnecting = new Thread() {
            public void run() {
                client[0].disconnect();
            }
        };
        disconnecting.start();
        disconnecting.join(5000);
        assertFalse(disconnecting.isAlive());
        server[0].stop();
    }

    @Test
    public void lockRefusesSecondHolderAndFreesOnRelease() throws Exception {
        ProcessLock first = ProcessLock.createProcessLock("test");
        ProcessLock second = ProcessLock.createProcessLock("test");
        assertTrue(first.tryLockFor(100));
        assertFalse(second.tryLockFor(100));
        assertTrue(second.isLockedByOthers());
        first.unlock();
        assertTrue(second.tryLockFor(100));
    }

    @Test
    public void powerDownClientGetsServersAnswer() throws Exception {
        PowerDownServer.create(new PowerDownServer.Callback() {
            public void notifyPowerDownDelay() {
            }

            public void cancelPowerDownDelay() {
            }

            public Boolean cancelDelayAndQueryPowerOn() {
                return true;
            }

            public Boolean isPowerOn() {
                return false;
            }

            public void notifyPoweredOn() {
            }

            public void notifyPoweredDown() {
            }

            public Integer version(Integer version) {
                return version;
            }

            public Integer setPowerDownDelay(Integer msDelay) {
                return msDelay * 2;
            }
        }).start();
        BarcodePowerDownClientFacade facade = BarcodePowerDownClientFacade.getInstance();
        Integer delay = null;
        for (int i = 0; i < 50 && delay == null; i++, Thread.sleep(100))
            delay = facade.setPowerDownDelay(1500);
        assertEquals(Integer.valueOf(3000), delay);
        assertEquals(Boolean.TRUE, facade.cancelDelayAndQueryPowerOn());
        assertEquals(Boolean.FALSE, facade.isPowerOn());
    }
}
