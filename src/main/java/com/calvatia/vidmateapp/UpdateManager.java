/*
 * Reads update settings from RemoteConfigManager and, when a newer version code with an APK URL is
 * configured, shows a dialog that opens that URL through an ACTION_VIEW intent. Forced updates
 * cannot be cancelled and stay open after the button is tapped. The static showing reference keeps
 * a second dialog from appearing while a live activity already shows one.
 */
package com.calvatia.vidmateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * Process-wide: the activity whose update dialog is showing, so that several dialogs do not
     * stack across activities. It is set on show and cleared on dismiss; a destroyed activity,
     * whose dialog went with it, no longer counts.
     */
    private static WeakReference<Activity> showing = null;
    private UpdateManager(){}

    /**
     * Shows nothing if the caller is finishing, if latest is 0 or not above current, or if apk_url
     * is blank. For example, latest 42 with current 41 shows the dialog.
     */
    public static void check(Activity activity){
        Activity owner = showing == null ? null : showing.get();
        if((owner != null && !owner.isDestroyed()) || activity.isFinishing()) return;
        JSONObject app = RemoteConfigManager.app(activity);
        long latest = app.optLong("latest_version_code", 0L);
        long current = RemoteConfigManager.appVersionCode(activity);
        String apk = app.optString("apk_url", "").trim();
        if(latest <= 0L || latest <= current || apk.isEmpty()) return;

        String type = app.optString("update_type", "none");
        // Any one condition forces the update, e.g. current 10 with min_supported_version_code 12,
        // even if force_update is false.
        boolean forced = app.optBoolean("force_update", false) ||
            current < app.optLong("min_supported_version_code", 1L) ||
            "immediate".equalsIgnoreCase(type);
        String title = app.optString("dialog_title", "Update available");
        String description = app.optString("dialog_description", "").trim();
        String version = app.optString("latest_version_name", "").trim();
        String notes = app.optString("changelog", "").trim();

        // The non-empty parts are joined by blank lines; if all three are empty, a default
        // sentence is used.
        StringBuilder message = new StringBuilder();
        if(!description.isEmpty()) message.append(description);
        if(!version.isEmpty()) message.append(message.length()>0?"\n\n":"").append("New version: ").append(version);
        if(!notes.isEmpty()) message.append(message.length()>0?"\n\n":"").append("What's new\n").append(notes);
        if(message.length()==0) message.append("A new version of the app is available.");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message.toString());
        if(forced){
            // The listener is left null here and attached in the show listener, because clicks
            // through the builder dismiss the dialog.
            builder.setPositiveButton(app.optString("update_button_text", "Update"), null);
        } else {
            builder.setPositiveButton(app.optString("update_button_text", "Update"), (d,w)->open(activity, apk))
                .setNegativeButton(app.optString("cancel_button_text", "Cancel"), null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!forced);
        dialog.setCanceledOnTouchOutside(!forced);
        dialog.setOnShowListener(d->{
            // The activity is recorded only once the dialog is really on screen.
            showing = new WeakReference<>(activity);
            if(forced){
                // Keep the dialog open after tapping update when the update is mandatory
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(v->open(activity, apk));
            }
        });
        dialog.setOnDismissListener(d->showing=null);
        dialog.show();
    }

    /**
     * Opens the APK URL in a new task; if no app can handle it, the exception is swallowed and a
     * forced dialog stays open.
     */
    private static void open(Activity activity, String apk){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apk));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }catch(Exception ignored){}
    }
}
