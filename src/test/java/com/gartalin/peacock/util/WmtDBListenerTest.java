/*
 * Checks WmtDBListener's intent filter and its socket link. The listener keeps trying the local
 * port until a server appears. It turns each received line into a broadcast with that line as the
 * action, and it writes one command line per refreshDb or pollState call. The socket test
 * registers a receiver with the default filter before starting the listener. It opens the server
 * only after confirming there is no connection, and it always stops the listener at the end.
 */
package com.gartalin.peacock.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WmtDBListenerTest {
    @Test
    public void everyServiceMessageMatchesTheDefaultFilter() {
        IntentFilter filter = WmtDBListener.getDefaultFilter();
        // Listed in the same order as WMTDB_DEVICE_NAME, so roots[dev] and the device name refer
        // to the same device.
        String[] roots = {"/LocalDisk", "/sdcard", "/udisk"};
        for (int dev = 0; dev < 3; dev++) {
            for (String kind : new String[] {"socket_conn", "sync_start", "sync_end", "fill_start", "fill_end"})
                assertTrue(kind, filter.matchAction("wmtdb_" + kind + ":" + WmtDBListener.WMTDB_DEVICE_NAME[dev]));
            assertTrue(filter.matchAction(roots[dev] + "/~peacock/peacock.db"));
        }
        // The bare fill-end action is accepted but the bare fill-start action is not, since
        // IntentFilter matches whole action strings.
        assertTrue(filter.matchAction("wmtdb_fill_end"));
        assertTrue(filter.matchAction(Intent.ACTION_MEDIA_BAD_REMOVAL));
        assertFalse(filter.matchAction("wmtdb_fill_start"));
    }

    @Test
    public void connectsOnceTheServiceIsUpAndTurnsLinesIntoBroadcasts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> received = new CopyOnWriteArrayList<String>();
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, WmtDBListener.getDefaultFilter());
        WmtDBListener.startWithContent(context);
        try {
            // Nothing listens on the port yet, so after 800 ms the listener is still unconnected.
            Thread.sleep(800);  // no service yet: the listener keeps trying
            assertFalse(WmtDBListener.sockEstablished());
            // The server binds to the loopback address with a backlog of 1, and the listener
            // reaches it on one of its own retries.
            try (ServerSocket server = new ServerSocket(WmtDBListener.getPort(), 1, InetAddress.getLoopbackAddress())) {
                server.setSoTimeout(10000);
                Socket client = server.accept();
                client.getOutputStream().write("wmtdb_fill_end:sdcard\n".getBytes("UTF-8"));
                long end = System.currentTimeMillis() + 10000;
                // Broadcasts reach the receiver through the main looper, so the loop idles it
                // between polls for up to 10 s.
                while (received.isEmpty() && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertEquals("[wmtdb_fill_end:sdcard]", received.toString());
                assertTrue(WmtDBListener.sockEstablished());
                // The two commands arrive as separate lines, in call order.
                WmtDBListener.refreshDb("/sdcard");
                WmtDBListener.pollState();
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                assertEquals("refresh /sdcard", in.readLine());
                assertEquals("state", in.readLine());
                client.close();
            }
        } finally {
            // Placed in finally, so the listener is stopped even when an assertion fails.
            WmtDBListener.stop();
        }
    }
}
