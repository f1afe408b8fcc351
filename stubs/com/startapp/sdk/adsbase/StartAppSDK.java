// Stand-in for the Start.io SDK's entry point, reached by AdsManager through reflection.
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {}

    public static void init(Context context, String appId, boolean returnAds) {}

    public static void setTestAdsEnabled(boolean enabled) {}
}
