/*
 * Checks a remotely configured extractor script and, when its version is newer than the stored
 * one, downloads it on a background thread, verifies its SHA-256 digest and contents, installs it,
 * and records the version and a status line in the "extractor_update" preferences.
 * ensureBuiltinFloor runs before any version is read, so a stored version below BUILTIN_VERSION
 * triggers ExtractorScriptManager.rollback and is reset. The process-wide UPDATING flag lets only
 * one download run at a time. Results reach an optional Callback on the main looper; autoCheck
 * passes none, so its outcome shows only through status().
 */
package com.calvatia.vidmateapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ExtractorUpdateManager {
    /**
     * changed is true only after a script was installed; status is the same text shown to the
     * user.
     */
    public interface Callback { void done(boolean changed, String status); }
    private static final String PREF = "extractor_update";
    private static final String KVER = "version";
    private static final String KSTATUS = "status";
    private static final int BUILTIN_VERSION = 3;
    /**
     * Claimed by compareAndSet before a download starts and cleared in the thread's finally block,
     * so a failed download never leaves it stuck.
     */
    private static final AtomicBoolean UPDATING = new AtomicBoolean(false);
    private ExtractorUpdateManager() {}
    public static void autoCheck(Context c) { check(c, null); }
    public static String status(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KSTATUS, "Built-in extractor v" + BUILTIN_VERSION); }
    /**
     * Stored 2, for example, triggers rollback, is rewritten to 3, and 3 is returned.
     */
    public static int version(Context c) { ensureBuiltinFloor(c); return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KVER, BUILTIN_VERSION); }
    private static void ensureBuiltinFloor(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        int v = p.getInt(KVER, BUILTIN_VERSION);
        if (v < BUILTIN_VERSION) {
            ExtractorScriptManager.rollback(c);
            p.edit().putInt(KVER, BUILTIN_VERSION).putString(KSTATUS, "Built-in extractor v" + BUILTIN_VERSION).apply();
        }
    }
    /**
     * Gates run in order: remote enabled flag, newer version, usable URL, digest and app version,
     * then the single-download lock; each early exit reports without touching the network.
     */
    private static void check(Context c, Callback cb) {
        Context app = c.getApplicationContext();
        ensureBuiltinFloor(app);
        JSONObject j = RemoteConfigManager.extractor(app);
        if (!j.optBoolean("enabled", false)) { finish(cb, false, status(app)); return; }
        int remoteVersion = j.optInt("version", 0);
        int current = version(app);
        // A missing "version" reads as 0, which is never above the floor of 3, so such a config
        // always reports up to date.
        if (remoteVersion <= current) { finish(cb, false, "Extractor v" + current + " • up to date"); return; }
        String url = j.optString("script_url", "").trim();
        String sha = j.optString("sha256", "").toLowerCase(Locale.US).trim();
        int min = j.optInt("min_app_version", 1);
        // 64 is the length of a hex SHA-256 digest; min_app_version is compared with the installed
        // versionCode.
        if (url.isEmpty() || sha.length() != 64 || min > appVersionCode(app)) { finish(cb, false, status(app)); return; }
        // A second caller while a download runs gets the stored status at once instead of waiting.
        if (!UPDATING.compareAndSet(false, true)) { finish(cb, false, status(app)); return; }
        new Thread(() -> {
            String st; boolean changed = false;
            try {
                // The download is capped at 1,000,000 bytes.
                byte[] js = get(url, 1_000_000);
                String got = sha256(js);
                if (!got.equals(sha)) throw new SecurityException("SHA-256 verification failed");
                String text = new String(js, "UTF-8");
                // Content check after the digest: the script must mention MediaBridge and be at
                // least 100 characters long.
                if (!text.contains("MediaBridge") || text.length() < 100) throw new IOException("Extractor self-test failed");
                ExtractorScriptManager.install(app, js);
                // The version is stored only after install succeeded; a failure anywhere above
                // leaves the old version in place.
                app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KVER, remoteVersion).apply();
                changed = true; st = "Extractor updated automatically to v" + remoteVersion;
            } catch (Exception e) { st = "Update check failed • " + safe(e.getMessage()); }
            finally { UPDATING.set(false); }
            // The status is saved on both success and failure, so status() shows the last
            // attempt's outcome.
            app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KSTATUS, st).apply();
            finish(cb, changed, st);
        }, "ExtractorUpdater").start();
    }
    /**
     * If the package lookup fails, 1 is returned, so any min_app_version above 1 then blocks the
     * update.
     */
    private static int appVersionCode(Context c) { try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; } catch (Exception e) { return 1; } }
    /**
     * A null callback makes this a no-op.
     */
    private static void finish(Callback cb, boolean changed, String st) { if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.done(changed, st)); }
    /**
     * Non-2xx responses throw; bytes are counted before writing, so exceeding max throws rather
     * than truncating.
     */
    private static byte[] get(String u, int max) throws Exception { HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection(); c.setConnectTimeout(9000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(true); c.setRequestProperty("User-Agent", "VidmateLite-Extractor-Updater/1"); int code = c.getResponseCode(); if (code < 200 || code >= 300) { c.disconnect(); throw new IOException("HTTP " + code); } try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[8192]; int total = 0, n; while ((n = in.read(b)) > 0) { total += n; if (total > max) throw new IOException("Update file too large"); out.write(b, 0, n); } return out.toByteArray(); } finally { c.disconnect(); } }
    /**
     * Two lowercase hex digits per byte give 64 characters, matching the lowercased expected
     * digest.
     */
    private static String sha256(byte[] b) throws Exception { MessageDigest d = MessageDigest.getInstance("SHA-256"); byte[] h = d.digest(b); StringBuilder s = new StringBuilder(); for (byte x : h) s.append(String.format(Locale.US, "%02x", x & 0xff)); return s.toString(); }
    private static String safe(String s) { return s == null || s.trim().isEmpty() ? "unknown error" : s.trim(); }
}
