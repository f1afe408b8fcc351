package com.calvatia.vidmateapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** The panel's VPN servers: pick one, connect and disconnect through OpenVpnManager. */
public class VpnActivity extends Activity {
    private LinearLayout servers;
    private TextView state;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupWindow(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.BG);
        ScrollView sc = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18), Ui.dp(this, 24)); sc.addView(body);
        body.addView(Ui.text(this, "VPN", 22, Ui.TEXT, true));
        state = Ui.text(this, "READY", 14, Ui.MUTED, false); state.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 12)); body.addView(state);
        LinearLayout buttons = new LinearLayout(this); body.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        TextView connect = Ui.button(this, "Connect", true); buttons.addView(connect, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView disconnect = Ui.button(this, "Disconnect", false); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1); dp.leftMargin = Ui.dp(this, 8); buttons.addView(disconnect, dp);
        TextView head = Ui.text(this, "Servers", 19, Ui.TEXT, true); head.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 8)); body.addView(head);
        servers = new LinearLayout(this); servers.setOrientation(LinearLayout.VERTICAL); body.addView(servers);
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout banner = new FrameLayout(this); root.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(Ui.bottomNav(this, "VPN")); Ui.applySystemBarInsets(root);
        setContentView(root);
        connect.setOnClickListener(v -> AdsManager.showVpnStartIoInterstitialThen(this, () -> OpenVpnManager.connect(this, RemoteConfigManager.selectedServer(this))));
        disconnect.setOnClickListener(v -> AdsManager.showVpnStartIoInterstitialThen(this, OpenVpnManager::disconnect));
        OpenVpnManager.setListener((s, connected) -> runOnUiThread(() -> { VpnCoreUtils.log(s); state.setText(s); state.setTextColor(connected ? Color.rgb(52, 199, 89) : Ui.MUTED); }));
        AdsManager.attachBanner(this, banner);
        showServers();
    }

    private void showServers() {
        servers.removeAllViews();
        List<VpnServer> list = RemoteConfigManager.vpnServers(this);
        VpnServer selected = RemoteConfigManager.selectedServer(this);
        if (list.isEmpty()) servers.addView(Ui.text(this, "No VPN servers yet. They arrive with the app config.", 14, Ui.MUTED, false));
        for (VpnServer s : list) {
            boolean on = selected != null && selected.id == s.id;
            LinearLayout row = Ui.card(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            if (on) row.setBackground(Ui.strokeBg(Ui.SURFACE, Ui.ACCENT, 18, this));
            ImageView flag = new ImageView(this); row.addView(flag, new LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 22))); ImageLoader.load(flag, s.flagUrl);
            TextView name = Ui.text(this, (on ? "✓ " : "") + s.name, 15, Ui.TEXT, on); name.setPadding(Ui.dp(this, 12), 0, 0, 0); row.addView(name);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rp.bottomMargin = Ui.dp(this, 8); servers.addView(row, rp);
            row.setOnClickListener(v -> { RemoteConfigManager.selectServer(this, s.id); showServers(); });
        }
    }

    @Override protected void onDestroy() { OpenVpnManager.setListener(null); super.onDestroy(); }
}
