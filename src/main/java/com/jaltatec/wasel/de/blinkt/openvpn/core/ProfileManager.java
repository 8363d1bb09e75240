/*
 * Keeps VpnProfile objects in an in-memory map keyed by UUID string. It also mirrors the last
 * started profile into the default SharedPreferences as Gson JSON, together with a flag that says
 * whether that connection is still marked connected. get looks in the map first and then falls
 * back to the stored profile. Loading a stored profile also puts it in the map, so later lookups
 * by that UUID are answered from memory. setConnectedVpnProfileDisconnected clears only the flag,
 * so the JSON stays readable whenever onlyIfStillConnected is false.
 */
package com.jaltatec.wasel.de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The profiles of this process, by UUID, and the profile of the last connection, kept in the
 * preferences so a VPN service restarted by the system can find it again.
 */
public class ProfileManager {
    /**
     * Preference key of the Gson JSON of the last profile passed to setConnectedVpnProfile.
     */
    private static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";
    /**
     * Preference key of the flag that setConnectedVpnProfile sets true and
     * setConnectedVpnProfileDisconnected sets false; a missing key reads as false.
     */
    private static final String LAST_PROFILE_CONNECTED = "lastProfileConnected";
    private static ProfileManager instance;

    /**
     * Insertion order is kept, so getProfileByName returns the earliest added of several profiles
     * with the same name; re-adding a UUID replaces the value but keeps its slot.
     */
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls still produce one instance.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    /**
     * A profile with an already known UUID replaces the earlier object.
     */
    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    /**
     * Linear scan in insertion order; profiles with a null name are skipped, and a null argument
     * matches nothing.
     */
    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName != null && profile.mName.equals(name)) return profile;
        }
        return null;
    }

    /** The profile with this UUID, from this process or else from the last connection. */
    public static VpnProfile get(Context context, String uuid) {
        // A null UUID returns before the map or the preferences are touched.
        if (uuid == null) return null;
        VpnProfile profile;
        // Locks the same monitor as the synchronized instance methods, so this read cannot
        // interleave with addProfile.
        synchronized (getInstance(context)) {
            profile = getInstance(context).profiles.get(uuid);
        }
        if (profile != null) return profile;
        // Passes false so the stored profile is found even after its connection was marked ended.
        VpnProfile last = getLastConnectedProfile(context, false);
        // A stored profile with a different UUID gives null, as does an empty preference.
        return last != null && uuid.equals(last.getUUIDString()) ? last : null;
    }

    /** With onlyIfStillConnected, null unless that connection was never ended. */
    public static VpnProfile getLastConnectedProfile(Context context, boolean onlyIfStillConnected) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when the flag is false or was never written.
        if (onlyIfStillConnected && !prefs.getBoolean(LAST_PROFILE_CONNECTED, false)) return null;
        String json = prefs.getString(LAST_CONNECTED_PROFILE, null);
        if (json == null) return null;
        // Each call deserialises a fresh object, which then replaces any map entry with the same
        // UUID.
        VpnProfile profile = new Gson().fromJson(json, VpnProfile.class);
        getInstance(context).addProfile(profile);
        return profile;
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LAST_CONNECTED_PROFILE, new Gson().toJson(profile))
                .putBoolean(LAST_PROFILE_CONNECTED, true)
                .apply();
    }

    public static void setConnectedVpnProfileDisconnected(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(LAST_PROFILE_CONNECTED, false)
                .apply();
    }
}
