// Stand-in for the Start.io SDK's interstitial: every load fails with no fill, showAd returns false.
package com.startapp.sdk.adsbase;

import android.content.Context;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd extends Ad {
    public StartAppAd(Context context) {}

    public static void disableSplash() {}

    public static void disableAutoInterstitial() {}

    public void loadAd(AdEventListener listener) {
        if (listener != null) listener.onFailedToReceiveAd(this);
    }

    public boolean showAd(AdDisplayListener listener) {
        return false;
    }
}
