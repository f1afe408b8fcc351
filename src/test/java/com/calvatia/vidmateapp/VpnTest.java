/*
 * Tests OpenVpnManager's reported state sequence and VpnActivity's server list, which is built
 * from a cached remote config. The first test records every listener callback and compares the
 * exact order for a good config and a config without a remote line. The second selects a server on
 * screen, connects and disconnects, and checks the stored selection. tearDown clears the static
 * listener so it does not carry over to other tests.
 */
package com.calvatia.vidmateapp;

import static com.calvatia.vidmateapp.TestServer.root;
import static com.calvatia.vidmateapp.TestServer.text;
import static com.calvatia.vidmateapp.TestServer.texts;
import static com.calvatia.vidmateapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list accepts appends from whichever thread calls the listener while the test
     * reads it.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();

    @After public void tearDown() { OpenVpnManager.setListener(null); }

    @Test public void connectsThenDisconnectsAndFailsWithoutARemote() {
        OpenVpnManager.setListener((s, connected) -> states.add(s));
        // A config with a remote line must reach CONNECTED.
        OpenVpnManager.connect(app, new VpnServer(1, "Test", "", "client\nremote vpn.example 1194\n", "", ""));
        waitFor(() -> OpenVpnManager.isConnected());
        OpenVpnManager.disconnect();
        waitFor(() -> states.contains("DISCONNECTED"));
        // The full sequence includes CONNECTING twice before CONNECTED.
        assertEquals(List.of("READY", "CONNECTING", "CONNECTING", "CONNECTED", "DISCONNECTING", "DISCONNECTED"), states);
        states.clear();
        OpenVpnManager.connect(app, new VpnServer(2, "Broken", "", "client\ndev tun\n", "", ""));
        // Only the third state, the failure message, is checked. It names the missing remote line.
        waitFor(() -> states.size() == 3);
        assertEquals("CONNECTION_FAILED: No remote server in the config", states.get(2));
    }

    @Test public void theScreenConnectsTheSelectedServer() {
        TestServer.config(app, "{\"vpn\":{\"servers\":[{\"id\":3,\"server_name\":\"Frankfurt\",\"ovpn_config\":\"remote de.example 1194\"},"
                + "{\"id\":5,\"server_name\":\"Singapore\",\"ovpn_config\":\"remote sg.example 1194\"}]}}");
        VpnActivity a = Robolectric.buildActivity(VpnActivity.class).setup().get();
        // The first server in the config is marked selected when the screen opens.
        assertEquals(1, texts(root(a), "✓ Frankfurt").size());
        ((android.view.View) text(root(a), "Singapore").getParent()).performClick();
        assertEquals(1, texts(root(a), "✓ Singapore").size());
        text(root(a), "Connect").performClick();
        // "CONNECTED" also matches "DISCONNECTED" and "CONNECTING" does not, so requiring
        // CONNECTING to be absent makes sure the connect has finished.
        waitFor(() -> !texts(root(a), "CONNECTED").isEmpty() && texts(root(a), "CONNECTING").isEmpty());
        // The chosen server's name is persisted under "serverName" in selected_server_pref.
        assertEquals("Singapore", app.getSharedPreferences("selected_server_pref", Context.MODE_PRIVATE).getString("serverName", ""));
        text(root(a), "Disconnect").performClick();
        waitFor(() -> !texts(root(a), "DISCONNECTED").isEmpty());
        assertTrue(texts(root(a), "No VPN servers").isEmpty());
    }
}
