/*
 * Stand-in for the native libtorrent binding (outside code; no registry serves one that runs on
 * every machine here). There are no peers, so it transfers nothing: the session is keyed by
 * content name, progress is the data already on disk under the save path, and download speed
 * and seeds are 0. Sizes without "InBytes" are in MB. State numbers are libtorrent's:
 * 3 downloading, 5 seeding.
 */
package com.blacklamb.libtorrent;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LibTorrent {
    private static final long MB = 1024 * 1024;

    private static class Torrent {
        String savePath;
        int storageMode;
        boolean paused;
        final List<String> paths = new ArrayList<String>();
        final List<Long> lengths = new ArrayList<Long>();
        byte[] priorities;
    }

    private final Map<String, Torrent> session = new ConcurrentHashMap<String, Torrent>();

    // What the settings handed on; the stand-in has no network to apply them to.
    public int listenPort, uploadLimit, downloadLimit, proxyType, proxyPort;
    public String proxyHost, proxyUser, proxyPassword;
    public boolean lsd, upnp, natpmp;

    public void SetSession(int port, int upload, int download) {
        listenPort = port;
        uploadLimit = upload;
        downloadLimit = download;
    }

    public void SetProxy(int type, String host, int port, String user, String password) {
        proxyType = type;
        proxyHost = host;
        proxyPort = port;
        proxyUser = user;
        proxyPassword = password;
    }

    public void SetSessionOptions(boolean lsd, boolean upnp, boolean natpmp) {
        this.lsd = lsd;
        this.upnp = upnp;
        this.natpmp = natpmp;
    }

    /** Reads a .torrent file: its name and its files (paths under the name for several files). */
    @SuppressWarnings("unchecked")
    private static Torrent parse(String torrentFile) {
        try {
            Map<String, Object> info = (Map<String, Object>) Bencode.read(new File(torrentFile)).get("info");
            String name = (String) info.get("name");
            Torrent t = new Torrent();
            t.paths.add(name);
            if (info.containsKey("files")) {
                t.paths.clear();
                for (Map<String, Object> f : (List<Map<String, Object>>) info.get("files")) {
                    StringBuilder path = new StringBuilder(name);
                    for (Object part : (List<Object>) f.get("path"))
                        path.append('/').append(part);
                    t.paths.add(path.toString());
                    t.lengths.add((Long) f.get("length"));
                }
            } else {
                t.lengths.add((Long) info.get("length"));
            }
            t.priorities = new byte[t.paths.size()];
            Arrays.fill(t.priorities, (byte) 1);
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    public String GetTorrentName(String torrentFile) {
        Torrent t = torrentFile == null ? null : parse(torrentFile);
        return t == null ? "" : contentName(t);
    }

    private static String contentName(Torrent t) {
        String first = t.paths.get(0);
        int slash = first.indexOf('/');
        return slash < 0 ? first : first.substring(0, slash);
    }

    public long GetTorrentSizeInBytes(String torrentFile) {
        Torrent t = parse(torrentFile);
        return t == null ? -1 : totalBytes(t);
    }

    public long GetTorrentSize(String torrentFile) {
        long bytes = GetTorrentSizeInBytes(torrentFile);
        return bytes < 0 ? -1 : bytes / MB;
    }

    private boolean add(String savePath, String torrentFile, int storageMode, boolean paused) {
        Torrent t = parse(torrentFile);
        if (t == null)
            return false;
        t.savePath = savePath;
        t.storageMode = storageMode;
        t.paused = paused;
        Torrent old = session.get(contentName(t));
        if (old != null)
            t.priorities = old.priorities;
        session.put(contentName(t), t);
        return true;
    }

    public boolean AddTorrent(String savePath, String torrentFile, int storageMode) {
        return add(savePath, torrentFile, storageMode, false);
    }

    public boolean AddTorrentDontStart(String savePath, String torrentFile, int storageMode) {
        return add(savePath, torrentFile, storageMode, true);
    }

    public boolean PauseTorrent(String contentName) {
        Torrent t = session.get(contentName);
        if (t != null)
            t.paused = true;
        return t != null;
    }

    public boolean ResumeTorrent(String contentName) {
        Torrent t = session.get(contentName);
        if (t != null)
            t.paused = false;
        return t != null;
    }

    public boolean RemoveTorrent(String contentName) {
        return session.remove(contentName) != null;
    }

    public String GetTorrentFiles(String contentName) {
        Torrent t = session.get(contentName);
        if (t == null)
            return null;
        StringBuilder files = new StringBuilder();
        for (String path : t.paths)
            files.append(path).append('\n');
        return files.toString();
    }

    public byte[] GetTorrentFilesPriority(String contentName) {
        Torrent t = session.get(contentName);
        return t == null ? null : t.priorities.clone();
    }

    public void SetTorrentFilesPriority(byte[] priorities, String contentName) {
        Torrent t = session.get(contentName);
        if (t != null && priorities != null)
            t.priorities = Arrays.copyOf(priorities, t.paths.size());
    }

    public long GetTorrentProgressSizeInBytes(String contentName) {
        Torrent t = session.get(contentName);
        if (t == null)
            return -1;
        long done = 0;
        for (int i = 0; i < t.paths.size(); i++)
            done += Math.min(new File(t.savePath, t.paths.get(i)).length(), t.lengths.get(i));
        return done;
    }

    public long GetTorrentProgressSize(String contentName) {
        long bytes = GetTorrentProgressSizeInBytes(contentName);
        return bytes < 0 ? -1 : bytes / MB;
    }

    private long totalBytes(Torrent t) {
        long total = 0;
        for (long length : t.lengths)
            total += length;
        return total;
    }

    public int GetTorrentProgress(String contentName) {
        Torrent t = session.get(contentName);
        if (t == null)
            return -1;
        long total = totalBytes(t);
        return total == 0 ? 100 : (int) (100 * GetTorrentProgressSizeInBytes(contentName) / total);
    }

    public int GetTorrentState(String contentName) {
        Torrent t = session.get(contentName);
        if (t == null)
            return -1;
        // Only 3 or 5 ever come back, judged by the bytes on disk alone and ignoring the paused
        // flag; libtorrent itself also reports checking and finished states.
        return GetTorrentProgressSizeInBytes(contentName) < totalBytes(t) ? 3 : 5;
    }

    public float GetTorrentDownloadSpeed(String contentName) {
        return 0;
    }

    public int GetTorrentSeeds(String contentName) {
        return 0;
    }

    /** A magnet link's parameter, decoded, or null. */
    private static String magnetParameter(String magnetLink, String key) {
        int query = magnetLink.indexOf('?');
        for (String pair : magnetLink.substring(query + 1).split("&")) {
            if (pair.startsWith(key + "="))
                return Uri.decode(pair.substring(key.length() + 1).replace('+', ' '));
        }
        return null;
    }

    public String GetMagnetName(String magnetLink) {
        String name = magnetParameter(magnetLink, "dn");
        return name == null ? "" : name;
    }

    /** Writes a .torrent from the link's dn (name) and xl (length) into savePath; null without them. */
    public String ConvertMagnetToTorrent(String magnetLink, String savePath) {
        String name = magnetParameter(magnetLink, "dn");
        String length = magnetParameter(magnetLink, "xl");
        if (name == null || length == null)
            return null;
        File file = new File(savePath, name + ".torrent");
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            out.write(Bencode.singleFile(name, Long.parseLong(length)));
            out.close();
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
