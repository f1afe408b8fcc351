package com.calvatia.vidmateapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.Locale;

public final class FileOps {
    /**
     * On failure uri is the original and name is the old display name.
     */
    public static class RenameResult { public final boolean ok; public final Uri uri; public final String name; RenameResult(boolean o, Uri u, String n) { ok=o; uri=u; name=n; } }
    private FileOps() {}
    /**
     * Tries the file path, then the provider's DISPLAY_NAME, then the last path segment, and
     * finally "media".
     */
    public static String displayName(Context c, Uri uri) {
        if (uri == null) return "media";
        if ("file".equalsIgnoreCase(uri.getScheme())) { String p = uri.getPath(); return p != null ? new File(p).getName() : "media"; }
        try (Cursor q = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (q != null && q.moveToFirst()) { int i = q.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0 && !q.isNull(i)) return q.getString(i); }
        } catch (Exception ignored) { }
        String p = uri.getLastPathSegment(); return p != null ? p : "media";
    }
    public static RenameResult rename(Context c, Uri uri, String requested) {
        try {
            // Example: old "clip.MP4", requested " my/clip " gives ext "mp4", base "my_clip",
            // finalName "my_clip.mp4".
            String old = displayName(c, uri); String ext = extension(old); String base = safeBase(requested); String finalName = base + (ext.isEmpty()?"":"."+ext);
            // Renames within the same parent directory; a renamed file gets a new file Uri.
            if ("file".equalsIgnoreCase(uri.getScheme())) { File f = new File(uri.getPath()); File n = new File(f.getParentFile(), finalName); boolean ok = f.renameTo(n); return new RenameResult(ok, ok ? Uri.fromFile(n) : uri, ok ? finalName : old); }
            // Success means at least one row changed; the content Uri stays the same.
            ContentValues v = new ContentValues(); v.put(MediaStore.MediaColumns.DISPLAY_NAME, finalName); int rows = c.getContentResolver().update(uri, v, null, null); return new RenameResult(rows > 0, uri, rows > 0 ? finalName : old);
        } catch (Exception e) { return new RenameResult(false, uri, displayName(c, uri)); }
    }
    public static boolean delete(Context c, Uri uri) { if (uri == null) return false; try { if ("file".equalsIgnoreCase(uri.getScheme())) { String p = uri.getPath(); return p != null && new File(p).delete(); } return c.getContentResolver().delete(uri, null, null) > 0; } catch (Exception e) { return false; } }
    /**
     * i > 0 keeps names with only a leading dot, such as ".hidden", whole.
     */
    public static String baseName(String n) { if (n == null) return "media"; int i = n.lastIndexOf('.'); return i > 0 ? n.substring(0, i) : n; }
    /**
     * "a.tar.gz" gives "gz", "a." gives "", and a suffix with spaces or over eight characters also
     * gives "".
     */
    public static String extension(String n) { if (n == null) return ""; int i = n.lastIndexOf('.'); if (i < 0 || i == n.length()-1) return ""; String e = n.substring(i+1).toLowerCase(Locale.US); return e.matches("[a-z0-9]{1,8}") ? e : ""; }
    /**
     * Replaces path and reserved characters with "_", collapses whitespace, cuts to 100
     * characters, and falls back to "media" when empty.
     */
    private static String safeBase(String s) { String b = s == null ? "" : s.trim().replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " "); if (b.length() > 100) b = b.substring(0, 100); return b.isEmpty() ? "media" : b; }
}
