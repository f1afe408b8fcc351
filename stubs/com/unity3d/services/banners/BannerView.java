// Stand-in for the Unity Ads SDK's banner, reached by AdsManager through reflection: an empty
// view whose load reports a failure, as there is no ad to give.
package com.unity3d.services.banners;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerLoaded(BannerView banner);

        void onBannerFailedToLoad(BannerView banner, String error);
    }

    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
    }

    public void setListener(IListener listener) { this.listener = listener; }

    public void load() {
        if (listener != null) listener.onBannerFailedToLoad(this, "No fill");
    }
}
