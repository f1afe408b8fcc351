/*
 * Tracks and drives one OpenVPN connection for the whole process through static volatile flags,
 * starting tunnels with OpenVpnApi and stopping them with disconnect intents. A core VpnStatus
 * state listener, attached lazily, maps library levels onto the connected and connecting flags and
 * onto readable state strings. It tells a user disconnect apart from a lost connection and a
 * failed attempt. Each change is pushed to a single optional Listener, which setListener replaces
 * rather than adds to.
 */
package com.calvatia.vidmateapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

public final class OpenVpnManager {
    public interface Listener {
        void onState(String state, boolean connected);
    }

    private static volatile Context appContext;
    private static volatile Listener listener;
    private static volatile boolean coreListenerAttached;
    private static volatile boolean connected;
    private static volatile boolean connecting;
    private static volatile boolean userDisconnecting;
    /**
     * Set by connect() and cleared by CONNECTED, AUTH_FAILED, NOTCONNECTED or disconnect(), so a
     * NOTCONNECTED that arrives before any connecting level still reads as a failed attempt.
     */
    private static volatile boolean connectRequested;

    private OpenVpnManager() {}

    private static final VpnStatus.StateListener CORE_STATE = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
            // Snapshots are taken before the flags change, so the NOTCONNECTED branch can tell
            // what state it came from.
            String clean = state == null ? "UNKNOWN" : state;
            boolean wasConnecting = connecting;
            boolean wasConnected = connected;
            if (level == ConnectionStatus.LEVEL_CONNECTED) {
                connected = true;
                connecting = false;
                connectRequested = false;
                userDisconnecting = false;
            } else if (level == ConnectionStatus.LEVEL_AUTH_FAILED) {
                connected = false;
                connecting = false;
                connectRequested = false;
                userDisconnecting = false;
                clean = "AUTH_FAILED" + (logmessage == null || logmessage.trim().isEmpty() ? "" : ": " + logmessage.trim());
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                connected = false;
                connecting = false;
                // A user-requested stop wins over a lost connection, which wins over a failed
                // attempt. If none applies, the library's own state text passes through.
                if (userDisconnecting) {
                    clean = "DISCONNECTED";
                } else if (wasConnected) {
                    clean = "CONNECTION_LOST" + (logmessage == null || logmessage.trim().isEmpty() ? "" : ": " + logmessage.trim());
                } else if (wasConnecting || connectRequested) {
                    clean = "CONNECTION_FAILED" + (logmessage == null || logmessage.trim().isEmpty() ? "" : ": " + logmessage.trim());
                }
                userDisconnecting = false;
                connectRequested = false;
            } else if (level == ConnectionStatus.LEVEL_START
                    || level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
                    || level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                    || level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT) {
                connected = false;
                connecting = true;
            }
            // Levels not matched above leave the flags unchanged but are still forwarded with the
            // library's state text.
            notifyState(clean, connected);
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };

    public static void setListener(Listener l) {
        listener = l;
        ensureCoreListener();
        // A newly set listener gets the current state at once instead of waiting for the next
        // change.
        if (l != null) {
            notifyState(connected ? "CONNECTED" : (connecting ? "CONNECTING" : "READY"), connected);
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isBusy() {
        return connecting;
    }

    public static void connect(Context context, VpnServer server) {
        if (context == null || server == null) {
            notifyState("ERROR: VPN server is missing", false);
            return;
        }
        if (server.ovpnConfig == null || server.ovpnConfig.trim().isEmpty()) {
            notifyState("ERROR: OpenVPN config is empty", false);
            return;
        }
        // Stored so disconnect() can reach the service later.
        appContext = context.getApplicationContext();
        ensureCoreListener();
        connected = false;
        connecting = true;
        userDisconnecting = false;
        connectRequested = true;
        notifyState("CONNECTING", false);
        SharedPreferences sp = appContext.getSharedPreferences("selected_server_pref", Context.MODE_PRIVATE);
        // A null server name is saved as OpenVPN, while a blank one is saved as it is, unlike
        // profileName below.
        sp.edit().putString("serverName", server.name == null ? "OpenVPN" : server.name).apply();

        final String config = server.ovpnConfig.trim();
        final String profileName = server.name == null || server.name.trim().isEmpty() ? "OpenVPN" : server.name.trim();
        final String username = server.username == null ? "" : server.username;
        final String password = server.password == null ? "" : server.password;
        // Only an error thrown by startVpn is handled here; success and later failures arrive
        // through CORE_STATE.
        new Thread(() -> {
            try {
                OpenVpnApi.startVpn(appContext, config, profileName, username, password);
            } catch (Throwable t) {
                connecting = false;
                connected = false;
                notifyState("ERROR: " + rootMessage(t), false);
            }
        }, "UniversalIndiaOpenVPN").start();
    }

    public static void disconnect() {
        Context context = appContext;
        // Without an earlier connect() there is no context to stop the service with, so only the
        // flags are reset.
        if (context == null) {
            connected = false;
            connecting = false;
            notifyState("DISCONNECTED", false);
            return;
        }
        // Marks the stop as user-requested so the coming NOTCONNECTED is reported as DISCONNECTED
        // rather than as a lost connection.
        userDisconnecting = true;
        connectRequested = false;
        try {
            // Two stop routes are tried, a service intent and a package-limited broadcast, each
            // swallowing its own error so one failing does not skip the other.
            Intent stop = new Intent(context, OpenVPNService.class);
            stop.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            context.startService(stop);
        } catch (Throwable ignored) {
        }
        try {
            Intent stop2 = new Intent("de.blinkt.openvpn.DISCONNECT_VPN");
            stop2.setPackage(context.getPackageName());
            context.sendBroadcast(stop2);
        } catch (Throwable ignored) {
        }
        connecting = false;
        connected = false;
        // DISCONNECTING is reported straight away; the final DISCONNECTED comes later through the
        // core listener.
        notifyState("DISCONNECTING", false);
    }

    /**
     * Synchronized so concurrent callers attach CORE_STATE once. It also seeds connected from the
     * library, so a tunnel that is already up is seen. If attaching throws, the flag stays false
     * and the next call tries again.
     */
    private static synchronized void ensureCoreListener() {
        if (coreListenerAttached) return;
        try {
            VpnStatus.addStateListener(CORE_STATE);
            connected = VpnStatus.isVPNActive();
            coreListenerAttached = true;
        } catch (Throwable ignored) {
            connected = false;
            connecting = false;
        }
    }

    private static void notifyState(String state, boolean isConnected) {
        // Read once into a local so a concurrent setListener cannot swap it between the null check
        // and the call. Listener errors are swallowed so they cannot break state handling.
        Listener l = listener;
        if (l != null) {
            try {
                l.onState(state, isConnected);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Walks to the deepest cause, stopping at a self-referencing cause, and returns its trimmed
     * message or, if that is blank, its class name.
     */
    private static String rootMessage(Throwable t) {
        if (t == null) return "Unknown OpenVPN error";
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        String msg = t.getMessage();
        return msg == null || msg.trim().isEmpty() ? t.getClass().getSimpleName() : msg.trim();
    }
}
