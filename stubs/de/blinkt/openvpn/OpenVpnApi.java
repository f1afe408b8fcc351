// Stand-in for OpenVPN for Android's start call (a VPN tunnel is a device, not rebuilt here): it
// reports LEVEL_START, then LEVEL_CONNECTED when the config names a remote, LEVEL_NOTCONNECTED
// with a message when it does not; the DISCONNECT_VPN broadcast ends the pretended tunnel.
package de.blinkt.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

public final class OpenVpnApi {
    private static Context registeredOn;

    private OpenVpnApi() {}

    public static synchronized void startVpn(Context context, String config, String profileName, String username, String password) {
        Context app = context.getApplicationContext();
        if (registeredOn != app) {
            BroadcastReceiver stop = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) { VpnStatus.stop(); }
            };
            IntentFilter filter = new IntentFilter(OpenVPNService.DISCONNECT_VPN);
            if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(stop, filter, Context.RECEIVER_NOT_EXPORTED);
            else app.registerReceiver(stop, filter);
            registeredOn = app;
        }
        VpnStatus.updateStateString("CONNECTING", "Starting " + profileName, ConnectionStatus.LEVEL_START);
        if (config != null && config.matches("(?s).*(^|\\n)\\s*remote\\s+\\S+.*")) {
            VpnStatus.updateStateString("CONNECTED", "Connected to " + profileName, ConnectionStatus.LEVEL_CONNECTED);
        } else {
            VpnStatus.updateStateString("NOPROCESS", "No remote server in the config", ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }
}
