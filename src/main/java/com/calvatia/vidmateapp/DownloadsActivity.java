package com.calvatia.vidmateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** The download history: open in the player, rename, delete. */
public class DownloadsActivity extends Activity {
    private DownloadDb db;
    private LinearLayout list;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupWindow(this);
        db = new DownloadDb(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG);
        TextView title = Ui.text(this, "Downloads", 22, Ui.TEXT, true); title.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 8)); root.addView(title);
        ScrollView sc = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), Ui.dp(this, 24)); sc.addView(list);
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(Ui.bottomNav(this, "Downloads")); Ui.applySystemBarInsets(root);
        setContentView(root);
    }

    @Override protected void onResume() { super.onResume(); showRows(); }

    private void showRows() {
        list.removeAllViews();
        for (DownloadDb.Item d : db.all()) {
            LinearLayout card = Ui.card(this); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.bottomMargin = Ui.dp(this, 8); list.addView(card, cp);
            TextView t = Ui.text(this, d.title, 15, Ui.TEXT, true); t.setMaxLines(2); card.addView(t);
            card.addView(Ui.text(this, d.status + " • " + MediaCandidate.human(d.size), 12, Ui.MUTED, false));
            // A failed or refused row has no file: it can only be deleted.
            boolean saved = d.fileUri != null && !d.fileUri.isEmpty();
            if (!saved && DownloadDb.DOWNLOADING.equals(d.status)) continue;
            if (saved) card.setOnClickListener(v -> startActivity(new Intent(this, PlayerActivity.class).putExtra("uri", d.fileUri).putExtra("title", d.title).putExtra("download_id", d.id)));
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.END); row.setPadding(0, Ui.dp(this, 10), 0, 0); card.addView(row);
            TextView rename = Ui.button(this, "Rename", false); if (saved) row.addView(rename, new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 40)));
            TextView delete = Ui.button(this, "Delete", false); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 40)); dp.leftMargin = Ui.dp(this, 8); row.addView(delete, dp);
            rename.setOnClickListener(v -> askRename(d));
            delete.setOnClickListener(v -> { if (saved) FileOps.delete(this, Uri.parse(d.fileUri)); db.delete(d.id); showRows(); });
        }
        if (list.getChildCount() == 0) list.addView(Ui.text(this, "No downloads yet.", 14, Ui.MUTED, false));
    }

    private void askRename(DownloadDb.Item d) {
        EditText name = new EditText(this); name.setText(d.title); name.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle("Rename").setView(name).setNegativeButton("Cancel", null)
            .setPositiveButton("Rename", (dialog, w) -> rename(d, name.getText().toString())).show();
    }

    /** The file keeps its extension; the row follows the file. */
    void rename(DownloadDb.Item d, String requested) {
        FileOps.RenameResult r = FileOps.rename(this, Uri.parse(d.fileUri), requested);
        if (r.ok) db.rename(d.id, FileOps.baseName(r.name), r.uri.toString());
        else Toast.makeText(this, "Could not rename the file", Toast.LENGTH_SHORT).show();
        showRows();
    }

    @Override protected void onDestroy() { db.close(); super.onDestroy(); }
}
