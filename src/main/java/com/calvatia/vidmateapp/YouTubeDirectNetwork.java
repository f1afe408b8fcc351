/*
 * Decides how media connections are routed around an active VPN. directNetwork scores each non-VPN
 * network that offers internet and returns the best one; open binds the connection to it, throws
 * when none exists while a VPN is up, and otherwise uses default routing. Errors from the
 * connectivity service are swallowed and read as no VPN or no network.
 */
package com.calvatia.vidmateapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Finds the ordinary Wi-Fi/cellular network to use as a VPN bypass. */
public final class YouTubeDirectNetwork {
    private YouTubeDirectNetwork() {}

    /**
     * True when any network is a VPN with internet capability; a null context, a missing service
     * or any thrown error gives false.
     */
    public static boolean isVpnActive(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public static Network directNetwork(Context context) {
        if (context == null) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network best = null;
            int bestScore = Integer.MIN_VALUE;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                // VPN networks and networks without internet capability are never candidates.
                if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue;
                }
                // Validation outweighs transport: a validated cellular network scores 115 and
                // beats unvalidated Wi-Fi at 25, and on a tie the earlier network in the list
                // stays because the comparison is strict.
                int score = 0;
                if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) score += 100;
                if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) score += 25;
                else if (c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) score += 20;
                else if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) score += 15;
                if (score > bestScore) { bestScore = score; best = n; }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static HttpURLConnection open(Context context, URL url) throws IOException {
        Network direct = directNetwork(context);
        if (direct != null) return (HttpURLConnection) direct.openConnection(url);
        // With no direct network, default routing would go through the VPN, so an active VPN turns
        // into an error instead.
        if (isVpnActive(context)) {
            throw new IOException("Direct Wi-Fi/mobile network is unavailable while VPN is connected");
        }
        // Reached only when there is no candidate network and no VPN, so the platform's default
        // route is used.
        return (HttpURLConnection) url.openConnection();
    }
}
