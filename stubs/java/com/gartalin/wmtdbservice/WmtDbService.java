/*
 * Stand-in for the device's media database service (com.gartalin.wmtdbservice, a program of the
 * device that is not served): a small working replacement. It listens on loopback, on the port of
 * WmtDBListener.getPort(), serves each device root of StorageDevice that exists, scans it for
 * videos (jcodec reads duration, size and first frame) and writes <root>/~peacock/peacock.db with
 * sqlite-jdbc, sending one line a message to every client:
 *   wmtdb_socket_conn:<dev>                      to a new client, for each served device
 *   wmtdb_sync_start:<dev> / wmtdb_sync_end:<dev> around the rescan of an existing database
 *   <root>/~peacock/peacock.db, wmtdb_fill_start:<dev>, wmtdb_fill_end:<dev>   around a fill
 * Commands, a line each: "state", "getdb", "refresh <root>".
 */
package com.gartalin.wmtdbservice;

import com.gartalin.peacock.util.StorageDatabase;
import com.gartalin.peacock.util.StorageDevice;
import com.gartalin.peacock.util.WmtDBListener;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class WmtDbService {
    public static final int DATABASE_VERSION = 123;
    public static final int MEDIA_TYPE_VIDEO = 3;
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".m4v", ".mov", ".3gp", ".avi", ".mkv",
        ".mpg", ".mpeg", ".wmv", ".flv", ".webm", ".ts", ".vob", ".asf", ".rm", ".rmvb"};

    private ServerSocket mServer;
    private final List<Socket> mClients = new CopyOnWriteArrayList<Socket>();
    private final boolean[] mFilling = new boolean[WmtDBListener.WMTDB_DEVICE_NAME.length];
    // scans run one at a time, in the order asked
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public static void main(String[] args) throws IOException {
        new WmtDbService().start();
    }

    /** Listens, then syncs each served device that has a database and fills the others. */
    public void start() throws IOException {
        mServer = new ServerSocket(WmtDBListener.getPort(), 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread("wmtdb-accept") {
            @Override
            public void run() {
                while (!mServer.isClosed()) {
                    try {
                        serveClient(mServer.accept());
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        acceptor.start();
        for (int dev = 0; dev < mFilling.length; dev++) {
            if (isServed(dev))
                scan(dev, !new File(dbPath(dev)).isFile());
        }
    }

    /** Stops listening, drops the clients and waits for the scan under way. */
    public void close() throws IOException, InterruptedException {
        mServer.close();
        for (Socket client : mClients)
            client.close();
        mWorker.shutdownNow();
        mWorker.awaitTermination(30, TimeUnit.SECONDS);
    }

    private static String rootPath(int dev) {
        return StorageDevice.getDevRootPath(dev);
    }

    private static String dbPath(int dev) {
        return StorageDatabase.getDbPath(rootPath(dev));
    }

    private static boolean isServed(int dev) {
        return new File(rootPath(dev)).isDirectory();
    }

    private void serveClient(final Socket client) {
        mClients.add(client);
        for (int dev = 0; dev < mFilling.length; dev++) {
            if (isServed(dev))
                send(client, "wmtdb_socket_conn:" + WmtDBListener.WMTDB_DEVICE_NAME[dev]);
        }
        new Thread("wmtdb-client") {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null)
                        command(client, line.trim());
                } catch (IOException e) {
                    // the client went away
                }
                mClients.remove(client);
            }
        }.start();
    }

    private void command(Socket client, String line) {
        if (line.equals("state")) {
            for (int dev = 0; dev < mFilling.length; dev++) {
                if (isServed(dev))
                    send(client, (isFilling(dev) ? "wmtdb_fill_start:" : "wmtdb_fill_end:")
                            + WmtDBListener.WMTDB_DEVICE_NAME[dev]);
            }
        } else if (line.equals("getdb")) {
            for (int dev = 0; dev < mFilling.length; dev++) {
                if (isServed(dev) && !new File(dbPath(dev)).isFile())
                    scan(dev, true);
            }
        } else if (line.startsWith("refresh ")) {
            String root = line.substring("refresh ".length());
            for (int dev = 0; dev < mFilling.length; dev++) {
                if (rootPath(dev).equals(root) && isServed(dev))
                    scan(dev, true);
            }
        }
    }

    private synchronized boolean isFilling(int dev) {
        return mFilling[dev];
    }

    private synchronized void setFilling(int dev, boolean filling) {
        mFilling[dev] = filling;
    }

    private void send(Socket client, String message) {
        try {
            OutputStream out = client.getOutputStream();
            synchronized (client) {
                out.write((message + "\n").getBytes("UTF-8"));
                out.flush();
            }
        } catch (IOException e) {
            mClients.remove(client);
        }
    }

    private void sendAll(String message) {
        for (Socket client : mClients)
            send(client, message);
    }

    /** Queues a fill (lock, fill start, write, fill end) or a sync (sync start, write, sync end). */
    private void scan(final int dev, final boolean fill) {
        final String name = WmtDBListener.WMTDB_DEVICE_NAME[dev];
        if (fill)
            setFilling(dev, true);
        mWorker.execute(new Runnable() {
            public void run() {
                if (fill) {
                    sendAll(dbPath(dev));
                    sendAll("wmtdb_fill_start:" + name);
                } else {
                    sendAll("wmtdb_sync_start:" + name);
                }
                try {
                    writeDatabase(dev);
                } catch (Exception e) {
                    System.err.println("wmtdbservice: " + rootPath(dev) + ": " + e);
                }
                setFilling(dev, false);
                sendAll((fill ? "wmtdb_fill_end:" : "wmtdb_sync_end:") + name);
            }
        });
    }

    /** A found video: its folder relative to the root ("" for the root) and its file. */
    private static class Found {
        String dir;
        File file;
    }

    private static void walk(File folder, String dir, List<Found> found) {
        File[] children = folder.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory()) {
                if (!child.getName().equals(StorageDatabase.DB_FOLDER))
                    walk(child, dir.isEmpty() ? child.getName() : dir + "/" + child.getName(), found);
            } else if (isVideo(child.getName())) {
                Found f = new Found();
                f.dir = dir;
                f.file = child;
                found.add(f);
            }
        }
    }

    private static boolean isVideo(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : VIDEO_EXTENSIONS) {
            if (lower.endsWith(ext))
                return true;
        }
        return false;
    }

    /**
     * Scans the device and writes its database to a new file that then replaces the old one, so
     * that a reader never sees it half written.
     */
    private void writeDatabase(int dev) throws IOException, SQLException {
        List<Found> found = new ArrayList<Found>();
        walk(new File(rootPath(dev)), "", found);
        File db = new File(dbPath(dev));
        db.getParentFile().mkdirs();
        File tmp = new File(db.getPath() + ".new");
        tmp.delete();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + tmp.getPath())) {
            conn.setAutoCommit(false);
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("CREATE TABLE dirs(id INTEGER PRIMARY KEY, name TEXT)");
                st.executeUpdate("CREATE TABLE files(id INTEGER PRIMARY KEY, dir_id INTEGER, name TEXT, "
                        + "size INTEGER, mod_time INTEGER, media_type INTEGER, duration INTEGER, "
                        + "width INTEGER, height INTEGER, thumb BLOB)");
                st.executeUpdate("PRAGMA user_version = " + DATABASE_VERSION);
            }
            List<String> dirs = new ArrayList<String>();
            try (PreparedStatement insDir = conn.prepareStatement("INSERT INTO dirs(id, name) VALUES (?, ?)");
                 PreparedStatement insFile = conn.prepareStatement("INSERT INTO files(dir_id, name, size, "
                         + "mod_time, media_type, duration, width, height, thumb) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (Found f : found) {
                    int dirId = dirs.indexOf(f.dir) + 1;
                    if (dirId == 0) {
                        dirs.add(f.dir);
                        dirId = dirs.size();
                        insDir.setInt(1, dirId);
                        insDir.setString(2, f.dir);
                        insDir.executeUpdate();
                    }
                    MediaInfo info = readMedia(f.file);
                    insFile.setInt(1, dirId);
                    insFile.setString(2, f.file.getName());
                    insFile.setLong(3, f.file.length());
                    insFile.setLong(4, f.file.lastModified() / 1000);
                    insFile.setInt(5, MEDIA_TYPE_VIDEO);
                    insFile.setInt(6, info.duration);
                    insFile.setInt(7, info.width);
                    insFile.setInt(8, info.height);
                    insFile.setBytes(9, info.thumb);
                    insFile.executeUpdate();
                }
            }
            conn.commit();
        }
        Files.move(tmp.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static class MediaInfo {
        int duration;   // ms
        int width;
        int height;
        byte[] thumb;   // JPEG of the first frame
    }

    /** What jcodec reads of the file; zeros and no thumbnail where it can't read it. */
    private static MediaInfo readMedia(File file) {
        MediaInfo info = new MediaInfo();
        try {
            FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
            info.duration = (int) Math.round(grab.getVideoTrack().getMeta().getTotalDuration() * 1000);
            Picture picture = grab.getNativeFrame();
            info.width = picture.getWidth();
            info.height = picture.getHeight();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(AWTUtil.toBufferedImage(picture), "jpg", jpeg);
            info.thumb = jpeg.toByteArray();
        } catch (Exception e) {
            info = new MediaInfo();
        }
        return info;
    }
}
