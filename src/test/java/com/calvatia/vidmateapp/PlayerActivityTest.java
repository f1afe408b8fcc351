package com.calvatia.vidmateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Test public void playsTogglesFullScreenAndDeletes() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        File file = new File(app.getExternalFilesDir("Download"), "clip.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        MediaCandidate m = new MediaCandidate(); m.title = "clip";
        DownloadDb db = new DownloadDb(app);
        long id = db.insert(m, DownloadDb.DONE);
        Intent i = new Intent(app, PlayerActivity.class).putExtra("uri", Uri.fromFile(file).toString()).putExtra("title", "clip").putExtra("download_id", id);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        PlayerActivity a = c.get();
        View root = a.findViewById(android.R.id.content);
        PlayerView pv = TestServer.find(root, PlayerView.class);
        assertNotNull(pv.getPlayer());
        TextView full = TestServer.text(root, "Full screen");
        View bar = (View) full.getParent();
        full.performClick();
        assertEquals(View.GONE, bar.getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(a.isFinishing());
        TestServer.text(root, "Delete").performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(db.all().isEmpty());
        assertTrue(a.isFinishing());
    }
}
