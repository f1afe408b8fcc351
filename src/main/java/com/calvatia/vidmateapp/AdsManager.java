/*
 * Shows banner and interstitial ads from remote config, trying Unity Ads first and falling back to
 * Start.io, then running the caller's next step. Every public entry point reads the ads JSON from
 * RemoteConfigManager and checks the master flag and the flag for its format. The banner and main
 * interstitial paths then call initialize and pick Unity when it is enabled with a game id. Static
 * fields hold the last SDK ids, the init flags and the current banner host, and they are shared
 * across all calls. Each load races a main-thread timer, and AtomicBoolean guards let only the
 * first of load, failure, timeout or exception decide what happens.
 */
package com.calvatia.vidmateapp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsLoadOptions;
import com.unity3d.ads.UnityAdsShowOptions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class AdsManager {
    /**
     * Main-thread handler that runs the load timeouts and the banner fallback, and receives tasks
     * that onceOnMain posts from other threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Game id last passed to Unity init; initialize compares it so that a changed id from config
     * triggers a fresh init.
     */
    private static String unityGame = "";
    private static String startId = "";
    /**
     * Set only after a matching Start.io init method was found and invoked, so initialize keeps
     * retrying while reflection finds nothing.
     */
    private static boolean startInitialized = false;
    /**
     * Set before the Unity call in initUnity, so an init that throws still counts and is not
     * retried for the same game id.
     */
    private static boolean unityInitRequested = false;
    private static WeakReference<FrameLayout> currentBannerHost;

    private AdsManager() {}

    /**
     * Starts each configured SDK, skipping repeats. Unity runs again only when the game id changes
     * or no request was made yet. Start.io runs when it is not yet initialized or its id changed.
     * Nothing happens with a null context or the master flag off. Example: the first call with
     * unity_enabled true and game id "123" sets unityGame to "123" and calls initUnity; a second
     * call with "123" skips it.
     */
    public static void initialize(Context context) {
        if (context == null) return;
        JSONObject ads = RemoteConfigManager.ads(context);
        if (!ads.optBoolean("enabled", false)) return;
        String game = ads.optString("unity_android_game_id", "").trim();
        if (ads.optBoolean("unity_enabled", false) && !game.isEmpty() && (!game.equals(unityGame) || !unityInitRequested)) {
            unityGame = game;
            initUnity(context, ads.optBoolean("test_ads", false));
        }
        String sid = ads.optString("startio_app_id", "").trim();
        if (ads.optBoolean("startio_fallback_enabled", false) && !sid.isEmpty() && (!startInitialized || !sid.equals(startId))) {
            startId = sid;
            initStartIo(context, sid, ads.optBoolean("test_ads", false));
        }
    }

    public static void attachBanner(final Activity activity, final FrameLayout host) {
        if (activity == null || host == null) return;
        // Remembered so refreshBanner can rebuild the same host; weakly, so it does not keep a
        // destroyed activity.
        currentBannerHost = new WeakReference<>(host);
        // Cleared before the config check, so a disabled config leaves the host empty as well as
        // hidden. The new tag tells an earlier attach's pending fallback that it is out of date.
        host.removeAllViews();
        host.setTag(new Object());
        JSONObject ads = RemoteConfigManager.ads(activity);
        if (!ads.optBoolean("enabled", false) || !ads.optBoolean("banner_enabled", false)) {
            host.setVisibility(View.GONE);
            return;
        }
        // initialize runs before the branch, so the chosen SDK has been asked to start before its
        // banner loads; without Unity, showStartBanner decides whether Start.io fills the host or
        // hides it.
        host.setVisibility(View.VISIBLE);
        initialize(activity);
        if (unityAvailable(ads)) showUnityBanner(activity, host, ads);
        else showStartBanner(activity, host, ads);
    }

    /**
     * Rebuilds the last attached host for the given activity. It does nothing before any attach,
     * and if the host was collected, get returns null and attachBanner stops at its null check.
     */
    public static void refreshBanner(Activity activity) {
        if (currentBannerHost != null) attachBanner(activity, currentBannerHost.get());
    }

    /**
     * Runs after once on the main thread, following an interstitial when one can be shown. With a
     * null activity or interstitials off it runs at once, and with a null after nothing happens at
     * all.
     */
    public static void showInterstitialThen(final Activity activity, final Runnable after) {
        if (after == null) return;
        final Runnable safeAfter = onceOnMain(after);
        if (activity == null) {
            safeAfter.run();
            return;
        }
        JSONObject ads = RemoteConfigManager.ads(activity);
        if (!ads.optBoolean("enabled", false) || !ads.optBoolean("interstitial_enabled", false)) {
            safeAfter.run();
            return;
        }
        initialize(activity);
        if (unityAvailable(ads)) {
            tryUnityInterstitial(activity, ads, safeAfter);
        } else {
            tryStartInterstitial(activity, ads, safeAfter);
        }
    }

    /** Interstitiel StartApp si activé, peu importe Unity. */
    public static void showVpnStartIoInterstitialThen(final Activity activity, final Runnable after) {
        // Unlike showInterstitialThen, this never calls initialize or tries Unity: it checks the
        // Start.io config up front and relies on tryStartInterstitial to init Start.io.
        if (after == null) return;
        final Runnable safeAfter = onceOnMain(after);
        if (activity == null) {
            safeAfter.run();
            return;
        }
        JSONObject ads = RemoteConfigManager.ads(activity);
        if (!ads.optBoolean("enabled", false) || !ads.optBoolean("interstitial_enabled", false)) {
            safeAfter.run();
            return;
        }
        if (!startFallbackAvailable(ads)) {
            safeAfter.run();
            return;
        }
        tryStartInterstitial(activity, ads, safeAfter);
    }

    /**
     * Same test initialize uses for Unity; callers have already checked the master flag, so the
     * branch matches whether Unity init was requested.
     */
    private static boolean unityAvailable(JSONObject ads) {
        return ads.optBoolean("unity_enabled", false) && !ads.optString("unity_android_game_id", "").trim().isEmpty();
    }

    /**
     * Start.io needs its flag and a non-empty trimmed app id; banners also need banner_fallback,
     * checked in showStartBanner.
     */
    private static boolean startFallbackAvailable(JSONObject ads) {
        return ads.optBoolean("startio_fallback_enabled", false) && !ads.optString("startio_app_id", "").trim().isEmpty();
    }

    /**
     * Passes the application context and the test flag to Unity; the init listener ignores both
     * its results, so a failed init surfaces only when a later load fails.
     */
    private static void initUnity(Context context, boolean test) {
        unityInitRequested = true;
        try {
            UnityAds.initialize(context.getApplicationContext(), unityGame, test, new IUnityAdsInitializationListener() {
                @Override public void onInitializationComplete() {}
                @Override public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {}
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Looks up a static init method on the Start.io SDK class by reflection. A (Context, String,
     * boolean-or-Boolean) form is taken at once; otherwise the last (Context, String) form seen is
     * kept. The three-argument form is invoked with false as its last argument. When test is set,
     * setTestAdsEnabled(true) is tried first, and its failure is ignored.
     */
    private static void initStartIo(Context context, String id, boolean test) {
        try {
            Class<?> sdk = Class.forName("com.startapp.sdk.adsbase.StartAppSDK", true, context.getClassLoader());
            if (test) {
                try { sdk.getMethod("setTestAdsEnabled", boolean.class).invoke(null, true); } catch (Throwable ignored) {}
            }

            Method best = null;
            for (Method method : sdk.getMethods()) {
                if (!method.getName().equals("init")) continue;
                Class<?>[] types = method.getParameterTypes();
                if (types.length == 3 && Context.class.isAssignableFrom(types[0]) && types[1] == String.class && (types[2] == boolean.class || types[2] == Boolean.class)) {
                    best = method;
                    break;
                }
                if (types.length == 2 && Context.class.isAssignableFrom(types[0]) && types[1] == String.class) {
                    best = method;
                }
            }
            // With no matching method, startInitialized stays false, yet the splash and
            // auto-interstitial calls below still run.
            if (best != null) {
                if (best.getParameterCount() == 3) best.invoke(null, context.getApplicationContext(), id, false);
                else best.invoke(null, context.getApplicationContext(), id);
                startInitialized = true;
            }
        } catch (Throwable ignored) {
            // Any reflection failure returns here and skips the two disable calls.
            return;
        }
        // Disables the SDK's splash and auto interstitial through static methods looked up by
        // name; each is skipped if missing or failing.
        try { StartAppAd.class.getMethod("disableSplash").invoke(null); } catch (Throwable ignored) {}
        try { StartAppAd.class.getMethod("disableAutoInterstitial").invoke(null); } catch (Throwable ignored) {}
    }

    /**
     * Loads a Unity interstitial and falls back to Start.io on a blank ad unit id, a load failure,
     * an exception or no answer within 4500 ms. The id defaults to Interstitial_Android only when
     * the key is absent. loadResolved lets exactly one of these paths act, so a load callback
     * arriving after the timeout is ignored.
     */
    private static void tryUnityInterstitial(final Activity activity, final JSONObject ads, final Runnable after) {
        final String adId = ads.optString("unity_interstitial_ad_unit_id", "Interstitial_Android").trim();
        if (adId.isEmpty()) {
            tryStartInterstitial(activity, ads, after);
            return;
        }
        final AtomicBoolean loadResolved = new AtomicBoolean(false);
        final Runnable timeout = () -> {
            if (loadResolved.compareAndSet(false, true)) tryStartInterstitial(activity, ads, after);
        };
        MAIN.postDelayed(timeout, 4500);
        try {
            UnityAds.load(adId, new UnityAdsLoadOptions(), new IUnityAdsLoadListener() {
                @Override public void onUnityAdsAdLoaded(String placementId) {
                    if (!loadResolved.compareAndSet(false, true)) return;
                    MAIN.removeCallbacks(timeout);
                    // Switches to the UI thread before showing the loaded ad.
                    activity.runOnUiThread(() -> showUnityInterstitial(activity, ads, adId, after));
                }
                @Override public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    if (!loadResolved.compareAndSet(false, true)) return;
                    MAIN.removeCallbacks(timeout);
                    activity.runOnUiThread(() -> tryStartInterstitial(activity, ads, after));
                }
            });
        } catch (Throwable ignored) {
            if (loadResolved.compareAndSet(false, true)) {
                MAIN.removeCallbacks(timeout);
                tryStartInterstitial(activity, ads, after);
            }
        }
    }

    /**
     * Settles the show once: completion runs after, while a reported failure or a thrown exception
     * falls back to Start.io. Start and click events change nothing, so after waits for completion
     * or failure.
     */
    private static void showUnityInterstitial(final Activity activity, final JSONObject ads, final String adId, final Runnable after) {
        final AtomicBoolean showResolved = new AtomicBoolean(false);
        try {
            UnityAds.show(activity, adId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                @Override public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    if (showResolved.compareAndSet(false, true)) tryStartInterstitial(activity, ads, after);
                }
                @Override public void onUnityAdsShowStart(String placementId) {}
                @Override public void onUnityAdsShowClick(String placementId) {}
                @Override public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    if (showResolved.compareAndSet(false, true)) after.run();
                }
            });
        } catch (Throwable ignored) {
            if (showResolved.compareAndSet(false, true)) tryStartInterstitial(activity, ads, after);
        }
    }

    /**
     * Loads a Start.io interstitial and runs after when the ad is hidden or not displayed, fails
     * to load, throws, or gets no load answer within 4500 ms. With no Start.io config, after runs
     * at once. initStartIo is called on every attempt, whatever startInitialized says.
     */
    private static void tryStartInterstitial(final Activity activity, final JSONObject ads, final Runnable after) {
        if (!startFallbackAvailable(ads)) {
            after.run();
            return;
        }
        initStartIo(activity, ads.optString("startio_app_id", ""), ads.optBoolean("test_ads", false));
        final StartAppAd startAd;
        try {
            startAd = new StartAppAd(activity);
        } catch (Throwable ignored) {
            after.run();
            return;
        }
        final AtomicBoolean loadResolved = new AtomicBoolean(false);
        final Runnable timeout = () -> {
            if (loadResolved.compareAndSet(false, true)) after.run();
        };
        MAIN.postDelayed(timeout, 4500);
        try {
            startAd.loadAd(new AdEventListener() {
                @Override public void onReceiveAd(Ad ad) {
                    if (!loadResolved.compareAndSet(false, true)) return;
                    MAIN.removeCallbacks(timeout);
                    activity.runOnUiThread(() -> showLoadedStartInterstitial(startAd, after));
                }
                @Override public void onFailedToReceiveAd(Ad ad) {
                    if (!loadResolved.compareAndSet(false, true)) return;
                    MAIN.removeCallbacks(timeout);
                    // Aucune pub : continuer quand même.
                    after.run();
                }
            });
        } catch (Throwable ignored) {
            if (loadResolved.compareAndSet(false, true)) {
                MAIN.removeCallbacks(timeout);
                after.run();
            }
        }
    }

    /**
     * A false return from showAd runs after directly. The listener and the return value share
     * showResolved, so after runs only once from here.
     */
    private static void showLoadedStartInterstitial(StartAppAd ad, final Runnable after) {
        final AtomicBoolean showResolved = new AtomicBoolean(false);
        try {
            boolean shown = ad.showAd(new AdDisplayListener() {
                @Override public void adHidden(Ad ad) {
                    if (showResolved.compareAndSet(false, true)) after.run();
                }
                @Override public void adDisplayed(Ad ad) {}
                @Override public void adClicked(Ad ad) {}
                @Override public void adNotDisplayed(Ad ad) {
                    if (showResolved.compareAndSet(false, true)) after.run();
                }
            });
            if (!shown && showResolved.compareAndSet(false, true)) after.run();
        } catch (Throwable ignored) {
            if (showResolved.compareAndSet(false, true)) after.run();
        }
    }

    /**
     * Wraps task to run at most once and on the main thread. The first call runs it inline on the
     * main looper or posts it from elsewhere, and later calls do nothing. So when several fallback
     * paths reach after, the caller's step still runs once.
     */
    private static Runnable onceOnMain(final Runnable task) {
        final AtomicBoolean once = new AtomicBoolean(false);
        return () -> {
            if (!once.compareAndSet(false, true)) return;
            if (Looper.myLooper() == Looper.getMainLooper()) task.run();
            else MAIN.post(task);
        };
    }

    /**
     * Builds a 320x50 Unity banner by reflection and loads it into host. If no load arrives within
     * 5000 ms, the listener reports a failure, or any step throws, the host is cleared and handed
     * to showStartBanner. The tag captured here must still be on the host when the fallback runs,
     * so a fallback from an older attach does nothing once attachBanner has set a new tag.
     */
    private static void showUnityBanner(final Activity activity, final FrameLayout host, final JSONObject ads) {
        final AtomicBoolean resolved = new AtomicBoolean(false);
        final Object attach = host.getTag();
        final Runnable fallback = () -> {
            if (host.getTag() != attach || !resolved.compareAndSet(false, true)) return;
            host.removeAllViews();
            showStartBanner(activity, host, ads);
        };
        MAIN.postDelayed(fallback, 5000);
        try {
            ClassLoader loader = activity.getClassLoader();
            Class<?> sizeCls = Class.forName("com.unity3d.services.banners.UnityBannerSize", true, loader);
            Object size = sizeCls.getConstructor(int.class, int.class).newInstance(320, 50);
            Class<?> bannerCls = Class.forName("com.unity3d.services.banners.BannerView", true, loader);
            Constructor<?> ctor = bannerCls.getConstructor(Activity.class, String.class, sizeCls);
            // Falls back to Banner_Android when the config has no banner ad unit id.
            Object banner = ctor.newInstance(activity, ads.optString("unity_banner_ad_unit_id", "Banner_Android"), size);
            if (!(banner instanceof View)) throw new IllegalStateException("Unity banner is not a View");
            Class<?> listenerCls = Class.forName("com.unity3d.services.banners.BannerView$IListener", true, loader);
            // Handles every listener method by its lowercased name. Names containing loaded mark
            // the banner resolved and cancel the timer, so a later failure cannot replace it.
            // Names containing failed run the fallback on the UI thread; all other calls do
            // nothing, and every call returns null.
            Object listener = Proxy.newProxyInstance(loader, new Class[]{listenerCls}, (proxy, method, args) -> {
                String name = method.getName().toLowerCase();
                if (name.contains("loaded")) {
                    resolved.compareAndSet(false, true);
                    MAIN.removeCallbacks(fallback);
                } else if (name.contains("failed")) {
                    activity.runOnUiThread(fallback);
                }
                return null;
            });
            // The listener is set and the view attached before load is invoked, so a result
            // reported during the load call is already handled.
            bannerCls.getMethod("setListener", listenerCls).invoke(banner, listener);
            host.removeAllViews();
            host.addView((View) banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            bannerCls.getMethod("load").invoke(banner);
        } catch (Throwable ignored) {
            // Drops the pending timer and runs the fallback now; the tag and resolved checks
            // inside it still apply.
            MAIN.removeCallbacks(fallback);
            fallback.run();
        }
    }

    /**
     * Fills host with a Start.io banner built from the first public constructor taking a single
     * Context. The host is cleared and hidden when Start.io or banner_fallback is off, when no
     * such constructor exists or the result is not a View, or when anything throws.
     */
    private static void showStartBanner(Activity activity, FrameLayout host, JSONObject ads) {
        if (!startFallbackAvailable(ads) || !ads.optBoolean("banner_fallback", false)) {
            host.removeAllViews();
            host.setVisibility(View.GONE);
            return;
        }
        try {
            initStartIo(activity, ads.optString("startio_app_id", ""), ads.optBoolean("test_ads", false));
            Class<?> bannerCls = Class.forName("com.startapp.sdk.ads.banner.Banner", true, activity.getClassLoader());
            Object view = null;
            for (Constructor<?> ctor : bannerCls.getConstructors()) {
                Class<?>[] types = ctor.getParameterTypes();
                if (types.length == 1 && Context.class.isAssignableFrom(types[0])) {
                    view = ctor.newInstance(activity);
                    break;
                }
            }
            if (view instanceof View) {
                host.removeAllViews();
                // Sets the host visible again because this also runs from the Unity fallback
                // rather than only right after attachBanner.
                host.setVisibility(View.VISIBLE);
                host.addView((View) view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            } else {
                host.removeAllViews();
                host.setVisibility(View.GONE);
            }
        } catch (Throwable ignored) {
            host.removeAllViews();
            host.setVisibility(View.GONE);
        }
    }
}
