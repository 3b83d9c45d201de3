/*
 * Part of the libtorrent stand-in: reads the bencoded .torrent format. Strings come back as
 * UTF-8 text; the raw bytes of the top-level "info" value are kept for its hash.
 */
package com.blacklamb.libtorrent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Bencode {
    private final byte[] data;
    private int pos;
    private int infoStart = -1, infoEnd = -1;

    private Bencode(byte[] data) {
        this.data = data;
    }

    /** The torrent's top-level dictionary. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(File file) throws IOException {
        return (Map<String, Object>) new Bencode(Files.readAllBytes(file.toPath())).next();
    }

    /** The hex SHA-1 of the torrent's info dictionary. */
    public static String infoHash(File file) throws Exception {
        Bencode b = new Bencode(Files.readAllBytes(file.toPath()));
        b.next();
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(b.data, b.infoStart, b.infoEnd));
        StringBuilder hex = new StringBuilder();
        for (byte d : digest)
            hex.append(String.format("%02x", d));
        return hex.toString();
    }

    /** A single-file torrent's bytes with this name and length. */
    public static byte[] singleFile(String name, long length) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        String s = "d4:infod6:lengthi" + length + "e4:name" + n.length + ":" + name
                + "12:piece lengthi262144e6:pieces0:ee";
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private int indexOf(char c) {
        int i = pos;
        while (data[i] != c)
            i++;
        return i;
    }

    private Object next() {
        switch (data[pos]) {
            case 'i': {
                int end = indexOf('e');
                long v = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
                pos = end + 1;
                return v;
            }
            case 'l': {
                pos++;
                List<Object> list = new ArrayList<Object>();
                while (data[pos] != 'e')
                    list.add(next());
                pos++;
                return list;
            }
            case 'd': {
                pos++;
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                while (data[pos] != 'e') {
                    String key = (String) next();
                    int start = pos;
                    map.put(key, next());
                    if (key.equals("info") && infoStart < 0) {
                        infoStart = start;
                        infoEnd = pos;
                    }
                }
                pos++;
                return map;
            }
            default: {
                int colon = indexOf(':');
                int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
                pos = colon + 1 + len;
                return new String(data, colon + 1, len, StandardCharsets.UTF_8);
            }
        }
    }
}
