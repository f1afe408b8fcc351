// Stand-in for the Unity Ads SDK's load options (see UnityAds).
package com.unity3d.ads;

public class UnityAdsLoadOptions {
}
