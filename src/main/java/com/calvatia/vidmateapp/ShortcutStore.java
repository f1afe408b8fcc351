/*
 * Keeps the home-screen website shortcuts as a JSON array string in private shared preferences.
 * Each change reads the whole list through all, edits it in memory and writes it back with save.
 * Reading skips entries without an id or URL and fills a missing title or icon from the URL's
 * host.
 */
package com.calvatia.vidmateapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShortcutStore {
    private static final String PREF = "home_shortcuts";
    private static final String KEY = "items";
    private ShortcutStore() {}

    public static final class Item {
        public String id = "", title = "", url = "", iconUrl = "";
        Item(String id, String title, String url, String iconUrl) {
            this.id = id;
            this.title = title;
            this.url = url;
            // Only the icon is null-checked; id, title and url are stored exactly as passed.
            this.iconUrl = iconUrl == null ? "" : iconUrl;
        }
    }

    public static List<Item> all(Context c) {
        ArrayList<Item> out = new ArrayList<>();
        try {
            SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // A missing key reads as "[]", and unparsable stored text lands in the catch,
            // returning an empty list.
            JSONArray a = new JSONArray(p.getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "").trim();
                String url = o.optString("url", "").trim();
                String title = o.optString("title", "").trim();
                String icon = o.optString("icon", "").trim();
                // Skipped entries are not in the returned list, so the next add or delete, which
                // saves this list, discards them.
                if (!id.isEmpty() && !url.isEmpty()) {
                    if (title.isEmpty()) title = displayName(url);
                    if (icon.isEmpty()) icon = fallbackFavicon(url);
                    out.add(new Item(id, title, url, icon));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static void add(Context c, String title, String url) {
        add(c, title, url, "");
    }

    public static void add(Context c, String title, String url, String iconUrl) {
        url = normalize(url);
        if (url.isEmpty()) return;
        List<Item> items = all(c);
        String finalTitle = title == null ? "" : title.trim();
        if (finalTitle.isEmpty()) finalTitle = displayName(url);
        String icon = iconUrl == null ? "" : iconUrl.trim();
        if (icon.isEmpty()) icon = fallbackFavicon(url);
        // The id is the current time in milliseconds as text, and a URL already present is
        // appended as a separate item.
        items.add(new Item(String.valueOf(System.currentTimeMillis()), finalTitle, url, icon));
        save(c, items);
    }

    public static void delete(Context c, String id) {
        List<Item> items = all(c);
        // Walking backwards keeps removals from shifting unvisited indices; every item with that
        // id goes, and an unknown id rewrites the list unchanged.
        for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).id.equals(id)) items.remove(i);
        save(c, items);
    }

    public static String normalize(String value) {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) return "";
        if (!v.startsWith("http://") && !v.startsWith("https://")) v = "https://" + v;
        try {
            Uri u = Uri.parse(v);
            // Strings that still have no host after the prefix are rejected with "".
            if (u.getHost() == null || u.getHost().trim().isEmpty()) return "";
            return v;
        } catch (Exception e) { return ""; }
    }

    public static String displayName(String url) {
        try {
            Uri u = Uri.parse(url);
            String host = u.getHost();
            if (host == null || host.isEmpty()) return "Website";
            host = host.toLowerCase();
            if (host.startsWith("www.")) host = host.substring(4);
            String[] parts = host.split("\\.");
            String name = parts.length > 0 ? parts[0] : host;
            if (name.isEmpty()) return "Website";
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        } catch (Exception e) {
            return "Website";
        }
    }

    public static String fallbackFavicon(String url) {
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme() == null ? "https" : u.getScheme();
            String host = u.getHost();
            if (host == null || host.isEmpty()) return "";
            return scheme + "://" + host + "/favicon.ico";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void save(Context c, List<Item> items) {
        JSONArray a = new JSONArray();
        try {
            for (Item x : items) {
                JSONObject o = new JSONObject();
                o.put("id", x.id);
                o.put("title", x.title);
                o.put("url", x.url);
                o.put("icon", x.iconUrl);
                a.put(o);
            }
        } catch (Exception ignored) {}
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an all() call right after sees the new list.
        p.edit().putString(KEY, a.toString()).apply();
    }
}
