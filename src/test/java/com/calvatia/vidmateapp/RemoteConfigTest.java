package com.calvatia.vidmateapp;

import static com.calvatia.vidmateapp.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private File folder;
    private HttpServer server;

    @Before public void setUp() throws Exception {
        folder = Files.createTempDirectory("panel").toFile();
        server = panel.PanelServer.start(0, folder);
        System.setProperty("vidmate.panel.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/app-config.php");
    }

    @After public void tearDown() { server.stop(0); }

    private Boolean refresh(String body) throws Exception {
        if (body == null) new File(folder, "app-config.json").delete();
        else Files.write(new File(folder, "app-config.json").toPath(), body.getBytes("UTF-8"));
        AtomicReference<Boolean> changed = new AtomicReference<>();
        RemoteConfigManager.refreshAsync(app, changed::set);
        waitFor(() -> changed.get() != null);
        return changed.get();
    }

    @Test public void refreshCachesTheConfigAndKeepsItWhenAFetchFails() throws Exception {
        String good = "{\"success\":true,\"ads\":{\"enabled\":true}}";
        assertTrue(refresh(good));
        assertTrue(RemoteConfigManager.ads(app).optBoolean("enabled"));
        assertFalse(refresh(good));
        // "success": false, an HTTP error (the file is gone: 404) and bad JSON all keep the cache.
        for (String bad : new String[]{"{\"success\":false,\"ads\":{}}", null, "{not json"}) {
            assertFalse(refresh(bad));
            assertTrue(RemoteConfigManager.ads(app).optBoolean("enabled"));
        }
    }

    @Test public void vpnServersSkipUnusableEntriesAndSelectionFallsBackToTheFirst() {
        TestServer.config(app, "{\"vpn\":{\"servers\":[{\"id\":0,\"server_name\":\"Zero\",\"ovpn_config\":\"remote a 1\"},{\"id\":4,\"server_name\":\"Blank\",\"ovpn_config\":\" \"},"
                + "{\"id\":7,\"server_name\":\"Seven\",\"ovpn_config\":\"remote b 1\"},{\"id\":9,\"server_name\":\"Nine\",\"ovpn_config\":\"remote c 1\"}]}}");
        List<VpnServer> servers = RemoteConfigManager.vpnServers(app);
        assertEquals(2, servers.size());
        assertEquals("Seven", servers.get(0).name);
        RemoteConfigManager.selectServer(app, 9);
        assertEquals("Nine", RemoteConfigManager.selectedServer(app).name);
        RemoteConfigManager.selectServer(app, 4);
        assertEquals("Seven", RemoteConfigManager.selectedServer(app).name);
    }

    private AlertDialog check(String appSection) {
        TestServer.config(app, "{\"app\":" + appSection + "}");
        ShadowDialog.reset();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager.check(a);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (d != null) d.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return d;
    }

    @Test public void updateDialogShowsForANewerVersionAndStaysWhenForced() {
        AlertDialog optional = check("{\"latest_version_code\":5,\"apk_url\":\"https://example.com/a.apk\",\"latest_version_name\":\"2.0\"}");
        assertTrue(shadowOf(optional).getMessage().toString().contains("New version: 2.0"));
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        AlertDialog forced = check("{\"latest_version_code\":5,\"apk_url\":\"https://example.com/a.apk\",\"force_update\":true}");
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
        // A forced dialog goes with its activity when that is destroyed (a rotation); the next one shows it again.
        String force = "{\"latest_version_code\":5,\"apk_url\":\"https://example.com/a.apk\",\"force_update\":true}";
        TestServer.config(app, "{\"app\":" + force + "}");
        org.robolectric.android.controller.ActivityController<Activity> rotated = Robolectric.buildActivity(Activity.class).setup();
        UpdateManager.check(rotated.get());
        rotated.pause().stop().destroy();
        assertNotNull(check(force));
        assertNull(check("{\"latest_version_code\":1,\"apk_url\":\"https://example.com/a.apk\"}"));
    }
}
