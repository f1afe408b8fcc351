/*
 * Fetches a JSON config from a remote endpoint on one background thread, keeps the last successful
 * response text in private shared preferences and serves its vpn, ads, app and extractor sections
 * from that cache. refreshAsync runs at most one fetch at a time; callers arriving while one runs
 * are queued as listeners and told whether the stored text changed. Readers never touch the
 * network: they reparse the cached string on each call and fall back to empty objects or lists.
 * The chosen VPN server id lives in the same preferences and falls back to the first valid server.
 */
package com.calvatia.vidmateapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote app config loader.
 *
 * VPN, ads and extractor settings are fetched from the panel and cached in shared preferences.
 */
public final class RemoteConfigManager {
    private RemoteConfigManager(){}
    /**
     * Default endpoint; fetch uses the system property "vidmate.panel.url" instead when it is set.
     */
    public static final String API_URL = "https://panel.example/api/app-config.php";
    private static final String PREF = "remote_panel_cache_v1";
    private static final String KEY_JSON = "config_json";
    /**
     * Epoch milliseconds of the last stored successful response; fetchedAt returns 0 when none was
     * stored.
     */
    private static final String KEY_FETCHED = "fetched_at";
    /**
     * Default 0 never matches a server, because vpnServers keeps only positive ids.
     */
    private static final String KEY_SERVER = "selected_vpn_server";
    /**
     * Every fetch and every listener callback runs on this single worker thread, not the main
     * thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * True while a fetch is queued or running; compareAndSet lets only one start at a time.
     */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean(false);
    /**
     * Holds callers waiting for the current fetch. All of them are notified once and then removed;
     * one that arrives meanwhile stays for its own fetch.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public interface Listener { void onComplete(boolean changed); }

    private static SharedPreferences prefs(Context c){ return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);}    

    public static JSONObject cached(Context c){
        // Returns a freshly parsed object each call, or an empty one when the text is missing or
        // unparsable, so edits to the result never reach the cache.
        try { return new JSONObject(prefs(c).getString(KEY_JSON, "{}")); } catch(Exception e){ return new JSONObject(); }
    }

    public static long fetchedAt(Context c){ return prefs(c).getLong(KEY_FETCHED, 0); }

    public static void refreshAsync(Context c, Listener listener){
        final Context app = c.getApplicationContext();
        // The listener is queued before the busy check, so a caller arriving during a fetch
        // receives that fetch's result instead of starting another.
        if(listener != null) listeners.add(listener);
        if(!REFRESHING.compareAndSet(false, true)) return;
        IO.execute(()->{
            boolean changed = false;
            try {
                String json = fetch(app);
                if(json != null && !json.isBlank()){
                    JSONObject parsed = new JSONObject(json);
                    // Only bodies with "success": true are cached; others keep the previous
                    // config, and the listeners get false.
                    if(parsed.optBoolean("success", false)){
                        String old = prefs(app).getString(KEY_JSON, "");
                        // Compared as raw text, so reformatted but equivalent JSON counts as
                        // changed; the first success compares against "" and reports true.
                        changed = !json.equals(old);
                        prefs(app).edit()
                                .putString(KEY_JSON, json)
                                .putLong(KEY_FETCHED, System.currentTimeMillis())
                                .apply();
                    }
                }
            } catch(Exception ignored){}
            // Cleared before notifying, so a listener may start a new refresh from inside its
            // callback.
            REFRESHING.set(false);
            // The snapshot limits notification and removal to listeners present now, and each
            // callback's exception is caught so the rest still run.
            List<Listener> notified = new ArrayList<>(listeners);
            for(Listener l : notified){ try { l.onComplete(changed); } catch(Exception ignored){} }
            listeners.removeAll(notified);
        });
    }

    private static String fetch(Context c) throws Exception {
        URL u = new URL(System.getProperty("vidmate.panel.url", API_URL));
        HttpURLConnection con = (HttpURLConnection)u.openConnection();
        // Waits up to 7 s to connect and 10 s per read; a timeout throws into refreshAsync's
        // catch.
        con.setConnectTimeout(7000);
        con.setReadTimeout(10000);
        con.setUseCaches(false);
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("X-App-Package", c.getPackageName());
        con.setRequestProperty("User-Agent", "VidmateLite/" + appVersionCode(c));
        int code = con.getResponseCode();
        InputStream in = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
        if(in == null) { con.disconnect(); return null; }
        StringBuilder sb = new StringBuilder();
        try(BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))){
            // readLine drops line breaks, so body lines are joined with no separator.
            String line; while((line = br.readLine()) != null) sb.append(line);
        }
        con.disconnect();
        // A non-2xx status yields null even though its error body was read.
        return code >= 200 && code < 300 ? sb.toString() : null;
    }

    public static List<VpnServer> vpnServers(Context c){
        ArrayList<VpnServer> out = new ArrayList<>();
        try {
            JSONObject cfg = cached(c);
            JSONObject vpn = cfg.optJSONObject("vpn");
            JSONArray arr = vpn == null ? null : vpn.optJSONArray("servers");
            if(arr == null) return out;
            for(int i=0;i<arr.length();i++){
                JSONObject o = arr.optJSONObject(i);
                if(o == null) continue;
                VpnServer s = VpnServer.fromJson(o);
                // Keeps only entries with a positive id and non-blank config text; non-object
                // entries were skipped above.
                if(s.id > 0 && !s.ovpnConfig.isBlank()) out.add(s);
            }
        } catch(Exception ignored){}
        return out;
    }

    public static VpnServer selectedServer(Context c){
        List<VpnServer> servers = vpnServers(c);
        if(servers.isEmpty()) return null;
        // Example: with nothing saved, 0 matches no server, so the first one is chosen.
        int saved = prefs(c).getInt(KEY_SERVER, 0);
        for(VpnServer s : servers) if(s.id == saved) return s;
        VpnServer first = servers.get(0);
        // Persisting the fallback keeps later calls on the same server while it stays in the list.
        selectServer(c, first.id);
        return first;
    }

    public static void selectServer(Context c, int id){ prefs(c).edit().putInt(KEY_SERVER, id).apply(); }

    public static JSONObject ads(Context c){
        JSONObject cfg = cached(c);
        JSONObject ads = cfg.optJSONObject("ads");
        return ads == null ? new JSONObject() : ads;
    }

    public static JSONObject app(Context c){
        JSONObject cfg = cached(c);
        JSONObject app = cfg.optJSONObject("app");
        return app == null ? new JSONObject() : app;
    }

    public static JSONObject extractor(Context c){
        JSONObject cfg = cached(c);
        JSONObject ex = cfg.optJSONObject("extractor");
        return ex == null ? new JSONObject() : ex;
    }

    public static long appVersionCode(Context c){
        try {
            // API 28 and up reads the long version code, older releases the int field; any lookup
            // failure gives 0.
            if(Build.VERSION.SDK_INT >= 28) return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch(Exception e){ return 0; }
    }
}
