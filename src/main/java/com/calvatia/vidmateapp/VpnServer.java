/*
 * Holds one VPN server entry, built directly or from a JSON object by fromJson; the constructor
 * turns every null string into an empty string, so readers of the public fields never need null
 * checks.
 */
package com.calvatia.vidmateapp;

import org.json.JSONObject;

/** Immutable VPN server entry parsed from JSON. */
public final class VpnServer {
    public final int id;
    public final String name;
    public final String flagUrl;
    public final String ovpnConfig;
    public final String username;
    public final String password;

    public VpnServer(int id, String name, String flagUrl, String ovpnConfig, String username, String password) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.flagUrl = flagUrl == null ? "" : flagUrl;
        this.ovpnConfig = ovpnConfig == null ? "" : ovpnConfig;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    /**
     * Absent keys fall back to id 0, the name "Server" and empty strings, so a sparse object still
     * yields a usable entry.
     */
    public static VpnServer fromJson(JSONObject o) {
        return new VpnServer(
                o.optInt("id", 0),
                o.optString("server_name", "Server"),
                o.optString("flag_url", ""),
                o.optString("ovpn_config", ""),
                o.optString("username", ""),
                o.optString("password", ""));
    }
}
