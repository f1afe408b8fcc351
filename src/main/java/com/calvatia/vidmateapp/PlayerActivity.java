/*
 * Plays one downloaded media file, given by the "uri" intent extra, in an ExoPlayer shown below a
 * top bar with back, full-screen and delete actions. onCreate reads the extras, builds the view
 * tree and then creates the player, which attaches to the PlayerView that build made. Position and
 * play state are captured in onPause and reapplied in onResume on the same player instance.
 * Deleting releases the player, deletes the file and, when a download_id was passed, its
 * DownloadDb row, then finishes; onDestroy releases the player and closes the database.
 */
package com.calvatia.vidmateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

/**
 * Built-in Media3/ExoPlayer player for downloaded files.
 *
 * - onPause stops playback and remembers position and play state;
 * - onResume restores them without recreating the player.
 */
public class PlayerActivity extends Activity {
    private ExoPlayer player;
    private PlayerView playerView;
    private LinearLayout root;
    private LinearLayout topBar;
    private TextView fullButton;
    private Uri fileUri;
    /**
     * A value of -1 means no download history row is linked; only ids of 0 or more are deleted
     * from DownloadDb.
     */
    private long downloadId = -1;
    private DownloadDb db;
    private boolean fullscreen = false;
    /**
     * Position in milliseconds, captured in onPause and releasePlayer and reapplied in onResume;
     * resumePlaying starts true, so the first start plays automatically.
     */
    private long lastPosition = 0L;
    private boolean resumePlaying = true;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupWindow(this);
        // Keeps the screen on while this window is visible, whether or not playback is running.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The database is opened before the uri check, so even an early finish leaves onDestroy a
        // database to close.
        db = new DownloadDb(this);
        String uriString = getIntent().getStringExtra("uri");
        // A missing or empty uri finishes before any view or player exists; player stays null,
        // which onPause, onResume and releasePlayer all check for.
        if (uriString == null || uriString.isEmpty()) { finish(); return; }
        fileUri = Uri.parse(uriString);
        downloadId = getIntent().getLongExtra("download_id", -1);
        String title = getIntent().getStringExtra("title");
        // build must run first because initPlayer attaches the new player to playerView.
        build(title);
        initPlayer();
    }

    private void build(String title) {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(Ui.dp(this, 8), Ui.dp(this, 7), Ui.dp(this, 8), Ui.dp(this, 7));
        topBar.setBackgroundColor(Color.rgb(10, 13, 22));
        TextView close = Ui.text(this, "‹", 30, Color.WHITE, true);
        close.setGravity(Gravity.CENTER);
        topBar.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        close.setOnClickListener(v -> finish());
        String name = FileOps.displayName(this, fileUri);
        // A caller-supplied title wins unless it is null or blank; otherwise the base name of the
        // file's display name is shown.
        String shown = title == null || title.trim().isEmpty() ? FileOps.baseName(name) : title;
        TextView t = Ui.text(this, shown, 16, Color.WHITE, true);
        t.setMaxLines(1);
        // Width 0 with weight 1 gives the title whatever width the fixed-size back, full-screen
        // and delete controls leave.
        topBar.addView(t, new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1));

        fullButton = Ui.button(this, "Full screen", false);
        topBar.addView(fullButton, new LinearLayout.LayoutParams(Ui.dp(this, 112), Ui.dp(this, 44)));
        TextView delete = Ui.button(this, "Delete", false);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(Ui.dp(this, 82), Ui.dp(this, 44));
        dp.leftMargin = Ui.dp(this, 6);
        topBar.addView(delete, dp);
        root.addView(topBar);

        FrameLayout videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(Color.BLACK);
        playerView = new PlayerView(this);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Keeps the last frame on screen when the player is released, as happens in the delete
        // path before the activity closes.
        playerView.setKeepContentOnPlayerReset(true);
        videoFrame.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 makes the video fill the root below the bar, and all of it once
        // the bar is GONE.
        root.addView(videoFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Ui.applySystemBarInsets(root);
        setContentView(root);
        fullButton.setOnClickListener(v -> setFullscreen(!fullscreen));
        delete.setOnClickListener(v -> confirmDelete());
    }

    private void initPlayer() {
        try {
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            player.setMediaItem(MediaItem.fromUri(fileUri));
            player.addListener(new Player.Listener() {
                // Decoding errors only show a toast; the activity stays open with its controls.
                @Override public void onPlayerError(PlaybackException error) {
                    Toast.makeText(PlayerActivity.this, "This downloaded file cannot be decoded on this device", Toast.LENGTH_LONG).show();
                }
            });
            player.prepare();
            // When reached from onCreate, lastPosition is 0, so there is no seek and the true
            // resumePlaying starts playback as soon as the item is ready.
            if (lastPosition > 0) player.seekTo(lastPosition);
            player.setPlayWhenReady(resumePlaying);
        } catch (Exception ex) {
            // If building or preparing throws, player may be null or partly set up; this toast is
            // the only feedback.
            Toast.makeText(this, "This file could not be opened in the internal player", Toast.LENGTH_LONG).show();
        }
    }

    private void setFullscreen(boolean value) {
        fullscreen = value;
        Ui.setImmersive(this, value);
        // Hiding the bar lets the weighted video frame take the whole root.
        topBar.setVisibility(value ? View.GONE : View.VISIBLE);
        // The label is reset only on leaving, since the button sits inside the hidden bar while in
        // full screen.
        if (!value) fullButton.setText("Full screen");
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("Delete video?")
                .setMessage("This will remove the downloaded file from your device.")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // The player is released before the file is deleted; the later onDestroy calls
                    // releasePlayer again, which does nothing because player is then null.
                    releasePlayer();
                    boolean deleted = FileOps.delete(this, fileUri);
                    // The history row is removed even when the file delete fails, and the toast
                    // reports which case happened; without a row, a failed delete removed nothing.
                    if (downloadId >= 0) db.delete(downloadId);
                    Toast.makeText(this, deleted ? "Deleted" : downloadId >= 0 ? "Removed from download history" : "Could not delete the file", Toast.LENGTH_SHORT).show();
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override public void onBackPressed() {
        // The first back press in full screen only restores the bar; the next one closes the
        // activity.
        if (fullscreen) { setFullscreen(false); return; }
        finish();
    }

    @Override protected void onPause() {
        if (player != null) {
            // Example: the user paused at 42,000 ms, so 42000 and false are stored, and onResume
            // seeks back to 42,000 ms and stays paused.
            lastPosition = player.getCurrentPosition();
            resumePlaying = player.getPlayWhenReady();
            // Playback stops while in the background without releasing the player.
            player.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (player != null) {
            // onResume also runs right after onCreate, where lastPosition 0 skips the seek.
            if (lastPosition > 0) player.seekTo(lastPosition);
            player.setPlayWhenReady(resumePlaying);
        }
    }

    private void releasePlayer() {
        try {
            // The null check makes repeated calls, from the delete path and onDestroy, harmless.
            if (player != null) {
                lastPosition = player.getCurrentPosition();
                player.release();
                player = null;
                // Detaches the view so it no longer refers to the released player.
                playerView.setPlayer(null);
            }
        } catch (Exception ignored) {}
    }

    @Override protected void onDestroy() {
        releasePlayer();
        if (db != null) db.close();
        super.onDestroy();
    }
}
