/*
 * Takes a video link for one of four platforms, checks that its host matches the chosen platform,
 * and lists downloadable formats as cards. YouTube links go straight to NewPipeYoutubeExtractor;
 * other links load in a 1×1 off-screen WebView, and once the page finishes or a timer fires,
 * InstagramWebExtractor or SocialWebExtractor reads media from it. requestId is a generation
 * counter that every delayed task and callback checks, and extracting stops a second extraction
 * for the same request. Each card's button runs AdsManager's interstitial and then hands the
 * candidate to DownloadService.
 */
package com.calvatia.vidmateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialDownloaderActivity extends Activity {
    public static final String EXTRA_PLATFORM = "platform";
    public static final String EXTRA_URL = "shared_url";
    /**
     * When this is true and a shared URL is present, onCreate starts an analysis on its own
     * shortly after the screen is built.
     */
    public static final String EXTRA_AUTO_ANALYZE = "auto_analyse";

    /**
     * Only "youtube", "tiktok", "instagram" or "facebook" are ever stored here, because
     * cleanPlatform turns any other value into "facebook".
     */
    private String platform = "facebook";
    private EditText input;
    private TextView status;
    private TextView analyse;
    private LinearLayout results;
    private WebView worker;
    private Dialog wait;
    /**
     * Generation counter: analyse, a wait-dialog cancel, the 22 s timeout and onDestroy each bump
     * it, and every posted task or extractor callback compares the value it captured and does
     * nothing on a mismatch.
     */
    private int requestId = 0;
    /**
     * True while an extractor call for the current request is running, so the page-finished hook
     * and the 5.2 s timer cannot start a second one.
     */
    private boolean extracting = false;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupWindow(this);
        // The platform has to be known before build(), because the title, icon, colour, hint and
        // example text are all derived from it.
        platform = cleanPlatform(getIntent().getStringExtra(EXTRA_PLATFORM));
        build();
        String shared = getIntent().getStringExtra(EXTRA_URL);
        if (shared != null && !shared.trim().isEmpty()) {
            input.setText(shared.trim());
            input.setSelection(input.length());
            // Runs 220 ms later on the UI thread, after setContentView, so the dialogs analyse may
            // show have an attached window.
            if (getIntent().getBooleanExtra(EXTRA_AUTO_ANALYZE, false)) input.postDelayed(this::analyse, 220);
        }
    }

    /**
     * Builds the whole view tree in code and assigns input, status, analyse, results and worker,
     * which every other method uses, so it must run before any of them.
     */
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,8));
        TextView back = Ui.text(this,"‹",32,Ui.TEXT,true); back.setGravity(Gravity.CENTER); top.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,46))); back.setOnClickListener(v->finish());
        LinearLayout names=new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL); TextView title=Ui.text(this,activityTitle(),20,Ui.TEXT,true); TextView sub=Ui.text(this,activitySubtitle(),12,Ui.MUTED,false); names.addView(title); names.addView(sub); top.addView(names,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView tag=Ui.text(this,platformIcon(),16,Color.WHITE,true); tag.setGravity(Gravity.CENTER); tag.setBackground(Ui.bg(platformColor(),15,this)); top.addView(tag,new LinearLayout.LayoutParams(Ui.dp(this,46),Ui.dp(this,46))); root.addView(top);

        ScrollView sc=new ScrollView(this); LinearLayout body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(Ui.dp(this,18), Ui.dp(this,12), Ui.dp(this,18), Ui.dp(this,24)); sc.addView(body); root.addView(sc,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout card=Ui.card(this); body.addView(card,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView hint=Ui.text(this,"Paste a "+platformName()+" video or Reel URL",16,Ui.TEXT,true); card.addView(hint);
        LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,54)); rp.topMargin=Ui.dp(this,12); card.addView(row,rp);
        input=new EditText(this); input.setSingleLine(true); input.setHint(exampleHint()); input.setHintTextColor(Color.rgb(109,121,151)); input.setTextColor(Ui.TEXT); input.setTextSize(14); input.setImeOptions(EditorInfo.IME_ACTION_GO); input.setBackground(Ui.strokeBg(Color.rgb(10,16,31),Color.rgb(54,67,99),14,this)); input.setPadding(Ui.dp(this,13),0,Ui.dp(this,10),0); row.addView(input,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
        TextView paste=Ui.button(this,"Paste",false); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(Ui.dp(this,82),ViewGroup.LayoutParams.MATCH_PARENT); pp.leftMargin=Ui.dp(this,8); row.addView(paste,pp);
        analyse=Ui.button(this,"Analyse video",true); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,52)); ap.topMargin=Ui.dp(this,12); card.addView(analyse,ap);
        status=Ui.text(this,"",12,Ui.MUTED,false); status.setPadding(Ui.dp(this,2),Ui.dp(this,8),0,0); card.addView(status);
        TextView rtitle=Ui.text(this,"Video formats",19,Ui.TEXT,true); rtitle.setPadding(0,Ui.dp(this,22),0,Ui.dp(this,8)); body.addView(rtitle);
        // showEmpty clears results, so it can only run after results has been assigned just above.
        results=new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL); body.addView(results,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); showEmpty("Paste a URL above and tap Analyse.");

        // Practically invisible, off-screen WebView that loads pages for extraction
        worker=new WebView(this); worker.setAlpha(0.01f); worker.setTranslationX(-10000); worker.setTranslationY(-10000); LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(1,1); body.addView(worker,wp); configureWorker();
        root.addView(Ui.bottomNav(this,"")); Ui.applySystemBarInsets(root);
        setContentView(root);
        // Listeners are attached only after the view tree is complete, so a tap can't reach a
        // half-built screen.
        paste.setOnClickListener(v->pasteClipboard());
        analyse.setOnClickListener(v->analyse());
        // The keyboard's Go, Done and Search actions all start an analysis; any other action is
        // passed back to the EditText.
        input.setOnEditorActionListener((v,id,e)->{ if(id==EditorInfo.IME_ACTION_GO||id==EditorInfo.IME_ACTION_DONE||id==EditorInfo.IME_ACTION_SEARCH){ analyse(); return true;} return false; });
    }

    /**
     * Scripts, DOM storage and first- and third-party cookies are enabled, so the loaded page can
     * run its own player code and session before media is read from it.
     */
    private void configureWorker(){ WebSettings s=worker.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true); s.setMediaPlaybackRequiresUserGesture(false); s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(worker,true); worker.setWebChromeClient(new WebChromeClient()); worker.setWebViewClient(new WebViewClient(){
        // Only http and https loads stay in the worker; any other scheme returns true and is not
        // loaded.
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req){ String sc=req.getUrl().getScheme(); return !"http".equalsIgnoreCase(sc)&&!"https".equalsIgnoreCase(sc); }
        // Reacts only to pages on the current platform's hosts, then waits 1.2 s and extracts if
        // the request is still current, nothing is extracting, and the wait dialog is still open.
        // A redirect to another host is skipped and left to the timers.
        @Override public void onPageFinished(WebView view, String page){ super.onPageFinished(view,page); if(page==null||!(page.startsWith("http://")||page.startsWith("https://"))||!belongsToPlatform(page)) return; int id=requestId; view.postDelayed(()->{ if(id!=requestId||extracting||wait==null||!wait.isShowing()) return; extractLoaded(id); },1200); }
    }); }

    private void analyse(){ String u=normalizeInput(String.valueOf(input.getText())); if(u.isEmpty()){ new AlertDialog.Builder(this).setTitle("Invalid URL").setMessage("Paste a valid "+platformName()+" video URL.").setPositiveButton("OK",null).show(); return; } if(!belongsToPlatform(u)){ new AlertDialog.Builder(this).setTitle("Wrong platform URL").setMessage("This screen accepts "+platformName()+" URLs.").setPositiveButton("OK",null).show(); return; } input.setText(u); input.clearFocus(); hideKeyboard(input); results.removeAllViews(); showEmpty("Analysing current URL…"); extracting=false; requestId++; showWait();
        // The extractor's callback may arrive on another thread, so it is moved to the UI thread;
        // the captured id discards a result that arrives after the user cancelled or started a new
        // analysis.
        if(platform.equals("youtube")){ status.setText("Getting YouTube formats over the direct playback network…"); int id=requestId; extracting=true; NewPipeYoutubeExtractor.extract(this,u,(media,error)->runOnUiThread(()->{ if(id!=requestId) return; extracting=false; safeDismiss(); if(media==null||media.isEmpty()) finishError(error); else showResults(media); })); return; }
        // Loading about:blank first clears the previous page, so worker.getUrl() can't return an
        // old request's URL; the real URL is loaded 80 ms later.
        status.setText("Opening "+platformName()+" page securely in the built-in browser engine…"); String loadUrl = platform.equals("instagram") ? instagramLoadUrl(u) : u; try { worker.stopLoading(); worker.loadUrl("about:blank"); final int id=requestId;
            worker.postDelayed(()->worker.loadUrl(loadUrl),80);
            // Fallback at 5.2 s in case onPageFinished never fires for a platform host or never
            // started an extraction.
            worker.postDelayed(()->{ if(id!=requestId||extracting||wait==null||!wait.isShowing()) return;
                extractLoaded(id); },5200);
            // Hard limit of 22 s: bumping requestId makes any extractor callback still pending
            // ignore its result, and the error replaces the results.
            worker.postDelayed(()->{ if(id!=requestId||wait==null||!wait.isShowing()) return;
                requestId++; extracting=false; finishError("The page did not expose downloadable media in time. Check the URL and try again."); },22000);
        } catch(Exception e){ finishError(e.getMessage()); } }

    /**
     * Uses the WebView's current URL, which after redirects may differ from the one entered. On a
     * blank page the claim is released so a later hook or timer can try again.
     */
    private void extractLoaded(int id){ if(id!=requestId||extracting) return; extracting=true; String page=worker.getUrl(); if(page==null||page.trim().isEmpty()||page.equals("about:blank")){ extracting=false; return; }
        // The Instagram extractor returns a list, while the other extractor returns one candidate,
        // which is wrapped in a one-element list so both share showResults.
        if(platform.equals("instagram")) InstagramWebExtractor.extract(this,worker,page,(media,error)->{ if(id!=requestId) return; extracting=false; safeDismiss(); if(media==null||media.isEmpty()) finishError(error); else showResults(media); });
        else SocialWebExtractor.extract(this,worker,platform,page,(media,error)->{ if(id!=requestId) return; extracting=false; safeDismiss(); if(media!=null){ ArrayList<MediaCandidate> list=new ArrayList<>(); list.add(media); showResults(list);} else finishError(error); });
    }

    /**
     * Replaces the results with one card per candidate; the status wording is pluralised, e.g. 1
     * gives "1 verified format found" and 3 gives "3 verified formats found".
     */
    private void showResults(List<MediaCandidate> list){ safeDismiss(); results.removeAllViews(); status.setText(list.size()+" verified format"+(list.size()==1?"":"s")+" found");
        // The meta line is quality, format and size joined with bullets, with quality left out
        // when blank. The button is disabled at once so repeated taps cannot queue the same item
        // twice, and DownloadService.enqueue runs only inside the ad callback.
        for(MediaCandidate m:list){ LinearLayout card=Ui.card(this); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); cp.setMargins(0,Ui.dp(this,6),0,Ui.dp(this,6)); results.addView(card,cp); LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); ImageView im=new ImageView(this); im.setScaleType(ImageView.ScaleType.CENTER_CROP); im.setBackground(Ui.bg(Color.rgb(30,38,60),14,this)); row.addView(im,new LinearLayout.LayoutParams(Ui.dp(this,112),Ui.dp(this,82))); ImageLoader.load(im,m.thumbnail); LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(Ui.dp(this,12),0,0,0); TextView t=Ui.text(this,safeTitle(m.title),15,Ui.TEXT,true); t.setMaxLines(3); info.addView(t); String meta=(m.quality!=null&&!m.quality.trim().isEmpty()?m.quality+" • "+m.format:m.format)+" • "+MediaCandidate.human(m.sizeBytes); TextView mt=Ui.text(this,meta,12,Ui.MUTED,false); mt.setMaxLines(2); info.addView(mt); row.addView(info,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); card.addView(row); TextView dl=Ui.button(this,"⇩  Download",true); LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,48)); dp.topMargin=Ui.dp(this,12); card.addView(dl,dp); dl.setOnClickListener(v->{ dl.setEnabled(false); dl.setText("Preparing download…"); status.setText("Checking ad, then the download will start automatically…"); AdsManager.showInterstitialThen(this,()->{ DownloadService.enqueue(this,m); dl.setText("✓  Added to downloads"); status.setText("Download added to the queue. Open Downloads to view progress."); }); }); }
    }

    /**
     * Replaces every result card with one centred message box.
     */
    private void showEmpty(String msg){ results.removeAllViews(); TextView e=Ui.text(this,msg,14,Ui.MUTED,false); e.setGravity(Gravity.CENTER); e.setPadding(Ui.dp(this,18),Ui.dp(this,34),Ui.dp(this,18),Ui.dp(this,34)); e.setBackground(Ui.strokeBg(Ui.SURFACE,Color.rgb(43,55,84),18,this)); results.addView(e,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); }
    /**
     * A null or blank error falls back to a generic message, so the empty state never shows an
     * empty box.
     */
    private void finishError(String error){ safeDismiss(); String e=(error==null||error.trim().isEmpty())?"No verified media was found for this URL.":error.trim(); status.setText("Analysis failed"); showEmpty(e); }
    /**
     * Any older dialog is dismissed first, so only one can be showing. Cancelling bumps requestId
     * and stops loading, so the pending timers and callbacks all quit. The transparent window
     * background lets the rounded white box show at a fixed width of 310 dp.
     */
    private void showWait(){ safeDismiss(); wait=new Dialog(this); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setPadding(Ui.dp(this,28),Ui.dp(this,28),Ui.dp(this,28),Ui.dp(this,28)); box.setBackground(Ui.bg(Color.WHITE,18,this)); ProgressBar p=new ProgressBar(this); box.addView(p,new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42))); TextView tx=Ui.text(this,"Analysing video file…",18,Color.rgb(28,31,40),true); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); tp.topMargin=Ui.dp(this,15); box.addView(tx,tp); wait.setContentView(box); wait.setCancelable(true); wait.setOnCancelListener(d->{requestId++;extracting=false;try{worker.stopLoading();}catch(Exception ignored){}}); wait.show(); Window w=wait.getWindow(); if(w!=null){ w.setBackgroundDrawableResource(android.R.color.transparent); w.setLayout(Ui.dp(this,310),ViewGroup.LayoutParams.WRAP_CONTENT);} }
    /**
     * wait is always reset to null; the timer and page-finished guards read a null or hidden
     * dialog as "no analysis running".
     */
    private void safeDismiss(){ try{ if(wait!=null&&wait.isShowing()) wait.dismiss(); }catch(Exception ignored){} wait=null; }
    /**
     * Only the first clip item is used, coerced to text; a null clip or clipboard leaves the field
     * unchanged.
     */
    private void pasteClipboard(){ try{ ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); ClipData c=cm==null?null:cm.getPrimaryClip(); if(c!=null&&c.getItemCount()>0){ CharSequence t=c.getItemAt(0).coerceToText(this); if(t!=null) input.setText(t.toString().trim()); input.setSelection(input.length()); } }catch(Exception ignored){} }
    private void hideKeyboard(View v){ try{ InputMethodManager im=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); if(im!=null) im.hideSoftInputFromWindow(v.getWindowToken(),0); }catch(Exception ignored){} }
    private String normalizeInput(String raw){ String s=raw==null?"":raw.trim(); if(s.isEmpty()) return ""; Matcher m=Pattern.compile("https?://\\S+").matcher(s); if(m.find()) s=m.group(); if(!s.startsWith("http://")&&!s.startsWith("https://")) s="https://"+s; try{ Uri u=Uri.parse(s); return u.getHost()==null?"":s; }catch(Exception e){ return ""; } }
    private String instagramLoadUrl(String raw){ try{ Uri u=Uri.parse(raw); Uri.Builder b=u.buildUpon().clearQuery(); b.appendQueryParameter("l","1"); return b.build().toString(); }catch(Exception e){ return raw; } }
    private boolean belongsToPlatform(String u){ String h=""; try{ h=Uri.parse(u).getHost(); }catch(Exception ignored){} String l=h==null?"":h.toLowerCase(Locale.US); if(platform.equals("youtube")) return l.equals("youtu.be")||l.contains("youtube.com")||l.contains("youtube-nocookie.com"); if(platform.equals("facebook")) return l.contains("facebook.com")||l.equals("fb.watch"); if(platform.equals("tiktok")) return l.contains("tiktok.com"); return l.contains("instagram.com"); }
    /**
     * Case-insensitive, so "YouTube" maps to "youtube"; null or any unknown name becomes
     * "facebook".
     */
    private String cleanPlatform(String p){ String v=p==null?"":p.toLowerCase(Locale.US); return v.equals("youtube")||v.equals("tiktok")||v.equals("instagram")?v:"facebook"; }
    private String platformName(){ return platform.equals("youtube")?"YouTube":platform.equals("tiktok")?"TikTok":platform.equals("instagram")?"Instagram":"Facebook"; }
    private String platformIcon(){ return platform.equals("youtube")?"▶":platform.equals("tiktok")?"♪":platform.equals("instagram")?"◎":"f"; }
    /**
     * TikTok is the only platform that reaches the final near-black colour.
     */
    private int platformColor(){ return platform.equals("youtube")?Color.rgb(255,0,0):platform.equals("facebook")?Color.rgb(24,119,242):platform.equals("instagram")?Color.rgb(193,53,132):Color.rgb(16,18,24); }
    private String activityTitle(){ return platformName()+" Video Downloader"; }
    private String activitySubtitle(){ return platform.equals("youtube")?"Shared link • formats • download":platform.equals("tiktok")?"Without watermark when clean playback is exposed":"Paste link • analyse • download"; }
    private String exampleHint(){ return platform.equals("youtube")?"https://youtu.be/...":platform.equals("facebook")?"https://facebook.com/reel/...":platform.equals("tiktok")?"https://www.tiktok.com/@user/video/...":"https://www.instagram.com/reel/..."; }
    private String safeTitle(String s){ String v=s==null?"":s.trim(); return v.isEmpty()?platformName()+" video":v; }
    /**
     * Bumping requestId first makes posted tasks and late extractor callbacks do nothing once the
     * WebView they use has been destroyed.
     */
    @Override protected void onDestroy(){ requestId++; safeDismiss(); try{worker.stopLoading();worker.destroy();}catch(Exception ignored){} super.onDestroy(); }
}
