/*
 * Stand-in for the MMKV key-value store (com.tencent:mmkv), whose Android library loads a native
 * library that cannot load on the JVM. Only the members the shell calls: one store per id, kept
 * as a properties file under <files>/mmkv and rewritten on every change.
 */
package com.tencent.mmkv;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    private static final Map<String, MMKV> OPEN = new HashMap<>();
    private static File root;

    private final String id;
    private final File file;
    private final Properties values = new Properties();

    private MMKV(String id, File file) {
        this.id = id;
        this.file = file;
        try (var in = new FileInputStream(file)) {
            values.load(in);
        } catch (IOException missing) {
            // A new store starts empty.
        }
    }

    public static synchronized String initialize(Context context) {
        var dir = new File(context.getFilesDir(), "mmkv");
        if (!dir.isDirectory() && !dir.mkdirs()) return "";
        if (!dir.equals(root)) OPEN.clear();
        root = dir;
        return dir.getAbsolutePath();
    }

    public static synchronized MMKV mmkvWithID(String id) {
        if (root == null) throw new IllegalStateException("MMKV is not initialized");
        return OPEN.computeIfAbsent(id, key -> new MMKV(key, new File(root, key)));
    }

    public synchronized boolean encode(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        return write();
    }

    public synchronized boolean encode(String key, long value) {
        values.setProperty(key, Long.toString(value));
        return write();
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        var value = values.getProperty(key);
        // A stored value that is not a decimal long makes this stub throw NumberFormatException.
        // MMKV keeps no value types and does not parse text at this point.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public synchronized void removeValueForKey(String key) {
        values.remove(key);
        write();
    }

    public synchronized String[] allKeys() {
        return values.stringPropertyNames().toArray(new String[0]);
    }

    public synchronized void sync() {
        write();
    }

    public void close() {
        synchronized (MMKV.class) {
            OPEN.remove(id, this);
        }
    }

    private boolean write() {
        var temp = new File(file.getPath() + ".tmp");
        try (var out = new FileOutputStream(temp)) {
            values.store(out, null);
            out.getFD().sync();
        } catch (IOException failure) {
            return false;
        }
        return temp.renameTo(file);
    }
}
