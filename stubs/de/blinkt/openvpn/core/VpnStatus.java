// Stand-in for OpenVPN for Android's status hub: keeps the state listeners and whether the
// (pretended) tunnel is up, and reports each state change to every listener.
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    private static final CopyOnWriteArrayList<StateListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    private VpnStatus() {}

    public static void addStateListener(StateListener listener) { LISTENERS.addIfAbsent(listener); }

    public static boolean isVPNActive() { return level == ConnectionStatus.LEVEL_CONNECTED; }

    public static void updateStateString(String state, String message, ConnectionStatus newLevel) {
        level = newLevel;
        for (StateListener l : LISTENERS) l.updateState(state, message, 0, newLevel, null);
    }

    /** Ends the tunnel: reports LEVEL_NOTCONNECTED when one was started, else nothing. */
    public static void stop() {
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) return;
        updateStateString("NOPROCESS", "Disconnected", ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
