package com.calvatia.vidmateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/** A WebView whose requests and injected extractor script feed MediaDetector. */
public class BrowserActivity extends Activity {
    public static final String EXTRA_URL = "url";
    private EditText address;
    private WebView web;
    private TextView media;
    private MediaDetector detector;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupWindow(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8)); root.addView(top);
        address = new EditText(this); address.setSingleLine(true); address.setHint("Type a URL"); address.setHintTextColor(Ui.MUTED); address.setTextColor(Ui.TEXT); address.setTextSize(14); address.setImeOptions(EditorInfo.IME_ACTION_GO); address.setBackground(Ui.strokeBg(Ui.SURFACE, Ui.MUTED, 14, this)); address.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 10), 0);
        top.addView(address, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        media = Ui.button(this, "Media (0)", true); LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(Ui.dp(this, 104), Ui.dp(this, 46)); mp.leftMargin = Ui.dp(this, 8); top.addView(media, mp);
        web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout banner = new FrameLayout(this); root.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(Ui.bottomNav(this, "Browser")); Ui.applySystemBarInsets(root);
        setContentView(root);
        detector = new MediaDetector(this::updateMediaButton);
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient());
        web.addJavascriptInterface(new Bridge(), "MediaBridge");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                detector.inspectNetwork(req.getUrl().toString(), req.getRequestHeaders());
                return null;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                address.setText(url);
                String h = host(url);
                if (h.contains("tiktok.com")) detector.beginTikTokCurrent(url);
                else if (h.contains("facebook.com")) detector.beginFacebookCurrent(url);
                else detector.reset(url, view.getSettings().getUserAgentString());
            }
            @Override public void onPageFinished(WebView view, String url) {
                detector.pageMeta(view.getTitle(), "", url);
                view.evaluateJavascript(ExtractorScriptManager.script(BrowserActivity.this), null);
            }
        });
        address.setOnEditorActionListener((v, id, e) -> { go(address.getText().toString()); return true; });
        media.setOnClickListener(v -> showMedia());
        AdsManager.attachBanner(this, banner);
        String start = getIntent().getStringExtra(EXTRA_URL);
        if (start != null) go(start);
    }

    private void go(String raw) { String u = ShortcutStore.normalize(raw); if (!u.isEmpty()) web.loadUrl(u); }

    private static String host(String url) { String h = url == null ? null : Uri.parse(url).getHost(); return h == null ? "" : h.toLowerCase(Locale.US); }

    /** TikTok and Facebook pages list only the video on screen. */
    private List<MediaCandidate> current() {
        String h = host(web.getUrl());
        return h.contains("tiktok.com") ? detector.tiktokSnapshot() : h.contains("facebook.com") ? detector.facebookSnapshot() : detector.snapshot();
    }

    private void updateMediaButton() { media.setText("Media (" + current().size() + ")"); }

    private void showMedia() {
        List<MediaCandidate> list = current();
        if (list.isEmpty()) { Toast.makeText(this, "No media found on this page yet", Toast.LENGTH_SHORT).show(); return; }
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) { MediaCandidate m = list.get(i); labels[i] = m.format + (m.quality.isEmpty() ? "" : " • " + m.quality) + " • " + MediaCandidate.human(m.sizeBytes); }
        new AlertDialog.Builder(this).setTitle("Media on this page").setItems(labels, (d, which) -> download(list.get(which))).setNegativeButton("Close", null).show();
    }

    private void download(MediaCandidate m) {
        if (!m.downloadable) { Toast.makeText(this, "This stream cannot be downloaded", Toast.LENGTH_LONG).show(); return; }
        AdsManager.showInterstitialThen(this, () -> { DownloadService.enqueue(this, m); Toast.makeText(this, "Download added", Toast.LENGTH_SHORT).show(); });
    }

    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }

    @Override protected void onDestroy() { detector.shutdown(); web.destroy(); super.onDestroy(); }

    /** What the extractor script calls; each method forwards to MediaDetector. */
    final class Bridge {
        @JavascriptInterface public void pageMeta(String title, String thumb, String url) { detector.pageMeta(title, thumb, url); }
        @JavascriptInterface public void youtubeContext(String id, String title, String thumb, String url) { detector.youtubeContext(id, title, thumb, url); }
        @JavascriptInterface public void inspectExplicit(String url, String poster) { detector.inspectExplicit(url, poster); }
        @JavascriptInterface public void inspectYouTube(String url, String mime, String quality, String size, String itag, String kind) { detector.inspectYouTube(url, mime, quality, size, itag, kind); }
        @JavascriptInterface public void beginTikTokCurrent(String url) { detector.beginTikTokCurrent(url); }
        @JavascriptInterface public void inspectTikTokCurrent(String url, String title, String thumb, String page) { detector.inspectTikTokCurrent(url, title, thumb, page); }
        @JavascriptInterface public void beginFacebookCurrent(String url) { detector.beginFacebookCurrent(url); }
        @JavascriptInterface public void inspectFacebookCurrent(String url, String title, String thumb, String page) { detector.inspectFacebookCurrent(url, title, thumb, page); }
    }
}
