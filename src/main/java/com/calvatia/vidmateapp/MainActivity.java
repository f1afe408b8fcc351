package com.calvatia.vidmateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Home: the platform tiles, the site shortcuts, and the start of remote config. */
public class MainActivity extends Activity {
    private LinearLayout shortcuts;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupWindow(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG);
        ScrollView sc = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 24)); sc.addView(body);
        body.addView(Ui.text(this, "Vidmate Lite", 24, Ui.TEXT, true));
        body.addView(Ui.text(this, "Pick a platform or open a site", 13, Ui.MUTED, false));
        String[][] tiles = {{"youtube", "YouTube", "▶"}, {"facebook", "Facebook", "f"}, {"tiktok", "TikTok", "♪"}, {"instagram", "Instagram", "◎"}};
        int[] colors = {Color.rgb(255, 0, 0), Color.rgb(24, 119, 242), Color.rgb(16, 18, 24), Color.rgb(193, 53, 132)};
        LinearLayout grid = new LinearLayout(this); LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 96)); gp.topMargin = Ui.dp(this, 16); body.addView(grid, gp);
        for (int i = 0; i < tiles.length; i++) {
            String platform = tiles[i][0];
            TextView t = Ui.text(this, tiles[i][2] + "\n" + tiles[i][1], 13, Color.WHITE, true); t.setGravity(Gravity.CENTER); t.setBackground(Ui.strokeBg(colors[i], Color.rgb(54, 67, 99), 16, this));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); tp.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0); grid.addView(t, tp);
            t.setOnClickListener(v -> startActivity(new Intent(this, SocialDownloaderActivity.class).putExtra(SocialDownloaderActivity.EXTRA_PLATFORM, platform)));
        }
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 8)); body.addView(head);
        head.addView(Ui.text(this, "Shortcuts", 19, Ui.TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView add = Ui.button(this, "+ Add", true); head.addView(add, new LinearLayout.LayoutParams(Ui.dp(this, 84), Ui.dp(this, 40)));
        add.setOnClickListener(v -> askShortcut());
        shortcuts = new LinearLayout(this); shortcuts.setOrientation(LinearLayout.VERTICAL); body.addView(shortcuts);
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout banner = new FrameLayout(this); root.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(Ui.bottomNav(this, "Home")); Ui.applySystemBarInsets(root);
        setContentView(root);
        showShortcuts();
        AdsManager.attachBanner(this, banner);
        // Listeners run on the config thread, so the follow-ups are moved onto the UI thread.
        RemoteConfigManager.refreshAsync(this, changed -> runOnUiThread(() -> {
            if (isFinishing()) return;
            AdsManager.initialize(this); AdsManager.refreshBanner(this); UpdateManager.check(this); ExtractorUpdateManager.autoCheck(this);
        }));
        openShared(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); openShared(intent); }

    /** A shared link opens its platform's downloader, analysing at once, or else the browser. */
    private void openShared(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        Matcher m = Pattern.compile("https?://\\S+").matcher(String.valueOf(intent.getStringExtra(Intent.EXTRA_TEXT)));
        if (!m.find()) return;
        String url = m.group(), host = String.valueOf(Uri.parse(url).getHost()).toLowerCase(Locale.US);
        String platform = host.equals("youtu.be") || host.contains("youtube.com") ? "youtube" : host.contains("facebook.com") || host.equals("fb.watch") ? "facebook" : host.contains("tiktok.com") ? "tiktok" : host.contains("instagram.com") ? "instagram" : "";
        if (platform.isEmpty()) startActivity(new Intent(this, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_URL, url));
        else startActivity(new Intent(this, SocialDownloaderActivity.class).putExtra(SocialDownloaderActivity.EXTRA_PLATFORM, platform).putExtra(SocialDownloaderActivity.EXTRA_URL, url).putExtra(SocialDownloaderActivity.EXTRA_AUTO_ANALYZE, true));
    }

    private void showShortcuts() {
        shortcuts.removeAllViews();
        for (ShortcutStore.Item s : ShortcutStore.all(this)) {
            LinearLayout row = Ui.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(this); icon.setBackground(Ui.bg(Color.rgb(30, 38, 60), 10, this)); row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36))); ImageLoader.load(icon, s.iconUrl);
            LinearLayout names = new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL); names.setPadding(Ui.dp(this, 12), 0, 0, 0);
            names.addView(Ui.text(this, s.title, 15, Ui.TEXT, true)); TextView u = Ui.text(this, s.url, 12, Ui.MUTED, false); u.setMaxLines(1); names.addView(u);
            row.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rp.bottomMargin = Ui.dp(this, 8); shortcuts.addView(row, rp);
            row.setOnClickListener(v -> startActivity(new Intent(this, BrowserActivity.class).putExtra(BrowserActivity.EXTRA_URL, s.url)));
            row.setOnLongClickListener(v -> { ShortcutStore.delete(this, s.id); showShortcuts(); Toast.makeText(this, "Shortcut deleted", Toast.LENGTH_SHORT).show(); return true; });
        }
        if (shortcuts.getChildCount() == 0) shortcuts.addView(Ui.text(this, "No shortcuts yet. Tap + Add.", 14, Ui.MUTED, false));
    }

    private void askShortcut() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
        EditText title = new EditText(this); title.setHint("Title (optional)"); box.addView(title);
        EditText url = new EditText(this); url.setHint("https://example.com"); url.setSingleLine(true); box.addView(url);
        new AlertDialog.Builder(this).setTitle("Add shortcut").setView(box).setNegativeButton("Cancel", null)
            .setPositiveButton("Add", (d, w) -> addShortcut(title.getText().toString(), url.getText().toString())).show();
    }

    /** The page's title and icon are fetched off the main thread; a typed title wins. */
    void addShortcut(String title, String rawUrl) {
        String url = ShortcutStore.normalize(rawUrl);
        if (url.isEmpty()) { Toast.makeText(this, "Enter a valid website URL", Toast.LENGTH_SHORT).show(); return; }
        new Thread(() -> {
            WebsiteMetadata.Result meta = WebsiteMetadata.fetch(url);
            runOnUiThread(() -> {
                ShortcutStore.add(this, title.trim().isEmpty() ? meta.title : title, url, meta.iconUrl);
                showShortcuts();
            });
        }, "ShortcutMetadata").start();
    }
}
