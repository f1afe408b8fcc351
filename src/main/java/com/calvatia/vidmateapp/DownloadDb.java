package com.calvatia.vidmateapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** SQLite history of downloads, newest first. */
public final class DownloadDb extends SQLiteOpenHelper {
    public static final String DONE = "Done", DOWNLOADING = "Downloading";

    public static final class Item {
        public long id, size;
        public String title, fileUri, status;
    }

    public DownloadDb(Context context) { super(context, "downloads.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, page_url TEXT, mime TEXT, format TEXT, quality TEXT, file_uri TEXT, size INTEGER, done INTEGER, status TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public long insert(MediaCandidate m, String status) {
        ContentValues v = new ContentValues();
        v.put("title", m.title); v.put("url", m.url); v.put("page_url", m.pageUrl); v.put("mime", m.mime);
        v.put("format", m.format); v.put("quality", m.quality); v.put("file_uri", "");
        v.put("size", m.sizeBytes); v.put("done", 0L); v.put("status", status);
        return getWritableDatabase().insert("downloads", null, v);
    }

    public void progress(long id, long done, long size) {
        ContentValues v = new ContentValues();
        v.put("done", done); v.put("size", size);
        update(id, v);
    }

    /** The final status, and the file: URI once the file is saved ("" when not). */
    public void finish(long id, String status, String fileUri) {
        ContentValues v = new ContentValues();
        v.put("status", status); v.put("file_uri", fileUri);
        update(id, v);
    }

    public void rename(long id, String title, String fileUri) {
        ContentValues v = new ContentValues();
        v.put("title", title); v.put("file_uri", fileUri);
        update(id, v);
    }

    private void update(long id, ContentValues v) {
        getWritableDatabase().update("downloads", v, "id = ?", new String[]{String.valueOf(id)});
    }

    public void delete(long id) {
        getWritableDatabase().delete("downloads", "id = ?", new String[]{String.valueOf(id)});
    }

    public List<Item> all() {
        ArrayList<Item> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("downloads", null, null, null, null, null, "id DESC")) {
            while (c.moveToNext()) {
                Item i = new Item();
                i.id = c.getLong(c.getColumnIndexOrThrow("id"));
                i.title = c.getString(c.getColumnIndexOrThrow("title"));
                i.fileUri = c.getString(c.getColumnIndexOrThrow("file_uri"));
                i.size = c.getLong(c.getColumnIndexOrThrow("size"));
                i.status = c.getString(c.getColumnIndexOrThrow("status"));
                out.add(i);
            }
        }
        return out;
    }
}
