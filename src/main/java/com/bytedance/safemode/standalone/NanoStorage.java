/*
 * Maps each key to a file name inside safemode_storage, under the bound ApplicationInfo's dataDir,
 * and holds the value as UTF-8 text. init must run first: until it succeeds, sDir is null, read
 * returns null, and write and remove return false. Writes and removes are serialized on the class
 * lock. Reads take no lock and rely on the rename to see whole values.
 */
package com.bytedance.safemode.standalone;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.bytedance.safemode.redirect.ActivityThreadHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One small file per key under the app's data dir. It needs no Context, so it works before the
 * Application exists. Writes are synchronous so that a value survives the crash that follows.
 */
public class NanoStorage {
    private static final String TAG = "NanoStorage";
    private static final String DIR_NAME = "safemode_storage";

    private static volatile File sDir;

    public static boolean init() {
        // Cleared first, so a failed re-init leaves the store disabled rather than pointing at an
        // earlier dir.
        sDir = null;
        final ApplicationInfo appInfo = ActivityThreadHelper.getBoundApplicationInfo();
        if (appInfo == null || appInfo.dataDir == null) {
            Log.e(TAG, "[-]data dir unknown");
            return false;
        }

        final File dir = new File(appInfo.dataDir, DIR_NAME);
        // An existing dir is reused; mkdirs also creates any missing parents.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "[-]create storage dir fail: " + dir);
            return false;
        }

        sDir = dir;
        return true;
    }

    public static String read(String key) {
        final File dir = sDir;
        if (dir == null) {
            return null;
        }

        // The key is used as the file name as given, so it must be a plain name; e.g. key
        // version_code maps to safemode_storage/version_code.
        final File file = new File(dir, key);
        // A missing key, or a directory under that name, reads as null, the same as an
        // uninitialized store.
        if (!file.isFile()) {
            return null;
        }

        try (FileInputStream in = new FileInputStream(file)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            // Reads in 1 KB chunks until end of stream, so a value of any size is returned whole.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            Log.e(TAG, "read fail: " + key, e);
            return null;
        }
    }

    /**
     * Writes a temp file and renames it over the old one, so a reader sees the old value or the
     * new one, never a part.
     */
    public static synchronized boolean write(String key, String value) {
        final File dir = sDir;
        if (dir == null) {
            return false;
        }

        // The temp file sits in the same directory as the target, so the rename never crosses
        // directories.
        final File tmp = new File(dir, key + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
            // Flushes the bytes to disk before the rename, so the value is already on disk if the
            // process dies right after.
            out.getFD().sync();
        } catch (Throwable e) {
            Log.e(TAG, "write fail: " + key, e);
            return false;
        }

        // On failure the old value stays in place and the .tmp file is left behind.
        if (!tmp.renameTo(new File(dir, key))) {
            Log.e(TAG, "rename fail: " + key);
            return false;
        }
        return true;
    }

    public static synchronized boolean remove(String key) {
        final File dir = sDir;
        if (dir == null) {
            return false;
        }

        final File file = new File(dir, key);
        // Removing a key that was never stored counts as success.
        return !file.exists() || file.delete();
    }
}
