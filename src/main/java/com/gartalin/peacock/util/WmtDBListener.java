/*
 * Keeps one background thread connected to the media database service over loopback. Each line the
 * service sends is broadcast as an Intent whose action is that line; after the connection ends or
 * fails, the thread waits RETRY_MS and connects again. sThread marks the live thread and sSocket
 * the live connection, and both are changed under the class lock. stop clears the thread, closes
 * the socket and interrupts the wait. Commands written by send go over the same socket and are
 * dropped while it is absent. getDefaultFilter lists the actions a receiver registers for.
 */
package com.gartalin.peacock.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The link to the device's media database service: a socket on loopback whose lines, one per
 * message, become broadcasts with the line as action. Commands go the other way, a line each.
 */
public class WmtDBListener {
    private static final String TAG = "WmtDBListener";
    /** The service's device names, indexed by storage device id. */
    public static final String[] WMTDB_DEVICE_NAME = {"LocalDisk", "sdcard", "udisk"};
    /** The system property that sets the service's port, for both sides. */
    public static final String PORT_PROPERTY = "wmtdb.port";
    public static final int DEFAULT_PORT = 18623;
    private static final long RETRY_MS = 500;

    /**
     * A thread keeps running only while it is the one held here, so clearing or replacing this
     * field ends it.
     */
    private static volatile Thread sThread = null;
    private static volatile Socket sSocket = null;

    public static int getPort() {
        // Integer.getInteger reads a Java system property and falls back to DEFAULT_PORT when it
        // is absent or not a number.
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    /** Starts a thread that connects to the service, again and again until stop. */
    public static synchronized void startWithContent(final Context context) {
        // Only one listener thread runs at a time; later calls do nothing until stop.
        if (sThread != null)
            return;
        sThread = new Thread("WmtDBListener") {
            @Override
            public void run() {
                while (sThread == this) {
                    Socket socket = null;
                    try {
                        socket = new Socket(InetAddress.getLoopbackAddress(), getPort());
                        // Checked under the lock that stop holds: either stop finds this socket in
                        // sSocket and closes it, or this thread sees itself replaced and breaks,
                        // and finally closes the socket.
                        synchronized (WmtDBListener.class) {
                            if (sThread != this)
                                break;
                            sSocket = socket;
                        }
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        String line;
                        // readLine blocks until the service sends a line. It returns null when the
                        // service closes the connection, and it throws when stop closes the
                        // socket; either way the loop goes on to reconnect or exit.
                        while ((line = in.readLine()) != null)
                            context.sendBroadcast(new Intent(line));
                    } catch (IOException e) {
                        Log.d(TAG, "service not reached: " + e.getMessage());
                    } finally {
                        // Runs on every exit from the try, so a failed or finished connection
                        // never stays in sSocket.
                        close(socket);
                    }
                    try {
                        // Sets the reconnect pace; the interrupt from stop ends the sleep and the
                        // thread.
                        Thread.sleep(RETRY_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        // A daemon thread does not keep the process alive.
        sThread.setDaemon(true);
        sThread.start();
    }

    public static synchronized void stop() {
        Thread thread = sThread;
        sThread = null;
        // Closing the socket unblocks a pending readLine, and the interrupt wakes a thread asleep
        // between retries.
        close(sSocket);
        if (thread != null)
            thread.interrupt();
    }

    /** Closes the socket, and forgets it when it is the current one. */
    private static synchronized void close(Socket socket) {
        if (socket == null)
            return;
        // Forgets the socket only when it is the current one, so closing an old connection never
        // drops a newer one.
        if (sSocket == socket)
            sSocket = null;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static boolean sockEstablished() {
        Socket socket = sSocket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /** Sends a command line to the service; dropped while there is no connection. */
    private static void send(String command) {
        // The volatile field is read once, so a concurrent close cannot turn it null between the
        // check and the use.
        Socket socket = sSocket;
        if (socket == null)
            return;
        try {
            OutputStream out = socket.getOutputStream();
            // The lock keeps commands sent from different threads from interleaving within a line.
            synchronized (WmtDBListener.class) {
                out.write((command + "\n").getBytes("UTF-8"));
                out.flush();
            }
        } catch (IOException e) {
            Log.d(TAG, "send failed: " + e.getMessage());
        }
    }

    /** Asks for the fill state of every device. */
    public static void pollState() {
        send("state");
    }

    /** Asks the service to fill the device's database again. */
    public static void refreshDb(String rootPath) {
        send("refresh " + rootPath);
    }

    /** Asks the service to fill the databases that do not exist yet. */
    public static void getDeviceDB() {
        send("getdb");
    }

    /** Every action that the service sends, and the media events of the SD card. */
    public static IntentFilter getDefaultFilter() {
        IntentFilter filter = new IntentFilter();
        for (int i = 0; i < WMTDB_DEVICE_NAME.length; i++) {
            String dev = WMTDB_DEVICE_NAME[i];
            filter.addAction("wmtdb_socket_conn:" + dev);
            filter.addAction("wmtdb_sync_start:" + dev);
            filter.addAction("wmtdb_sync_end:" + dev);
            filter.addAction("wmtdb_fill_start:" + dev);
            filter.addAction("wmtdb_fill_end:" + dev);
            // The database path of device i, such as "/sdcard/~peacock/peacock.db", is also an
            // action the service can send.
            filter.addAction(StorageDatabase.getDbPath(StorageDevice.getDevRootPath(i)));
        }
        filter.addAction("wmtdb_fill_end");
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        return filter;
    }
}
