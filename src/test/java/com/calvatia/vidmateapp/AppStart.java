package com.calvatia.vidmateapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here (README: "Start"), with the panel stand-in
 * serving stubs/panel. -Dstart.screen=main|browser|downloads|vpn|social, -Dstart.platform,
 * -Dstart.url (with main: a shared link), -Dstart.seconds; writes target/screen.png and
 * target/screen.txt (the visible texts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        com.sun.net.httpserver.HttpServer server = panel.PanelServer.start(0, new File("stubs/panel"), new File("src/main/assets"));
        System.setProperty("vidmate.panel.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/app-config.php");
        String screen = System.getProperty("start.screen", "main"), url = System.getProperty("start.url", "");
        Class<? extends Activity> type = screen.equals("browser") ? BrowserActivity.class : screen.equals("downloads") ? DownloadsActivity.class
                : screen.equals("vpn") ? VpnActivity.class : screen.equals("social") ? SocialDownloaderActivity.class : MainActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(SocialDownloaderActivity.EXTRA_PLATFORM, System.getProperty("start.platform", "youtube"));
        if (!url.isEmpty() && type == MainActivity.class) intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        else if (!url.isEmpty()) intent.putExtra(BrowserActivity.EXTRA_URL, url).putExtra(SocialDownloaderActivity.EXTRA_URL, url).putExtra(SocialDownloaderActivity.EXTRA_AUTO_ANALYZE, true);
        // Home fetches the panel's config itself; another screen is opened as it would be after home.
        java.util.concurrent.CountDownLatch config = new java.util.concurrent.CountDownLatch(1);
        if (type != MainActivity.class) RemoteConfigManager.refreshAsync(RuntimeEnvironment.getApplication(), changed -> config.countDown());
        else config.countDown();
        config.await(20, java.util.concurrent.TimeUnit.SECONDS);
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 5);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null && next.getComponent() != null && !next.getComponent().getClassName().startsWith("com.calvatia.vidmateapp.DownloadService"))
                a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Thread.sleep(50);
        }
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        StringBuilder texts = new StringBuilder(a.getClass().getSimpleName()).append('\n');
        collect(root, texts);
        Files.write(new File("target/screen.txt").toPath(), texts.toString().getBytes("UTF-8"));
        System.out.println(texts);
        server.stop(0);
    }

    private static void collect(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
