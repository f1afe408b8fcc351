// Stand-in for the ad-quality SDK's string hiding. It is no decoder: it hands back what it is given.
package com.ironsource.adqualitysdk.sdk;

public final class StringFog {
    private StringFog() {}

    public static String decrypt(String data, String key) {
        return data;
    }
}
