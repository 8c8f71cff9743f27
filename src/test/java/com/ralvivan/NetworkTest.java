package com.ralvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvivan.support.openapi.BandwidthMeterKit;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StBandwidthMeter;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.util.ShellUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final BlockingQueue<Object[]> notes = new ArrayBlockingQueue<Object[]>(100);
    private final IHandlerLikeNotify notify = new IHandlerLikeNotify() {
        @Override
        public void onNotify(int what, int arg1, int arg2, Object obj) {
            notes.add(new Object[]{what, arg1, arg2, obj});
        }
    };

    private String next() throws InterruptedException {
        Object[] n = notes.poll(30, TimeUnit.SECONDS);
        return n[0] + " " + n[1] + " " + n[2];
    }

    @Test
    public void staticIpIsSetAndReadBack() throws Exception {
        StNetMnger.setStaticIP(new StNetCfgInfo("192.168.1.50", "255.255.255.0", "192.168.1.1", "192.168.1.1", "192.168.1.2"), notify);
        assertEquals("164 0 0", next());
        StNetCfgInfo info = StNetMnger.getNCardProp();
        assertEquals("192.168.1.50 255.255.255.0 192.168.1.1 192.168.1.1",
                info.getIP() + " " + info.getNetmask() + " " + info.getGateway() + " " + info.getDNS1());
    }

    @Test
    public void badIpIsRefused() throws Exception {
        StNetMnger.setStaticIP(new StNetCfgInfo("192.168.1.300", "255.255.255.0", "192.168.1.1", null, null), notify);
        assertEquals("164 -1 256", next());
    }

    @Test
    public void dhcpTakesALease() throws Exception {
        StNetMnger.startDHCP(notify);
        assertEquals("163 0 0", next());
        assertEquals("192.168.1.100", StNetMnger.getNCardProp().getIP());
    }

    @Test
    public void bandwidthMeterReportsARateFromADownloadAndStartsAgainFromItsEnd() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 4 << 20);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[4 << 20]);
                out.close();
            }
        });
        server.start();
        StBandwidthMeter.CONFIG(2, 8192);
        StBandwidthMeter.SET_TIMEOUT(3);
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
        // a caller that measures again when the first measurement ends
        IHandlerLikeNotify again = new IHandlerLikeNotify() {
            private boolean restarted;

            @Override
            public void onNotify(int what, int arg1, int arg2, Object obj) {
                notify.onNotify(what, arg1, arg2, obj);
                if (arg1 == BandwidthMeterKit.ARG1_END && !restarted) {
                    restarted = true;
                    StBandwidthMeter.START(this, url);
                }
            }
        };
        StBandwidthMeter.START(again, url);
        for (int ends = 0; ends < 2; ) {
            Object[] n = notes.poll(30, TimeUnit.SECONDS);
            assertNotEquals(n[0] + " " + n[1] + " " + n[2], BandwidthMeterKit.ARG1_ERROR, n[1]);
            if ((Integer) n[1] == BandwidthMeterKit.ARG1_END) {
                ends++;
                assertTrue(((BandwidthMeterKit) n[3]).getAverage() > 0);
            }
        }
        server.stop(0);
    }

    @Test
    public void shellSessionReturnsOutputThatLacksAFinalNewline() throws Exception {
        // on a thread of its own, as Robolectric's timeout cannot stop a blocked read
        FutureTask<List<String>> exec = new FutureTask<List<String>>(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return ShellUtil.exec("printf abc");
            }
        });
        ShellUtil.open(false);
        new Thread(exec).start();
        assertEquals("[abc]", exec.get(10, TimeUnit.SECONDS).toString());
        ShellUtil.close();
    }

    @Test
    public void evaluationWithAFirstDecimalAboveFiveEndsInPointNine() {
        BandwidthMeterKit kit = new BandwidthMeterKit();
        kit.setEvaluation(97.96f * 1024 * 1024 / 8); // 97.96 Mbps in bytes per second
        kit.recheckEva();
        assertEquals(97.9f, kit.getEvaluation() * 8 / 1024 / 1024, 0.001f);
    }
}
