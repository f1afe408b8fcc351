// Stand-in for the Unity Ads SDK's banner size, reached by AdsManager through reflection.
package com.unity3d.services.banners;

public final class UnityBannerSize {
    public final int width, height;

    public UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
